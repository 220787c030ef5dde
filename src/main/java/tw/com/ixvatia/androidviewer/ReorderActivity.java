/*
 * Shows the DVR list in a RecyclerView and lets the user drag rows into a new order, or press a
 * button that calls the adapter's refreshItems. DvrSortAdapter reports drag starts back through
 * onStartDrag, which hands them to an ItemTouchHelper built around a SwipeCallbackHandler for that
 * adapter. While the activity is started, a doorbell broadcast receiver passes each event's extras
 * to a weakly held Handler. The Handler shows a dialog that can open DecoderActivity with those
 * extras. Each onStart also clears the auto-connect preference and rebuilds the adapter and drag
 * helper.
 */
package tw.com.ixvatia.androidviewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SwipeCallbackHandler;

import java.lang.ref.WeakReference;

public class ReorderActivity extends AppCompatActivity implements DvrSortAdapter.DragStartListener {
    private OnDoorBellEventReceiver doorBellReceiver = null;
    AlertDialog doorBellDialog = null;
    /**
     * Extras of the dialog now on screen. The OK button reads this field when tapped, and any
     * older dialog is dismissed before the field is replaced.
     */
    Bundle doorBellBundle = null;

    RecyclerView recyclerView=null;
    RecyclerView.Adapter sortAdapter=null;
    RecyclerView.LayoutManager layoutManager=null;
    /**
     * Replaced on each onStart together with the adapter.
     */
    private ItemTouchHelper itemTouchHelper;   //For RecycleView ListView item re-order.
    ActivityHandler handler = null;

    //---------------------------------------------------------------------
    private static class ActivityHandler extends Handler {
        /**
         * Weak, so messages still queued do not keep a finished activity alive; once it has been
         * collected, they are dropped.
         */
        WeakReference activityRef;
        ActivityHandler(ReorderActivity activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final ReorderActivity activity = (ReorderActivity) activityRef.get();
            if (activity != null)
                activity.handleDoorBellMessage(msg);
        }
    }
    //---------------------------------------------------------------------
    private void applyInsetPadding(View view) {
        // Replaces the view's padding with the system-bar insets; nothing changes while the view
        // has no root insets, for example before it is attached.
        if (view != null) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
            if (insets != null) {
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            }
        }
    }
    //---------------------------------------------------------------------
    private void handleDoorBellMessage(final Message msg) {
        // Only what 1 is handled, which is the type the receiver posts. The extras may be null,
        // and a bundle missing any of the six keys is dropped without notice.
        if (msg.what == 1) {
            if(msg.obj != null) {
                Bundle bundle = (Bundle)msg.obj;
                if(bundle.containsKey("DeviceIndex") && bundle.containsKey("EventTime") && bundle.containsKey("EventChannel") &&
                        bundle.containsKey("MessageIndex") && bundle.containsKey("EventType") && bundle.containsKey("MESSAGE")) {
                    // Only one doorbell dialog is shown at a time; a new event replaces the one on
                    // screen.
                    if (doorBellDialog != null) {
                        doorBellDialog.dismiss();
                        doorBellDialog = null;
                    }
                    doorBellBundle = bundle;
                    // Cancel or Back closes the dialog with no action; OK passes the whole event
                    // bundle as extras to DecoderActivity.
                    doorBellDialog = new AlertDialog.Builder(ReorderActivity.this)
                            .setTitle(getString(R.string.DoorbellTitle))
                            .setMessage(bundle.getString("MESSAGE"))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d("ReorderActivity", doorBellBundle.getString("MESSAGE"));
                                    Intent intent = new Intent();
                                    intent.setClass(ReorderActivity.this, DecoderActivity.class);
                                    intent.putExtras(doorBellBundle);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .create();
                    doorBellDialog.show();
                }
            }
        }
    }
    //---------------------------------------
    private void ensureHandler() {
        // Built on first call from onCreate, so it uses the main thread's looper and later calls
        // keep the same handler.
        if (handler == null) {
            handler = new ActivityHandler(this);
        }
    }
    //---------------------------------------------------------------------
    @Override public void onStartDrag(RecyclerView.ViewHolder viewHolder) {   //For RecycleView ListView item re-order.
        // Relies on onStart having created itemTouchHelper, so drags can only start after onStart.
        itemTouchHelper.startDrag(viewHolder);
    }
    //---------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_sort_view);

        ensureHandler();

        // CONSUMED stops the insets from reaching child views, since the root's padding already
        // accounts for the system bars.
        View rootView = findViewById(R.id.layoutRoot);
        if (rootView != null)
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                applyInsetPadding(v);
                return WindowInsetsCompat.CONSUMED;
            });
    }
    //---------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        // Auto-connect is turned off each time this screen starts; apply writes in the background.
        SharedPreferences settings = getSharedPreferences("ClientParameter", MODE_PRIVATE);
        settings.edit().putBoolean("modeAutoConnect", false).apply();
        //Register DoorBell event receiver.
        IntentFilter filter = new IntentFilter("tw.com.ixvatia.androidviewer.DOORBELL");
        // Registered here and unregistered in onStop, so doorbell events arrive only while the
        // activity is started; each start uses a new receiver object.
        doorBellReceiver = new OnDoorBellEventReceiver();
        registerReceiver(doorBellReceiver, filter);
        //------------------------------------------------------------------------
        // layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewSortDvr);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        // A new adapter on every start, so the list is rebuilt on return to this screen.
        sortAdapter=new DvrSortAdapter(this,this);
        // set layout manager
        recyclerView.setLayoutManager(layoutManager);
        // set adapter
        recyclerView.setAdapter(sortAdapter);
        //----------------------------------------------------------------------------------------
        // create ItemTouchHelper for drag to reorder RecycleView item.
        // The helper of an earlier start would still drag rows of its stale adapter.
        if (itemTouchHelper != null)
            itemTouchHelper.attachToRecyclerView(null);
        // The helper's callback works on the new adapter, so drags and moves act on the current
        // list.
        SwipeCallbackHandler simpleItemTouchCallback =
                new SwipeCallbackHandler((DvrSortAdapter) sortAdapter);
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        //Reorder button
        ((Button) findViewById(R.id.buttonReorderByName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DvrSortAdapter adapter = (DvrSortAdapter)sortAdapter;
                adapter.refreshItems();
            }
        });
    }
    //---------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(doorBellReceiver);
    }
    //---------------------------------------------------------------------
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every registration from this activity passes RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach its receivers.
        return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    //---------------------------------------------------------------------
    public class OnDoorBellEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReorderActivity", "Receive DOORBELL!");
            // handler is created in onCreate, before onStart registers this receiver. Sending a
            // message defers the dialog to a later pass of the main loop.
            if (handler!= null) {
                Message msg = handler.obtainMessage(1, intent.getExtras());
                handler.sendMessage(msg);
            }
        }
    }
}
