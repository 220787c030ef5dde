/*
 * Tests FCMIntentService by building it with Robolectric and handing onMessageReceived a
 * RemoteMessage made from a Bundle, as push() does. The tests then check the effects: rows in
 * MessageLogDatabase, notifications read from the shadow NotificationManager, broadcasts read from
 * the shadow application, toggles in the launcher's list, and the screens a doorbell dialog or a
 * notification tap opens. DVR rows come from StandInDvrRule, and launcher permissions are granted
 * before each test. logged() reads the service's log lines through ShadowLog.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;

import java.net.ServerSocket;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.data.MessageLogDatabase;
import tw.com.ixvatia.dvr.DvrDatabase;

/** P1-P6: pushes handed to FCMIntentService as Firebase would, with the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    static final String KEY = "1A2B3C40"; // the key of the first row StandInDvrRule adds

    @Rule
    public StandInDvrRule device = new StandInDvrRule();
    /**
     * The application shared by the helpers for preferences, notifications and broadcasts.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        StandInDvrRule.grantLauncherPermissions();
    }

    static void push(String type, String listinfo, String ch, String msg, String ip, String pn) {
        // These keys are the fields the service reads from a push; alarmtime is a fixed hex epoch,
        // so the logged time text and EventTime can be checked exactly.
        Bundle data = new Bundle();
        data.putString("msg", msg);
        data.putString("alarmtime", "66829A40"); // 2024/07/01 12:00:00 on the DVR's clock
        data.putString("type", type);
        data.putString("listinfo", listinfo);
        data.putString("ch", ch);
        data.putString("pt", "A");
        data.putString("ip", ip);
        data.putString("pn", pn);
        // A fresh service is built for each push; create() runs its onCreate before the message is
        // handed over.
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    Notification notification(String text) {
        for (Notification notification : notifications()) {
            // Matched on the exact notification text; null when no notification carries it.
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    Intent lastBroadcast(String action) {
        // Scans every broadcast sent so far and keeps the last one whose action, prefixed with the
        // package name, matches; null if none.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("tw.com.ixvatia.androidviewer." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void pushForAStoredDvrIsLoggedNotifiedAndBroadcast() {
        long id = device.addDvr("Shop", "admin", "1234");
        MessageLogDatabase log = new MessageLogDatabase(app);
        // 201 older rows already fill the log; after the push the count is still 201 and "old 0"
        // has been dropped.
        for (int i = 0; i < 201; i++) {
            log.insertMessage("old " + i, 0, 1, 1, "", 0, 1, "", "");
        }
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched so the logged time text can be checked against the DVR's
        // clock rather than the phone's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // in summer time on the event day
        try {
            push("1", KEY, "2", "Motion CH2", "127.0.0.1", "80");
        } finally {
            TimeZone.setDefault(zone);
        }

        Cursor rows = log.queryAllMessages();
        assertEquals(201, rows.getCount());
        // Rows come newest first: the last is the oldest kept, "old 1", and the first is the new
        // push.
        rows.moveToLast();
        assertEquals("old 1", rows.getString(rows.getColumnIndex("Message")));
        rows.moveToFirst();
        assertEquals("Motion CH2", rows.getString(rows.getColumnIndex("Message")));
        assertEquals(0x1A2B3C40, rows.getInt(rows.getColumnIndex("DvrIdx")));
        assertEquals("2024/07/01 12:00:00", rows.getString(rows.getColumnIndex("TimeText")));
        // New messages are stored with Status 1; opening their playback sets 0.
        assertEquals(1, rows.getInt(rows.getColumnIndex("Status")));
        rows.close();
        log.close();
        assertEquals("aquila_high", notification("Motion CH2").getChannelId());
        assertNotNull(lastBroadcast("MSGLISTCHANGE"));
        // A motion push (type 1) sends no DOORBELL broadcast.
        assertNull(lastBroadcast("DOORBELL"));

        // ch is a channel bit mask: "4" has bit 2 set, so the doorbell carries EventChannel 2.
        push("4", KEY, "4", "Doorbell CH3", "127.0.0.1", "80");
        assertEquals("aquilaDoorbell_high", notification("Doorbell CH3").getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The doorbell channel plays the app's raw doorbell resource as its sound.
        assertEquals(Uri.parse("android.resource://tw.com.ixvatia.androidviewer/" + R.raw.doorbell),
                manager.getNotificationChannel("aquilaDoorbell_high").getSound());
        Intent doorbell = lastBroadcast("DOORBELL");
        // The push names the DVR by key, but the broadcast carries the stored row id.
        assertEquals(id, doorbell.getLongExtra("DeviceIndex", 0));
        assertEquals(2, doorbell.getIntExtra("EventChannel", -1));
        assertEquals(4, doorbell.getIntExtra("EventType", 0));
        assertEquals("Doorbell CH3", doorbell.getStringExtra("MESSAGE"));
    }

    @Test
    public void pushFromAnUnknownDvrAsksThatDvrToStop() throws Exception {
        // The stored MAC address is appended after the listinfo in the Num field of the request.
        app.getSharedPreferences("NotifyID", Context.MODE_PRIVATE).edit().putString("DeviceMacAddress", "0123456789AB").commit();
        // The listinfo matches no stored row, and the port is the rule's, so the request reaches
        // the rule's DVR.
        push("1", "5E5E5E5E", "1", "Motion", "127.0.0.1", String.valueOf(device.port));

        assertEquals(1, device.dvr.unregisterRequests.size());
        String query = device.dvr.unregisterRequests.get(0);
        assertTrue(query, query.startsWith("Func=01&Code="));
        // cmd is everything from "Num=" onward, the part the checksum covers.
        String cmd = query.substring(query.indexOf("&Num=") + 1);
        assertTrue(cmd, cmd.startsWith("Num=045E5E5E5E0123456789AB&Time="));
        int sum = 0;
        for (byte b : cmd.getBytes("US-ASCII")) {
            sum += b;
        }
        // Code is 0xFFFF minus the byte sum of cmd as four hex digits, read after the 13
        // characters of "Func=01&Code="; a sum of 0x1000 gives "EFFF".
        assertEquals(String.format("%04X", 0xFFFF - sum), query.substring(13, query.indexOf('&', 13)));
        MessageLogDatabase log = new MessageLogDatabase(app);
        Cursor rows = log.queryAllMessages();
        // A push from an unknown DVR is not logged and raises no notification.
        assertEquals(0, rows.getCount());
        rows.close();
        log.close();
        assertTrue(notifications().isEmpty());
        assertTrue(logged("Unregister ok!"));

        // a DVR that does not answer: the failure is not logged as a success
        ShadowLog.clear();
        int closed;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there
        // for the second push.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        push("1", "5E5E5E5E", "1", "Motion", "127.0.0.1", String.valueOf(closed));
        assertFalse(logged("Unregister ok!"));
    }

    ActivityController<ADvrViewerActivity> launcher(Intent intent) {
        if (intent == null) {
            // Without an intent the launcher starts from the manifest's launch intent.
            intent = app.getPackageManager().getLaunchIntentForPackage("tw.com.ixvatia.androidviewer");
        }
        ActivityController<ADvrViewerActivity> controller = Robolectric.buildActivity(ADvrViewerActivity.class, intent).setup();
        // Lets the list adapter and posted work settle before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ToggleButton pushToggle(Activity launcher, int row) {
        ListView list = launcher.findViewById(R.id.dvrListView);
        // row is a child position among the list's shown rows, not a row id.
        return list.getChildAt(row).findViewById(R.id.pushnotifyButton);
    }

    @Test
    public void newTokenIsStoredAndAChangedOneTurnsPushOffEverywhere() {
        // Both DVRs start with push on, so the toggles can be seen to turn off.
        setPushNotify(device.addDvr("Shop", "admin", "1234"), 1);
        setPushNotify(device.addDvr("Home", "admin", "1234"), 1);
        ActivityController<ADvrViewerActivity> controller = launcher(null);
        assertTrue(pushToggle(controller.get(), 0).isChecked());
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();

        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", app.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).getString("regIdFCM", ""));
        // The first token is only stored; the toggles stay on.
        assertTrue(pushToggle(controller.get(), 0).isChecked());

        service.onNewToken("token-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-2", app.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).getString("regIdFCM", ""));
        // A token that differs from the stored one turns push off for every DVR, both rows here.
        assertFalse(pushToggle(controller.get(), 0).isChecked());
        assertFalse(pushToggle(controller.get(), 1).isChecked());
        controller.pause().stop().destroy();
    }

    /** A doorbell push on channel bits ch; OK on the dialog it raises on the open screen. */
    Intent ringAndAnswer(Activity screen, String ch) {
        push("4", KEY, ch, "Front door", "127.0.0.1", "80");
        // The doorbell dialog is posted to the main thread, so the looper is idled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Front door", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the answer switches in place instead of starting a screen.
        return shadowOf(screen).getNextStartedActivity();
    }

    static void assertDoorbellLiveView(Intent intent, long id, int channel) {
        // A doorbell always opens DecoderActivity for its DVR row with event type 4.
        assertEquals(DecoderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getLongExtra("DeviceIndex", 0));
        assertEquals(channel, intent.getIntExtra("EventChannel", -1));
        assertEquals(4, intent.getIntExtra("EventType", 0));
    }

    @Test
    public void doorbellOnAnyOpenScreenOpensTheLiveViewOfItsChannel() {
        long id = device.addDvr("Shop", "admin", "1234");
        device.dvr.info.setProperty("PCP1", "1");
        ActivityController<ADvrViewerActivity> launcher = launcher(null);
        // Menu items 4 and 9 start the screens that later build MessageListActivity and
        // ReorderActivity from the captured intents.
        launcher.get().onOptionsItemSelected(new RoboMenuItem(4));
        Intent centreIntent = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.get().onOptionsItemSelected(new RoboMenuItem(9));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reorderIntent = shadowOf(launcher.get()).getNextStartedActivity();

        // ch "4" (bit 2) opens channel 2.
        Intent live = ringAndAnswer(launcher.get(), "4");
        assertDoorbellLiveView(live, id, 2);
        // The launcher is only paused and stopped here; it is destroyed at the end of the test.
        launcher.pause().stop();

        // the live view it opens shows that channel, and a doorbell there switches channel in place
        ActivityController<DecoderActivity> decoder = Robolectric.buildActivity(DecoderActivity.class, live).setup();
        // Waits until the decoder exists and has a picture for channel 2.
        StandInDvrRule.waitUntil(() -> decoder.get().videoDecoder != null && decoder.get().videoDecoder.ReadPic(2) != null);
        int pixel = ((Bitmap) decoder.get().videoDecoder.ReadPic(2)).getPixel(80, 60);
        // The channel 2 picture is checked as mostly blue (blue above 200, red below 60) at (80,
        // 60), not grey.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        assertTrue(decoder.get().doorbellEvent);
        // Inside a live view the doorbell starts no screen; ch "2" (bit 1) turns the page to
        // channel 1.
        assertNull(ringAndAnswer(decoder.get(), "2"));
        assertEquals(1, decoder.get().videoDecoder.currentPage.intValue());
        decoder.pause().stop().destroy();

        ActivityController<MessageListActivity> centre = Robolectric.buildActivity(MessageListActivity.class, centreIntent).setup();
        // ch "8" (bit 3) opens channel 3 from the message centre, and ch "1" (bit 0) opens channel
        // 0 from the reorder screen.
        assertDoorbellLiveView(ringAndAnswer(centre.get(), "8"), id, 3);
        centre.pause().stop().destroy();

        ActivityController<ReorderActivity> reorder = Robolectric.buildActivity(ReorderActivity.class, reorderIntent).setup();
        assertDoorbellLiveView(ringAndAnswer(reorder.get(), "1"), id, 0);
        reorder.pause().stop().destroy();
        launcher.destroy();
    }

    @Test
    public void tappingTheNotificationOpensEventPlaybackOrTheMessageCentre() {
        long id = device.addDvr("Shop", "admin", "1234");
        push("1", KEY, "2", "Motion CH2", "127.0.0.1", "80");
        // The notification's PendingIntent gives back the intent a tap would deliver, which the
        // launcher is started with.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        ActivityController<ADvrViewerActivity> launcher = launcher(tap);
        Intent playback = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DecoderActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(id, playback.getLongExtra("DeviceIndex", 0));
        // Event playback starts 10 seconds before the alarm time, on channel 1 from ch "2".
        assertEquals(0x66829A40 - 10, playback.getIntExtra("EventTime", 0));
        assertEquals(1, playback.getIntExtra("EventChannel", -1));
        assertEquals(1, playback.getIntExtra("EventType", 0));
        // Handling the tap removes the notification.
        assertTrue(notifications().isEmpty());
        launcher.pause().stop().destroy();

        // A push of this type opens the message centre on tap, and the launcher finishes after
        // forwarding.
        push("64", KEY, "0", "Disk full", "127.0.0.1", "80");
        launcher = launcher(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        Intent centre = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), centre.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());
        launcher.pause().stop().destroy();
    }

    @Test
    public void pushOfType200TurnsPushOffForThatDvr() {
        long id = device.addDvr("Shop", "admin", "1234");
        long other = device.addDvr("Home", "admin", "1234");
        setPushNotify(id, 1);
        setPushNotify(other, 1);
        ActivityController<ADvrViewerActivity> launcher = launcher(null);
        assertTrue(pushToggle(launcher.get(), 0).isChecked());

        // Type C8 turns push off only for the row whose key matches, the first one; the other row
        // stays on.
        push("C8", KEY, "0", "Push disabled", "127.0.0.1", "80");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pushToggle(launcher.get(), 0).isChecked());
        assertTrue(pushToggle(launcher.get(), 1).isChecked());
        launcher.pause().stop().destroy();
    }

    /** Sets a stored DVR's PushNotify through the app's own update. */
    static void setPushNotify(long id, int on) {
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        // getDvr returns a cursor before its first row, hence moveToFirst.
        Cursor row = db.getDvr(id);
        row.moveToFirst();
        // Every stored field is read back and passed unchanged, so only PushNotify changes through
        // updateDvr.
        db.updateDvr(id, row.getString(row.getColumnIndex("Name")), row.getString(row.getColumnIndex("Address")),
                row.getString(row.getColumnIndex("Port")), row.getString(row.getColumnIndex("UserName")),
                row.getString(row.getColumnIndex("Password")), on, row.getInt(row.getColumnIndex("Key")), 0, 0);
        row.close();
        db.close();
    }

    static boolean logged(String text) {
        // Only lines under the service's log tag that match the text exactly count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("===FCMIntentService===")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }
}
