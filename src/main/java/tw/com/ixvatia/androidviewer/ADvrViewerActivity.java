/*
 * Runs the DVR list screen: it shows the DVRs stored in DvrDatabase, opens a viewer on a second
 * tap of the same row, and runs short network sessions that switch a DVR's push notifications or
 * fetch its notify filter titles. Worker threads, broadcast receivers and the pipeline callbacks
 * in update post message codes to activityHandler, and handleMessage makes the matching UI changes
 * on the main thread. A session runs checkP2PInfo, then PEQS or PETI, then a push token lookup,
 * then connectToDvr or connectSelectedDvr, which wires netClient, packetCollector, dvrMediaFilter
 * and mediaQueueFilter; the reply arrives as an aspect in update, and the outcomes that end a
 * session call disconnect. The address book can also be exported as a password-XORed, Base64 file
 * for sharing, and imported from a shared file or a Google Drive folder.
 */
package tw.com.ixvatia.androidviewer;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.data.MessageLogDatabase;

import media.net.NetClient;
import tunnel.PortMapper;
import net.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.dvr.CHMP2PChecker;
import tw.com.ixvatia.dvr.DvrDatabase;
import tw.com.ixvatia.dvr.DvrMediaFilter;
import tw.com.ixvatia.dvr.MediaQueueFilter;
import tw.com.ixvatia.dvr.PacketCollector;
import tw.com.ixvatia.dvr.PacketHeader;

/**
 * One object serves as the row-tap listener, the button listener, the observer of the network
 * pipeline and of the P2P checker, and the search-field watcher. So each of those callbacks shares
 * the session fields below, such as pendingDvrId, connectMode and the pipeline references.
 */
public class ADvrViewerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, IObserver, TextWatcher {

	/**
	 * Holds the activity only through a weak reference, so messages still queued do not keep a
	 * finished activity alive. A message that arrives after the activity has been collected is
	 * dropped in handleMessage below.
	 */
	static private class ActivityHandler extends Handler {
		WeakReference activityRef;

		ActivityHandler(ADvrViewerActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// get returns null once the activity has been collected, and in that case the message
			// is ignored.
			ADvrViewerActivity activity = (ADvrViewerActivity)activityRef.get();
			if (activity != null)
				activity.handleMessage(msg);
		}
	}
	
