/*
 * Runs a remote-control screen for one stored device: onCreate loads the device row from
 * DvrDatabase and shows a progress dialog, and onStart starts a P2P check whose "PEQS" or "PETI"
 * notification posts message 0 to build and connect the network chain. That chain runs from
 * NetClient through PacketCollector to DvrMediaFilter, whose notifications arrive in update().
 * MediaQueueFilter writes back to NetClient. Worker threads and observer callbacks never touch
 * dialogs or tabs for errors, relay state or doorbell events. They post numbered messages to
 * ActivityHandler, and handleUiMessage acts on them. The tab fragments reach the session through
 * the RemoteControlHost methods writeBytes and getRelayState. onStop tears the chain down and
 * finishes the activity, so each start of this screen builds a new session.
 */
package tw.com.ixvatia.androidviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import app.data.MessageRecord;
import app.data.RemoteControlHost;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;

import media.net.NetClient;
import tunnel.PortMapper;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.common.VersionedFullScreenSwitch;
import tw.com.ixvatia.dvr.CHMP2PChecker;
import tw.com.ixvatia.dvr.DvrDatabase;
import tw.com.ixvatia.dvr.DvrMediaFilter;
import tw.com.ixvatia.dvr.MediaQueueFilter;
import tw.com.ixvatia.dvr.PacketCollector;
import tw.com.ixvatia.dvr.PacketFlags;

