/*
 * Opens DecoderActivity either through the app's launcher activity, found through the package
 * manager's launch intent, or directly with a stored DVR's index. Tests then check which channels
 * the DVR is asked for (the videoMask bits) and what the decoder shows as the split, page, swipe,
 * double tap, pinch, pan and quality change. Other tests cover the snapshot files, login failures,
 * and the closing of the session on leaving. Touch, menu and picture helpers are static so that
 * other test classes can share them. The live controller is kept in a field so that leave() can
 * tear it down after any test; tests that destroy it themselves set it to null, and every wait
 * goes through waitUntil because DVR replies arrive off the main thread.
 */
package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.ixvatia.androidviewer.StandInDvrRule.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Live view (jobs V1-V5, V15) from the launcher or DecoderActivity, against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {
    @Rule
    public StandInDvrRule device = new StandInDvrRule();
    /**
     * Set by startLive or open; null when no live view is open or it has already been destroyed,
     * which stops leave() from destroying it twice.
     */
    private ActivityController<DecoderActivity> live;

    @After
    public void leave() {
        if (live != null) {
            live.pause().stop().destroy();
        }
    }

    /** The launcher from the manifest, with its first row tapped twice. */
    private Activity tapFirstRowTwice() throws Exception {
        // The launcher class is taken from the package manager's launch intent, so the test opens
        // whichever activity the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tw.com.ixvatia.androidviewer");
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // The row is tapped twice, and only then is a started activity expected by startLive.
        tapFirstRow(launcher);
        tapFirstRow(launcher);
        return launcher;
    }

    private static void tapFirstRow(Activity launcher) {
        ListView list = launcher.findViewById(R.id.dvrListView);
        // The item is clicked with a fresh view for position 0 and that position's id, as a tap on
        // the row would deliver.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
    }

    /** Builds the live view the launcher asked for; returns the launcher's request. */
    private ShadowActivity.IntentForResult startLive(Activity launcher) {
        // Takes the request the launcher made with startActivityForResult and builds the live view
        // from its intent, keeping the request so that the result can be handed back later.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(launcher).getNextStartedActivityForResult();
        live = Robolectric.buildActivity(DecoderActivity.class, started.intent).setup();
        return started;
    }

    /** The intent the launcher starts DecoderActivity with, for a new stored DVR of the user "user". */
    static Intent liveIntent(StandInDvrRule device) {
        return new Intent(RuntimeEnvironment.getApplication(), DecoderActivity.class)
                .putExtra("DeviceIndex", device.addDvr("Shop", "user", "5678"));
    }

    private DecoderActivity open() {
        live = Robolectric.buildActivity(DecoderActivity.class, liveIntent(device)).setup();
        return live.get();
    }

    /** The result the live view finished with, handed to the launcher as Android would; returns the dialog's message. */
    private String resultShown(Activity launcher, ShadowActivity.IntentForResult request, int resultCode) {
        // Returns only once the live view is finishing, so the result code is final when it is
        // compared.
        waitUntil(() -> live.get().isFinishing());
        assertEquals(resultCode, Shadows.shadowOf(live.get()).getResultCode());
        // Clearing the dialogs first means the latest dialog can only be one the launcher shows in
        // answer to this result; null is returned when it shows none, as after RESULT_OK.
        ShadowAlertDialog.reset();
        Shadows.shadowOf(launcher).receiveResult(request.intent, resultCode, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Opens the live view's menu from its option bar and picks the item. */
    static void menu(DecoderActivity activity, String item) {
        // The view with id 4 is clicked, then the item is chosen from the list dialog it opens.
        activity.findViewById(4).performClick();
        pick(item);
    }

    /** Picks the item from the list dialog that is shown next. */
    static void pick(String item) {
        // The list dialog may appear only after a DVR reply, so the test waits until one is
        // showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(Shadows.shadowOf(dialog).getItems());
        // On failure the message names the missing item and the items that were offered.
        assertTrue(item + " in " + items, items.contains(item));
        Shadows.shadowOf(dialog).clickOnItem(items.indexOf(item));
        // Reset so that the next pick waits for a new dialog instead of finding this one again.
        ShadowAlertDialog.reset();
    }

    static void touch(DecoderActivity activity, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so it must not be kept by the caller.
        event.recycle();
    }

    /** A swipe from right to left (next page) over the screen. */
    private static void swipeLeft(DecoderActivity activity) {
        long down = SystemClock.uptimeMillis();
        // The finger goes from x 280 to 40 at y 200 in three 80 px steps over 60 ms, a leftward
        // swipe that the activity takes as the next page.
        touch(activity, down, down, MotionEvent.ACTION_DOWN, 280, 200);
        touch(activity, down, down + 20, MotionEvent.ACTION_MOVE, 200, 200);
        touch(activity, down, down + 40, MotionEvent.ACTION_MOVE, 120, 200);
        touch(activity, down, down + 60, MotionEvent.ACTION_UP, 40, 200);
    }

    /** Double-taps the tile in column col, row row of a split x split grid on the square picture. */
    static void doubleTap(DecoderActivity activity, int col, int row, int split) {
        int width = activity.videoDecoder.getWidth();
        // The picture is taken as a square of side min(width, height), centred vertically; with a
        // 320 x 470 view, side is 320 and top is 75, so column 1, row 0 of a 3 x 3 grid is touched
        // at x = 320 * 3 / 6 = 160 and y = 75 + 320 / 6, about 128.
        int side = Math.min(width, activity.videoDecoder.getHeight());
        int top = (activity.videoDecoder.getHeight() - side) / 2;
        float x = side * (2 * col + 1) / (2f * split);
        float y = top + side * (2 * row + 1) / (2f * split);
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, down, down + 50, MotionEvent.ACTION_UP, x, y);
        // The second tap starts 150 ms after the first one's down, close enough for the two to be
        // one double tap.
        touch(activity, down + 150, down + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, down + 150, down + 200, MotionEvent.ACTION_UP, x, y);
    }

    static void assertPicture(Object decoded, int width, int height, int rgb) {
        Bitmap picture = (Bitmap) decoded;
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
        int centre = picture.getPixel(width / 2, height / 2);
        // Each colour component may be off by 12, allowing for the loss in encoding and decoding
        // the picture.
        assertEquals(rgb >> 16 & 0xff, Color.red(centre), 12);
        assertEquals(rgb >> 8 & 0xff, Color.green(centre), 12);
        assertEquals(rgb & 0xff, Color.blue(centre), 12);
    }

    /**
     * Colour at the centre of channels 0 to 3 in turn: red, green, blue and yellow.
     */
    private static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};

    /** Waits until channel ch shows a picture of the given width. */
    static void waitForPicture(DecoderActivity activity, int ch, int width) {
        waitUntil(() -> {
            // The decoder may not exist yet, so null is treated as no picture; ReadPic returns an
            // Object that is cast to Bitmap.
            Bitmap picture = activity.videoDecoder == null ? null : (Bitmap) activity.videoDecoder.ReadPic(ch);
            return picture != null && picture.getWidth() == width;
        });
    }

    @Test
    public void tappingAStoredDvrTwiceShowsItsChannelsLive() throws Exception {
        device.addDvr("Shop", "user", "5678");
        startLive(tapFirstRowTwice());
        DecoderActivity activity = live.get();
        // the first 2x2 page in LQ: channels 0-3 in bits 16-19
        waitUntil(() -> device.dvr.mode == 1 && device.dvr.videoMask == 0xF0000);
        for (int ch = 0; ch < 4; ch++) {
            // Low-quality pictures are 160 x 120, so each channel is awaited at width 160 before
            // its centre colour is checked.
            waitForPicture(activity, ch, 160);
            assertPicture(activity.videoDecoder.ReadPic(ch), 160, 120, COLOURS[ch]);
        }
    }

    @Test
    public void wrongPasswordShowsUnauthorizedAndNoDeviceShowsConnectionFail() throws Exception {
        device.addDvr("Shop", "user", "wrong");
        Activity launcher = tapFirstRowTwice();
        ShadowActivity.IntentForResult request = startLive(launcher);
        // Result code 15 from the live view makes the launcher show Unauthorized.
        assertEquals(launcher.getString(R.string.Unauthorized), resultShown(launcher, request, 15));
        // the 401 and the DVR closing the connection after it give one message, not one a report
        Thread.sleep(300);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        live.pause().stop().destroy();
        // With the DVR stopped, one more tap on the row starts the live view again, and result
        // code 14 makes the launcher show ConnectionFail.
        device.dvr.stop();
        tapFirstRow(launcher);
        request = startLive(launcher);
        assertEquals(launcher.getString(R.string.ConnectionFail), resultShown(launcher, request, 14));
    }

    @Test
    public void splitMenuSwipeAndDoubleTapChangeTheChannelsAsked() {
        // The DVR reports 16 channels, so a 3 x 3 split has a full first page and a short second
        // one.
        device.dvr.info.setProperty("CH", "16");
        DecoderActivity activity = open();
        waitUntil(() -> device.dvr.videoMask == 0xF0000);
        menu(activity, "9CH");
        // 3x3 page 0: channels 0-8
        waitUntil(() -> device.dvr.videoMask == 0x1FF0000);
        // Page 1 holds channels 9 to 15, seven channels at bits 25 to 31, hence 0xFE000000.
        swipeLeft(activity);
        // page 1 holds channels 9-15
        waitUntil(() -> device.dvr.videoMask == 0xFE000000);
        assertEquals(1, (int) activity.videoDecoder.currentPage);
        assertEquals(3, (int) activity.videoDecoder.splitMode);
        // Column 1, row 0 of page 1 is its second tile, channel 10, so only bit 16 + 10 is asked
        // for and currentPage becomes the channel number in single view.
        doubleTap(activity, 1, 0, 3);
        waitUntil(() -> device.dvr.videoMask == 0x10000 << 10);
        assertTrue(activity.videoDecoder.singleChannel);
        assertEquals(10, (int) activity.videoDecoder.currentPage);
        // A double tap in single view returns to the grid page the channel came from, page 1.
        doubleTap(activity, 1, 1, 3);
        waitUntil(() -> device.dvr.videoMask == 0xFE000000);
        assertEquals(1, (int) activity.videoDecoder.currentPage);
        // The 16-channel split asks for all of bits 16 to 31 on one page and sets splitMode to 4.
        menu(activity, "16CH");
        waitUntil(() -> device.dvr.videoMask == 0xFFFF0000);
        assertEquals(4, (int) activity.videoDecoder.splitMode);
    }

    @Test
    public void pinchZoomsAndDragPansTheSingleView() {
        // With 8 channels the 2 x 2 split has two pages: channels 0-3 at 0xF0000 and 4-7 at
        // 0xF00000.
        device.dvr.info.setProperty("CH", "8");
        DecoderActivity activity = open();
        waitUntil(() -> device.dvr.videoMask == 0xF0000);
        doubleTap(activity, 0, 0, 2);
        waitUntil(() -> device.dvr.videoMask == 0x10000);
        waitForPicture(activity, 0, 160);
        // two fingers 220 px apart spread to 320 px
        long down = SystemClock.uptimeMillis();
        // Half spans growing from 110 to 160 spread the fingers from 220 to 320 px apart, about
        // 1.45 times, and the test expects a zoom above 1.1.
        int[] halfSpans = {110, 120, 140, 160};
        pinch(activity, down, MotionEvent.ACTION_DOWN, 1, halfSpans[0]);
        // The second finger's index 1 is put into the action's pointer-index bits, as Android does
        // for ACTION_POINTER_DOWN.
        pinch(activity, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, halfSpans[0]);
        for (int i = 1; i < halfSpans.length; i++) {
            pinch(activity, down, MotionEvent.ACTION_MOVE, 2, halfSpans[i]);
        }
        pinch(activity, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, halfSpans[3]);
        pinch(activity, down, MotionEvent.ACTION_UP, 1, halfSpans[3]);
        assertTrue(activity.videoDecoder.zoom > 1.1f);
        int panX = activity.videoDecoder.panX;
        int panY = activity.videoDecoder.panY;
        // A down time after the pinch starts the drag as a new gesture.
        down = SystemClock.uptimeMillis() + 500;
        touch(activity, down, down, MotionEvent.ACTION_DOWN, 120, 200);
        touch(activity, down, down + 20, MotionEvent.ACTION_MOVE, 150, 220);
        touch(activity, down, down + 40, MotionEvent.ACTION_UP, 150, 220);
        // The finger moved 30 px right and 20 px down, and the pan values drop by the same
        // amounts.
        assertEquals(panX - 30, activity.videoDecoder.panX);
        assertEquals(panY - 20, activity.videoDecoder.panY);

        // back to the grid: drawn unzoomed, and a swipe pages again
        doubleTap(activity, 0, 0, 2);
        waitUntil(() -> device.dvr.videoMask == 0xF0000);
        // Going back to the grid resets the zoom to exactly 1.0.
        assertEquals(1.0f, activity.videoDecoder.zoom, 0);
        swipeLeft(activity);
        // The swipe now goes to page 1, channels 4 to 7 at bits 20 to 23.
        waitUntil(() -> device.dvr.videoMask == 0xF00000);
    }

    /** One event of a vertical pinch about the screen's centre column. */
    private static void pinch(DecoderActivity activity, long down, int action, int pointers, int halfSpan) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160;
            // Pointer 0 sits halfSpan above y 235 and pointer 1 halfSpan below it, both at x 160,
            // so the pinch is vertical around one point.
            coords[i].y = 235 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event is built from the full pointer arrays with a touchscreen source, so pointer
        // counts, ids and coordinates reach the activity as a real multi-touch event would.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void qualitySwitchAsksForHighQualityStreams() {
        DecoderActivity activity = open();
        waitUntil(() -> device.dvr.videoMask == 0xF0000);
        waitForPicture(activity, 0, 160);
        menu(activity, activity.getString(R.string.HQLQ));
        // the same page in HQ: bits 0-3, pictures of 320x240
        waitUntil(() -> device.dvr.videoMask == 0xF);
        for (int ch = 0; ch < 4; ch++) {
            waitForPicture(activity, ch, 320);
            assertPicture(activity.videoDecoder.ReadPic(ch), 320, 240, COLOURS[ch]);
        }
        // The high-quality choice is kept in the "ClientParameter" preferences under modeHQ.
        assertTrue(activity.getSharedPreferences("ClientParameter", 0).getBoolean("modeHQ", false));
    }

    @Test
    public void snapshotSavesAJpegOfEachShownPictureNamedByTheTimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now afternoon, so that a 12-hour name would differ
        int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(new SimpleTimeZone((15 - hour) * 3600000, "afternoon"));
        try {
            DecoderActivity activity = open();
            for (int ch = 0; ch < 4; ch++) {
                waitForPicture(activity, ch, 160);
            }
            ByteArrayOutputStream[] jpegs = new ByteArrayOutputStream[4];
            ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
            for (int i = 0; i < 4; i++) {
                jpegs[i] = new ByteArrayOutputStream();
                // One output stream is registered for each of the URIs ending /1 to /4, where the
                // four inserted images are expected to be written.
                resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1)), jpegs[i]);
            }
            // The name should start with the date and the 24-hour hour, then four more digits,
            // then CH and the channel number, for example time + "1234CH1.jpg".
            String time = new SimpleDateFormat("yyyyMMddHH").format(new Date());
            activity.findViewById(5).performClick();
            waitUntil(() -> activity.getString(R.string.SnapshotComplete).equals(ShadowToast.getTextOfLatestToast()));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            assertEquals(4, inserts.size());
            for (int ch = 0; ch < 4; ch++) {
                ContentValues values = inserts.get(ch).getContentValues();
                assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(ch).getUri());
                assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                        values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(time + "\\d{4}CH" + (ch + 1) + "\\.jpg"));
                assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
                assertEquals("Pictures/" + activity.getString(R.string.app_name), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                // The JPEG is decoded with ImageIO and its centre (80, 60) compared with the
                // channel's colour, allowing 16 per component.
                BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(jpegs[ch].toByteArray()));
                assertEquals(160, jpeg.getWidth());
                int centre = jpeg.getRGB(80, 60);
                assertEquals(COLOURS[ch] >> 16 & 0xff, centre >> 16 & 0xff, 16);
                assertEquals(COLOURS[ch] >> 8 & 0xff, centre >> 8 & 0xff, 16);
                assertEquals(COLOURS[ch] & 0xff, centre & 0xff, 16);
            }
        } finally {
            // The default zone is restored even if an assert fails, so that later tests see the
            // usual time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void backFromTheMonthAndFromLiveViewReturnsToTheLiveViewThenTheList() throws Exception {
        device.dvr.info.setProperty("CH", "8");
        device.addDvr("Shop", "user", "5678");
        Activity launcher = tapFirstRowTwice();
        ShadowActivity.IntentForResult request = startLive(launcher);
        // Exactly one session is open once the live view is running.
        waitUntil(() -> device.dvr.mode == 1 && device.dvr.openSessions.get() == 1);
        DecoderActivity activity = live.get();
        swipeLeft(activity);
        waitUntil(() -> device.dvr.videoMask == 0xF00000);
        // Opening PlayFile puts the DVR in mode 0 and shows the month view.
        menu(activity, activity.getString(R.string.PlayFile));
        waitUntil(() -> device.dvr.mode == 0 && PlaybackJobsTest.screen(activity) == activity.monthView);
        // Back from the month view returns to the tool bar, and the channels of the page shown
        // before are asked for again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(PlaybackJobsTest.screen(activity) == activity.toolBar);
        // the channels of page 1 are asked for again
        waitUntil(() -> device.dvr.mode == 1 && device.dvr.videoMask == 0xF00000);
        // A second back finishes the live view with RESULT_OK, and the launcher shows no dialog
        // for it, so resultShown returns null.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(resultShown(launcher, request, Activity.RESULT_OK));
        live.pause().stop().destroy();
        // Cleared so that leave() does not destroy the same controller again.
        live = null;
        // The session is closed exactly once and none stays open, after which the DVR list is
        // enabled again.
        waitUntil(() -> device.dvr.closedSessions.get() == 1 && device.dvr.openSessions.get() == 0);
        assertTrue(launcher.findViewById(R.id.dvrListView).isEnabled());
    }

    @Test
    public void leavingRightAfterConnectingClosesTheSession() throws Exception {
        DecoderActivity activity = open();
        // dvrClient stays null until the activity has created it.
        waitUntil(() -> activity.dvrClient != null);
        // the DVR's first reports are still queued for the main thread when the screen goes
        while (!activity.dvrClient.isReady()) {
            Thread.sleep(5);
        }
        live.pause().stop().destroy();
        live = null;
        waitUntil(() -> device.dvr.closedSessions.get() == 1);
    }
}