	/**
	 * Runs on the thread that created activityHandler. ensureHandler is called from onCreate, so
	 * that is the main thread, and this is where every posted code turns into dialogs, list
	 * rebuilds and activity starts. The result of a session failure, an old firmware report, a
	 * ready filter list or a token lookup each lands here as one case.
	 */
	private void handleMessage(Message msg) {
		Cursor cursor;
		DvrListAdapter dvrListAdapter;
		Parcelable parcelable;
		
		switch (msg.what) {
		case HM_NET_SEND_FAIL:
			// Rebuilds the list from every stored DVR, whatever the search field holds. The old
			// adapter's cursor is closed before the swap, and the new cursor stays owned by the
			// new adapter until the next rebuild closes it.
			DvrDatabase dvrs2 = new DvrDatabase(this);
			Cursor dvrCursor = dvrs2.getAllDvrs();
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();

			dvrListAdapter = new DvrListAdapter(this, dvrCursor);
			dvrListAdapter.activity = this;
			// The scroll state is taken before setAdapter, because swapping the adapter resets the
			// list position.
			parcelable = dvrListView.onSaveInstanceState();
			dvrListView.setAdapter(dvrListAdapter);
			dvrListView.onRestoreInstanceState(parcelable);
			dvrs2.close();

			// Clearing pendingDvrId makes a late PN1 for this session skip its database update,
			// since PN1 writes only when pendingDvrId is not 0.
			pendingDvrId = 0;
			disconnect();
			// the session's observers are gone: the failure reports of it still queued go too
			activityHandler.removeMessages(HM_NET_SEND_FAIL);
			// progressDialog can be null here when the failure arrives after onStop has cleared
			// it.
			if (progressDialog != null)
				progressDialog.dismiss();
			
			new AlertDialog.Builder(this)
				.setMessage(R.string.Register_Dvr_Pushnotify_Fail)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();

			// Undoes the setEnabled(false) done when the session was started from a row's toggle
			// or from a tap.
			dvrListView.setEnabled(true);
			break;

		case HM_REFRESH_DVR_LIST:
			// Rebuilds the list from the database, honouring the search text. This case is posted
			// after edits, deletes, imports, broadcasts, a completed PN1 and every keystroke in
			// the search field.
			DvrDatabase dvrs = new DvrDatabase(this);
			EditText editText = (EditText) findViewById(R.id.dvrListSearch);
			// An empty search box lists every DVR; any other text goes to searchDvrByName.
			if (TextUtils.isEmpty(editText.getText().toString()))
				cursor = dvrs.getAllDvrs();
			else
				cursor = dvrs.searchDvrByName(editText.getText().toString());

			parcelable = dvrListView.onSaveInstanceState();
			// On the first refresh the list may have no adapter yet, so only an existing adapter's
			// cursor is closed.
			CursorAdapter lastAdapter = (CursorAdapter)dvrListView.getAdapter();
			if (lastAdapter != null)
				lastAdapter.getCursor().close();

			dvrListAdapter = new DvrListAdapter(this, cursor);
			dvrListAdapter.activity = this;
			// Carries the last tapped DVR id into the new adapter so its row stays marked after
			// the rebuild.
			dvrListAdapter.setSelectedId(selectedDvrId);
			dvrListView.setAdapter(dvrListAdapter);
			dvrListView.setEnabled(true);
			dvrListView.onRestoreInstanceState(parcelable);

			dvrs.close();

			break;
			
		// The firmware check in update has already called disconnect before posting this code;
		// this case only resets the list and the pending id and tells the user the firmware is too
		// old.
		case HM_OLD_FIRMWARE_VERSION:
			DvrDatabase dvrs3 = new DvrDatabase(this);
			Cursor dvrCursor2 = dvrs3.getAllDvrs();
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
			dvrListAdapter = new DvrListAdapter(this, dvrCursor2);
			dvrListAdapter.activity = this;
			parcelable = dvrListView.onSaveInstanceState();
			dvrListView.setAdapter(dvrListAdapter);
			dvrListView.onRestoreInstanceState(parcelable);
			dvrs3.close();

			pendingDvrId = 0;
			if (progressDialog != null)
				progressDialog.dismiss();

			new AlertDialog.Builder(this)
				.setMessage(R.string.Old_FW_Version)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			
			dvrListView.setEnabled(true);
			break;

		// Same as the case above, but reached from 35VT when the firmware build is too low for
		// notify filters, and with a different message.
		case HM_OLD_FIRMWARE_VERSION_FILTER:
			DvrDatabase dvrs4 = new DvrDatabase(this);
			Cursor dvrCursor3 = dvrs4.getAllDvrs();
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
			dvrListAdapter = new DvrListAdapter(this, dvrCursor3);
			dvrListAdapter.activity = this;
			parcelable = dvrListView.onSaveInstanceState();
			dvrListView.setAdapter(dvrListAdapter);
			dvrListView.onRestoreInstanceState(parcelable);
			dvrs4.close();

			pendingDvrId = 0;
			if (progressDialog != null)
				progressDialog.dismiss();
			
			new AlertDialog.Builder(this)
				.setMessage(R.string.Old_FW_Version_Filter)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			
			dvrListView.setEnabled(true);
			break;

		// Closes the filter-query session, then opens the filter editor. Its result comes back to
		// onActivityResult under REQ_FILTER_LIST, carrying the DVR id under "id".
		case HM_FILTER_READY:
			disconnect();

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(ADvrViewerActivity.this, DvrNotifyFilterListActivity.class);
			// msg.obj is the arg of the 35VT notification and must be a String array, or this cast
			// throws.
			bundle.putStringArray("title", (String[])msg.obj);
			bundle.putLong("id", selectedDvrId);
			intent.putExtras(bundle);
			
			if (progressDialog != null)
				progressDialog.dismiss();

			startActivityForResult(intent, REQ_FILTER_LIST);
			break;
			
		// Reached from PEQS or PETI while connectMode is 2. An empty token ends the attempt with
		// an alert and a list refresh; otherwise connectSelectedDvr opens a session that queries
		// the filter list of selectedDvrId.
		case QUERY_GCMID:
			gcmToken = resolveGcmToken();
			
			if (gcmToken.equals("")) {
				new AlertDialog.Builder(this)
					.setMessage(R.string.Need_Register_ID)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
				if (activityHandler != null) {
					Message refreshMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
					activityHandler.sendMessage(refreshMessage);
				}
				
			} else
				connectSelectedDvr();
			break;
		
		// Reached while connectMode is 1, that is after a row toggle. The DVR and the wanted on or
		// off state come from pendingDvrId and toggleChecked, both set in onClick;
		// useStoredPushNotify is false so the toggle's value wins over the stored one.
		case RE_QUERY_GCMID:
			gcmToken = resolveGcmToken();
			
			if (gcmToken.equals("")) {
				new AlertDialog.Builder(this)
					.setMessage(R.string.Need_Register_ID)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
				if (activityHandler != null) {
					Message refreshMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
					activityHandler.sendMessage(refreshMessage);
				}
			} else
				connectToDvr(pendingDvrId, toggleChecked, false);
			break;

		// Asks for a slot number and a password, then shares an exported backup through the system
		// chooser. The Drive upload is not part of this path.
		case MY_COMMAND_BACKUP_TO_FILE:
			final View backupView = LayoutInflater.from(this).inflate(R.layout.gdrive_backup, null);
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.BackupProfile)
				.setView(backupView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						try {
							// Non-numeric input, including an empty field, falls back to slot 0.
							fileNumber = Integer.valueOf(((EditText)backupView.findViewById(R.id.file_number_edit)).getText().toString());
						} catch (NumberFormatException e) {
							fileNumber = 0;
						}
						
						// Keeps the slot in 0 to 99 so the name fits the two-digit pattern; for
						// example "150" becomes slot 0 and "7" becomes "backupaddrbook-07".
						if (fileNumber < 0 || fileNumber > 99)
							fileNumber = 0;
						
						backupPassword = ((EditText)backupView.findViewById(R.id.file_password_edit)).getText().toString();
						// Accepts 4 to 16 characters; "abc" or a 17-character password shows the
						// PasswordError alert and nothing is exported.
						if ((backupPassword.length() < 4) || (backupPassword.length() > 16)) {

							if (activityHandler != null) {
								Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.PasswordError);
								activityHandler.sendMessage(errorMessage);
							}

						} else
							shareBackup(fileNumber, backupPassword);
					}			
				})
				.show();
			break;
			
		// Same input dialog as the backup case, but the chosen slot is fetched from Google Drive
		// instead. fileNumber and backupPassword are fields because downloadBackupFromDrive reads
		// them later from its worker thread.
		case MY_COMMAND_RESTORE_FROM_FILE:
			final View restoreView = LayoutInflater.from(this).inflate(R.layout.gdrive_backup, null);
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.LoadProfile)
				.setView(restoreView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						try {
							fileNumber = Integer.valueOf(((EditText)restoreView.findViewById(R.id.file_number_edit)).getText().toString());
						} catch (NumberFormatException e) {
							fileNumber = 0;
						}
						
						if (fileNumber < 0 || fileNumber > 99)
							fileNumber = 0;
						
						backupPassword = ((EditText)restoreView.findViewById(R.id.file_password_edit)).getText().toString();
						if ((backupPassword.length() < 4) || (backupPassword.length() > 16)) {

							if (activityHandler != null) {
								Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.PasswordError);
								activityHandler.sendMessage(errorMessage);
							}

						} else {
							
							// credential and driveService are set only by chooseAccount and by the
							// account picker's result, so until one of them has run the restore
							// stops with the no-account alert.
							if ((credential == null) || (driveService == null)) {
								if (activityHandler != null) {
									Message errorMessage = activityHandler.obtainMessage(HM_NO_SELECTED_ACCOUNT, null);
									activityHandler.sendMessage(errorMessage);
								}
							} else
								downloadBackupFromDrive();
						}
					}			
				})
				.show();
			break;
			
		// msg.obj carries a string resource id as an Integer; any other object type would fail the
		// cast.
		case HM_COMMON_ALERT_MESSAGE:
			new AlertDialog.Builder(this)
				.setMessage((Integer) msg.obj)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			break;
			
		case HM_CONNECTING_DIALOG:
			if (progressDialog != null)
				progressDialog.dismiss();
			// Indeterminate and not cancelable (the last two arguments), so it stays until code
			// dismisses it.
			progressDialog = ProgressDialog.show(this, getString(R.string.Connecting_Title), getString(R.string.Connecting_Title), true, false);
			break;
			
		// msg.obj is the extras bundle of the doorbell broadcast; a bundle missing any of the six
		// keys is ignored silently.
		case DOORBELL_NOTIFY:
			if (msg.obj != null) {
				Bundle bundle2 = (Bundle)msg.obj;
				
				if (bundle2.containsKey("DeviceIndex") && bundle2.containsKey("EventTime") && bundle2.containsKey("EventChannel")
					&& bundle2.containsKey("MessageIndex") && bundle2.containsKey("EventType") && bundle2.containsKey("MESSAGE")) {				
					
					// At most one doorbell dialog is shown; a new event replaces the previous
					// dialog rather than stacking.
					if (doorbellDialog != null) {
						doorbellDialog.dismiss();
						doorbellDialog = null;
					}
					// The OK listener reads this field when pressed, so it always opens the viewer
					// with the most recent event's bundle.
					doorbellBundle = bundle2;
					
					doorbellDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.DoorbellTitle))
						.setMessage(bundle2.getString("MESSAGE"))
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								Log.d(TAG, doorbellBundle.getString("MESSAGE"));
								
								Intent intent = new Intent();
								intent.setClass(ADvrViewerActivity.this, DecoderActivity.class);
								intent.putExtras(doorbellBundle);						
								// The viewer's outcome is handled under REQ_DIRECT_CONNECT in
								// onActivityResult, which shows failure alerts and re-enables the
								// list.
								startActivityForResult(intent, REQ_DIRECT_CONNECT);
							}
						})
						
						.setNegativeButton(android.R.string.no, null)
						.create();
					
					doorbellDialog.show();
				}
			}
			break;
			
		case HM_NO_SELECTED_ACCOUNT:
			new AlertDialog.Builder(this)
				.setMessage(R.string.NoSelectedAccount)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			break;
			
		case EVENT_ON_OPTION_MENU_BUTTON:
			Log.d(TAG, "EVENT_ON_OPTION_MENU_BUTTON");
			// Shows the list-style menu built in showOptionsMenu; the positions picked there are
			// mapped to the same command codes as onOptionsItemSelected.
			this.showOptionsMenu();
			
			break;
			
		case EVENT_ON_START_REORDER:
			Intent intent2 = new Intent();
			intent2.setClass(this, ReorderActivity.class);
			startActivity(intent2);
			break;
		}
	}
	
	/**
	 * Message codes for handleMessage. They must be distinct from each other but are a separate
	 * number space from the request codes further down, so equal values such as 11 do not clash.
	 */
	static final int HM_NET_SEND_FAIL = 1;
	static final int HM_REFRESH_DVR_LIST = 2;
	static final int HM_OLD_FIRMWARE_VERSION = 3;
	static final int HM_FILTER_READY = 4;
	static final int HM_OLD_FIRMWARE_VERSION_FILTER = 5;
	static final int QUERY_GCMID = 6;
	static final int RE_QUERY_GCMID = 7;

	static final int MY_COMMAND_BACKUP_TO_FILE = 8;
	static final int MY_COMMAND_RESTORE_FROM_FILE = 9;

	static final int HM_COMMON_ALERT_MESSAGE = 10;
	static final int HM_CONNECTING_DIALOG = 11;
	
	static final int DOORBELL_NOTIFY = 12;
	static final int EVENT_ON_OPTION_MENU_BUTTON = 13;
	static final int HM_NO_SELECTED_ACCOUNT = 14;
	static final int EVENT_ON_START_REORDER = 15;

	/**
	 * Log tag used by every Log call in this class.
	 */
	private static final String TAG = "ADvrViewerActivity";
	
	/**
	 * Checked position of the last tapped row; INVALID_POSITION means no row has been tapped since
	 * the last delete.
	 */
	private int selectedPosition = ListView.INVALID_POSITION;
	/**
	 * Row id of the last tapped DVR, or -1 after a delete and at start. Edit needs both this and
	 * selectedPosition; delete and the filter command need only this.
	 */
	private long selectedDvrId = -1;
	
	/**
	 * Shared by both Drive listings in downloadBackupFromDrive; each listing clears it before
	 * filling it.
	 */
	private List driveItems = new ArrayList();
	private GoogleAccountCredential credential;
	private Drive driveService;
	private int fileNumber = 0;
	private String backupPassword = null;
	/**
	 * Push token sent to the DVR through setNotifyInfo. It is reassigned from resolveGcmToken
	 * before each session and may also be set later by the Firebase listener.
	 */
	protected String gcmToken = "";
	
	/**
	 * Build number parsed from the most recent 35FV report; 35VT compares it against 57 to decide
	 * whether the filter list can be shown.
	 */
	int firmwareBuild = 0; 
	
	NetClient netClient = null;
	PacketCollector packetCollector = null;
	DvrMediaFilter dvrMediaFilter = null;
	MediaQueueFilter mediaQueueFilter = null;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	static final int REQ_ACCOUNT_PICKER = 11;
	static final int REQ_AUTHORIZATION = 12;
	static final int REQ_FILTER_LIST = 1;
	static final int REQ_DIRECT_CONNECT = 13;

	// Result codes returned by DecoderActivity
	static final int RESULT_CONNECT_FAIL = 14;
	static final int RESULT_UNAUTHORIZED = 15;

	String userName;
	/**
	 * Chooses how a PEQS or PETI report is followed up: 1 after a row toggle, 2 after the
	 * filter-configuration command. Any other value makes those reports do nothing.
	 */
	int connectMode;
	
	/**
	 * Created in onStart and observed for PEQS and PETI; onStop removes those observers.
	 */
	CHMP2PChecker p2pChecker = null;
	/**
	 * P2P id delivered as the arg of PEQS; the session threads pass it to PortMapper.mapPort when
	 * the DVR address has no dot.
	 */
	private String p2pId;
	
	/**
	 * Copied from the DVR row on the main thread just before the session thread starts, which then
	 * reads them.
	 */
	String targetAddress;
	String targetPort;
	String targetPassword;
	
	/**
	 * Local port mapping for a P2P session; disconnect closes it and clears the field.
	 */
	PortMapper portMapper = null;

	ProgressDialog progressDialog = null;
	AlertDialog doorbellDialog = null;
	
	/**
	 * Wanted push notify state captured from a toggle; the toggle itself is flipped back until the
	 * DVR confirms.
	 */
	private boolean toggleChecked;
	Bundle doorbellBundle = null;
	ListView dvrListView = null;
	
	/**
	 * DVR of the running session, or 0 when none. The failure aspects clear this DVR's P2P key,
	 * and PN1 writes the push state only when it is not 0.
	 */
	long pendingDvrId = 0;
	
	/**
	 * Requested together in onStart. hasAllPermissions checks four of them, so GET_ACCOUNTS alone
	 * never triggers a request.
	 */
	String[] PERMISSIONS = {
			"android.permission.RECORD_AUDIO",
			"android.permission.CAMERA",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.GET_ACCOUNTS"
	};
	
	/**
	 * Pads the root view by the system bar insets so the list is not drawn under the status or
	 * navigation bars. It reads the root insets from the view, and returns early while the view is
	 * not yet attached and no insets exist.
	 */
	private void applySystemInsets(View view) {
		if (view == null)
			return;

		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
		if (insets == null)
			return;

		Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		view.setPadding(barsInsets.left, barsInsets.top, barsInsets.right, barsInsets.bottom);
	}
	
	/**
	 * True only if storage read and write, camera and microphone are all granted; a single missing
	 * one makes onStart request the whole PERMISSIONS set.
	 */
	private boolean hasAllPermissions() {
		if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED))
			return false;
		
		return true;
	}
	
	/**
	 * Turns a backup file back into DVR rows: Base64 decoding, an XOR with the password key, JSON
	 * parsing, then one database insert per "SNddddd" entry. It returns false only when the text
	 * does not parse as JSON, which is also how a wrong password shows up; a file without
	 * ADDRBOOKLIST returns true and changes nothing. The existing database is deleted only once
	 * the first matching entry is found, so a backup with no entries leaves the current list in
	 * place.
	 */
	private boolean importAddressBook(byte[] fileEnc, String password) {
		final String PASSWORD_HIDE_STRING = "BACKUP_SALT_PLACEHOLDER_32_CHARS";
		// The loop below reads passwordData at indices 0 to 31, so the password plus the fixed
		// suffix must give at least 32 ASCII bytes.
		String fullPassword = password + PASSWORD_HIDE_STRING;
		
		byte[] passwordData = null;
		
		try {
			passwordData = fullPassword.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// DEFAULT decoding also accepts the NO_WRAP output that exportAddressBook writes.
		byte[] buffer = Base64.decode(fileEnc, Base64.DEFAULT);
				
		// XOR with the first 32 bytes of the password key
		int keyIndex = 0;
		// The key index wraps back to 0 after 31, so byte 32 of the data is XORed with key byte 0
		// again. The same loop in exportAddressBook undoes this, since XOR with the same key twice
		// restores the bytes.
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) (buffer[i] ^ passwordData[keyIndex++]);
			if (keyIndex >= 32)
				keyIndex = 0;
		}
		
		String json = null;
		try {
			// The decoded bytes are read as UTF-8 text before parsing.
			json = new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Drops a trailing comma before a closing brace indented with four spaces, so files with
		// that layout still parse; the replacement keeps a space in the comma's place.
		json = json.replace(",\n    }", " \n    }");
		
		JSONObject jsonObject;
		JSONArray jsonArray;
		JSONObject addressBookList;
		
		try {
			// A parse failure returns false without touching the database, and callers then show
			// the ProfieParseFail alert.
			jsonObject = new JSONObject(json);
		} catch (JSONException e2) {
			return false;
		}

		boolean tableBuilded = false;
		DvrDatabase dvrs = null;
		
		// Only the object under ADDRBOOKLIST is read; other top-level keys are ignored.
		if (jsonObject.has("ADDRBOOKLIST")) {
			try {
				addressBookList = jsonObject.getJSONObject("ADDRBOOKLIST");
			} catch (JSONException e1) {
				e1.printStackTrace();
				addressBookList = null;
			}

			// If ADDRBOOKLIST is present but is not an object, addressBookList is null at this
			// point.
			int length = addressBookList.length();
			JSONArray jsonArrayName = addressBookList.names();
			// Gives each imported DVR a rising counter in file order, starting at 1, and it is
			// passed into insertDvr twice.
			int sortKeyCounter = 1;
			for (int i = 0; i < length; i++) {
				try {
					// Only keys of "SN" followed by exactly five digits, such as "SN00001" as
					// written by exportAddressBook, are imported; other keys are skipped.
					if (jsonArrayName.getString(i).matches("SN\\d\\d\\d\\d\\d")) {
						
						// The database is wiped and recreated on the first matching entry only, so
						// later entries are added to the fresh table.
						if (!tableBuilded) {
							deleteDatabase("HMDVRInfo.db");
							dvrs = new DvrDatabase(this);
							tableBuilded = true;
						}
						
						jsonArray = addressBookList.getJSONArray(jsonArrayName.getString(i));
						JSONObject item = jsonArray.getJSONObject(0);
						// PushMsgOption has one leading flag character, then zero or more filters,
						// each introduced by "[OPT]:".
						char[] option = item.getString("PushMsgOption").toCharArray();
						
						// Bit 0 of MoreOptionFlag sets the default connection and bit 1 shows all
						// channels; for example "0x00000003" sets both, and "0x00000002" only the
						// channel flag.
						long moreOption = Long.decode(item.getString("MoreOptionFlag"));
						int defaultConnection = ((moreOption & 1) != 0) ? 1 : 0;
						int showAllChannel = ((moreOption & 2) != 0) ? 1 : 0;
						
						// Drops the leading character and splits on the markers. For
						// "0[OPT]:0x1,0xA,0xB,0xC,0xD,0xE" the split gives "" and
						// "0x1,0xA,0xB,0xC,0xD,0xE", so the loop starting at 1 reads exactly one
						// filter.
						String[] options = (new String(option, 1, option.length - 1)).split("\\[OPT\\]:");		
						List filters = new ArrayList();
						
						// Each filter needs six comma-separated numbers: the enabled flag followed
						// by five values.
						for (int j = 1; j < options.length; j++) {
							String[] explode = options[j].split(",");
							PacketHeader pushNotifyFilter = new PacketHeader();
							// Long.decode then intValue lets hex values above the int range, such
							// as "0xFFFFFFFF" written by Integer.toHexString for a negative int,
							// fold back to the same 32-bit value where Integer.decode would throw.
							pushNotifyFilter.readHeader(PacketHeader.encodeHeader(Long.decode(explode[0]).intValue(), Long.decode(explode[1]).intValue(), 
									Long.decode(explode[2]).intValue(), Long.decode(explode[3]).intValue(), 
									Long.decode(explode[4]).intValue(), Long.decode(explode[5]).intValue(), ByteOrder.LITTLE_ENDIAN));
							filters.add(pushNotifyFilter);
						}
						
						// The returned row id is needed to attach the filter blob to this new row.
						long index = dvrs.insertDvr(item.getString("ServerName"), item.getString("IP"), item.getString("Port"), item.getString("UserId"), 
								item.getString("Password"), 0, (int)System.currentTimeMillis() + sortKeyCounter, showAllChannel, defaultConnection, sortKeyCounter++);
							
						// A DVR without filters keeps no filter blob.
						if (filters.size() != 0) {
							// Stored filter records are 24 bytes each, so every toBytes result
							// must fill exactly 24 bytes or the buffer overflows.
							byte[] filterData = new byte[filters.size() * 24];
							ByteBuffer buffer2 = ByteBuffer.wrap(filterData);
							for (int j = 0; j < filters.size(); j++)
								buffer2.put(((PacketHeader)filters.get(j)).toBytes());
							dvrs.setSyncStatusAndFilterData(index, 0, filterData);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The refresh is posted through the handler because this method also runs on the Drive
		// download thread.
		if (activityHandler != null)
			if (tableBuilded) {
				dvrs.close();
				
				Message importFileMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
				activityHandler.sendMessage(importFileMessage);
			}
		
		// Reached even when no entry matched, so "nothing imported" still counts as success.
		return true;
	}
	
	/**
	 * Builds the backup text that importAddressBook reads, with one "SNddddd" entry per stored DVR
	 * in list order, then XORs it with the password key and Base64-encodes it without line breaks.
	 * It returns null when no DVR is stored, and both the cursor and the database are closed on
	 * either path.
	 */
	private byte[] exportAddressBook(String password) {
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonDataObject = new JSONObject();
		
		final String PASSWORD_HIDE_STRING = "BACKUP_SALT_PLACEHOLDER_32_CHARS";
		String fullPassword = password + PASSWORD_HIDE_STRING;
		
		byte[] passwordData = null;
		
		try {
			passwordData = fullPassword.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		DvrDatabase dvrs = new DvrDatabase(this);
		Cursor cursor = dvrs.getAllDvrs();
		
		// An empty list skips the export completely and falls through to the null return.
		if (cursor.moveToFirst()) {
			int sortKeyCounter = 1;
			
			do {
				int key = cursor.getInt(cursor.getColumnIndex("Key"));
				int showAllChannel = cursor.getInt(cursor.getColumnIndex("ShowAllChannel"));
				int defaultConnection = cursor.getInt(cursor.getColumnIndex("DefaultConnection"));
				
				// Each stored filter record is 24 bytes: an enabled flag and five values, all
				// little-endian ints.
				byte[] provisionData = cursor.getBlob(cursor.getColumnIndex("FilterData"));
				StringBuilder provision = new StringBuilder();
				
				// Leading flag character; importAddressBook drops it unread.
				provision.append("0");
				
                if (provisionData != null) {
                    // A trailing partial record shorter than 24 bytes is ignored by the integer
                    // division.
                    int filterCount = provisionData.length / 24;
                    ByteBuffer buffer2 = ByteBuffer.wrap(provisionData);
                    buffer2.order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < filterCount; i++) {
                        provision.append("[OPT]:");
                        // Any non-zero flag is written as "0x1", so only 0 and 1 reach the file.
                        if (buffer2.getInt() != 0)
                            provision.append("0x1");
                        else
                            provision.append("0x0");
                        provision.append(",0x");
                        // toHexString gives no padding and no sign, so -1 becomes "0xFFFFFFFF" and
                        // 10 becomes "0xA".
                        provision.append(Integer.toHexString(buffer2.getInt()).toUpperCase());

                        provision.append(",0x");
                        provision.append(Integer.toHexString(buffer2.getInt()).toUpperCase());

                        provision.append(",0x");
                        provision.append(Integer.toHexString(buffer2.getInt()).toUpperCase());

                        provision.append(",0x");
                        provision.append(Integer.toHexString(buffer2.getInt()).toUpperCase());

                        provision.append(",0x");
                        provision.append(Integer.toHexString(buffer2.getInt()).toUpperCase());
                    }
                }
				
				// Packs the two column flags into the bits importAddressBook reads back: 1 for
				// default connection, 2 for show all channels.
				int moreOption = 0;
				if (showAllChannel != 0)
					moreOption |= 2;
				if (defaultConnection != 0)
					moreOption |= 1;
				
				JSONObject dvr = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				
				try {
					dvr.put("ServerName", cursor.getString(cursor.getColumnIndex("Name")));
					dvr.put("IP", cursor.getString(cursor.getColumnIndex("Address")));
					dvr.put("Port", cursor.getString(cursor.getColumnIndex("Port")));
					dvr.put("UserId", cursor.getString(cursor.getColumnIndex("UserName")));
					dvr.put("Password", cursor.getString(cursor.getColumnIndex("Password")));
					// LISTID is written as eight hex digits, for example key 255 becomes
					// "000000FF"; the importer does not read it back.
					dvr.put("LISTID", String.format("%08X", key));
					dvr.put("PushMsgOption", provision.toString());
					// Always written with the "0x" prefix so Long.decode reads it as hex on
					// import.
					dvr.put("MoreOptionFlag", String.format("0x%08X", moreOption));
				
					jsonArray.put(dvr);
				
					// Names follow list order, "SN00001", "SN00002", and so on, which matches the
					// importer's pattern; Locale.US keeps the digits ASCII.
					jsonDataObject.put(String.format(Locale.US, "SN%05d", sortKeyCounter++), jsonArray);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			} while (cursor.moveToNext());
			cursor.close();
			dvrs.close();
			
			try {
				jsonObject.put("ADDRBOOKLIST", jsonDataObject);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				
			// Only the XORed, encoded form leaves this method; the plain JSON never reaches a
			// file.
			byte[] buffer = jsonObject.toString().getBytes();
			
			// XOR with the first 32 bytes of the password key
			int keyIndex = 0;
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = (byte) (buffer[i] ^ passwordData[keyIndex++]);
				if (keyIndex >= 32)
					keyIndex = 0;				
			}
			
			// NO_WRAP gives one line with no newlines, which importAddressBook's DEFAULT decoding
			// accepts.
			return Base64.encode(buffer, Base64.NO_WRAP);
		}
		cursor.close();
		dvrs.close();
			
		return null;
	}

	/**
	 * Exports the address book into the app cache under the slot's file name and offers it to
	 * other apps through the share chooser. An empty list or a failed cache write ends quietly
	 * with no dialog.
	 */
	private void shareBackup(int fileNumber, String password) {
		// Slot 3 gives "backupaddrbook-03", the same name downloadBackupFromDrive searches for.
		String outName = String.format(Locale.US, "backupaddrbook-%02d", fileNumber);
		
		byte[] buffer = null;
		
		if ((buffer = exportAddressBook(password)) == null) {
			Log.d(TAG, "Empty dvr list!");
			return;
		}
		
		File backupFile = writeCacheFile(outName, buffer);
		if (backupFile == null)
			return;

		// The authority must match a FileProvider declared in the manifest, or getUriForFile
		// throws.
		Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", backupFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/octet-stream");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the receiving app read the content URI without a storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share Binary Data"));
	}

	/**
	 * Builds the Drive client on the current credential, so it must be called after an account
	 * name has been set on it.
	 */
	private Drive createDriveService() {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Creates the handler once; later calls keep the existing one and its queued messages.
	 */
	private void ensureHandler() {
		if (activityHandler == null)
			activityHandler = new ActivityHandler(this);
	}
	
	/**
	 * Only wires views and listeners here. Loading the list, registering receivers and creating
	 * the P2P checker happen in onStart, so they repeat on every return to this screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ensureHandler();
		
		setContentView(R.layout.dvr_list_view);
				
		dvrListView = (ListView) findViewById(R.id.dvrListView);
		// Row taps go to onItemClick; the four buttons and row widgets go to onClick.
		dvrListView.setOnItemClickListener(this);
		ImageButton addDvr = (ImageButton) findViewById(R.id.btnAddDVR);
		if (addDvr != null)
			addDvr.setOnClickListener(this);
		
		ImageButton editDvr = (ImageButton) findViewById(R.id.btnEditDVR);
		if (editDvr != null)
			editDvr.setOnClickListener(this);

		ImageButton deleteDvr = (ImageButton) findViewById(R.id.btnDeleteDVR);
		if (deleteDvr != null)
			deleteDvr.setOnClickListener(this);
		
		ImageButton appOptionMenu = (ImageButton) findViewById(R.id.btnAPPMenu);
		if (appOptionMenu != null)
			appOptionMenu.setOnClickListener(this);

		// Every change to the search text posts a list refresh through afterTextChanged.
		TextView searchText = (EditText) findViewById(R.id.dvrListSearch);
		if (searchText != null)
			searchText.addTextChangedListener(this);

		View rootView = findViewById(R.id.layoutRoot);
		if (rootView != null) {
			// Returning CONSUMED stops the insets from reaching child views, so only the root is
			// padded.
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
				applySystemInsets(view);
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}

	/**
	 * Returns the push token to send to a DVR: the stored registration id when some DVR still has
	 * push notify on, otherwise the stored Firebase token. When no token is stored and a network
	 * is available, it starts a Firebase instance-id request whose result is written only to the
	 * gcmToken field later, while this call still returns the empty string it read. Callers treat
	 * an empty result as "no token" and abort the session.
	 */
	private String resolveGcmToken() {
		String token = getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
		if (!token.equals("")) {
			DvrDatabase dvrs = new DvrDatabase(this);

			// With no DVR using push notify the old id is cleared, so the next call goes straight
			// to the Firebase branch.
			if (!dvrs.hasPushNotify()) {
				SharedPreferences.Editor editor = getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit();
				editor.putString("regId", "");
				editor.apply();

				Log.d(TAG, "No any DVR notify enabled, clear old gcm token.");

				token = getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).getString("regIdFCM", "");
				if (token.equals(""))
					if (NetworkUtils.isNetworkAvailable(this)) {
						// Completes later on a listener; a failed task is only logged and leaves
						// gcmToken unchanged.
						FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(Task<InstanceIdResult> task) {
								if (!task.isSuccessful()) {
									Log.w(TAG, "getInstanceId failed", task.getException());
									return;
								}
								gcmToken = task.getResult().getToken();
							}
						});
					}
			}

			dvrs.close();
		} else {
			token = getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).getString("regIdFCM", "");
			if (token.equals(""))
				if (NetworkUtils.isNetworkAvailable(this)) {
					FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(Task<InstanceIdResult> task) {
							if (!task.isSuccessful()) {
								Log.w(TAG, "getInstanceId failed", task.getException());
								return;
							}
							gcmToken = task.getResult().getToken();
						}
					});
				}
		}
		
		return token;
	}

	/**
	 * Restores the backup slot chosen in the restore dialog from Google Drive on a worker thread.
	 * It finds the backup folder by title, lists its files, takes the one named after fileNumber,
	 * reads its bytes and hands them with backupPassword to importAddressBook. Progress and alerts
	 * go through activityHandler; a consent screen request is started through post, and
	 * onActivityResult reruns the whole download when consent is granted.
	 */
	private void downloadBackupFromDrive() {
		new Thread() {
			
			public void run() {
				
				// Cleared first because an earlier run may have left items from the folder
				// listing.
				driveItems.clear();
				String fileId = null;
				
				if (activityHandler != null) {
					// Shows the connecting dialog on the main thread before the first Drive
					// request.
					Message downloadBackupMessage = activityHandler.obtainMessage(HM_CONNECTING_DIALOG, null);
					activityHandler.sendMessage(downloadBackupMessage);
				}				
				
				try {
					
					Drive.Files.List request = driveService.files().list();
					// The query asks for untrashed folders with that exact title, in the user's
					// Drive space only.
					request.setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'HMDVRAppBackupFolder' and trashed = false");
					request.setSpaces("drive");
					
					// Keeps fetching pages until the next page token is missing or empty, so
					// results past the first page are also collected.
					do {
						FileList fileList = request.execute();
						driveItems.addAll(fileList.getItems());
						request.setPageToken(fileList.getNextPageToken());
						
					} while ((request.getPageToken() != null) && (request.getPageToken().length() > 0));

					String folderId = null;

					Iterator iterator = driveItems.iterator();
					while (iterator.hasNext()) {
						com.google.api.services.drive.model.File item = (com.google.api.services.drive.model.File) iterator.next();
						
						// The first folder with the title is used if several exist.
						if (item.getTitle().equals("HMDVRAppBackupFolder")) {
							folderId = item.getId();
							break;
						}	
					}
					
					if (folderId != null) {
						Drive.Files.List reqFile = driveService.files().list();
						// Lists only untrashed files whose parent is that folder.
						reqFile.setQ("'" + folderId + "' in parents and trashed = false");
						reqFile.setSpaces("drive");
						
						driveItems.clear();
						
						do {
							FileList fileList = reqFile.execute();
							driveItems.addAll(fileList.getItems());
							reqFile.setPageToken(fileList.getNextPageToken());
							
						} while ((reqFile.getPageToken() != null) && (reqFile.getPageToken().length() > 0));

						// Built the same way as in shareBackup, so slot 7 looks for
						// "backupaddrbook-07".
						String targetFile = String.format(Locale.US, "backupaddrbook-%02d", fileNumber);
						
						Iterator iterator2 = driveItems.iterator();
						while (iterator2.hasNext()) {
							com.google.api.services.drive.model.File item = (com.google.api.services.drive.model.File) iterator2.next();
							// No break here, so when several files share the name the last one
							// listed wins.
							if (targetFile.equals(item.getTitle())) {
								fileId = item.getId();
							}
						}
					}
					
				}  catch (UserRecoverableAuthIOException e) {
					// The intent opens the account consent screen; it is started from the main
					// thread through the handler's post, and the progress dialog is dismissed
					// first so it does not cover it.
					Intent intent = e.getIntent();
								
					activityHandler.post(new Runnable() {
						public void run() {
							if (progressDialog != null)
								progressDialog.dismiss();
							
							startActivityForResult(intent, REQ_AUTHORIZATION);
						}
					});
					
				} catch (GoogleAuthIOException e) {
					e.printStackTrace();
				} catch (IOException e) {
					if (activityHandler != null) {
						Message connectionFailMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ConnectionFail);
						activityHandler.sendMessage(connectionFailMessage);
					}
				}
				
				// Each failure above leaves fileId null, so the FileNotFound alert below is queued
				// after that failure's own handling.
				if (fileId != null) {
					try {
						Drive.Files.Get reqContent = driveService.files().get(fileId);
						com.google.api.services.drive.model.File fileMeta = reqContent.execute();
						
						// Files with no download URL are skipped with no alert.
						if (fileMeta.getDownloadUrl() != null && fileMeta.getDownloadUrl().length() > 0) {
							HttpResponse resp = driveService.getRequestFactory()
									.buildGetRequest(new GenericUrl(fileMeta.getDownloadUrl()))
									.execute();
							
							InputStream inputStream = resp.getContent();
							// The buffer is sized from the reported metadata size, for example
							// 2048 bytes, and the loop below keeps reading into it until 2048
							// bytes have arrived.
							int targetFileSize = fileMeta.getFileSize().intValue();
							
							byte[] fileContent = new byte[targetFileSize];
							int readLength = inputStream.read(fileContent);
							int count = readLength;
							
							// a stream that ends early leaves the rest unread
							while (targetFileSize > readLength && count != -1) {
								count = inputStream.read(fileContent, readLength, targetFileSize - readLength);
								if (count > 0)
									readLength += count;
							}
							
							// importAddressBook posts its own list refresh on success; only a
							// parse failure is reported here.
							if (importAddressBook(fileContent, backupPassword)) {
								Log.d(TAG, "Parse OK");
							} else if (activityHandler != null) {
								Message taskCompletedMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ProfieParseFail);
								activityHandler.sendMessage(taskCompletedMessage);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (activityHandler != null) {
							Message connectionFailMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ConnectionFail);
							activityHandler.sendMessage(connectionFailMessage);
						}
					}
					
				} else if (activityHandler != null) {
					Message taskCompletedMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.FileNotFound);
					activityHandler.sendMessage(taskCompletedMessage);
				}
				
				// Dialog.dismiss may be called from any thread; it is handed to the dialog's own
				// thread.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
			
		}.start();
	}

	/**
	 * A first tap on a row only selects it and refreshes the list to show the mark; a second tap
	 * on the same checked position opens the viewer for that DVR. Without a network the second tap
	 * shows an alert and opens nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		ListView listView = (ListView) parent;
		DvrListAdapter listAdapter = ((DvrListAdapter)listView.getAdapter());
		listAdapter.setSelectedId(id);
		
		// selectedPosition still holds the previous tap at this point, so the comparison tells a
		// repeat tap from a new one.
		if (listView.getCheckedItemPosition() == selectedPosition) {
		
			if (NetworkUtils.isNetworkAvailable(this)) {
				// Disabled until onActivityResult handles REQ_DIRECT_CONNECT, so a double tap does
				// not start two viewers.
				dvrListView.setEnabled(false);
				
				Intent intent = new Intent();
				intent.setClass(ADvrViewerActivity.this, DecoderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("DeviceIndex", id);
				intent.putExtras(bundle);						
				startActivityForResult(intent, REQ_DIRECT_CONNECT);
			} else {

				new AlertDialog.Builder(this)
				.setTitle(R.string.No_Network_Title)
				.setMessage(R.string.No_Network_Message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {	
					}			
				})
				.show();
			}
		} else {
			
			if (activityHandler != null) {
				Message afterChange = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
				activityHandler.sendMessage(afterChange);
			}
		}

		// Updated after the comparison above, so the next tap compares against this one.
		selectedPosition = listView.getCheckedItemPosition();
		selectedDvrId = (int) id;
	}
	
	/**
	 * Pressing back stores modeAutoConnect as true, so the next onStart opens the default DVR
	 * automatically.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		SharedPreferences autoConnect = getSharedPreferences("ClientParameter", Context.MODE_PRIVATE);
		
        if(keyCode == KeyEvent.KEYCODE_BACK) { 
        	autoConnect.edit().putBoolean("modeAutoConnect", true).apply();
        }
        
        return super.onKeyDown(keyCode, event);  
	}

	/**
	 * The list's own buttons are matched by id first. Any other view reaching here is a row
	 * widget, a ToggleButton for push notify or an ImageButton for remote control, carrying the
	 * DVR id as an Integer tag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btnEditDVR:
			// Editing needs a tapped row, so both the id and the checked position must be set.
			if ((selectedDvrId != -1) && (selectedPosition != ListView.INVALID_POSITION)) {
				Intent intent = new Intent();
				intent.setClass(ADvrViewerActivity.this, ModifyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("DeviceIndex", selectedDvrId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;

		case R.id.btnDeleteDVR:
			if (selectedDvrId >= 0) {
				new AlertDialog.Builder(this)
					.setTitle("Remove DVR")
					.setMessage(R.string.DeleteDVRFromListMessage)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							DvrDatabase dvrs2 = new DvrDatabase(getApplicationContext());
							// Deletes from the database, then posts a list refresh; the selection
							// is reset because the deleted id no longer exists.
							dvrs2.deleteDvr(selectedDvrId);
							Cursor cursor = dvrs2.getAllDvrs();
							
							if (activityHandler != null) {
								Message afterDelete = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
								activityHandler.sendMessage(afterDelete);
							}
							
							cursor.close();
							dvrs2.close();
							
							selectedPosition = ListView.INVALID_POSITION;
							selectedDvrId = -1;
						}			
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {	
						}			
					})
					.show();

			}
			break;

		case R.id.btnAddDVR:
			Intent intent = new Intent();
			intent.setClass(ADvrViewerActivity.this, ModifyActivity.class);
			Bundle bundle2 = new Bundle();
			// -1 here tells ModifyActivity to create a new entry, unlike the edit path, which
			// passes a stored id.
			bundle2.putInt("DeviceIndex", -1);
			intent.putExtras(bundle2);
			startActivity(intent);
			break;
			
		case R.id.btnAPPMenu:
			if (activityHandler != null) {
				Message openOptionMenu = activityHandler.obtainMessage(EVENT_ON_OPTION_MENU_BUTTON, null);
				activityHandler.sendMessage(openOptionMenu);				
			}
			break;

		default:
			if (v instanceof ToggleButton) {
				// Push notify switch of a list row: the state is applied once the DVR confirms
				ToggleButton toggleButton = (ToggleButton) v;
				// The list stays disabled until a handler case re-enables it, which keeps a second
				// toggle from starting a parallel session.
				dvrListView.setEnabled(false);
				toggleChecked = toggleButton.isChecked();
				// The row tag must be an Integer DVR id; it becomes the session's target.
				pendingDvrId = ((Integer) toggleButton.getTag()).intValue();
				// The click has already flipped the switch; flipping it back shows the stored
				// state until a completed session rebuilds the list from the database.
				toggleButton.setChecked(!toggleButton.isChecked());
				connectMode = 1;

				new Thread() {
					public void run() {
						// Runs off the main thread. A success is not handled here: the checker's
						// PEQS or PETI report drives the next step in update, and only a false
						// return posts the failure.
						if (!p2pChecker.checkP2PInfo(getApplicationContext(), pendingDvrId, 1)) {
							if (activityHandler != null) {
								Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
								activityHandler.sendMessage(cannotConnectDvr);
							}
						}
					}
				}.start();
				break;
			}

			// Remote control opens for the DVR whose id is in the tag; the list is disabled and
			// re-enabled around startActivity only.
			if (v instanceof ImageButton) {
				if (NetworkUtils.isNetworkAvailable(this)) {
					dvrListView.setEnabled(false);

					Intent remoteIntent = new Intent();
					remoteIntent.setClass(ADvrViewerActivity.this, RemoteControlActivity.class);
					Bundle remoteBundle = new Bundle();
					remoteBundle.putLong("DeviceIndex", ((Integer) v.getTag()).intValue());
					remoteIntent.putExtras(remoteBundle);
					startActivity(remoteIntent);

					dvrListView.setEnabled(true);
				} else {
					new AlertDialog.Builder(this)
					.setTitle(R.string.No_Network_Title)
					.setMessage(R.string.No_Network_Message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				}
			}
			break;
		}
	}

	/**
	 * Ends whatever this screen started: the intent is dropped, any session is torn down,
	 * observers and receivers are removed, and the pending id and progress dialog are cleared.
	 * onStart registers all of these again, so the two must stay paired.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// With the intent dropped, the next onStart sees no extras and takes the auto-connect path
		// instead of replaying a notification or a shared file.
		setIntent(null);

		disconnect();
		
		if (p2pChecker != null) {
			p2pChecker.removeObserver(this, "PEQS");
			p2pChecker.removeObserver(this, "PETI");
		}
		
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		
		pendingDvrId = 0;
		
		// Unregistered and set to null so a second onStop does not unregister the same receiver
		// twice.
		if (uiChangeReceiver != null) {
			unregisterReceiver(uiChangeReceiver);
			uiChangeReceiver = null;
		}
		
		if (doorBellReceiver != null) {
			unregisterReceiver(doorBellReceiver);
			doorBellReceiver = null;
		}
	}	
	
	/**
	 * Refreshes the list, clears all notifications, then decides whether to leave the list: a
	 * notification bundle opens the viewer or the message list, a shared backup asks for its
	 * password, and otherwise the default DVR opens when auto-connect is on. Receivers, the P2P
	 * checker and the permission request are set up last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// The result is ignored here; the call only caches the MAC address or shows the Wi-Fi
		// alert.
		ensureMacAddress();
		
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();
		
		EditText editText = (EditText) findViewById(R.id.dvrListSearch);
		
		DvrDatabase dvrs2 = new DvrDatabase(this);
		Cursor cursor;
		
		if (TextUtils.isEmpty(editText.getText().toString()))
			cursor = dvrs2.getAllDvrs();
		else
			cursor = dvrs2.searchDvrByName(editText.getText().toString());
		
		// An empty result keeps the current adapter and closes the new cursor.
		if (cursor.moveToFirst()) {
			DvrListAdapter listAdapter = new DvrListAdapter(this, cursor);
			listAdapter.activity = this;
			listAdapter.setSelectedId(selectedDvrId);
			
			Parcelable state = dvrListView.onSaveInstanceState();
			CursorAdapter lastAdapter = (CursorAdapter)dvrListView.getAdapter();
			// The old cursor is closed only after the new adapter is set, so the list never holds
			// a closed cursor.
			dvrListView.setAdapter(listAdapter);
			if (lastAdapter != null)
				lastAdapter.getCursor().close();
			dvrListView.onRestoreInstanceState(state);
		} else
			cursor.close();
		
		dvrListView.setEnabled(true);

		setTitle(R.string.Dvr_List_Title_froyo);

		Cursor cursor2 = dvrs2.getAllDvrs();
		cursor2.close();
		dvrs2.close();
		
		Intent intent = getIntent();
		Bundle bundle = null;
		
		if (intent != null) {
			String action = intent.getAction();
			String type = intent.getType();
			bundle = intent.getExtras();
			
			// A shared file of this type is taken as a backup; the password dialog imports it when
			// OK is pressed.
			if (Intent.ACTION_SEND.equals(action) && (type != null) && "application/octet-stream".equals(type)) {
				androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);

		        final EditText input = new EditText(this);
		        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		        dialog.setView(input);

				dialog.setTitle(R.string.EditPassword);
		        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent parentIntent = getIntent();
			            // getIntent is read at click time, so the shared file is lost if onStop
			            // has already cleared the intent.
			            importSharedFile(parentIntent, input.getText().toString());
					}
				});
		        dialog.create().show();
			}
		}
		
		if (bundle != null) {

			// A bundle with these four keys came from a push notification.
			if (bundle.containsKey("DeviceIndex") && bundle.containsKey("EventTime") && bundle.containsKey("EventChannel")
					&& bundle.containsKey("MessageIndex")) {

				MessageLogDatabase messages = new MessageLogDatabase(this);
				Cursor messageCursor = messages.queryMessageById(bundle.getLong("MessageIndex"));
				if (messageCursor.moveToFirst()) {
					int notifyType = messageCursor.getInt(messageCursor.getColumnIndex("Type"));
					// The stored message type decides the target: types 1 to 99 with a real
					// channel open the viewer directly; other types, or a channel of -1, open the
					// message list and finish this screen.
					if ((notifyType > 0) && (notifyType < 100) && (bundle.getInt("EventChannel") != -1)) {					
						Intent bypassIntent = new Intent();
						bypassIntent.setClass(ADvrViewerActivity.this, DecoderActivity.class);
						bypassIntent.putExtras(bundle);						
						startActivityForResult(bypassIntent, REQ_DIRECT_CONNECT);
					} else {
						Intent intent3 = new Intent();
						intent3.setClass(ADvrViewerActivity.this, MessageListActivity.class);
						startActivity(intent3);
						finish();
					}
				}
				   
				messageCursor.close();
				messages.close();
				
				// Empties the extras so a later pass through onStart with this same intent takes
				// the auto-connect path instead of replaying the notification.
				intent.replaceExtras(new Bundle());
				
			} else if (!Intent.ACTION_SEND.equals(intent.getAction())) {
				// A file shared to the app waits for its password instead of opening the default DVR.
				SharedPreferences autoConnect = getSharedPreferences("ClientParameter", Context.MODE_PRIVATE);
				// A missing preference is first stored as true, so auto-connect is on by default
				// on a fresh install.
				if (!autoConnect.contains("modeAutoConnect"))
					autoConnect.edit().putBoolean("modeAutoConnect", true).apply();

				if (autoConnect.getBoolean("modeAutoConnect", true)) {
					DvrDatabase dvrs3 = new DvrDatabase(this);
					// Only one default DVR is read; an empty cursor leaves the user on the list.
					Cursor cursor3 = dvrs3.getDefaultDvr();
					if (cursor3.moveToFirst()) {
						Intent bypassIntent = new Intent();
						bypassIntent.setClass(ADvrViewerActivity.this, DecoderActivity.class);
						
						Bundle bypassBundle = new Bundle();
						bypassBundle.putLong("DeviceIndex", cursor3.getLong(cursor3.getColumnIndex("_id")));
						bypassIntent.putExtras(bypassBundle);						
						startActivityForResult(bypassIntent, REQ_DIRECT_CONNECT);
					}
					cursor3.close();
					dvrs3.close();				
				}
			}
		} else {
			SharedPreferences autoConnect = getSharedPreferences("ClientParameter", Context.MODE_PRIVATE);
			if (!autoConnect.contains("modeAutoConnect"))
				autoConnect.edit().putBoolean("modeAutoConnect", true).apply();

			if (autoConnect.getBoolean("modeAutoConnect", true)) {
				DvrDatabase dvrs3 = new DvrDatabase(this);
				Cursor cursor3 = dvrs3.getDefaultDvr();
				if (cursor3.moveToFirst()) {
					Intent bypassIntent = new Intent();
					bypassIntent.setClass(ADvrViewerActivity.this, DecoderActivity.class);
					
					Bundle bypassBundle = new Bundle();
					bypassBundle.putLong("DeviceIndex", cursor3.getLong(cursor3.getColumnIndex("_id")));
					bypassIntent.putExtras(bypassBundle);						
					startActivityForResult(bypassIntent, REQ_DIRECT_CONNECT);
				}
				cursor3.close();
				dvrs3.close();				
			}
		}

		// Broadcasts with these actions refresh the list or raise a doorbell dialog; registration
		// goes through the registerReceiver override below.
		IntentFilter uiChangeIntentFilter = new IntentFilter("tw.com.ixvatia.androidviewer.DVRLISTCHANGE");
		uiChangeReceiver = new UIChangeDvrListReceiver();
		registerReceiver(uiChangeReceiver, uiChangeIntentFilter);

		IntentFilter onDoorBellEventIntentFilter = new IntentFilter("tw.com.ixvatia.androidviewer.DOORBELL");
		doorBellReceiver = new OnDoorBellEventReceiver();
		registerReceiver(doorBellReceiver, onDoorBellEventIntentFilter);
		
		// A new checker on every start; onStop removes this activity as its observer.
		p2pChecker = new CHMP2PChecker();
		p2pChecker.addObserver(this, "PEQS");
		p2pChecker.addObserver(this, "PETI");
		
		// Request code 16 is not one of the onActivityResult codes.
		if (!hasAllPermissions())
			ActivityCompat.requestPermissions(this, PERMISSIONS, 16);
	}

	/**
	 * Returns true when the device MAC address is already cached or could be read and stored now.
	 * An empty address shows the Wi-Fi alert and returns false, and the session is then abandoned
	 * in the filter-list flow.
	 */
	private boolean ensureMacAddress() {
		SharedPreferences deviceData = getSharedPreferences("NotifyID", Context.MODE_PRIVATE);
		if (deviceData.contains("DeviceMacAddress"))
			return true;

		String macAddress = NetworkUtils.getMacAddress(this);
		
		if (macAddress.equals("")) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.Need_Wifi_MacAddress_Title)
				.setMessage(R.string.Need_Wifi_MacAddress_Message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {	
					}			
				})
				.show();
				return false;
		}

		deviceData.edit().putString("DeviceMacAddress", NetworkUtils.getMacAddress(this)).apply();
		return true;
	}

    /**
     * Reads exactly length bytes or throws. For length 100, a first read of 60 and a second of 40
     * fill the array; an end of stream after 60 bytes throws, so a short file is never imported
     * partly.
     */
    private byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] ba = new byte[length];
        int parsed = 0;
        while (parsed < length) {
            int read = inputStream.read(ba, parsed, length-parsed);
            if (read == -1) {
                break;
            }
            parsed += read;
        }
        if (parsed != length) {
            throw new IOException("Could not completely read the file");
        }

        return ba;
    }

	/**
	 * Imports a backup shared to the app. The size comes from the asset descriptor; files over 1
	 * MiB (1048576 bytes) are refused before anything is read, and every failure, including a null
	 * stream or descriptor, shows the same ProfieParseFail alert. The input stream is closed in
	 * finally on every path.
	 */
	private void importSharedFile(Intent intent, String password) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        InputStream inputStream = null;
        if (fileUri != null) {
        	try {
				inputStream = getContentResolver().openInputStream(fileUri);
                if (inputStream != null) {
                    // A second descriptor is opened only to learn the length, and it is closed
                    // right after.
                    AssetFileDescriptor fileDescriptor = getContentResolver().openAssetFileDescriptor(fileUri, "r");
                    if (fileDescriptor != null) {
                        long fileSize = fileDescriptor.getLength();
                        fileDescriptor.close();
                        if (fileSize > (1048576)) {
                            if (activityHandler != null) {
                                Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ProfieParseFail);
                                activityHandler.sendMessage(errorMessage);
                            }
                            return;
                        }

                        // readFully throws if the stream ends before the reported size, which
                        // lands in the catch below.
                        byte[] fileData = readFully(inputStream, (int) fileSize);
                        if (!importAddressBook(fileData, password)) {
                            if (activityHandler != null) {
                                Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ProfieParseFail);
                                activityHandler.sendMessage(errorMessage);
                            }
                        }
                    } else {
                        if (activityHandler != null) {
                            Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ProfieParseFail);
                            activityHandler.sendMessage(errorMessage);
                        }
                    }
                } else {
                    if (activityHandler != null) {
                        Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ProfieParseFail);
                        activityHandler.sendMessage(errorMessage);
                    }
                }
			} catch (IOException e) {
                if (activityHandler != null) {
                    Message errorMessage = activityHandler.obtainMessage(HM_COMMON_ALERT_MESSAGE, R.string.ProfieParseFail);
                    activityHandler.sendMessage(errorMessage);
                }
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
			}

        }
	}

	/**
	 * Writes the bytes to a file of that name in the app cache, replacing an older file of the
	 * same name. Any write error returns null, which makes shareBackup stop.
	 */
	private File writeCacheFile(String name, byte[] data) {
		File cacheFile = new File(getCacheDir(), name);
		try {
			FileOutputStream outputStream = new FileOutputStream(cacheFile);
			outputStream.write(data);
			outputStream.close();
			return cacheFile;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Item ids are the ones added in onPrepareOptionsMenu and match handleMenuAction's command
	 * codes case for case, so a change to one command has to be made in both places.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 1:
			if ((selectedDvrId != -1) && (selectedPosition != ListView.INVALID_POSITION)) {
				Intent intent = new Intent();
				intent.setClass(ADvrViewerActivity.this, ModifyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("DeviceIndex", selectedDvrId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
			
		case 2:
			if (selectedDvrId >= 0) {
				new AlertDialog.Builder(this)
					.setTitle("Remove DVR")
					.setMessage(R.string.DeleteDVRFromListMessage)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							DvrDatabase dvrs2 = new DvrDatabase(getApplicationContext());
							dvrs2.deleteDvr(selectedDvrId);
							Cursor cursor = dvrs2.getAllDvrs();
							
							if (activityHandler != null) {
								Message afterDelete = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
								activityHandler.sendMessage(afterDelete);
							}
							
							cursor.close();
							dvrs2.close();
							
							selectedPosition = ListView.INVALID_POSITION;
							selectedDvrId = -1;
						}			
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {	
						}			
					})
					.show();
			}
			break;
			
		case 3:
			Intent intent2 = new Intent();
			intent2.setClass(ADvrViewerActivity.this, ModifyActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putInt("DeviceIndex", -1);
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
			
		case 4:
			Intent intent5 = new Intent();
			intent5.setClass(ADvrViewerActivity.this, MessageListActivity.class);
			startActivity(intent5);
			break;

		case 5:
			if (selectedDvrId != -1) {
				connectMode = 2;

				new Thread() {
					public void run() {
						if (!p2pChecker.checkP2PInfo(getApplicationContext(), selectedDvrId, 1)) {
							if (activityHandler != null) {
								Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
								activityHandler.sendMessage(cannotConnectDvr);
							}
						}
					}
				}.start();
			}
			break;

		case 6:
			if (activityHandler != null) {
				Message connectGoogleDrive = activityHandler.obtainMessage(MY_COMMAND_BACKUP_TO_FILE, null);
				activityHandler.sendMessage(connectGoogleDrive);
			}
			break;

		case 7:
			if (activityHandler != null) {
				Message connectGoogleDrive = activityHandler.obtainMessage(MY_COMMAND_RESTORE_FROM_FILE, null);
				activityHandler.sendMessage(connectGoogleDrive);
			}
			
			break;

		case 8:
			signOut();
			break;
			
		case 9:
			Intent intent4 = new Intent();
			intent4.setClass(ADvrViewerActivity.this, ReorderActivity.class);
			startActivity(intent4);
			break;

		case 10:
			SharedPreferences fixRatioParam = getSharedPreferences("fixRatio", Context.MODE_PRIVATE);
			if (!fixRatioParam.contains("fixRatio")) {
				fixRatioParam.edit().putBoolean("fixRatio", true).apply();
			}
			
			if (fixRatioParam.getBoolean("fixRatio", true)) {
				fixRatioParam.edit().putBoolean("fixRatio", false).apply();
			} else {
				fixRatioParam.edit().putBoolean("fixRatio", true).apply();
			} 
			break;
		
		default:
			break;
		}
		
		
		// Returned for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called each time the menu opens, so the group is removed first to keep the items from piling
	 * up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
		menu.removeGroup(0);
		menu.add(0, 3, 0, R.string.Add);
		menu.add(0, 1, 1, R.string.Edit);
		menu.add(0, 2, 2, R.string.Delete);
		menu.add(0, 4, 3, R.string.MessageCenter);
		menu.add(0, 5, 4, R.string.EditNotifyConfig);
		menu.add(0, 6, 5, R.string.BackupProfile);
		menu.add(0, 9, 8, R.string.ReorderDVRList);

		SharedPreferences fixRatioParam = getSharedPreferences("fixRatio", Context.MODE_PRIVATE);
		if (!fixRatioParam.contains("fixRatio")) {
			fixRatioParam.edit().putBoolean("fixRatio", true).apply();
		}
		
		// While fixRatio is true the item shows R.string.FullScreen; picking item 10 then stores
		// false, so the label changes the next time the menu opens.
		if (fixRatioParam.getBoolean("fixRatio", true)) {
			menu.add(0, 10, 9, R.string.FullScreen);
		} else 
			menu.add(0, 10, 9, R.string.FixRatio);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Forgets the saved account name, so chooseAccount finds none and opens the account picker.
	 */
	private void signOut() {
	    SharedPreferences settings = getSharedPreferences("prefs_name", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.remove("key_account_name");
	    editor.apply();

		chooseAccount();
	}

	/**
	 * Builds the same entries as onPrepareOptionsMenu in a plain list dialog, for the app menu
	 * button. The order of the items added here must match the command table inside the click
	 * listener.
	 */
	public void showOptionsMenu() {
		List items = new ArrayList();
		
		items.add(getResources().getString(R.string.Add));
		items.add(getResources().getString(R.string.Edit));
		items.add(getResources().getString(R.string.Delete));
		items.add(getResources().getString(R.string.MessageCenter));
		items.add(getResources().getString(R.string.EditNotifyConfig));
		items.add(getResources().getString(R.string.BackupProfile));
		items.add(getResources().getString(R.string.ReorderDVRList));

		SharedPreferences fixRatioParam = getSharedPreferences("fixRatio", Context.MODE_PRIVATE);
		if (!fixRatioParam.contains("fixRatio")) {
			fixRatioParam.edit().putBoolean("fixRatio", true).apply();
		}
		
		if (fixRatioParam.getBoolean("fixRatio", true)) {
			items.add(getResources().getString(R.string.FullScreen));
		} else 
			items.add(getResources().getString(R.string.FixRatio));
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setItems((CharSequence[])items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	// Maps the list position to the menu command code
            	byte[] menuCommand = new byte[9];
            	// Position 0 (Add) maps to 3, position 1 (Edit) to 1, and so on through position
            	// 7, the ratio item, which maps to 10; the ninth byte is never reached because the
            	// list has eight entries.
            	ByteBuffer buffer = ByteBuffer.wrap(menuCommand);

            	buffer.put((byte)0x03);
            	buffer.put((byte)0x01);
            	buffer.put((byte)0x02);
            	buffer.put((byte)0x04);
            	buffer.put((byte)0x05);
            	buffer.put((byte)0x06);
            	buffer.put((byte)0x09);
            	buffer.put((byte)0x0a);
            	
            	// The list position indexes the table, and the byte found there is the command
            	// code passed on.
            	handleMenuAction(menuCommand[which]);            	
            }
        });
        builder.show();	
	}

	/**
	 * Carries out a command code from either menu; for example 2 asks before deleting the selected
	 * DVR, and 5 starts a filter-query session for it with connectMode 2.
	 */
	public void handleMenuAction(int commandCode) {
		switch (commandCode) {
		
		case 1:
			if ((selectedDvrId != -1) && (selectedPosition != ListView.INVALID_POSITION)) {
				Intent intent = new Intent();
				intent.setClass(ADvrViewerActivity.this, ModifyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("DeviceIndex", selectedDvrId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
			
		case 2:
			if (selectedDvrId >= 0) {
				new AlertDialog.Builder(this)
					.setTitle("Remove DVR")
					.setMessage(R.string.DeleteDVRFromListMessage)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							DvrDatabase dvrs2 = new DvrDatabase(getApplicationContext());
							dvrs2.deleteDvr(selectedDvrId);
							Cursor cursor = dvrs2.getAllDvrs();
							
							if (activityHandler != null) {
								Message afterDelete = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
								activityHandler.sendMessage(afterDelete);
							}
							
							cursor.close();
							dvrs2.close();
							
							selectedPosition = ListView.INVALID_POSITION;
							selectedDvrId = -1;
						}			
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {	
						}			
					})
					.show();
			}
			break;
			
		case 3:
			Intent intent2 = new Intent();
			intent2.setClass(ADvrViewerActivity.this, ModifyActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putInt("DeviceIndex", -1);
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
		
		case 4:
			Intent intent5 = new Intent();
			intent5.setClass(ADvrViewerActivity.this, MessageListActivity.class);
			startActivity(intent5);
			break;

		case 5:
			if (selectedDvrId != -1) {
				connectMode = 2;
				
				new Thread() {
					public void run() {
						if (!p2pChecker.checkP2PInfo(getApplicationContext(), selectedDvrId, 1)) {
							if (activityHandler != null) {
								Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
								activityHandler.sendMessage(cannotConnectDvr);
							}
						}
					}
				}.start();
			}
			break;
			
		case 6:
			if (activityHandler != null) {
				Message connectGoogleDrive = activityHandler.obtainMessage(MY_COMMAND_BACKUP_TO_FILE, null);
				activityHandler.sendMessage(connectGoogleDrive);
			}
			break;
			
		case 7:
			if (activityHandler != null) {
				Message connectGoogleDrive = activityHandler.obtainMessage(MY_COMMAND_RESTORE_FROM_FILE, null);
				activityHandler.sendMessage(connectGoogleDrive);
			}
			
			break;

		case 8:
			signOut();
			break;
			
		case 9:
			Intent intent4 = new Intent();
			intent4.setClass(ADvrViewerActivity.this, ReorderActivity.class);
			startActivity(intent4);			
			break;

		case 10:
			SharedPreferences fixRatioParam = getSharedPreferences("fixRatio", Context.MODE_PRIVATE);
			if (!fixRatioParam.contains("fixRatio")) {
				fixRatioParam.edit().putBoolean("fixRatio", true).apply();
			}
			
			// apply updates the in-memory values at once, so the read right after the default is
			// written already sees true.
			if (fixRatioParam.getBoolean("fixRatio", true)) {
				fixRatioParam.edit().putBoolean("fixRatio", false).apply();
			} else {
				fixRatioParam.edit().putBoolean("fixRatio", true).apply();
			} 
			break;
		}
	}

	/**
	 * Creates a credential for full Drive access each time. A saved account name builds
	 * driveService right away; without one the account picker opens and onActivityResult finishes
	 * the setup under REQ_ACCOUNT_PICKER.
	 */
	private void chooseAccount() {
		credential = GoogleAccountCredential.usingOAuth2(this, Collections.singletonList("https://www.googleapis.com/auth/drive"));
		
		if (driveService == null) {
			String selectedAccountName = getSavedAccountName();
			
			if (selectedAccountName.isEmpty()) {
				startActivityForResult(credential.newChooseAccountIntent(), REQ_ACCOUNT_PICKER);
			} else {
				credential.setSelectedAccountName(selectedAccountName);
				driveService = createDriveService();
			}
			
		} else {
			String selectedAccountName = getSavedAccountName();
			
			if (selectedAccountName.isEmpty()) {
				startActivityForResult(credential.newChooseAccountIntent(), REQ_ACCOUNT_PICKER);
			} else {
				credential.setSelectedAccountName(selectedAccountName);
				driveService = createDriveService();
			}
		}
	}
	
	/**
	 * Routes the results of the account picker, the Drive consent screen, the filter editor and
	 * the viewer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case REQ_ACCOUNT_PICKER: 
			// A cancelled picker or a missing name keeps the old driveService, which may still be
			// null.
			if (resultCode == RESULT_OK && data != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				SharedPreferences accountNameSettings = getSharedPreferences("prefs_name", Context.MODE_PRIVATE);
				
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					driveService = createDriveService();
					accountNameSettings.edit().putString("key_account_name", accountName).apply();
				}
			}
			break;
			
		case REQ_AUTHORIZATION: 
			// Consent granted: the whole download runs again from the folder search.
			if (resultCode == RESULT_OK)
				downloadBackupFromDrive();
			break;
			
		case REQ_FILTER_LIST:
			
			// The filter editor returns the DVR id; a session is then opened that applies the
			// stored push setting and the saved filters to that DVR.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					
					long dvrId = bundle.getLong("id");
					
					// The alert does not stop the flow; connectToDvr checks the network again and,
					// without one, only refreshes the list.
					if (!NetworkUtils.isNetworkAvailable(this)) {
						
						new AlertDialog.Builder(this)
						.setTitle(R.string.No_Network_Title)
						.setMessage(R.string.No_Network_Message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
							}			
						})
						.show();
					}

					if (!ensureMacAddress()) {
						if (activityHandler != null) {
							Message refreshMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
							activityHandler.sendMessage(refreshMessage);
						}
					} else {
						gcmToken = resolveGcmToken();
						
						if (gcmToken.equals("")) {
							
							new AlertDialog.Builder(this)
								.setMessage(R.string.Need_Register_ID)
								.setCancelable(true)
								.setPositiveButton(android.R.string.ok, null)
								.show();
							
							if (activityHandler != null) {
								Message refreshMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
								activityHandler.sendMessage(refreshMessage);
							}
							
						} else {
							// useStoredPushNotify is true, so the DVR row's PushNotify column
							// decides between modes 2 and 3.
							connectToDvr(dvrId, true, true);
						}
					}
				}
			}
			break;
			
		case REQ_DIRECT_CONNECT:
			
			// Only these two codes raise an alert; any other result just re-enables the list.
			if (resultCode == RESULT_CONNECT_FAIL) {
				
				new AlertDialog.Builder(this)
					.setMessage(R.string.ConnectionFail)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				
			} else if (resultCode == RESULT_UNAUTHORIZED) {
				
				new AlertDialog.Builder(this)
					.setMessage(R.string.Unauthorized)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, null)
					.show();

			}
			
			// Undoes the setEnabled(false) from the tap that started the viewer.
			dvrListView.setEnabled(true);
			break;
		}
	}
	
	/**
	 * Returns an empty string, never null, when no account has been saved.
	 */
	private String getSavedAccountName() {
		return getSharedPreferences("prefs_name", Context.MODE_PRIVATE).getString("key_account_name", "");
	}
	
	/**
	 * Opens a push-notify session to one DVR. The row is read on the main thread, the pipeline is
	 * wired and the mode and filters are set; the server setup and connect then run on a new
	 * thread. The DVR's replies come back through update. A missing row does nothing, and without
	 * a network the list is only refreshed.
	 */
	private void connectToDvr(long dvrId, boolean enablePushNotify, boolean useStoredPushNotify) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			
			DvrDatabase dvrs2 = new DvrDatabase(this);
			Cursor cursor = dvrs2.getDvr(dvrId);
			
			if (cursor.moveToFirst()) {
				// Set before the session starts so failure handling in update and PN1 act on this
				// DVR.
				pendingDvrId = dvrId;
				
				netClient = new NetClient();
				packetCollector = new PacketCollector();
				dvrMediaFilter = new DvrMediaFilter();
				mediaQueueFilter = new MediaQueueFilter();
				
				// Incoming path: bytes from netClient go to packetCollector, which passes on to
				// dvrMediaFilter.
				netClient.connectOutput(packetCollector);
				netClient.addObserver(this, "Net recv fail");
				netClient.addObserver(this, "Net send fail");
				netClient.addObserver(this, "Net connect fail");
				
				packetCollector.connectOutput(dvrMediaFilter);
				packetCollector.addObserver(this, "Net recv fail");
				
				// Outgoing path: mediaQueueFilter takes the filter's "SC1" notifications and has
				// netClient as its output, closing the loop back to the socket. This session does
				// not observe 35VT, so it can never post HM_FILTER_READY.
				dvrMediaFilter.addObserver(mediaQueueFilter, "SC1");				
				dvrMediaFilter.addObserver(this, "PN1");
				dvrMediaFilter.addObserver(this, "SC3");
				dvrMediaFilter.addObserver(this, "35FV");
				dvrMediaFilter.addObserver(this, "35HC");
				dvrMediaFilter.addObserver(this, "35WM");
				
				mediaQueueFilter.connectOutput(netClient);
				
				
				// The DVR key is sent as eight uppercase hex digits, for example 4660 becomes
				// "00001234".
				String dvrKey =String.format("%08X", cursor.getInt(cursor.getColumnIndex("Key")));
				SharedPreferences deviceId = getSharedPreferences("NotifyID", Context.MODE_PRIVATE);
				// An empty token or an uncached MAC address is still sent as an empty string.
				dvrMediaFilter.setNotifyInfo(gcmToken, deviceId.getString("DeviceMacAddress", ""), dvrKey);
				
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = ProgressDialog.show(ADvrViewerActivity.this, getString(R.string.Register_Dvr_Pushnotify_Title),
						getString(R.string.Register_Dvr_Pushnotify_Message), true, false);

				userName = cursor.getString(cursor.getColumnIndex("UserName"));
				
				targetAddress = cursor.getString(cursor.getColumnIndex("Address"));
				targetPort = cursor.getString(cursor.getColumnIndex("Port"));
				targetPassword = cursor.getString(cursor.getColumnIndex("Password"));
				
				int defaultPushNotify = cursor.getInt(cursor.getColumnIndex("PushNotify"));
				
				byte[] provisionData = cursor.getBlob(cursor.getColumnIndex("FilterData"));
				byte[] filterData = null;
				ByteBuffer buffer2 = null;
				
				if (provisionData != null) {
					
					// 24-byte stored records; a blob with no whole record leaves filterData null.
					int filterCount = provisionData.length / 24;
					if (filterCount != 0) {
						buffer2 = ByteBuffer.wrap(provisionData);
						buffer2.order(ByteOrder.LITTLE_ENDIAN);
						
						// Count the enabled filters
						filterCount = 0;
						for (int i = 0; i < provisionData.length / 24; i++) {
							if (buffer2.getInt() == 1)
								filterCount++;
							buffer2.getInt();
							buffer2.getInt();
							buffer2.getInt();
							buffer2.getInt();
							buffer2.getInt();
						}
						// The first pass only counted records with a flag of exactly 1; the rewind
						// lets the second pass read them from the start.
						buffer2.rewind();
						
						if (filterCount > 0) {
							// Outgoing records drop the flag and keep the five values, 20 bytes
							// each. For a 48-byte blob whose flags are 1 and 0, the result is one
							// 20-byte record holding the first record's values.
							filterData = new byte[filterCount* 20];
							ByteBuffer buffer3 = ByteBuffer.wrap(filterData);
							buffer3.order(ByteOrder.LITTLE_ENDIAN);
								
							for (int i = 0; i < provisionData.length / 24; i++) {
										
								// A disabled record is skipped by moving 20 bytes past its flag.
								if (buffer2.getInt() == 1) {
									buffer3.putInt(buffer2.getInt());
									buffer3.putInt(buffer2.getInt());
									buffer3.putInt(buffer2.getInt());
									buffer3.putInt(buffer2.getInt());
									buffer3.putInt(buffer2.getInt());
								} else
									buffer2.position(buffer2.position() + 20);
							}
						}
					}
				}

				// null means no enabled filters: no blob, no whole record, or every flag other
				// than 1.
				dvrMediaFilter.setFilterData(filterData);					
				
				// 2: enable push notify, 3: disable push notify
				if (useStoredPushNotify) {
					if (defaultPushNotify == 1) {
						dvrMediaFilter.setConnectMode(2);
					} else {
						dvrMediaFilter.setConnectMode(3);
					}
				} else { 
					if (enablePushNotify) {					
						dvrMediaFilter.setConnectMode(2);
					} else {
						dvrMediaFilter.setConnectMode(3);
					}
				}
	            
	            // setServer and connect run here rather than on the main thread; a false from
	            // setServer posts the failure code instead of connecting.
	            new Thread() {
	            	public void run() {
	            		boolean result;
	            		int port;

	                    try {
	                    	// "8080" gives 8080; "70000" and non-numeric text fall back to 80.
	                    	port = Integer.valueOf(targetPort);
	                        if (port > 0xFFFF)
	                            port = 80;
	                    } catch (NumberFormatException e) {
	                        port = 80;
	                    }

	                    // An address with no dot is taken as a P2P id and reached through a local
	                    // port mapping.
	                    if (!targetAddress.contains("."))
	                    {
	                    	// Address is a P2P id: build the device key and connect through the local port mapping
	                    	char [] deviceKey1 = new char[12];
	                    	
	                    	// Takes the even positions 0 to 10, then the odd positions 11 down to
	                    	// 1; for example "ABCDEFGHIJKL" becomes "ACEGIKLJHFDB". The address
	                    	// needs at least 12 characters, and any beyond the twelfth are not
	                    	// used.
	                    	deviceKey1[0] = targetAddress.charAt(0);
	                    	deviceKey1[1] = targetAddress.charAt(2);
	                    	deviceKey1[2] = targetAddress.charAt(4);
	                    	deviceKey1[3] = targetAddress.charAt(6);
	                    	deviceKey1[4] = targetAddress.charAt(8);
	                    	deviceKey1[5] = targetAddress.charAt(10);
	                    	deviceKey1[6] = targetAddress.charAt(11);
	                    	deviceKey1[7] = targetAddress.charAt(9);
	                    	deviceKey1[8] = targetAddress.charAt(7);
	                    	deviceKey1[9] = targetAddress.charAt(5);
	                    	deviceKey1[10] = targetAddress.charAt(3);
	                    	deviceKey1[11] = targetAddress.charAt(1);

	                        dvrMediaFilter.expectedId = new String(deviceKey1);

	                        portMapper = new PortMapper();
	                        // Uses the p2pId from the last PEQS report and the parsed port.
	                        int dvrPort = portMapper.mapPort(p2pId, port);
	                        // A mapped port above 0 is used on the loopback address; otherwise
	                        // port 80 on the loopback address is tried.
	                        if (dvrPort > 0) {
	                            result = dvrMediaFilter.setServer("127.0.0.1", dvrPort, userName, targetPassword);

	                        } else {
	                            result = dvrMediaFilter.setServer("127.0.0.1", 80, userName, targetPassword);
	                        }
	                        
	                    } else {
	                    	result = dvrMediaFilter.setServer(targetAddress, port, userName, targetPassword);	                    	
	                    }
					
						if (!result) {
							if (activityHandler != null) {
								Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
								activityHandler.sendMessage(cannotConnectDvr);
							}
						} else
							dvrMediaFilter.connect();
	            	}
	            }.start();
			}
				
			cursor.close();
			dvrs2.close();
		} else {
			
			if (activityHandler != null) {
				Message refreshMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
				activityHandler.sendMessage(refreshMessage);
			}			
		}		
	}
	
	/**
	 * Opens a session with mode 4 for selectedDvrId, so the DVR answers with its notify filter
	 * titles. It is wired like connectToDvr but also observes 35VT, which is how the titles reach
	 * HM_FILTER_READY. Without a network it shows an alert and refreshes the list; with no
	 * selection it does nothing.
	 */
	private void connectSelectedDvr() {
		if (selectedDvrId != -1) {
			
			if (NetworkUtils.isNetworkAvailable(this)) {
				
				DvrDatabase dvrs2 = new DvrDatabase(this);
				Cursor cursor = dvrs2.getDvr(selectedDvrId);
				
				if (cursor.moveToFirst()) {
					pendingDvrId = selectedDvrId;
					netClient = new NetClient();
					packetCollector = new PacketCollector();
					dvrMediaFilter = new DvrMediaFilter();
					mediaQueueFilter = new MediaQueueFilter();
					
					netClient.connectOutput(packetCollector);
					netClient.addObserver(this, "Net recv fail");
					netClient.addObserver(this, "Net send fail");
					netClient.addObserver(this, "Net connect fail");
					
					packetCollector.connectOutput(dvrMediaFilter);
					packetCollector.addObserver(this, "Net recv fail");
					
					dvrMediaFilter.addObserver(mediaQueueFilter, "SC1");				
					dvrMediaFilter.addObserver(this, "PN1");
					dvrMediaFilter.addObserver(this, "SC3");
					dvrMediaFilter.addObserver(this, "35FV");
					dvrMediaFilter.addObserver(this, "35HC");
					// Only this session listens for 35VT; disconnect removes it in both cases.
					dvrMediaFilter.addObserver(this, "35VT");
					dvrMediaFilter.addObserver(this, "35WM");
					
					mediaQueueFilter.connectOutput(netClient);
					
					String dvrKey =String.format("%08X", cursor.getInt(cursor.getColumnIndex("Key")));							
					SharedPreferences deviceId = getSharedPreferences("NotifyID", Context.MODE_PRIVATE);
					
					dvrMediaFilter.setNotifyInfo(gcmToken, deviceId.getString("DeviceMacAddress", ""), dvrKey);
					
					if (progressDialog != null)
						progressDialog.dismiss();
					progressDialog = ProgressDialog.show(ADvrViewerActivity.this, getString(R.string.Register_Dvr_Pushnotify_Title),
							getString(R.string.Register_Dvr_Pushnotify_Message), true, false);

					// 4: query the notify filter list
					dvrMediaFilter.setConnectMode(4);

					// The row values are copied into fields because the thread below reads them
					// after this method returns.
					userName = cursor.getString(cursor.getColumnIndex("UserName"));					
					
					targetAddress = cursor.getString(cursor.getColumnIndex("Address"));
					targetPort = cursor.getString(cursor.getColumnIndex("Port"));
					targetPassword = cursor.getString(cursor.getColumnIndex("Password"));
					
		            new Thread() {
		            	public void run() {
		            		boolean result;
		            		int port;

		                    try {
		                    	port = Integer.valueOf(targetPort);
		                        if (port > 0xFFFF)
		                            port = 80;
		                    } catch (NumberFormatException e) {
		                        port = 80;
		                    }

		                    if (!targetAddress.contains("."))
		                    {
		                    	// Address is a P2P id: build the device key and connect through the local port mapping
		                    	char [] deviceKey1 = new char[12];
		                    	
		                    	deviceKey1[0] = targetAddress.charAt(0);
		                    	deviceKey1[1] = targetAddress.charAt(2);
		                    	deviceKey1[2] = targetAddress.charAt(4);
		                    	deviceKey1[3] = targetAddress.charAt(6);
		                    	deviceKey1[4] = targetAddress.charAt(8);
		                    	deviceKey1[5] = targetAddress.charAt(10);
		                    	deviceKey1[6] = targetAddress.charAt(11);
		                    	deviceKey1[7] = targetAddress.charAt(9);
		                    	deviceKey1[8] = targetAddress.charAt(7);
		                    	deviceKey1[9] = targetAddress.charAt(5);
		                    	deviceKey1[10] = targetAddress.charAt(3);
		                    	deviceKey1[11] = targetAddress.charAt(1);

		                        dvrMediaFilter.expectedId = new String(deviceKey1);

		                        portMapper = new PortMapper();
		                        int dvrPort = portMapper.mapPort(p2pId, port);
		                        if (dvrPort > 0) {
		                            result = dvrMediaFilter.setServer("127.0.0.1", dvrPort, userName, targetPassword);

		                        } else {
		                            result = dvrMediaFilter.setServer("127.0.0.1", 80, userName, targetPassword);
		                        }
		                        
		                    } else {
		                    	result = dvrMediaFilter.setServer(targetAddress, port, userName, targetPassword);	                    	
		                    }
							if (!result) {
								if (activityHandler != null) {
									Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
									activityHandler.sendMessage(cannotConnectDvr);
								}
							} else
								dvrMediaFilter.connect();
		            	}
		            }.start();
				}

				cursor.close();
				dvrs2.close();
			} else {
				new AlertDialog.Builder(this)
				.setTitle(R.string.No_Network_Title)
				.setMessage(R.string.No_Network_Message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					}			
				})
				.show();
				
				
				if (activityHandler != null) {
					Message afterChange = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
					activityHandler.sendMessage(afterChange);
				}
			}
		}
	}
	
	/**
	 * Tears down the current session in pipeline order: port mapping, socket observers, socket
	 * close on its own thread, then collector, media filter and queue filter. Every field is set
	 * to null, so a second call does nothing except start a thread that finds no client.
	 */
	protected void disconnect() {
		// Closed first so the P2P tunnel does not outlive the session.
		if (portMapper != null) {
			portMapper.close();
			portMapper = null;
		}
		
		if (netClient != null) {
			netClient.removeObserver(this, "Net recv fail");
			netClient.removeObserver(this, "Net send fail");
			netClient.removeObserver(this, "Net connect fail");
		}
		
        // The client is taken here, so a second call, or the next session's client, is left alone.
        final NetClient client = netClient;
        netClient = null;
        new Thread() {
        	public void run() {
                
                if (client != null) {
                	try {
						client.close();
					} catch (IOException e) {
						Log.d(TAG, e.toString());
					}
					client.connectOutput(null);
				}
        	}
        }.start();
        
        // Detached from the filter and stopped observing before the reference is dropped.
        if (packetCollector != null) {
			packetCollector.connectOutput(null);
			packetCollector.removeObserver(this, "Net recv fail");
			packetCollector = null;
		}
        
		if (dvrMediaFilter != null) {			
			dvrMediaFilter.removeObserver(mediaQueueFilter, "SC1");
			dvrMediaFilter.removeObserver(this, "PN1");
			dvrMediaFilter.removeObserver(this, "SC3");
			dvrMediaFilter.removeObserver(this, "35FV");
			dvrMediaFilter.removeObserver(this, "35HC");
			dvrMediaFilter.removeObserver(this, "35VT");
			dvrMediaFilter.removeObserver(this, "35WM");
			
			// The observers are removed before disconnect, so nothing the filter reports while
			// shutting down reaches this activity.
			dvrMediaFilter.disconnect();
			dvrMediaFilter = null;
		}
		
		if (mediaQueueFilter != null) {			
			mediaQueueFilter.connectOutput(null);
			mediaQueueFilter = null;
		}
	}

	/**
	 * Unused here; refreshing waits for afterTextChanged.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Receives the pipeline and P2P checker reports by aspect name. Database changes are made
	 * right here, while views change only through codes posted to activityHandler, apart from
	 * dismissing the progress dialog.
	 */
	@Override
	public void update(IObservable observable, String aspect, Object arg) {
		switch (aspect) {
			
			// Send, connect and receive failures, and 35WM, all act the same: the pending DVR's
			// P2P key fields are cleared to empty and zero, and HM_NET_SEND_FAIL tears the session
			// down.
			case "Net send fail":
				Log.d(TAG, "HM_NET_SEND_FAIL");
				
				if (activityHandler != null) {
					DvrDatabase dvrs2 = new DvrDatabase(this);
					dvrs2.setP2PKey(pendingDvrId, "", 0, 0);
					dvrs2.close();
					
					Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
					activityHandler.sendMessage(cannotConnectDvr);				
				}
				break;

			case "Net connect fail":
				Log.d(TAG, "HM_NET_CONNECT_FAIL");
				
				if (activityHandler != null) {
					DvrDatabase dvrs2 = new DvrDatabase(this);
					dvrs2.setP2PKey(pendingDvrId, "", 0, 0);
					dvrs2.close();
					
					Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
					activityHandler.sendMessage(cannotConnectDvr);				
				}
				break;

			case "Net recv fail":
				Log.d(TAG, "HM_NET_RECV_FAIL");
				
				if (activityHandler != null) {
					DvrDatabase dvrs2 = new DvrDatabase(this);
					dvrs2.setP2PKey(pendingDvrId, "", 0, 0);
					dvrs2.close();
					
					Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
					activityHandler.sendMessage(cannotConnectDvr);				
				}
				break;

			case "SC3":
				// DVR requests a connection to the given address
				if ((dvrMediaFilter == observable) && (dvrMediaFilter != null)) {
					// Only the live session counts: the observable must be the current
					// dvrMediaFilter, so a report from a filter already replaced is ignored. arg
					// must be an InetSocketAddress, and a failing connect is only logged.
					Log.d(TAG, "DVR request to connect!");
				
					if (arg != null)	
						if (netClient != null)
							try {
					            netClient.connect((InetSocketAddress)arg);
								
							} catch (Exception e) {
								Log.d(TAG, "DVR request to connect fail!");
							}						
				}
				break;
			// The checker has the P2P id: it is stored, and connectMode picks the next step,
			// QUERY_GCMID for a filter query or RE_QUERY_GCMID for a toggle.
			case "PEQS":
				p2pId = (String) arg;				
				if (connectMode == 2) {
					if (activityHandler != null) {
						Message queryGcmM = activityHandler.obtainMessage(QUERY_GCMID, null);
						activityHandler.sendMessage(queryGcmM);
					}

				} else if (connectMode == 1) {
					if (activityHandler != null) {
						Message reQueryGcmM = activityHandler.obtainMessage(RE_QUERY_GCMID, null);
						activityHandler.sendMessage(reQueryGcmM);
					}
				}
				break;
			// Leads to the same messages as PEQS but leaves p2pId unchanged.
			case "PETI":
				if (connectMode == 2) {
					if (activityHandler != null) {
						Message queryGcmM = activityHandler.obtainMessage(QUERY_GCMID, null);
						activityHandler.sendMessage(queryGcmM);
					}

				} else if (connectMode == 1) {
					if (activityHandler != null) {
						Message reQueryGcmM = activityHandler.obtainMessage(RE_QUERY_GCMID, null);
						activityHandler.sendMessage(reQueryGcmM);
					}
				}
				break;
			// The DVR's answer to a push notify request: 1 means enabled, 0 means disabled, any
			// other value is a failure.
			case "PN1":
				boolean dvrUpdated = false;
								
				int result = (Integer)arg;
				if ((result == 1) || (result == 0)) {
					Log.d(TAG, "HM_PUSH_NOTIFY_ACK Success");
					
					// A pending id of 0 means the session was already abandoned, so nothing is
					// written.
					if (pendingDvrId != 0) {
						DvrDatabase dvrs2 = new DvrDatabase(this);
						Cursor cursor = dvrs2.getDvr(pendingDvrId);
						
						if (cursor.moveToFirst()) {
							String dvrName = cursor.getString(cursor.getColumnIndex("Name"));
							String dvrAddress = cursor.getString(cursor.getColumnIndex("Address"));
							String dvrPort = cursor.getString(cursor.getColumnIndex("Port"));
							String dvrUserName = cursor.getString(cursor.getColumnIndex("UserName"));
							String dvrPassword = cursor.getString(cursor.getColumnIndex("Password"));
							int dvrKey = cursor.getInt(cursor.getColumnIndex("Key"));
							int showAllChannel = cursor.getInt(cursor.getColumnIndex("ShowAllChannel"));
							int defaultConnection =  cursor.getInt(cursor.getColumnIndex("DefaultConnection"));
							
							if (result == 1) {
								// updateDvr takes every column, so the values just read are
								// written back unchanged and only the push notify flag follows the
								// answer.
								dvrs2.updateDvr(pendingDvrId, dvrName, dvrAddress, dvrPort, dvrUserName, dvrPassword, 1, dvrKey, showAllChannel, defaultConnection);
							} else {
								dvrs2.updateDvr(pendingDvrId, dvrName, dvrAddress, dvrPort, dvrUserName, dvrPassword, 0, dvrKey, showAllChannel, defaultConnection);
							}
							
							// Marks the row as in step with the DVR after a confirmed answer.
							dvrs2.setSyncStatus(pendingDvrId, 1);
						}
						cursor.close();
						dvrs2.close();
						
						dvrUpdated = true;
					}
				} else {
					Log.d(TAG, "HM_PUSH_NOTIFY_ACK Fail");
					
					if (activityHandler != null) {
						Message pushNotifyFailM = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
						activityHandler.sendMessage(pushNotifyFailM);						
					}
				}

				// Every PN1 ends the session, whether the answer was a success or a failure.
				disconnect();
				if (progressDialog != null)
					progressDialog.dismiss();
				
				if (dvrUpdated) {
					
					if (activityHandler != null) {
						Message pushNotifyOkM = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
						activityHandler.sendMessage(pushNotifyOkM);
					}
				}				
				break;
		
            // The DVR's capability bits: if bit 0x10000 is clear the session ends as old firmware;
            // if it is set the session goes on.
            case "35HC":
			int capabilities = (Integer)arg;
			if ((capabilities & 0x10000) == 0) {
				// Old FW version, cannot support push notify
				disconnect();
				
				if (activityHandler != null) {
					Message afterChange = activityHandler.obtainMessage(HM_OLD_FIRMWARE_VERSION, null);
					activityHandler.sendMessage(afterChange);
				}
			}
			break;

		// The notify filter titles; firmwareBuild comes from the 35FV report earlier in the same
		// session.
		case "35VT":
			// Builds of 57 or lower end the session with the filter firmware alert; higher builds
			// pass arg on to the filter editor.
			if (firmwareBuild <= 57) {
				// Old FW version, cannot support push notify filter
				disconnect();
				
				if (activityHandler != null) {
					Message afterChange = activityHandler.obtainMessage(HM_OLD_FIRMWARE_VERSION_FILTER, null);
					activityHandler.sendMessage(afterChange);
				}
			} else {
				if (activityHandler != null) {
					Message afterChange = activityHandler.obtainMessage(HM_FILTER_READY, arg);
					activityHandler.sendMessage(afterChange);
				}					
			}
			break;
			
		case "35WM":
			if (activityHandler != null) {
				DvrDatabase dvrs2 = new DvrDatabase(this);
				dvrs2.setP2PKey(pendingDvrId, "", 0, 0);
				dvrs2.close();
				
				Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
				activityHandler.sendMessage(cannotConnectDvr);				
			}
			break;

		// The firmware version string; an empty one is treated like a network failure.
		case "35FV":
		String version = (String) arg;
		if (version.equals ("")) {

			if (activityHandler != null) {
			Message cannotConnectDvr = activityHandler.obtainMessage(HM_NET_SEND_FAIL, null);
			activityHandler.sendMessage(cannotConnectDvr);
			}

			break;
		}

		Scanner scanner = new Scanner(version);		
		scanner.useDelimiter("\\.");
		
		scanner.nextInt();
		scanner.nextInt();
		scanner.nextInt();
		firmwareBuild = scanner.nextInt();

		if (firmwareBuild >= MIN_SUPPORT_HIME_PUSH_NOTIFY_VERSION)
			break;

		// Old FW version, cannot support push notify
		disconnect();

		if (activityHandler != null) {
			Message afterChange = activityHandler.obtainMessage(HM_OLD_FIRMWARE_VERSION, null);
			activityHandler.sendMessage(afterChange);
		}

		break;	}
	}
	
	/**
	 * Lowest build, as parsed from 35FV, for which the session continues.
	 */
	final static private int MIN_SUPPORT_HIME_PUSH_NOTIFY_VERSION = 55;

    /**
     * From API level UPSIDE_DOWN_CAKE, for apps that target it, a receiver registered at runtime
     * must be flagged exported or not exported or registration throws; this override supplies
     * RECEIVER_EXPORTED then and uses the plain call on older setups.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE))
            return super.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        else
            return super.registerReceiver(receiver, filter);
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Posts a refresh after each edit, so the list follows the search text as it is typed.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (activityHandler != null) {
			Message afterTextChange = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
			activityHandler.sendMessage(afterTextChange);
		}
	}

	/**
	 * Refreshes the list when the list-change broadcast arrives; registered in onStart and
	 * unregistered in onStop.
	 */
	public class UIChangeDvrListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Receive dvr list change!");
			
			if (activityHandler != null) {
				Message uiChangeMessage = activityHandler.obtainMessage(HM_REFRESH_DVR_LIST, null);
				activityHandler.sendMessage(uiChangeMessage);
			}			
		}
	}
	
	/**
	 * Passes the broadcast extras to DOORBELL_NOTIFY, which checks for the six required keys
	 * before showing anything.
	 */
	public class OnDoorBellEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Receive DOORBELL!");
			
			if (activityHandler != null) {
				Message doorbellMessage = activityHandler.obtainMessage(DOORBELL_NOTIFY, intent.getExtras());
				activityHandler.sendMessage(doorbellMessage);
			}			
		}
	}
		
	/**
	 * Non-null only between onStart and onStop, so onStop unregisters at most once.
	 */
	private UIChangeDvrListReceiver uiChangeReceiver = null; 
	private OnDoorBellEventReceiver doorBellReceiver = null; 
	/**
	 * Created in onCreate and never cleared, so the null checks before each post only matter
	 * before onCreate has run.
	 */
	private ActivityHandler activityHandler = null;
	
}