public class RemoteControlActivity extends FragmentActivity
        implements IObserver, DialogInterface.OnCancelListener, RemoteControlHost
{
    /**
     * netClient, protocolDecoder, dvrSession and streamRelay are created together in
     * connectToDevice and unlinked and set to null by disconnect.
     */
    NetClient netClient = null;
    PacketCollector protocolDecoder = null;
    DvrMediaFilter dvrSession = null;
    MediaQueueFilter streamRelay = null;
    /**
     * Created in onStart and never set back to null, so message 6 relies on onStart having run
     * first.
     */
    CHMP2PChecker p2pChecker = null;
    PortMapper tunnelProxy = null;
    /**
     * Shown in onCreate and dismissed either by the first "SC2" from the session or by onStop.
     */
    ProgressDialog connectingDialog = null;
    /**
     * Holds the stored device row under unrelated field names: timeText is the Address column, ip
     * the Port, port the UserName, dvrName the Password and previewTime the P2PKey, which "PEQS"
     * may later replace.
     */
    MessageRecord deviceInfo = null;
    /**
     * Becomes true only in "SC2" when capability PRC1 is nonzero, and writeBytes drops all input
     * until then.
     */
    boolean streaming = false;
    private boolean remoteControlSupported = false;
    /**
     * The first dialog from messages 1 to 4 sets this flag, so later failures in the same session
     * show no second dialog on top of it.
     */
    private boolean errorShown = false;
    private float displayDensity = 1;
    /**
     * Indexed by relay 0 to 3, filled from capabilities RP01 and RP02 in "SC2" and again in
     * message 5, and read by getRelayState.
     */
    private boolean[] relayEnabled = {false, false, false, false};
    /**
     * The last relay bit mask from a "35SS1" notification. It starts at 0, so every enabled relay
     * reports 2 until the first update.
     */
    private byte relayMask = 0;
    private OnDoorBellEventReceiver doorbellReceiver = null;
    AlertDialog doorbellDialog = null;
    /**
     * The bundle of the doorbell dialog currently shown, kept in a field so that the dialog's OK
     * listener forwards the latest event's extras.
     */
    Bundle doorbellExtras = null;
    /**
     * Created once in onCreate. Every background path checks it for null before posting, so
     * messages are skipped if onCreate finished before creating it.
     */
    private ActivityHandler uiHandler = null;

    /**
     * Wires the pipeline before any connection is tried. Received bytes go netClient to
     * protocolDecoder to dvrSession, dvrSession's "SC1" notifications feed streamRelay, and
     * streamRelay writes back out through netClient. Observers are registered before the worker
     * thread starts, so failures during the attempt still reach update().
     */
    private void connectToDevice() {
        netClient = new NetClient();
        protocolDecoder = new PacketCollector();
        dvrSession = new DvrMediaFilter();
        streamRelay = new MediaQueueFilter();
        netClient.connectOutput(protocolDecoder);
        netClient.addObserver(this, "Net recv fail");
        netClient.addObserver(this, "Net send fail");
        netClient.addObserver(this, "Net connect fail");
        protocolDecoder.connectOutput(dvrSession);
        protocolDecoder.addObserver(this, "Net recv fail");
        dvrSession.addObserver(this, "SC2");
        dvrSession.addObserver(this, "SC3");
        dvrSession.addObserver(streamRelay, "SC1");
        dvrSession.addObserver(this, "35HC");
        dvrSession.addObserver(this, "35RCE");
        dvrSession.addObserver(this, "35SS1");
        dvrSession.addObserver(this, "35WM");
        streamRelay.connectOutput(netClient);
        // Connection setup runs on a worker thread. Its only direct report back is message 1 when
        // setServer fails, and later progress arrives through the observer notifications.
        new Thread() {
            @Override
            public void run() {
                boolean connected;
                int port;
                try {
                    // The Port column is parsed leniently. For example "8080" gives 8080, while
                    // "70000", "abc" or null all fall back to 80.
                    port = Integer.valueOf(deviceInfo.ip);
                    if (port > 65535)
                        port = 80;
                } catch (NumberFormatException e) {
                    port = 80;
                }
                // An address with a dot is used directly as the host. Any other address is treated
                // as a P2P id and reached through a local port mapping, and this branch needs at
                // least 12 characters or charAt throws.
                if (!deviceInfo.timeText.contains(".")) {
                    // Address without dots is a P2P id stored with its characters interleaved
                    char[] swap = {
                            deviceInfo.timeText.charAt(0),
                            deviceInfo.timeText.charAt(2),
                            deviceInfo.timeText.charAt(4),
                            deviceInfo.timeText.charAt(6),
                            deviceInfo.timeText.charAt(8),
                            deviceInfo.timeText.charAt(10),
                            deviceInfo.timeText.charAt(11),
                            deviceInfo.timeText.charAt(9),
                            deviceInfo.timeText.charAt(7),
                            deviceInfo.timeText.charAt(5),
                            deviceInfo.timeText.charAt(3),
                            deviceInfo.timeText.charAt(1)
                    };
                    // The id is rebuilt from even indices ascending, then odd indices descending.
                    // For example "abcdefghijkl" becomes "acegiklhjfdb".
                    String expectedId = new String(swap);
                    dvrSession.expectedId = expectedId;
                    tunnelProxy = new PortMapper();
                    int proxyPort = tunnelProxy.mapPort(deviceInfo.previewTime, port);
                    if (proxyPort > 0) {
                        connected = dvrSession.setServer("127.0.0.1", proxyPort, deviceInfo.port,
                                        deviceInfo.dvrName);
                    } else {
                        connected = dvrSession.setServer("127.0.0.1", 80, deviceInfo.port,
                                        deviceInfo.dvrName);
                    }
                }
                else {
                    // Direct connection uses the stored address and parsed port, plus the UserName
                    // and Password columns held in deviceInfo.port and deviceInfo.dvrName.
                    connected = dvrSession.setServer(deviceInfo.timeText, port, deviceInfo.port,
                            deviceInfo.dvrName);
                }
                if (!connected) {
                    if (uiHandler != null) {
                        Message message = uiHandler.obtainMessage(1, null);
                        uiHandler.sendMessage(message);
                    }
                } else
                    dvrSession.connect();
            }
        }.start();
    }

    /**
     * Called from onStop. It detaches this activity first, so closing the connection cannot raise
     * fresh failure dialogs, then releases the pipeline members.
     */
    private void disconnect() {
        if (tunnelProxy != null) {
            tunnelProxy.close();
            tunnelProxy = null;
        }

        // Network observers are removed synchronously, before the close on the worker thread below
        // can report a failure.
        if (netClient != null) {
            netClient.removeObserver(this, "Net recv fail");
            netClient.removeObserver(this, "Net send fail");
            netClient.removeObserver(this, "Net connect fail");
        }
        // Closing the client runs on its own thread, while the rest of the teardown continues on
        // the calling thread without waiting for it.
        new Thread() {

            @Override
            public void run() {
                if (netClient != null) {
                    try {
                        netClient.close();
                    } catch (IOException e) {
                        Log.d("RemoteControlActivity", e.toString());
                    }
                    netClient.connectOutput(null);
                    netClient = null;
                }
                if (tunnelProxy != null) {
                    tunnelProxy.close();
                    tunnelProxy = null;
                }
            }

        }.start();

        if (protocolDecoder != null) {
            protocolDecoder.connectOutput(null);
            protocolDecoder = null;
        }

        // This block must run before streamRelay is set to null below, because removeObserver
        // needs the relay reference to detach it from "SC1".
        if (dvrSession != null) {
            dvrSession.removeObserver(this, "SC2");
            dvrSession.removeObserver(this, "SC3");
            dvrSession.removeObserver(streamRelay, "SC1");
            dvrSession.removeObserver(this, "35HC");
            dvrSession.removeObserver(this, "35RCE");
            dvrSession.removeObserver(this, "35SS1");
            dvrSession.removeObserver(this, "35WM");
            dvrSession = null;
        }

        if (streamRelay != null) {
            streamRelay.connectOutput(null);
            streamRelay = null;
        }
    }

    /**
     * Pads the root view by the system bar insets plus a fixed 150 pixels at the top. For example,
     * a 24-pixel status bar gives a top padding of 174.
     */
    private void applyTopPadding(View view) {
        if (view == null)
            return;
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(view);
        if (windowInsets == null)
            return;
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(insets.left, insets.top + 150, insets.right, insets.bottom);
    }

    /**
     * These are the main-thread message codes. 0 connects, 1 is a connection failure, 2 is not
     * supported, 3 is not enabled, 4 is no permission, 5 is a relay state update, 6 starts the
     * P2P check and 7 is a doorbell event.
     */
    private void handleUiMessage(Message uiMessage) {
        // Runs on the thread that created uiHandler, the main thread from onCreate, so dialogs and
        // fragments can be touched here.
        switch (uiMessage.what) {
            case 0:
                connectToDevice();
                break;

            case 1:
                // Chooses the failure text. A null decoder, meaning disconnect already ran or no
                // session was built, and any status other than 401 both show ConnectionFail, while
                // 401 shows Unauthorized.
                if (protocolDecoder == null) {
                    if (errorShown) {
                        return;
                    }
                    errorShown = true;

                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ConnectionFail)
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    }
                            )
                            .setCancelable(true)
                            .setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    }
                            )
                            .show();
                }
                else if (protocolDecoder.getHttpStatus() == 401) {
                    if (errorShown) {
                        return;
                    }
                    errorShown = true;

                    new AlertDialog.Builder(this)
                            .setMessage(R.string.Unauthorized)
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    }
                            )
                            .setCancelable(true)
                            .setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    }
                            )
                            .show();
                }
                else {
                    if (errorShown) {
                        return;
                    }
                    errorShown = true;

                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ConnectionFail)
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    }
                            )
                            .setCancelable(true)
                            .setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    }
                            )
                            .show();
                }
                break;

            case 2:
                if (errorShown)
                    return;
                errorShown = true;

                new AlertDialog.Builder(this)
                        .setMessage(R.string.NotSupportRemoteControl)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                }
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }
                        )
                        .show();
                break;

            case 3:
                if (errorShown)
                    return;
                errorShown = true;

                new AlertDialog.Builder(this)
                        .setMessage(R.string.NotEnableRemoteControl)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                }
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }
                        )
                        .show();
                break;

            case 4:
                if (errorShown)
                    return;
                errorShown = true;

                new AlertDialog.Builder(this)
                        .setMessage(R.string.NoPermission)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                }
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }
                        )
                        .show();
                break;

            case 5:
                // The payload is the PacketFlags object passed from the "35SS1" notification.
                PacketFlags flags = (PacketFlags) uiMessage.obj;
                // The second byte of the flags is a per-relay bit mask that getRelayState() reads.
                relayMask = flags.getSecondByte();
                if (dvrSession != null) {
                    if (dvrSession.getCapability("RP01", 0) == 0) {
                        relayEnabled[0] = false;
                        relayEnabled[1] = false;
                        relayEnabled[2] = false;
                        relayEnabled[3] = false;
                    }
                    else {
                        // Bit i of RP02 enables relay i, for relays 0 to 3 only. For example, 0x5
                        // enables relays 0 and 2. When RP01 is 0, all four relays are disabled.
                        int capabilityMask = dvrSession.getCapability("RP02", 0x0);
                        for (int i = 0; i < 4; i++)
                            relayEnabled[i] = ((capabilityMask >> i) & 1) == 1;
                    }
                }

                // Only the visible tab is refreshed. The "c" touch pad tab has no relay images and
                // is left alone.
                FragmentTabHost tabHost = (FragmentTabHost) findViewById(R.id.tabhostRemoteControl);
                String tag = tabHost.getCurrentTabTag();
                if (tag.equals("a")) {
                    KeypadFragment keypad = (KeypadFragment) getSupportFragmentManager().findFragmentByTag("a");
                    if (keypad != null)
                        keypad.updateKeyImages();
                }
                if (tag.equals("b")) {
                    PTZFragment ptz = (PTZFragment) getSupportFragmentManager().findFragmentByTag("b");
                    if (ptz != null)
                        ptz.refreshKeyImages();
                }
                break;

            case 6:
                // The P2P check runs on a worker thread. A false result posts message 1, and a
                // true result sends nothing here, so the connection starts only when the checker
                // notifies "PEQS" or "PETI".
                new Thread() {

                    @Override
                    public void run() {
                        if (p2pChecker.checkP2PInfo(getApplicationContext(), deviceInfo.id,
                                1) == false) {
                            if (uiHandler != null) {
                                Message message = uiHandler.obtainMessage(1, null);
                                uiHandler.sendMessage(message);
                            }
                        }
                    }

                }.start();
                break;

            case 7:
                Bundle bundle = (Bundle)uiMessage.obj;
                // The event is ignored unless all six extras are present, and the same bundle is
                // later handed whole to DecoderActivity.
                if (bundle != null && bundle.containsKey("DeviceIndex")
                        && bundle.containsKey("EventTime")
                        && bundle.containsKey("EventChannel")
                        && bundle.containsKey("MessageIndex")
                        && bundle.containsKey("EventType")
                        && bundle.containsKey("MESSAGE")) {
                    // A new doorbell event replaces any dialog already shown, so at most one
                    // doorbell dialog exists at a time.
                    if (doorbellDialog != null) {
                        doorbellDialog.dismiss();
                        doorbellDialog = null;
                    }
                    doorbellExtras = bundle;
                    doorbellDialog = new AlertDialog
                            .Builder(this)
                            .setTitle(getString(R.string.DoorbellTitle))
                            .setMessage(bundle.getString("MESSAGE"))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        // Accepting opens DecoderActivity with the event extras
                                        // and closes this screen. Declining only dismisses the
                                        // dialog.
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("RemoteControlActivity",
                                                    doorbellExtras.getString("MESSAGE"));
                                            Intent it = new Intent();
                                            it.setClass(RemoteControlActivity.this,
                                                    DecoderActivity.class);
                                            it.putExtras(doorbellExtras);
                                            startActivity(it);
                                            finish();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no, null)
                            .create();
                    doorbellDialog.show();
                }
        }
    }

    /**
     * Creates the handler only once, so repeated calls keep the same queue and its pending
     * messages.
     */
    private void ensureHandler() {
        if (uiHandler == null) {
            uiHandler = new ActivityHandler(this);
        }
    }

    /**
     * Delivers posted messages to handleUiMessage without keeping the activity alive.
     */
    private static class ActivityHandler extends Handler {

        WeakReference activityRef;

        ActivityHandler(RemoteControlActivity activity) {
            super();
            // The weak reference lets the activity be collected while messages are still queued.
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity was collected are dropped silently.
            RemoteControlActivity activity = (RemoteControlActivity) activityRef.get();
            if (null != activity) {
                activity.handleUiMessage(msg);
            }
        }
    }

    /**
     * Builds three icon tabs whose tags "a", "b" and "c" are looked up again by message 5 to find
     * the keypad and PTZ fragments.
     */
    private void setupTabs() {
        FragmentTabHost tabHost = (FragmentTabHost)findViewById(R.id.tabhostRemoteControl);
        tabHost.setup(this, getSupportFragmentManager(), R.id.fragment_tabItem);
        TabHost.TabSpec tab1 = tabHost.newTabSpec("a");
        ImageView imageTab1 = new ImageView(this);
        imageTab1.setImageResource(R.drawable.rc_tab_keypad);
        tab1.setIndicator(imageTab1);
        tabHost.addTab(tab1, KeypadFragment.class, null);
        ViewGroup.LayoutParams layoutParams = imageTab1.getLayoutParams();
        // The indicator's layout params exist only after addTab attaches the view. Height is 50 dp
        // rounded to pixels, for example density 2.0 gives 100.5, cut to 100.
        layoutParams.height = (int)(50 * displayDensity + 0.5f);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("b");
        ImageView imageTab2 = new ImageView(this);
        imageTab2.setImageResource(R.drawable.rc_tab_ptz);
        tab2.setIndicator(imageTab2);
        tabHost.addTab(tab2, PTZFragment.class, null);
        layoutParams = imageTab2.getLayoutParams();
        layoutParams.height = (int)(50 * displayDensity + 0.5f);

        TabHost.TabSpec tab3 = tabHost.newTabSpec("c");
        ImageView imageTab3 = new ImageView(this);
        imageTab3.setImageResource(R.drawable.rc_tab_touchpad);
        tab3.setIndicator(imageTab3);
        tabHost.addTab(tab3, TouchPadFragment.class, null);
        layoutParams = imageTab3.getLayoutParams();
        layoutParams.height = (int)(50 * displayDensity + 0.5f);
    }

    // Implement the method of RemoteControlHost
    @Override
    public void writeBytes(byte[] bytes) {
        // Fragment input is fed to streamRelay as if dvrSession had raised "SC1", so it leaves
        // through netClient. Before "SC2" enables streaming, and after teardown, the bytes are
        // discarded.
        if (streaming) {
            if (streamRelay != null)
                streamRelay.update(null, "SC1", bytes);
        }
    }

    @Override
    public float getDisplayDensity() {
        return displayDensity;
    }

    @Override
    public int getRelayState(int index) {

        // index must be 0 to 3. A disabled relay returns 0. An enabled relay returns 1 if its bit
        // in relayMask is set and 2 if it is clear. For example, with mask 0x2, relay 1 gives 1
        // and relay 0 gives 2.
        if (relayEnabled[index]) {
            int flag = 1 << index;
            return ((relayMask & flag) == 0) ? 2 : 1;
        }
        return 0;
    }

    // Implement the method of DialogInterface.OnCancelListener
    @Override
    public void onCancel(DialogInterface dialog) {
        // Registered as the progress dialog's cancel listener, so cancelling the connecting dialog
        // closes the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
        Bundle args;
        DvrDatabase db;
        Cursor cursor;
        long deviceIndex;

        super.onCreate(savedInstanceState);
        // The screen is locked to portrait and full screen before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        VersionedFullScreenSwitch fullScreenSwitch = VersionedFullScreenSwitch.newInstance();
        fullScreenSwitch.toggleFullScreen(this, true);
        displayDensity = getResources().getDisplayMetrics().density;
        setContentView(R.layout.remote_control);
        setupTabs();

        intent = getIntent();
        if (null == intent)
        {
            finish();
            return;
        }
        args = intent.getExtras();
        if (null == args)
        {
            finish();
            return;
        }
        // A missing DeviceIndex extra yields 0, which goes to the database lookup like any other
        // index.
        deviceIndex = args.getLong("DeviceIndex");

        db = new DvrDatabase(this);
        cursor = db.getDvr(deviceIndex);
        // When no row exists, auto-connect mode is switched off in the "ClientParameter"
        // preferences before leaving, and the cursor and database are closed first.
        if (cursor.getCount() == 0) {
            SharedPreferences preferences = getSharedPreferences("ClientParameter", MODE_PRIVATE);
            preferences.edit().putBoolean("modeAutoConnect", false).apply();
            cursor.close();
            db.close();
            finish();
            return;
        }

        ensureHandler();

        // Clearing the extras means later reads of getIntent() no longer see DeviceIndex.
        intent.replaceExtras(new Bundle());

        // Only the first row is read, and deviceInfo stays empty if moveToFirst fails.
        deviceInfo = new MessageRecord();
        if (cursor.moveToFirst()) {
            deviceInfo.id = deviceIndex;
            deviceInfo.message = cursor
                    .getString(cursor.getColumnIndex("Name"));
            deviceInfo.timeText = cursor
                    .getString(cursor.getColumnIndex("Address"));
            deviceInfo.ip = cursor
                    .getString(cursor.getColumnIndex("Port"));
            deviceInfo.port = cursor
                    .getString(cursor.getColumnIndex("UserName"));
            deviceInfo.dvrName = cursor
                    .getString(cursor.getColumnIndex("Password"));
            deviceInfo.type = cursor
                    .getInt(cursor.getColumnIndex("ShowAllChannel"));
            deviceInfo.previewTime = cursor
                    .getString(cursor.getColumnIndex("P2PKey"));
            deviceInfo.status = cursor
                    .getInt(cursor.getColumnIndex("P2PKeyExpireDate"));
        }
        cursor.close();
        db.close();
        // The dialog is cancelable, with this activity as its cancel listener, but touches outside
        // it are ignored.
        connectingDialog = ProgressDialog.show(this,
                getString(R.string.Connecting_Title),
                getString(R.string.Register_Dvr_Pushnotify_Message), true,
                true, this);
        connectingDialog.setCanceledOnTouchOutside(false);

        View v = findViewById(R.id.layoutRoot);
        if (v != null) {
            // Returning CONSUMED stops the insets from reaching child views, so only the root
            // applies them, through its padding.
            ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
                applyTopPadding(view);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh checker is made on every start and observed for "PEQS" and "PETI", the two paths
        // that trigger message 0.
        p2pChecker = new CHMP2PChecker();
        p2pChecker.addObserver(this, "PEQS");
        p2pChecker.addObserver(this, "PETI");
        if (uiHandler != null) {
            // Message 6 is posted, not run inline, so the P2P check starts after onStart returns.
            Message message = uiHandler.obtainMessage(6, null);
            uiHandler.sendMessage(message);
        }
        IntentFilter filter = new IntentFilter("tw.com.ixvatia.androidviewer.DOORBELL");
        doorbellReceiver = new OnDoorBellEventReceiver();
        // The receiver goes through the registerReceiver override below, which selects the API 33
        // flag.
        registerReceiver(doorbellReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop tears down the session and ends the activity, so a return to this screen
        // always begins again in onCreate.
        disconnect();

        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }

        if (p2pChecker != null) {
            p2pChecker.removeObserver(this, "PEQS");
            p2pChecker.removeObserver(this, "PETI");
        }
        unregisterReceiver(doorbellReceiver);
        finish();
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 on, every two-argument registration from this activity is marked not
        // exported, so broadcasts from other apps are not delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    // Implement the method of IObserver
    @Override
    public void update(IObservable refObj, String message, Object param) {
        // Called by the observed components, possibly off the main thread. Dialog and tab work is
        // therefore posted to uiHandler as numbered messages.
        switch (message) {
        case "Net send fail": {
            if (uiHandler != null) {
                // On a network failure the stored P2P key for this device is cleared before the
                // connection-failure message is posted.
                DvrDatabase db = new DvrDatabase(this);
                db.setP2PKey(deviceInfo.id, "", 0, 0);
                db.close();
                Message msg = uiHandler.obtainMessage(1, null);
                uiHandler.sendMessage(msg);
            }
            break;
        }
        case "Net connect fail": {
            if (uiHandler != null) {
                DvrDatabase db = new DvrDatabase(this);
                db.setP2PKey(deviceInfo.id, "", 0, 0);
                db.close();
                Message msg = uiHandler.obtainMessage(1, null);
                uiHandler.sendMessage(msg);
            }
            break;
        }
        case "Net recv fail": {
            if (uiHandler != null) {
                DvrDatabase db = new DvrDatabase(this);
                db.setP2PKey(deviceInfo.id, "", 0, 0);
                db.close();
                Message msg = uiHandler.obtainMessage(1, null);
                uiHandler.sendMessage(msg);
            }
            break;
        }
        case "SC2": {
            // Acts only on notifications from the current session object, and ignores ones raised
            // after disconnect has set dvrSession to null.
            if (refObj == dvrSession && dvrSession != null) {
                connectingDialog.dismiss();
                connectingDialog = null;

                // Devices with versionBuild below 98 get the not-supported dialog, and nothing
                // else in this step runs for them.
                if (dvrSession.versionBuild < 98) {
                    if (uiHandler != null) {
                        Message msg = uiHandler.obtainMessage(2);
                        uiHandler.sendMessage(msg);
                    }
                    return;
                }

                // With PRC1 at 0, the no-permission dialog appears only if "35HC" has already set
                // remoteControlSupported. Otherwise this step silently does nothing.
                if (dvrSession.getCapability("PRC1", 0) == 0) {
                    if (remoteControlSupported) {
                        Message msg = uiHandler.obtainMessage(4);
                        uiHandler.sendMessage(msg);
                    }

                } else {
                    // Streaming is enabled here, and the relay table is filled from the same RP01
                    // and RP02 rule used by message 5.
                    streaming = true;
                    if (dvrSession.getCapability("RP01", 0) == 0) {
                        relayEnabled[0] = false;
                        relayEnabled[1] = false;
                        relayEnabled[2] = false;
                        relayEnabled[3] = false;
                    }
                    else {
                        int capabilityMask = dvrSession.getCapability("RP02", 0x0);
                        for (int i = 0; i < 4; i++)
                            relayEnabled[i] = ((capabilityMask >> i) & 1) == 1;
                    }
                }
            }
            break;
        }
        case "SC3": {
            if (refObj == dvrSession && dvrSession != null) {
                Log.d("RemoteControlActivity", "DVR request to connect!");
                // The notification carries the address to connect to. A null address, or a client
                // already released, is ignored.
                if (param != null && netClient != null) {
                    try {
                        netClient.connect((InetSocketAddress) param);
                    } catch (Exception e) {
                        if (uiHandler != null) {
                            Message msg = uiHandler.obtainMessage(1, null);
                            uiHandler.sendMessage(msg);
                        }
                    }
                }
            }
            break;
        }
        case "35HC": {
            // The parameter must be an Integer. For example 0x100001 has bit 0x100000 set, while
            // 0x0FFFFF does not.
            int capabilityFlags = (int) param;
            // If bit 0x100000 is clear, the device is reported as not supported. If it is set,
            // remoteControlSupported is recorded for later use by "SC2" and "35RCE".
            if (((capabilityFlags & 0x100000)) == 0) {
                if (uiHandler != null) {
                    Message msg = uiHandler.obtainMessage(2);
                    uiHandler.sendMessage(msg);
                }
            }
            else
                remoteControlSupported = true;
            break;
        }
        case "35WM": {
            if (uiHandler != null) {
                DvrDatabase db = new DvrDatabase(this);
                db.setP2PKey(deviceInfo.id, "", 0, 0);
                db.close();
                Message msg = uiHandler.obtainMessage(1, null);
                uiHandler.sendMessage(msg);
            }
            break;
        }
        case "PEQS":
            // The checker's string replaces the stored P2P key before connecting, so
            // connectToDevice maps the port with the new key.
            deviceInfo.previewTime = (String) param;
            if (uiHandler != null) {
                Message msg = uiHandler.obtainMessage(0, null);
                uiHandler.sendMessage(msg);
            }
            break;

        // This path connects with the key already loaded from the database.
        case "PETI":
            if (uiHandler != null) {
                Message msg = uiHandler.obtainMessage(0, null);
                uiHandler.sendMessage(msg);
            }
            break;

        case "35RCE": {
            if (refObj == dvrSession && dvrSession != null) {
                // An rcState of 0 shows the not-enabled dialog only when remoteControlSupported is
                // set.
                if (dvrSession.rcState == 0) {
                    if (remoteControlSupported) {
                        if (uiHandler != null) {
                            Message msg = uiHandler.obtainMessage(3, null);
                            uiHandler.sendMessage(msg);
                        }
                    }
                }
            }
            break;
        }
        case "35SS1": {
            // The flags are passed to the main thread as message 5, where relay state and tab
            // images are refreshed.
            PacketFlags flags = (PacketFlags) param;
            if (uiHandler != null) {
                Message msg = uiHandler.obtainMessage(5, flags);
                uiHandler.sendMessage(msg);
            }
            break;
        }
        }
    }

    /**
     * An inner class, so it posts through this activity's handler. Doorbell extras go to message
     * 7, and a null bundle is rejected there.
     */
    public class OnDoorBellEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RemoteControlActivity", "Receive DOORBELL!");
            if (uiHandler != null) {
                Message message = uiHandler.obtainMessage(7, intent.getExtras());
                uiHandler.sendMessage(message);
            }
        }
    }

}
