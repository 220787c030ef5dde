/*
 * Runs DecoderActivity under Robolectric against the DVR that StandInDvrRule serves, covering
 * playback picked from the month calendar and playback opened for a logged event. Each test seeds
 * the DVR's recordings with UTC epoch-second ranges built by at(). It opens a logged-in live view
 * through connect() and reaches the month view through menu(). Results come back by polling the
 * DVR's mode, playbackStarts and playbackStates with StandInDvrRule.waitUntil, not by asserting at
 * once. grey() treats a picture whose centre pixel is near mid-grey as decoded video, and every
 * test ends by pausing, stopping and destroying its controller.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.MessageLogDatabase;

/** Playback by calendar (V10) and event playback (V11) against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    // The tests log in as user: an admin login with the stand-in's weak password raises a warning dialog.
    @Rule
    public StandInDvrRule device = new StandInDvrRule();

    /** Epoch seconds of a day and time of the current month (DVR time, UTC), months ahead. */
    private static long at(int monthsAhead, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Moving to day 1 before adding months means the add always lands on the first of the
        // target month, so a long current day such as the 31st cannot clamp or spill; only then is
        // the wanted day set.
        time.set(Calendar.DAY_OF_MONTH, 1);
        time.add(Calendar.MONTH, monthsAhead);
        time.set(Calendar.DAY_OF_MONTH, day);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Zeroing seconds and milliseconds makes every call with the same arguments return the
        // same value, so at(0, 3, 10, 20) in the seeding and in the playbackStarts check compare
        // equal.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Milliseconds to epoch seconds; the division is exact because the milliseconds were
        // cleared.
        return time.getTimeInMillis() / 1000;
    }

    /** Starts the live view as the app does and waits until it is logged in. */
    static ActivityController<DecoderActivity> connect(Intent intent) {
        // Callers pass only extras; the component is filled in here.
        intent.setClass(RuntimeEnvironment.getApplication(), DecoderActivity.class);
        ActivityController<DecoderActivity> controller = Robolectric.buildActivity(DecoderActivity.class, intent).setup();
        DecoderActivity activity = controller.get();
        // dvrClient can still be null when setup() returns, so it is null-checked before isReady()
        // is polled.
        StandInDvrRule.waitUntil(() -> activity.dvrClient != null && activity.dvrClient.isReady());
        return controller;
    }

    /** The option bar's menu button, then the named item of the list dialog. */
    static void menu(DecoderActivity activity, int item) {
        // The previous latest dialog is remembered so the wait below only ends on a newly raised
        // one, not on a dialog left over from earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.toolBar.optionButtons[4].performClick();
        StandInDvrRule.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item is found by its text, so its position in the dialog's list does not matter.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(activity.getString(item)));
        // Runs the work the click posted to the main thread before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View screen(DecoderActivity activity) {
        // The first child of the content root is the screen the activity has swapped in; tests
        // compare it by identity with monthView or toolBar.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The day cells that can be picked: the recorded days the month view shows. */
    private static List<TextView> recordedDays(MonthView month) {
        List<TextView> days = new ArrayList<>();
        TableLayout table = month.findViewById(R.id.dayview);
        for (int row = 0; row < table.getChildCount(); row++) {
            TableRow cells = (TableRow) table.getChildAt(row);
            for (int i = 0; i < cells.getChildCount(); i++) {
                // Only cells with click listeners are counted; they are collected row by row, left
                // to right, so index 0 is the earliest recorded day shown.
                if (cells.getChildAt(i).hasOnClickListeners()) {
                    days.add((TextView) cells.getChildAt(i));
                }
            }
        }
        return days;
    }

    private static String dayNumbers(MonthView month) {
        StringBuilder text = new StringBuilder();
        for (TextView day : recordedDays(month)) {
            text.append(day.getText()).append(' ');
        }
        // With days 3 and 17 this gives "3 17"; trim drops the trailing space, and no recorded
        // days gives an empty string.
        return text.toString().trim();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    private static boolean grey(Object picture) {
        // Null means no picture yet, so waitUntil keeps polling.
        if (picture == null) {
            return false;
        }
        Bitmap bitmap = (Bitmap) picture;
        int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each of red, green and blue must lie within 12 of 0x80 (128), so 0x7F8A80 passes while a
        // channel of 0x8F (143) fails.
        return Math.abs((colour >> 16 & 0xff) - 0x80) < 12 && Math.abs((colour >> 8 & 0xff) - 0x80) < 12
                && Math.abs((colour & 0xff) - 0x80) < 12;
    }

    /** In the month view: picks day 3, checks the hour and minute choices and plays from the first. */
    private void playDay3(DecoderActivity activity) {
        MonthView month = activity.monthView;
        // The day list is filled in after the month view opens, so it is awaited before a cell is
        // clicked.
        StandInDvrRule.waitUntil(() -> dayNumbers(month).equals("3 17"));
        recordedDays(month).get(0).performClick();
        Spinner hours = month.findViewById(R.id.spinnerHour);
        StandInDvrRule.waitUntil(() -> hours.getVisibility() == View.VISIBLE);
        // Day 3 has recordings starting at 10:20 and 14:05, giving the hours 10 and 14.
        assertEquals(Arrays.asList("10", "14"), items(hours));
        // the minutes of the hour shown (10), not of the last recorded hour (14)
        assertEquals(Arrays.asList("20", "21", "22", "23", "24", "25", "26", "27", "28", "29"), items(month.findViewById(R.id.spinnerMinute)));
        // OK plays from the first hour and minute, 10:20, which the DVR must receive as the
        // playback start.
        month.findViewById(R.id.btnOK).performClick();
        StandInDvrRule.waitUntil(() -> device.dvr.playbackStarts.contains(at(0, 3, 10, 20)));
    }

    private void recordDay3And17AndNextMonth5() {
        // Cleared so only the four ranges below are listed: days 3 and 17 this month and day 5
        // next month.
        device.dvr.recordings.clear();
        // Runs 10:20 to 10:30, which the month view offers as minutes 20 through 29.
        device.dvr.recordings.add(new long[] {at(0, 3, 10, 20), at(0, 3, 10, 30)});
        device.dvr.recordings.add(new long[] {at(0, 3, 14, 5), at(0, 3, 14, 10)});
        device.dvr.recordings.add(new long[] {at(0, 17, 8, 0), at(0, 17, 8, 1)});
        device.dvr.recordings.add(new long[] {at(1, 5, 8, 0), at(1, 5, 8, 1)});
    }

    @Test
    public void calendarShowsRecordedDaysAndPlaysThePickedTime() {
        recordDay3And17AndNextMonth5();
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678")));
        DecoderActivity activity = controller.get();
        menu(activity, R.string.PlayFile);
        MonthView month = activity.monthView;
        assertTrue(screen(activity) == month);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.MONTH counts from 0, hence the +1; the header reads year, " / " and the
        // unpadded month.
        assertEquals(now.get(Calendar.YEAR) + " / " + (now.get(Calendar.MONTH) + 1), ((TextView) month.findViewById(R.id.month_and_year)).getText().toString());
        StandInDvrRule.waitUntil(() -> dayNumbers(month).equals("3 17"));
        month.findViewById(R.id.next_month).performClick();
        // The next month shows only day 5; going back then restores days 3 and 17 for playDay3.
        StandInDvrRule.waitUntil(() -> dayNumbers(month).equals("5"));
        month.findViewById(R.id.last_month).performClick();
        playDay3(activity);
        assertTrue(screen(activity) == activity.toolBar);
        // The DVR's mode is 2 during playback here, 0 while the month view is open and 1 in the
        // live view, as the other tests check.
        assertEquals(2, device.dvr.mode);
        StandInDvrRule.waitUntil(() -> grey(activity.videoDecoder.ReadPic(0)));
        // more data is pulled without a start time as the decoder's queues drain
        StandInDvrRule.waitUntil(() -> device.dvr.playbackStates.size() > device.dvr.playbackStarts.size() + 1);
        controller.pause().stop().destroy();
    }

    /** Clicks the playback bar button and waits until the stand-in gets the state. */
    private void press(DecoderActivity activity, int button, int state) {
        // Only states sent after this click count, so a state sent by an earlier press cannot
        // satisfy the wait.
        int before = device.dvr.playbackStates.size();
        activity.toolBar.findViewById(button).performClick();
        StandInDvrRule.waitUntil(() -> {
            // The list is copied first so the subList range is taken from the copy's own size.
            List<Integer> states = new ArrayList<>(device.dvr.playbackStates);
            return states.subList(before, states.size()).contains(state);
        });
    }

    @Test
    public void playbackBarSendsTheToolbarsStatesAndStopReturnsToTheMonth() {
        recordDay3And17AndNextMonth5();
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678")));
        DecoderActivity activity = controller.get();
        menu(activity, R.string.PlayFile);
        playDay3(activity);
        press(activity, 27, 12); // fast forward, twice
        press(activity, 27, 13);
        press(activity, 22, 6); // rewind, twice
        press(activity, 22, 7);
        press(activity, 26, 0); // step forward, twice
        press(activity, 26, 1);
        press(activity, 23, 4); // step back
        // Recording the number of starts before play makes get(starts) the start that play sends.
        int starts = device.dvr.playbackStarts.size();
        press(activity, 25, 0); // play
        // a restart carries the time of the last decoded frame
        long restart = device.dvr.playbackStarts.get(starts);
        // The restart lies between the first recorded frame and the decoder's search time.
        assertTrue(restart >= at(0, 3, 10, 20) && restart <= activity.videoDecoder.getSearchTime());
        activity.toolBar.findViewById(24).performClick(); // stop
        // Stop returns to the month view, and the DVR's mode drops to 0.
        StandInDvrRule.waitUntil(() -> screen(activity) == activity.monthView && device.dvr.mode == 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelInTheMonthReturnsToLiveView() {
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678")));
        DecoderActivity activity = controller.get();
        menu(activity, R.string.PlayFile);
        // Opening the month view sets mode 0; Cancel restores the live view and mode 1.
        StandInDvrRule.waitUntil(() -> device.dvr.mode == 0);
        activity.monthView.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen(activity) == activity.toolBar);
        StandInDvrRule.waitUntil(() -> device.dvr.mode == 1);
        controller.pause().stop().destroy();
    }

    @Test
    public void eventPlaysItsChannelFromTheEventTimeAndMarksTheMessageRead() {
        long event = at(0, 3, 10, 20);
        // A one-minute recording that starts at the event, so playback from the event time has
        // video.
        device.dvr.recordings.add(new long[] {event, event + 60});
        long dvr = device.addDvr("Shop", "user", "5678");
        MessageLogDatabase log = new MessageLogDatabase(RuntimeEnvironment.getApplication());
        // Logged ten seconds after the recording start, with the DVR key of the rule's first row,
        // bit 2 set to match EventChannel 2, and the rule's port.
        long message = log.insertMessage("Motion", event + 10, 1, 0x1A2B3C40, "", 10, 1 << 2, "127.0.0.1", String.valueOf(device.port));
        // EventTime is passed as an int of epoch seconds.
        ActivityController<DecoderActivity> controller = connect(new Intent().putExtra("DeviceIndex", dvr)
                .putExtra("EventTime", (int) event).putExtra("EventChannel", 2).putExtra("MessageIndex", message).putExtra("EventType", 1));
        DecoderActivity activity = controller.get();
        StandInDvrRule.waitUntil(() -> device.dvr.playbackStarts.contains(event));
        // An event opens a single channel, showing the page of its channel, here 2.
        assertTrue(activity.videoDecoder.singleChannel);
        assertEquals(2, (int) activity.videoDecoder.currentPage);
        StandInDvrRule.waitUntil(() -> grey(activity.videoDecoder.ReadPic(2)));
        Cursor row = log.queryMessageById(message);
        // A new push is stored with Status 1 (see PushJobsTest); opening its playback sets it to
        // 0.
        assertEquals(0, row.getInt(row.getColumnIndex("Status")));
        row.close();
        log.close();
        controller.pause().stop().destroy();
    }
}
