/*
 * Robolectric tests of push registration and of the per-DVR notify filters, all driven from the
 * launcher against the DVR the rule runs. setUp fixes ANDROID_ID and a stored FCM token, so
 * registration has a phone id and a token without asking Firebase. Filters are seeded as
 * little-endian 24-byte records through setSyncStatusAndFilterData, and each registration is
 * checked from what reaches device.dvr.pushes and from the row's PushNotify and SyncStatus
 * columns. Network work runs off the main thread, so every result is polled with
 * StandInDvrRule.waitUntil. Activity results are handed back by hand with receiveResult, in the
 * order list, editor, list and then launcher.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.firebase.provider.FirebaseInitProvider;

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
import org.robolectric.shadows.ShadowDialog;

import standin.DvrStandIn;
import tw.com.ixvatia.dvr.DvrDatabase;

/** N1-N2: push registration and notify filters, from the launcher, against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class NotifyFilterJobsTest {
    /**
     * The word's bits: days 0x7F from bit 22, end minute 59 from bit 16, end hour 23 from bit 11,
     * and start hour and minute 0; 0x1FC00000 + 0x3B0000 + 0xB800 = 0x1FFBB800.
     */
    static final int ALL_DAY = 0x1FFBB800; // 00:00-23:59, every day

    @Rule
    public StandInDvrRule device = new StandInDvrRule();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInDvrRule.grantLauncherPermissions();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).edit().putString("regIdFCM", "token-1").commit();
    }

    /**
     * Idles after setup so the DVR list rows are laid out before a test looks up row 0.
     */
    ActivityController<ADvrViewerActivity> launcher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("tw.com.ixvatia.androidviewer");
        ActivityController<ADvrViewerActivity> controller = Robolectric.buildActivity(ADvrViewerActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Tests store a single DVR, so row 0 of the launcher list is always the one under test.
     */
    static ToggleButton toggle(Activity launcher) {
        ListView list = launcher.findViewById(R.id.dvrListView);
        return list.getChildAt(0).findViewById(R.id.pushnotifyButton);
    }

    static String title(Activity launcher) {
        ListView list = launcher.findViewById(R.id.dvrListView);
        return ((TextView) list.getChildAt(0).findViewById(R.id.dvrTitle)).getText().toString();
    }

    /** Filter records of 24 bytes: enabled, time/day word, motion, video-loss and sensor masks, 0. */
    static byte[] records(int[]... filters) {
        // Six ints of 4 bytes each make a 24-byte record; an array with more than six values
        // overflows the buffer, and one with fewer leaves zeros that shift every later record.
        ByteBuffer buffer = ByteBuffer.allocate(filters.length * 24).order(ByteOrder.LITTLE_ENDIAN);
        for (int[] filter : filters) {
            for (int value : filter) {
                buffer.putInt(value);
            }
        }
        return buffer.array();
    }

    /**
     * Returns PushNotify and SyncStatus, in that order, so tests can compare them with a
     * two-element array.
     */
    static int[] row(long id) {
        DvrDatabase db = new DvrDatabase(RuntimeEnvironment.getApplication());
        Cursor cursor = db.getDvr(id);
        cursor.moveToFirst();
        int[] values = {cursor.getInt(cursor.getColumnIndex("PushNotify")), cursor.getInt(cursor.getColumnIndex("SyncStatus"))};
        cursor.close();
        db.close();
        return values;
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when there is no dialog or it has been dismissed, so waitUntil conditions can
        // poll it without null checks and an old dialog never matches again.
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void pushToggleRegistersTokenPhoneIdAndEnabledFilters() {
        long id = device.addDvr("Shop", "admin", "1234");
        DvrDatabase db = new DvrDatabase(app);
        // The first record has enabled 0, so only the second and third of the three stored filters
        // should reach the DVR; SyncStatus starts at 0.
        db.setSyncStatusAndFilterData(id, 0, records(new int[] {0, ALL_DAY, 0xF, 0xF, 0xF, 0}, new int[] {1, ALL_DAY, 0x3, 0x1, 0x2, 0},
                new int[] {1, 0x7F << 22 | 1 << 5, 0x4, 0x8, 0x10, 0}));
        db.close();
        ActivityController<ADvrViewerActivity> launcher = launcher();
        // With SyncStatus 0 the row's title carries a leading star, which is gone once
        // registration has succeeded.
        assertEquals("*Shop", title(launcher.get()));

        toggle(launcher.get()).performClick();
        StandInDvrRule.waitUntil(() -> device.dvr.pushes.size() == 1 && toggle(launcher.get()).isChecked());
        DvrStandIn.Push push = device.dvr.pushes.get(0);
        assertTrue(push.on);
        assertEquals("token-1", push.token);
        // The phone id is the last 12 characters of ANDROID_ID in upper case: 0123456789abcdef
        // gives 456789ABCDEF.
        assertEquals("456789ABCDEF", push.phoneId);
        assertEquals("1A2B3C40", push.key);
        assertEquals(2, push.filters.size());
        // Pushed filters drop the enabled flag, so each one is the record's last five ints.
        assertArrayEquals(new int[] {ALL_DAY, 0x3, 0x1, 0x2, 0}, push.filters.get(0));
        assertArrayEquals(new int[] {0x7F << 22 | 1 << 5, 0x4, 0x8, 0x10, 0}, push.filters.get(1));
        assertEquals("Shop", title(launcher.get()));
        // A successful registration sets PushNotify 1 and SyncStatus 1.
        assertArrayEquals(new int[] {1, 1}, row(id));

        toggle(launcher.get()).performClick();
        StandInDvrRule.waitUntil(() -> device.dvr.pushes.size() == 2 && !toggle(launcher.get()).isChecked());
        assertFalse(device.dvr.pushes.get(1).on);
        // Turning push off clears PushNotify but leaves SyncStatus at 1.
        assertArrayEquals(new int[] {0, 1}, row(id));
        launcher.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordShowsTheRegistrationFailureOnce() throws Exception {
        device.addDvr("Shop", "admin", "wrong");
        ActivityController<ADvrViewerActivity> launcher = launcher();
        toggle(launcher.get()).performClick();
        StandInDvrRule.waitUntil(() -> latestMessage().equals(app.getString(R.string.Register_Dvr_Pushnotify_Fail)));
        // the DVR closes the connection after its 401
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one failure dialog may be showing: the connection closing after the 401 must not
        // report a second failure.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertTrue(device.dvr.pushes.isEmpty());
        launcher.pause().stop().destroy();
    }

    @Test
    public void pushToggleRefusedForOldFirmwareNoPushCapabilityOrNoToken() {
        device.addDvr("Shop", "admin", "1234");
        ActivityController<ADvrViewerActivity> launcher = launcher();
        String oldFirmware = app.getString(R.string.Old_FW_Version);

        device.dvr.info.setProperty("FV", "1.2.0.54");
        toggle(launcher.get()).performClick();
        StandInDvrRule.waitUntil(() -> latestMessage().equals(oldFirmware));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        device.dvr.info.setProperty("FV", "1.2.0.55");
        device.dvr.info.setProperty("HC", String.valueOf(0x100000));
        toggle(launcher.get()).performClick();
        StandInDvrRule.waitUntil(() -> latestMessage().equals(oldFirmware));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // HC 0x110000 is accepted, so with the token cleared the toggle reaches the token step and
        // stops there.
        device.dvr.info.setProperty("HC", String.valueOf(0x110000));
        app.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).edit().clear().commit();
        // with no token the launcher asks Firebase, which Android sets up at process start through this provider
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        toggle(launcher.get()).performClick();
        StandInDvrRule.waitUntil(() -> latestMessage().equals(app.getString(R.string.Need_Register_ID)));
        assertTrue(device.dvr.pushes.isEmpty());
        // A refused toggle falls back to unchecked and nothing is sent to the DVR.
        assertFalse(toggle(launcher.get()).isChecked());
        launcher.pause().stop().destroy();
    }

    static void tap(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String filterText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.dvrPushnotifyFilterText)).getText().toString();
    }

    /**
     * Clicking the time field opens a TimePickerDialog; the time is set and confirmed, then idling
     * lets the field update.
     */
    static void pickTime(Activity screen, int id, int hour, int minute) {
        click(screen, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen the launcher starts (the DVR session runs in between). */
    static Intent nextStarted(Activity activity) {
        // Peeks until the launcher has started something, then takes that intent, so later calls
        // see only newer intents.
        StandInDvrRule.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notifyConfigurationEditsTheFiltersAndRegistersThemWithTheDvr() {
        long id = device.addDvr("Shop", "admin", "1234");
        // The seeded word holds start hour 8 in bits 0-4, start minute 30 in bits 5-10, end hour
        // 17 in bits 11-15 and end minute 0 in bits 16-21, with days 0x7F; the list shows it as 08
        // : 30 - 17 : 00.
        PushJobsTest.setPushNotify(id, 1);
        DvrDatabase db = new DvrDatabase(app);
        db.setSyncStatusAndFilterData(id, 1, records(new int[] {1, 0x7F << 22 | 17 << 11 | 30 << 5 | 8, 1, 1, 1, 0}));
        db.close();
        ActivityController<ADvrViewerActivity> launcher = launcher();
        tap(launcher.get().findViewById(R.id.dvrListView), 0);

        device.dvr.info.setProperty("FV", "1.2.0.57");
        launcher.get().onOptionsItemSelected(new RoboMenuItem(5));
        StandInDvrRule.waitUntil(() -> latestMessage().equals(app.getString(R.string.Old_FW_Version_Filter)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        device.dvr.info.setProperty("FV", "1.2.0.58");
        launcher.get().onOptionsItemSelected(new RoboMenuItem(5));
        Intent listIntent = nextStarted(launcher.get());
        // The list gets four camera names from the DVR, which is why the editor later hides the
        // CH5 row.
        assertArrayEquals(new String[] {"Camera 1", "Camera 2", "Camera 3", "Camera 4"}, listIntent.getStringArrayExtra("title"));
        assertEquals(id, listIntent.getLongExtra("id", 0));

        ActivityController<DvrNotifyFilterListActivity> filterList = Robolectric.buildActivity(DvrNotifyFilterListActivity.class, listIntent).setup();
        ListView filters = filterList.get().findViewById(R.id.filterListview);
        assertEquals("08 : 30 - 17 : 00", filterText(filters, 0));
        // Each add appends a default filter: all day, every day, with masks 0xFFFF, as the second
        // pushed filter shows.
        click(filterList.get(), R.id.filterListAdd);
        click(filterList.get(), R.id.filterListAdd);
        assertEquals(3, filters.getAdapter().getCount());
        assertEquals("00 : 00 - 23 : 59", filterText(filters, 2));
        // Turning off row 1's enable button keeps it out of the registration, so 3 rows send 2
        // filters.
        filters.getChildAt(1).findViewById(R.id.dvrPushnotifyFilterEnableButton).performClick();

        // edit the first: 09:15-18:45, not on the first and last week day, some channel boxes off
        tap(filters, 0);
        click(filterList.get(), R.id.filterListEdit);
        Intent editIntent = shadowOf(filterList.get()).getNextStartedActivity();
        ActivityController<DvrNotifyConfigActivity> edit = Robolectric.buildActivity(DvrNotifyConfigActivity.class, editIntent).setup();
        Activity editor = edit.get();
        assertEquals("Camera 2", ((TextView) editor.findViewById(R.id.textViewCH2)).getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.linearLayoutCH5).getVisibility());
        pickTime(editor, R.id.timeStart, 9, 15);
        pickTime(editor, R.id.timeEnd, 18, 45);
        // A start of 19:00 is not before the 18:45 end, so the picker's value is dropped and 09:15
        // stays.
        pickTime(editor, R.id.timeStart, 19, 0); // not before the end: refused
        assertEquals("09:15", ((TextView) editor.findViewById(R.id.timeStart)).getText().toString());
        // Clearing the first and last week day takes the day bits from 0x7F to 0x3E.
        click(editor, R.id.weekDay1);
        click(editor, R.id.weekDay7);
        // Each box toggles one channel bit of the masks, which were all 1: motion CH1 goes off to
        // 0, video loss CH2 on to 0x3, sensor CH3 on to 0x5.
        click(editor, R.id.checkBoxMotionCH1);
        click(editor, R.id.checkBoxVideoLossCH2);
        click(editor, R.id.checkBoxSensorCH3);
        click(editor, R.id.btnOK);
        assertTrue(editor.isFinishing());
        // Robolectric does not pass results between activities by itself, so the editor's result
        // is handed to the list before the editor is destroyed.
        shadowOf(filterList.get()).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        edit.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09 : 15 - 18 : 45", filterText(filters, 0));

        click(filterList.get(), R.id.filterListOK);
        // OK stores the edited filters with SyncStatus 0 before the launcher registers them.
        assertArrayEquals(new int[] {1, 0}, row(id));
        shadowOf(launcher.get()).receiveResult(listIntent, shadowOf(filterList.get()).getResultCode(), shadowOf(filterList.get()).getResultIntent());
        filterList.pause().stop().destroy();
        // Once the launcher gets the list's result it registers again; success brings SyncStatus
        // back to 1 and drops the title's star.
        StandInDvrRule.waitUntil(() -> device.dvr.pushes.size() == 1 && row(id)[1] == 1 && title(launcher.get()).equals("Shop"));
        DvrStandIn.Push push = device.dvr.pushes.get(0);
        assertTrue(push.on);
        assertEquals(2, push.filters.size());
        // Days 0x3E from bit 22, end 18:45 from bit 11 (hour, then minute 5 bits higher) and start
        // 09:15 in the low 11 bits.
        int word = 0x3E << 22 | (45 << 5 | 18) << 11 | 15 << 5 | 9;
        assertArrayEquals(new int[] {word, 0, 0x3, 0x5, 0}, push.filters.get(0));
        // The second filter sent is the row added last, with all-day defaults, because row 1 was
        // disabled.
        assertArrayEquals(new int[] {ALL_DAY, 0xFFFF, 0xFFFF, 0xFFFF, 0}, push.filters.get(1));
        assertArrayEquals(new int[] {1, 1}, row(id));
        launcher.pause().stop().destroy();
    }

    @Test
    public void filterListKeepsEightAtMostSurvivesDeletesAndCancelKeepsTheStoredFilters() {
        long id = device.addDvr("Shop", "admin", "1234");
        byte[] stored = records(new int[] {1, ALL_DAY, 1, 1, 1, 0}, new int[] {1, ALL_DAY, 2, 2, 2, 0});
        DvrDatabase db = new DvrDatabase(app);
        db.setSyncStatusAndFilterData(id, 1, stored);
        db.close();
        Intent intent = new Intent(app, DvrNotifyFilterListActivity.class)
                .putExtra("title", new String[] {"Camera 1", "Camera 2", "Camera 3", "Camera 4"}).putExtra("id", id);
        ActivityController<DvrNotifyFilterListActivity> filterList = Robolectric.buildActivity(DvrNotifyFilterListActivity.class, intent).setup();
        ListView filters = filterList.get().findViewById(R.id.filterListview);
        // Two stored filters plus seven adds would make nine, but the list stops at eight, so one
        // add is refused.
        for (int i = 0; i < 7; i++) {
            click(filterList.get(), R.id.filterListAdd);
        }
        assertEquals(8, filters.getAdapter().getCount());

        // the last row deleted, then Delete and Edit again, down to an empty list
        tap(filters, 7);
        // Each round deletes the selected row, and Edit, with no row selected after the delete,
        // starts nothing; tapping the new last row selects it for the next round, and ten rounds
        // are enough for eight rows.
        for (int i = 0; i < 10; i++) {
            click(filterList.get(), R.id.filterListDelete);
            click(filterList.get(), R.id.filterListEdit);
            if (filters.getAdapter().getCount() > 0) {
                tap(filters, filters.getAdapter().getCount() - 1);
            }
        }
        assertEquals(0, filters.getAdapter().getCount());
        assertNull(shadowOf(filterList.get()).getNextStartedActivity());

        // Cancel returns RESULT_CANCELED and leaves the stored FilterData blob byte for byte as it
        // was, even after every row was deleted.
        click(filterList.get(), R.id.filterListCancel);
        assertTrue(filterList.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filterList.get()).getResultCode());
        db = new DvrDatabase(app);
        Cursor cursor = db.getDvr(id);
        cursor.moveToFirst();
        assertArrayEquals(stored, cursor.getBlob(cursor.getColumnIndex("FilterData")));
        cursor.close();
        db.close();
        filterList.pause().stop().destroy();
    }
}
