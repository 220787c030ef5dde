/*
 * Robolectric tests that drive the message centre the way a user reaches it, from the launcher's
 * menu. Each test stores DVR rows through the rule, pushes events with PushJobsTest.push, opens
 * the centre and then checks the list rows against the message log database. Most user actions are
 * followed by idling the main looper, so that posted list refreshes have run before anything is
 * asserted. The first test covers arrival order, opening an event, read marks, single delete and
 * clear-all. The second covers a message whose DVR row was deleted before the centre opened.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.MessageLogDatabase;
import tw.com.ixvatia.dvr.DvrDatabase;

/** M1: the message centre, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreJobsTest {
    /**
     * The rule stores DVR rows for each test and runs the DVR the app connects to; addDvr returns
     * the row id the playback intent carries as DeviceIndex.
     */
    @Rule
    public StandInDvrRule device = new StandInDvrRule();

    /**
     * Opens the centre through the real path: a launch intent, then launcher menu item 4, whose
     * started intent is used to build MessageListActivity.
     */
    ActivityController<MessageListActivity> openFromLauncher() {
        StandInDvrRule.grantLauncherPermissions();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tw.com.ixvatia.androidviewer");
        ActivityController<ADvrViewerActivity> launcher = Robolectric.buildActivity(ADvrViewerActivity.class, launch).setup();
        launcher.get().onOptionsItemSelected(new RoboMenuItem(4));
        Intent centre = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is torn down before the centre is built, so only one activity is alive for
        // the rest of the test.
        launcher.pause().stop().destroy();
        return Robolectric.buildActivity(MessageListActivity.class, centre).setup();
    }

    static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.msgText)).getText().toString();
    }

    /**
     * A row counts as unread while its status image has a drawable; reading the message clears it.
     */
    static boolean unread(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imgStatus)).getDrawable() != null;
    }

    static void click(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Idling runs whatever the click posted, such as a list refresh or a read mark, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts rows in the log database directly, so deletes can be checked apart from what the list
     * shows; the cursor and the database are both closed before returning.
     */
    static int messageCount() {
        MessageLogDatabase log = new MessageLogDatabase(RuntimeEnvironment.getApplication());
        Cursor rows = log.queryAllMessages();
        int count = rows.getCount();
        rows.close();
        log.close();
        return count;
    }

    @Test
    public void messagesArriveOpenMarkReadDeleteAndClear() {
        long id = device.addDvr("Shop", "admin", "1234");
        ActivityController<MessageListActivity> centre = openFromLauncher();
        ListView list = centre.get().findViewById(R.id.listMessage);
        // While the log is empty the list has no adapter at all, not an empty one.
        assertNull(list.getAdapter());

        PushJobsTest.push("1", PushJobsTest.KEY, "2", "Motion CH2", "127.0.0.1", "80");
        PushJobsTest.push("64", PushJobsTest.KEY, "0", "Disk full", "127.0.0.1", "80");
        PushJobsTest.push("1", PushJobsTest.KEY, "1", "Motion CH1", "127.0.0.1", "80");
        // The three pushes arrive in the order CH2, Disk full, CH1, and the list shows them newest
        // first: CH1, Disk full, CH2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Motion CH1", text(list, 0));
        assertEquals("Disk full", text(list, 1));
        assertEquals("Motion CH2", text(list, 2));
        assertTrue(unread(list, 1));

        // Row 2 is the push of type 1 on channel 2; it opens DecoderActivity with EventChannel 1,
        // so channels given as 1-based become 0-based.
        click(list, 2);
        Intent playback = shadowOf(centre.get()).getNextStartedActivity();
        assertEquals(DecoderActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(id, playback.getLongExtra("DeviceIndex", 0));
        assertEquals(0x66829A40 - 10, playback.getIntExtra("EventTime", 0));
        assertEquals(1, playback.getIntExtra("EventChannel", -1));
        assertEquals(list.getItemIdAtPosition(2), playback.getLongExtra("MessageIndex", 0));

        // Disk full was pushed with type 64 and channel 0: clicking it starts no activity and only
        // clears its unread mark, while row 0 keeps its own.
        click(list, 1);
        assertNull(shadowOf(centre.get()).getNextStartedActivity());
        assertFalse(unread(list, 1));
        assertTrue(unread(list, 0));

        // long-press, Delete: the row goes
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Delete_Single_Message), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press menu's first item deletes the row from both the list and the log, taking
        // 3 messages down to 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Disk full", text(list, 0));
        assertEquals(2, messageCount());

        // clear all asks first
        centre.get().findViewById(R.id.btnClear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RemoveAllMessageContent), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming clear-all, the adapter is dropped again, as on an empty log at the
        // start.
        assertNull(list.getAdapter());
        assertEquals(0, messageCount());
        centre.pause().stop().destroy();
    }

    @Test
    public void rowOfARemovedDvrShowsNotFoundAndDropsItsMessages() {
        device.addDvr("Shop", "admin", "1234");
        // The second DVR's row is deleted after its two messages are logged, so the log holds
        // messages whose DVR no longer exists.
        long gone = device.addDvr("Home", "admin", "1234");
        PushJobsTest.push("1", PushJobsTest.KEY, "1", "Shop motion", "127.0.0.1", "80");
        PushJobsTest.push("1", "1A2B3C41", "1", "Home motion", "127.0.0.1", "80");
        PushJobsTest.push("1", "1A2B3C41", "2", "Home motion 2", "127.0.0.1", "80");
        DvrDatabase dvrs = new DvrDatabase(RuntimeEnvironment.getApplication());
        dvrs.deleteDvr(gone);
        dvrs.close();
        ActivityController<MessageListActivity> centre = openFromLauncher();
        ListView list = centre.get().findViewById(R.id.listMessage);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0 is the newest, Home motion 2; clicking it shows the not-found toast and drops both
        // Home messages, leaving 1 of 3 in the list and the log.
        click(list, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Dvr_NotFound_Message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Shop motion", text(list, 0));
        assertEquals(1, messageCount());
        centre.pause().stop().destroy();
    }
}
