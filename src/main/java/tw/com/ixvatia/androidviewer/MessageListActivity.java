/*
 * Shows the message log in a list and keeps it in step with the database. Two broadcast receivers
 * are registered in onStart and unregistered in onStop. They post to MessageHandler: what 1
 * reloads the list, and what 2 shows a doorbell dialog whose OK button opens DecoderActivity with
 * the broadcast extras. Tapping a message opens the decoder for its device when the type and
 * channel mask qualify; otherwise the row is saved again and the list reloaded. A long press
 * deletes one message, and the Clear button deletes all of them after a confirmation. Messages
 * whose device is gone are purged by device index.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.data.MessageLogDatabase;

import java.lang.ref.WeakReference;

import tw.com.ixvatia.dvr.DvrDatabase;

public class MessageListActivity extends Activity implements
		android.widget.AdapterView.OnItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener {

	/**
	 * Created in onStart and unregistered in onStop, so each start has its own instance.
	 */
	UIChangeMsgListReceiver msgListChangeReceiver = null;
	private OnDoorBellEventReceiver onDoorBellEventReceiver = null;
	/**
	 * Holds the doorbell dialog on screen, so that a newer event can dismiss it before showing its
	 * own.
	 */
	AlertDialog doorbellDialog = null;
	/**
	 * The OK handler reads this field when clicked, so it always sends the extras of the most
	 * recent doorbell event.
	 */
	Bundle bundleDoorBell = null;
	/**
	 * Built once in onCreate; both receivers skip posting while it is null.
	 */
	private MessageHandler handler = null;

	/**
	 * Keeps only a weak reference, so queued messages do not keep the activity reachable; if the
	 * activity has been collected, the message is dropped.
	 */
	private static class MessageHandler extends Handler {
		WeakReference activityRef;

		MessageHandler(MessageListActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message message) {
			MessageListActivity activity = (MessageListActivity) activityRef.get();
			if (activity != null) {
				activity.processMessage(message);
			}
		}
	}

	/**
	 * Runs on the thread of the handler built in onCreate, so the list and dialog are touched from
	 * the UI thread.
	 */
	private void processMessage(Message message) {
		switch (message.what) {
		case 1:
			MessageLogDatabase messageDB = new MessageLogDatabase(this);
			Cursor cursor = messageDB.queryAllMessages();

			ListView listView = (ListView) findViewById(R.id.listMessage);
			if (cursor.moveToFirst()) {
				MessageListAdapter messageAdapter = new MessageListAdapter(this, cursor);
				// Saving and restoring the list state around setAdapter keeps the scroll position
				// across the reload.
				Parcelable viewState = listView.onSaveInstanceState();
				listView.setAdapter(messageAdapter);
				listView.setOnItemClickListener(this);
				listView.onRestoreInstanceState(viewState);
			} else {
				// An empty log clears the adapter so stale rows are not left on screen.
				listView.setAdapter(null);
			}
			messageDB.close();
			break;
		case 2:
			if (message.obj != null) {
				Bundle bundle = (Bundle) message.obj;

				// A broadcast missing any of these six keys is ignored and no dialog appears.
				if (bundle.containsKey("DeviceIndex") && bundle.containsKey("EventTime") && bundle.containsKey("EventChannel") && bundle.containsKey("MessageIndex") && bundle.containsKey("EventType") && bundle.containsKey("MESSAGE")) {
					// Only one doorbell dialog is kept on screen; the older one is closed before
					// the new one is built.
					if (doorbellDialog != null) {
						doorbellDialog.dismiss();
						doorbellDialog = null;
					}

					bundleDoorBell = bundle;
					doorbellDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.DoorbellTitle)).setMessage(bundle.getString("MESSAGE")).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d("MessageListActivity", MessageListActivity.this.bundleDoorBell.getString("MESSAGE"));
							Intent intent = new Intent();
							intent.setClass(MessageListActivity.this, DecoderActivity.class);
							// The whole event bundle, including EventTime, EventChannel and
							// MessageIndex, becomes the decoder's extras, the same keys that
							// onItemClick builds.
							intent.putExtras(MessageListActivity.this.bundleDoorBell);
							MessageListActivity.this.startActivity(intent);
						}
					}).setNegativeButton(android.R.string.no, null).create();

					doorbellDialog.show();
				}
			}
			return;
		}
	}

	/**
	 * Copies all matching message ids into an array before deleting, so the cursor is not read
	 * while rows are removed, then reloads the list from the remaining messages.
	 */
	public void deleteMessagesByDvr(int DvrIdx) {
		MessageLogDatabase MsgDb = new MessageLogDatabase(this);
		Cursor MsgList = MsgDb.queryMessagesByDvr(DvrIdx);
		if (MsgList.moveToFirst()) {
			int MsgCount = MsgList.getCount();
			int[] MsgIdx = new int[MsgCount];
			int i = 0;
			while (i < MsgCount) {
				MsgIdx[i] = MsgList.getInt(MsgList.getColumnIndex("_id"));
				if (!MsgList.moveToNext())
					break;
				i++;
			}
			for (i = 0; i < MsgCount; i++)
				MsgDb.deleteMessage(MsgIdx[i]);
		}
		MsgList.close();
		ListView MsgListView = (ListView) findViewById(R.id.listMessage);
		Cursor cursor = MsgDb.queryAllMessages();
		if (cursor.moveToFirst()) {
			MessageListAdapter adapter = new MessageListAdapter(this, cursor);
			MsgListView.setAdapter(adapter);
			MsgListView.setOnItemClickListener(this);
		} else {
			MsgListView.setAdapter(null);
		}

		MsgDb.close();
	}

	/**
	 * Returns the index of the lowest set bit among bits 0 to 15, or -1 if none is set. Example:
	 * 12 (binary 1100) gives 2, and 0x10000 gives -1 because only 16 bits are checked.
	 */
	public int lowestSetBitIndex(int bits) {
		int idx = -1;
		if (bits == 0) {
			return idx;
		}

		for (int i=0; i<16; ++i) {
			if ((bits & (1 << i)) != 0) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	@Override
	public void onClick(View view) {
		// Clear asks for confirmation first; Yes empties the log and drops the adapter without
		// querying again.
		new AlertDialog.Builder(
				this).setTitle(R.string.RemoveAllMessageTitle) // Remove All Message?
				.setMessage(R.string.RemoveAllMessageContent) // Do you want to remove all messages?
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MessageLogDatabase messageDB = new MessageLogDatabase(
										MessageListActivity.this);
								messageDB.clearMessages();
								messageDB.close();
								ListView listView = (ListView) findViewById(R.id.listMessage);
								listView.setAdapter(null);
							}
						})
				.setNegativeButton(android.R.string.no, // No
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;

		switch(item.getItemId()) {
		case 1:
			// menuInfo.id is the adapter's row id for the long-pressed item, which is passed to
			// deleteMessage.
			menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			MessageLogDatabase messageDB = new MessageLogDatabase(this);
			ListView listView = (ListView) findViewById(R.id.listMessage);
			messageDB.deleteMessage(menuInfo.id);
			Cursor messageCursor = messageDB.queryAllMessages();
			if (messageCursor.moveToFirst()) {
				MessageListAdapter messageAdapter = new MessageListAdapter(this, messageCursor);
				Parcelable viewState = listView.onSaveInstanceState();
				listView.setAdapter(messageAdapter);
				listView.setOnItemClickListener(this);
				listView.onRestoreInstanceState(viewState);
			} else {
				listView.setAdapter(null);
			}
			messageDB.close();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain btnClear and listMessage; layoutRoot is optional.
		setContentView(R.layout.messenger);
		Log.v("MessageListActivity", "Start");

		((Button) findViewById(R.id.btnClear)).setOnClickListener(this);

		// Only one handler is created, so the receivers keep posting to the same instance.
		if (handler == null)
			handler = new MessageHandler(this);
		MessageLogDatabase MsgDb = new MessageLogDatabase(this);
		Cursor cursor = MsgDb.queryAllMessages();

		ListView MsgListView = (ListView) findViewById(R.id.listMessage);
		// also for a list that opens empty and fills later
		MsgListView.setOnCreateContextMenuListener(this);
		// An empty log leaves the list without an adapter until a reload fills it.
		if (cursor.moveToFirst()) {
			MessageListAdapter adapter = new MessageListAdapter(this, cursor);
			MsgListView.setAdapter(adapter);
			MsgListView.setOnItemClickListener(this);
		}

		MsgDb.close();

		View layoutRoot = findViewById(R.id.layoutRoot);
		if (layoutRoot != null) {
			// The root view is padded by the system-bar insets, and returning CONSUMED stops them
			// from reaching child views.
			ViewCompat.setOnApplyWindowInsetsListener(layoutRoot, (rootView, windowInsets) -> {
				applySystemBarPadding(rootView);
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}

    /**
     * Reads the insets from the view's root window instead of the listener argument, and does
     * nothing when these are unavailable.
     */
    private void applySystemBarPadding(View view) {
		if (view == null)
			return;
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
		if (insets == null)
			return;
		Insets overlay = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		view.setPadding(overlay.left, overlay.top, overlay.right, overlay.bottom);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item id 1 is the case handled in onContextItemSelected.
		menu.add(0, 1, 0, R.string.Delete_Single_Message); // Delete
	}

	@SuppressWarnings("unused")
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		Log.v("MessageListActivity", "OnItemClick!");
		MessageLogDatabase messageDB = new MessageLogDatabase(this);
		Cursor messageCursor = messageDB.queryMessageById(id);
		if (messageCursor.moveToFirst()) {
			int messageType = messageCursor.getInt(messageCursor.getColumnIndex("Type"));
			DvrDatabase dvrDB = new DvrDatabase(this);
			Cursor dvrCursor = dvrDB.getDvrByKey(messageCursor.getInt(messageCursor.getColumnIndex("DvrIdx")));

			if (dvrCursor.moveToFirst()) {
				// The decoder opens only for a type from 0 to 99 with at least one of the low 16
				// channel bits set. Example: type 5 with channel mask 4 opens channel 2; type 100,
				// or mask 0, takes the else branch.
				if (messageType >= 0 && messageType < 100 && lowestSetBitIndex(messageCursor.getInt(messageCursor.getColumnIndex("Channel"))) != -1) {
					long DvrIdx = dvrCursor.getLong(dvrCursor.getColumnIndex("_id"));
					Intent intent = new Intent();
					intent.setClass(this, DecoderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("DeviceIndex", DvrIdx);
					// The event time sent is Time minus PreviewTime; for example, 1000 and 10 give
					// 990.
					bundle.putInt("EventTime", messageCursor.getInt(messageCursor.getColumnIndex("Time")) - messageCursor.getInt(messageCursor.getColumnIndex("PreviewTime")));
					bundle.putInt("EventChannel", lowestSetBitIndex(messageCursor.getInt(messageCursor.getColumnIndex("Channel"))));
					bundle.putLong("MessageIndex", messageCursor.getLong(messageCursor.getColumnIndex("_id")));
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					long messageID = messageCursor.getLong(messageCursor.getColumnIndex("_id"));
					String messageText = messageCursor.getString(messageCursor.getColumnIndex("Message"));
					long messageTime = messageCursor.getLong(messageCursor.getColumnIndex("Time"));
					int messageTypeUpdate = messageCursor.getInt(messageCursor.getColumnIndex("Type"));
					int dvrIdx = messageCursor.getInt(messageCursor.getColumnIndex("DvrIdx"));
					String messageTimeText = messageCursor.getString(messageCursor.getColumnIndex("TimeText"));
					int previewTime = messageCursor.getInt(messageCursor.getColumnIndex("PreviewTime"));
					int channelMask = messageCursor.getInt(messageCursor.getColumnIndex("Channel"));
					String ip = messageCursor.getString(messageCursor.getColumnIndex("IP"));
					String port = messageCursor.getString(messageCursor.getColumnIndex("Port"));

					// Every field is written back with the value just read, except the last
					// argument, which is set to 0; the list is then reloaded.
					messageDB.updateMessage(messageID, messageText, messageTime, messageTypeUpdate, dvrIdx, messageTimeText, previewTime, channelMask, ip, port, 0);

					ListView listView = (ListView) findViewById(R.id.listMessage);
					Cursor messageCursorNew = messageDB.queryAllMessages();
					if (messageCursorNew.moveToFirst()) {
						MessageListAdapter messageAdapter = new MessageListAdapter(this, messageCursorNew);
						Parcelable viewState = listView.onSaveInstanceState();
						listView.setAdapter(messageAdapter);
						listView.setOnItemClickListener(this);
						listView.onRestoreInstanceState(viewState);
					} else {
						listView.setAdapter(null);
					}
				}
			} else {
				// The message's device no longer exists, so every message for that DvrIdx is
				// deleted, which also reloads the list.
				Toast.makeText(this, R.string.Dvr_NotFound_Message, Toast.LENGTH_SHORT).show();
				deleteMessagesByDvr(messageCursor.getInt(messageCursor.getColumnIndex("DvrIdx")));
			}
			dvrCursor.close();
			dvrDB.close();
			messageCursor.close();
			messageDB.close();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Auto-connect is switched off each time this screen starts.
		SharedPreferences preferences = getSharedPreferences("ClientParameter", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("modeAutoConnect", false);
		editor.apply();

		MessageLogDatabase messageDB = new MessageLogDatabase(this);
		Cursor cursor = messageDB.queryAllMessages();

		if (cursor.moveToFirst()) {
			ListView listView = (ListView) findViewById(R.id.listMessage);
			MessageListAdapter messageAdapter = new MessageListAdapter(this, cursor);
			Parcelable viewState = listView.onSaveInstanceState();
			listView.setAdapter(messageAdapter);
			listView.setOnItemClickListener(this);
			// The context-menu listener is attached again whenever the list is refilled here.
			listView.setOnCreateContextMenuListener(this);
			listView.onRestoreInstanceState(viewState);
		}

		messageDB.close();

		// Registration here pairs with the unregistration in onStop; new receivers are created on
		// each start.
		IntentFilter filterMSGListChange = new IntentFilter();
		filterMSGListChange.addAction("tw.com.ixvatia.androidviewer.MSGLISTCHANGE");
		msgListChangeReceiver = new UIChangeMsgListReceiver();
		registerReceiver(msgListChangeReceiver, filterMSGListChange);
		IntentFilter filterOnDoorBellEvent = new IntentFilter();
		filterOnDoorBellEvent.addAction("tw.com.ixvatia.androidviewer.DOORBELL");
		onDoorBellEventReceiver = new OnDoorBellEventReceiver();
		registerReceiver(onDoorBellEventReceiver, filterOnDoorBellEvent);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(msgListChangeReceiver);
		unregisterReceiver(onDoorBellEventReceiver);
		super.onStop();
	}

    @SuppressWarnings("deprecation")
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

	public class OnDoorBellEventReceiver extends BroadcastReceiver {
		public OnDoorBellEventReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MessageListActivity", "Receive DOORBELL!");
			if (handler != null) {
				// The broadcast extras travel as the message object and are checked in
				// processMessage.
				Message message = handler.obtainMessage(2, intent.getExtras());
				handler.sendMessage(message);
			}
		}
	}

	public class UIChangeMsgListReceiver extends BroadcastReceiver {
		public UIChangeMsgListReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MessageListActivity", "Receive msg list change!");
			if (handler != null) {
				// A list-change event carries no data; the handler requeries the whole log.
				Message message = handler.obtainMessage(1, null);
				handler.sendMessage(message);
			}
		}
	}
}
