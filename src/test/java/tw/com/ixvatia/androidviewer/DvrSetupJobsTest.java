/*
 * Drives DecoderActivity under Robolectric against the DVR held by StandInDvrRule, covering the
 * PTZ touch controls, the motion and sensor settings, the admin's user setup and the forced change
 * of a weak admin password. Each test stores a DVR with addDvr and opens the live view through
 * PlaybackJobsTest.connect. It then works the screens through menu(), view clicks and dialogs, and
 * waits with StandInDvrRule.waitUntil until the DVR's recorded state (ptz records, config bytes,
 * the users table, mode) matches, because replies arrive off the main thread. Every test ends by
 * pausing, stopping and destroying its controller.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ixvatia.androidviewer.PlaybackJobsTest.connect;
import static tw.com.ixvatia.androidviewer.PlaybackJobsTest.menu;
import static tw.com.ixvatia.androidviewer.PlaybackJobsTest.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.ixvatia.dvr.DvrDatabase;

/** PTZ (V9), DVR settings (V12), user setup (V13) and the weak-password change (V14) against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class DvrSetupJobsTest {
    /**
     * A fresh rule per test gives each test its own device, whose dvr fields are both preset
     * before connecting and inspected afterwards.
     */
    @Rule
    public StandInDvrRule device = new StandInDvrRule();

    /**
     * Expected PTZ records, appended by the ptz helpers in the order the DVR should receive them
     * and compared at the end with device.dvr.ptz; each record is kept as its Arrays.toString form
     * so that List.equals compares contents rather than array identities.
     */
    private final List<String> sent = new ArrayList<>();

    /** Presses and releases the view at (x, y), expecting the PTZ records {channel 0, code, preset, press, coax}. */
    private void ptz(View view, float x, float y, int code, int preset, int coax, boolean release) {
        // Down and up share one down time and are 50 ms apart with no move between them, so the
        // view sees a single short press at (x, y).
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        sent.add(Arrays.toString(new byte[] {0, (byte) code, (byte) preset, 1, (byte) coax}));
        if (release) {
            sent.add(Arrays.toString(new byte[] {0, (byte) code, (byte) preset, 0, (byte) coax}));
        }
        // Waiting until the DVR holds as many records as expected after each gesture keeps the
        // gestures in step, so a later press cannot overtake the records of an earlier one.
        StandInDvrRule.waitUntil(() -> device.dvr.ptz.size() == sent.size());
    }

    private void ptz(View button, int code, int preset, int coax) {
        // Buttons are touched at (1, 1), inside their bounds, and a release record is always
        // expected after the press.
        ptz(button, 1, 1, code, preset, coax, true);
    }

    @Test
    public void ptzControlsReachTheDvrInSingleView() {
        device.dvr.config[4132] = 1; // channel 1 also takes coax (UTC) PTZ
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678")));
        DecoderActivity activity = controller.get();
        // double-tap the first tile for its single view
        long time = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart at (40, 195) make a double tap on the first tile; the
        // wait below accepts it once the decoder is in single view and the DVR is in mode 1.
        for (int i = 0; i < 2; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, MotionEvent.ACTION_DOWN, 40, 195, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i + 50, MotionEvent.ACTION_UP, 40, 195, 0));
        }
        StandInDvrRule.waitUntil(() -> activity.videoDecoder.singleChannel && device.dvr.mode == 1);
        menu(activity, R.string.PTZ);
        CHMDVRToolBar bar = activity.toolBar;
        // The joystick must be laid out before its width is divided into thirds below, and the DVR
        // must have answered the PTZ query for channel 0 and be locked before any records are
        // expected.
        StandInDvrRule.waitUntil(() -> device.dvr.ptzQueries.contains(0) && device.dvr.ptzLocked && bar.joystick.getWidth() > 0);
        // The record with code 0x80 and press 1 is expected ahead of every gesture, so it is
        // queued before the first touch.
        sent.add(Arrays.toString(new byte[] {0, (byte) 0x80, 0, 1, 0}));
        int third = bar.joystick.getWidth() / 3;
        int[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (int i = 0; i < directions.length; i++) {
            // The joystick is treated as a 3x3 grid and each direction touches the centre of one
            // outer cell; with a width of 300, third is 100 and {-1, -1} touches (50, 50), the
            // top-left cell, expecting code 11 + 4 = 15.
            ptz(bar.joystick, third * (1.5f + directions[i][0]), third * (1.5f + directions[i][1]), 11 + i, 0, 0, true);
        }
        ptz(bar.moveButtons[3], 0, 0, 0); // zoom in, out
        ptz(bar.moveButtons[4], 1, 0, 0);
        ptz(bar.moveButtons[1], 2, 0, 0); // focus
        ptz(bar.moveButtons[2], 3, 0, 0);
        ptz(bar.lensButtons[1], 4, 0, 0); // iris
        ptz(bar.lensButtons[2], 5, 0, 0);
        ptz(bar.moveButtons[0], 6, 0, 0); // auto
        bar.presetSpinner.setSelection(5);
        // The spinner's change reaches getPtzPos asynchronously, and the preset records below must
        // carry 5, so the test waits for it first.
        StandInDvrRule.waitUntil(() -> bar.getPtzPos() == 5);
        ptz(bar.lensButtons[4], 8, 5, 0); // preset go, set, clear
        ptz(bar.lensButtons[3], 9, 5, 0);
        ptz(bar.lensButtons[5], 10, 5, 0);
        ptz(bar.lensButtons[0], 24, 5, 0); // OSD
        // After this switch the records carry coax 1 while the preset stays 5, as the next
        // expectation shows.
        bar.moveButtons[6].performClick(); // PTZ -> UTC mode
        ptz(bar.moveButtons[3], 0, 5, 1);
        // Only a press record is expected for this button; afterwards the DVR is unlocked and the
        // joystick hidden.
        ptz(bar.moveButtons[5], 1, 1, 0x81, 5, 0, false); // exit unlocks
        assertFalse(device.dvr.ptzLocked);
        assertFalse(bar.isJoystickVisible());
        List<String> received = new ArrayList<>();
        for (byte[] record : device.dvr.ptz) {
            received.add(Arrays.toString(record));
        }
        // Compares the whole sequence, so a missing, extra or reordered record fails the test.
        assertEquals(sent, received);
        controller.pause().stop().destroy();
    }

    private static boolean lit(View settings, String light) {
        // The id is looked up by name at run time because the channel number is part of it; the
        // light counts as on when its drawable was created from security_hw_on.
        ImageView image = settings.findViewById(settings.getResources().getIdentifier(light, "id", "tw.com.ixvatia.androidviewer"));
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.security_hw_on;
    }

    private static CheckBox box(View settings, String name) {
        return settings.findViewById(settings.getResources().getIdentifier(name, "id", "tw.com.ixvatia.androidviewer"));
    }

    @Test
    public void motionAndSensorSettingsShowTheDvrsValuesAndSaveChanges() {
        // Bits 0 and 2 of motionStatus light channels 1 and 3, and bit 1 of sensorStatus lights
        // channel 2, as the asserts further down expect.
        device.dvr.motionStatus = 0b0101;
        device.dvr.sensorStatus = 0b0010;
        device.dvr.config[0xaa3] = 0b1000; // sensor of channel 4 on
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678")));
        DecoderActivity activity = controller.get();
        menu(activity, R.string.DVR_Setting);
        assertTrue(screen(activity) == activity.setupView);
        // For this non-admin login the security setup entry stays hidden.
        assertEquals(View.GONE, activity.setupView.findViewById(R.id.security_setup).getVisibility());
        // Opening the motion screen before the DVR's status has been read would show every light
        // off, so the test waits for channel 1's light first.
        StandInDvrRule.waitUntil(() -> device.dvr.mode == 0 && lit(activity.motionSettingView, "motion_status_ch1"));

        activity.setupView.findViewById(R.id.motion_setup).performClick();
        View motion = activity.motionSettingView;
        assertTrue(screen(activity) == motion);
        assertEquals("Camera 2", box(motion, "motion_setting_ch2").getText().toString());
        assertTrue(box(motion, "motion_setting_ch2").isChecked());
        // The fifth channel's row is hidden in this test.
        assertEquals(View.GONE, motion.findViewById(R.id.motion_layout_ch5).getVisibility());
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(lit(motion, "motion_status_ch1"),
                lit(motion, "motion_status_ch2"), lit(motion, "motion_status_ch3"), lit(motion, "motion_status_ch4")));
        box(motion, "motion_setting_ch2").setChecked(false);
        motion.findViewById(R.id.motion_setting_save).performClick();
        // Saving writes one byte per channel from config[0xa90] on: unchecking channel 2 clears
        // config[0xa90 + 1] and leaves channel 1's byte at 1.
        StandInDvrRule.waitUntil(() -> device.dvr.config[0xa90 + 1] == 0);
        assertEquals(1, device.dvr.config[0xa90]);
        // changed at the DVR, read back by refresh
        device.dvr.config[0xa90 + 3] = 0;
        // Refresh reads the settings back from the DVR, so the byte cleared on the DVR side
        // unchecks channel 4, and channel 2 stays as saved.
        motion.findViewById(R.id.security_hw_setting_refresh).performClick();
        StandInDvrRule.waitUntil(() -> !box(motion, "motion_setting_ch4").isChecked());
        assertFalse(box(motion, "motion_setting_ch2").isChecked());
        motion.findViewById(R.id.motion_setting_cancel).performClick();

        activity.setupView.findViewById(R.id.sensor_setup).performClick();
        View sensor = activity.sensorSettingView;
        assertTrue(screen(activity) == sensor);
        assertTrue(box(sensor, "sensor_setting_ch4").isChecked());
        assertFalse(box(sensor, "sensor_setting_ch1").isChecked());
        assertTrue(lit(sensor, "sensor_status_ch2"));
        assertFalse(lit(sensor, "sensor_status_ch1"));
        box(sensor, "sensor_setting_ch1").setChecked(true);
        sensor.findViewById(R.id.sensor_setting_save).performClick();
        // The sensor settings share one byte with a bit per channel: channel 4's bit 3 was already
        // set (0b1000), and checking channel 1 adds bit 0, giving 0b1001.
        StandInDvrRule.waitUntil(() -> device.dvr.config[0xaa3] == 0b1001);
        sensor.findViewById(R.id.sensor_setting_cancel).performClick();

        // Leaving the settings returns to the tool bar, and the DVR goes back to mode 1.
        activity.setupView.findViewById(R.id.setting_view_return).performClick();
        assertTrue(screen(activity) == activity.toolBar);
        StandInDvrRule.waitUntil(() -> device.dvr.mode == 1);
        controller.pause().stop().destroy();
    }

    /** The dialog's positive button; its handler runs on the main looper. */
    private static void ok(AlertDialog dialog) {
        // Without idling the main looper the positive button's handler would not have run when the
        // caller goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adminChangesAUsersPasswordAndPermissions() {
        device.dvr.setUser(0, "admin", "admin123", -1); // no weak-password warning
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "admin", "admin123")));
        DecoderActivity activity = controller.get();
        menu(activity, R.string.DVR_USER_SETUP);
        RecyclerView list = activity.findViewById(R.id.recyclerViewUserSetup);
        // The list must hold at least two rows, and the DVR be in mode 0, before rows are read.
        StandInDvrRule.waitUntil(() -> list.getChildCount() > 1 && device.dvr.mode == 0);
        assertEquals("admin", ((EditText) list.getChildAt(0).findViewById(R.id.etUsername)).getText().toString());
        View user = list.getChildAt(1);
        assertEquals("user", ((EditText) user.findViewById(R.id.etUsername)).getText().toString());

        user.findViewById(R.id.btnChangePassword).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.editTextPassword)).setText("abc123");
        ok(password);
        // The list is redrawn after the password change, so the row is fetched again through its
        // view holder rather than by reusing the old view.
        StandInDvrRule.waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnChangePermissions).performClick();
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is toggled on the multi-choice list before confirming.
        shadowOf(permissions).clickOnItem(2); // PTZ control
        ok(permissions);
        // OK sends both edits to the DVR and returns to the tool bar, as checked below.
        activity.findViewById(R.id.btnOkUserSetup).performClick();

        StandInDvrRule.waitUntil(() -> "abc123".equals(device.dvr.password("user")));
        // Reads a little-endian int at byte 40 + 36 of the DVR's users table and expects 5, that
        // is bit 0 kept and bit 2 added by the item picked above.
        assertEquals(1 | 1 << 2, ByteBuffer.wrap(device.dvr.users, 40 + 36, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The admin's own password is left as it was; only the edited user changes.
        assertEquals("admin123", device.dvr.password("admin"));
        assertTrue(screen(activity) == activity.toolBar);
        controller.pause().stop().destroy();
    }

    @Test
    public void userSetupIsOfferedToAdminOnly() {
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678")));
        DecoderActivity activity = controller.get();
        activity.toolBar.optionButtons[4].performClick();
        // The menu's items are waited for as well as the dialog itself.
        StandInDvrRule.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertTrue(items.contains(activity.getString(R.string.PlayFile)));
        // The list holds PlayFile but not DVR_USER_SETUP, because this login is not the admin.
        assertFalse(items.contains(activity.getString(R.string.DVR_USER_SETUP)));
        controller.pause().stop().destroy();
    }

    /** The password dialog that the weak-password warning's "change now" opens: types both fields and confirms. */
    private static void newPassword(String password, String again) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextNewPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.editTextComfirmPassword)).setText(again);
        ok(dialog);
    }

    @Test
    public void weakAdminPasswordIsChangedOnTheDvrAndInTheList() {
        // Connecting as admin with "1234" brings up the weak-password warning checked below.
        long id = device.addDvr("Shop", "admin", "1234");
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", id));
        DecoderActivity activity = controller.get();
        StandInDvrRule.waitUntil(() -> activity.getString(R.string.PasswordWarningMessage)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Confirming the warning opens the password dialog that newPassword fills in.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        newPassword("abc123", "abc124");
        // Two entries that differ only in their last digit are rejected with a toast, and the
        // password dialog is shown again.
        assertEquals(activity.getString(R.string.PasswordNotMatch), ShadowToast.getTextOfLatestToast());
        // asked again; the record holds 15 characters and the terminator
        newPassword("abcdefghij0123456789", "abcdefghij0123456789");
        StandInDvrRule.waitUntil(activity::isFinishing);
        // Of the 20 characters typed only the first 15, "abcdefghij01234", reach the DVR.
        assertEquals("abcdefghij01234", device.dvr.password("admin"));
        // The stored DVR row is read back through DvrDatabase to check that the new password
        // replaced the old one there too, not only on the DVR.
        DvrDatabase db = new DvrDatabase(activity);
        Cursor row = db.getDvr(id);
        row.moveToFirst();
        assertEquals("abcdefghij01234", row.getString(row.getColumnIndex("Password")));
        row.close();
        db.close();
        controller.pause().stop().destroy();
    }
}
