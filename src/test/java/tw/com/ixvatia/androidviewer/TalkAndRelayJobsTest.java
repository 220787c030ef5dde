package tw.com.ixvatia.androidviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ixvatia.androidviewer.StandInDvrRule.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Listen, talk, relays, door lock and doorbell mode (jobs V6-V8) through DecoderActivity and the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class TalkAndRelayJobsTest {
    @Rule
    public StandInDvrRule device = new StandInDvrRule();
    /**
     * Kept so that leave() can run the lifecycle down; it is null when a test never opened the
     * activity.
     */
    private ActivityController<DecoderActivity> live;
    /** PCM16 written to the AudioTrack. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called from the audio playing thread, so every write locks played, as the readers in
     * playedTone do.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @After
    public void leave() {
        if (live != null) {
            live.pause().stop().destroy();
        }
        // Both registrations are static on the shadow classes, so they are cleared here to keep
        // one test's listener or fake microphone out of the next test.
        ShadowAudioTrack.removeAudioDataListener(player);
        ShadowAudioRecord.clearSource();
    }

    private DecoderActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before the test touches it.
        live = Robolectric.buildActivity(DecoderActivity.class, intent).setup();
        return live.get();
    }

    /** Frequency of 16-bit little-endian PCM at 8 kHz from its rising zero crossings. */
    private static double frequency(byte[] pcm) {
        int crossings = 0;
        short last = 0;
        // Steps one two-byte sample at a time; an odd trailing byte is ignored.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to stop sign extension, while the shifted high byte carries
            // the sample's sign.
            short sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
            // Counts only negative-to-non-negative crossings, so each cycle counts once; last
            // starts at 0, so the first sample can never count.
            if (last < 0 && sample >= 0) {
                crossings++;
            }
            last = sample;
        }
        // Gives crossings per second. For example, 8000 bytes is 4000 samples, and 350 crossings
        // in them give 350 * 8000 / 4000 = 700 Hz.
        return crossings * 8000.0 / (pcm.length / 2);
    }

    /** The tone of the audio played from now on, once at least half a second of it has come. */
    private double playedTone() {
        synchronized (played) {
            // Reset first so that audio played before the call does not skew the measurement.
            played.reset();
        }
        // 8000 bytes is 4000 16-bit samples, which is half a second at 8 kHz.
        waitUntil(() -> played.size() >= 8000);
        synchronized (played) {
            return frequency(played.toByteArray());
        }
    }

    private static int resourceOf(Drawable drawable) {
        // Robolectric records the resource id a drawable was created from; the tests compare it
        // with R.drawable ids to tell which icon is shown.
        return Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (10, 10), inside the button, with the same down time and event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void audioDialogPlaysTheChosenChannelsTone() {
        ShadowAudioTrack.addAudioDataListener(player);
        DecoderActivity activity = open(LiveViewJobsTest.liveIntent(device));
        waitUntil(() -> device.dvr.videoMask == 0xF0000);
        LiveViewJobsTest.menu(activity, activity.getString(R.string.MenuSoundMode));
        LiveViewJobsTest.pick("CH3");
        // CH3 in the dialog is channel index 2, so the expected audio mask is bit 2.
        waitUntil(() -> device.dvr.audioMask == 1 << 2);
        // channel 2's tone: 300 + 200 * 2 Hz
        assertEquals(700, playedTone(), 20);
        LiveViewJobsTest.menu(activity, activity.getString(R.string.MenuSoundMode));
        LiveViewJobsTest.pick(activity.getString(R.string.AudioModeOff));
        // Turning audio off must clear the audio mask while leaving the video stream as it was.
        waitUntil(() -> device.dvr.audioMask == 0 && device.dvr.videoMask == 0xF0000);
        // Auto follows the channel shown alone: channel 1
        LiveViewJobsTest.doubleTap(activity, 1, 0, 2);
        // After the double tap only channel 1's LQ bit is set: 0x10000 << 1 = 0x20000.
        waitUntil(() -> device.dvr.videoMask == 0x10000 << 1);
        LiveViewJobsTest.menu(activity, activity.getString(R.string.MenuSoundMode));
        LiveViewJobsTest.pick(activity.getString(R.string.AudioModeAuto));
        waitUntil(() -> device.dvr.audioMask == 1 << 1);
        // 500 Hz is 300 + 200 * 1, the tone of channel 1.
        assertEquals(500, playedTone(), 20);
    }

    @Test
    public void holdingTalkSendsTheMicrophoneToTheDvrUntilReleased() {
        // a 1 kHz tone from the microphone, at the pace it records: 60 ms a frame
        long[] sample = {0};
        // Sleeping size/16 ms paces the fake microphone at 16 bytes per millisecond, which is 8000
        // 16-bit samples a second; a 960-byte read therefore takes 60 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // Returns 0 bytes instead of throwing when the reading thread is interrupted.
                    return 0;
                }
                // sample[0] counts across reads, so the sine carries on unbroken between frames;
                // it is an array because the anonymous class cannot assign a captured local.
                for (int i = offset; i + 1 < offset + size; i += 2, sample[0]++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 1000 * sample[0] / 8000));
                    // Written little-endian, low byte first, matching what frequency() decodes.
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        DecoderActivity activity = open(LiveViewJobsTest.liveIntent(device));
        waitUntil(() -> device.dvr.mode == 1);
        // Clicking the view with id 6 is what the next line expects to show the talk bar.
        activity.findViewById(6).performClick();
        assertTrue(activity.toolBar.isTalkBarVisible());
        // the talk bar turns the shown channel's audio on
        waitUntil(() -> device.dvr.audioMask == 1);
        View talk = activity.findViewById(30);
        press(talk, MotionEvent.ACTION_DOWN);
        waitUntil(() -> device.dvr.talking && device.dvr.talkPcm.size() >= 8000);
        press(talk, MotionEvent.ACTION_UP);
        waitUntil(() -> !device.dvr.talking);
        byte[] pcm;
        synchronized (device.dvr.talkPcm) {
            pcm = device.dvr.talkPcm.toByteArray();
        }
        assertEquals(1000, frequency(pcm), 20);
    }

    @Test
    public void relayButtonsSwitchTheDvrsRelaysAndShowTheirState() {
        DecoderActivity activity = open(LiveViewJobsTest.liveIntent(device));
        waitUntil(() -> device.dvr.mode == 1);
        activity.findViewById(7).performClick();
        View relay2 = activity.findViewById(34);
        // The test first waits for the relay button to be shown with the relayoff icon, so it
        // starts from a known off state.
        waitUntil(() -> relay2.getVisibility() == View.VISIBLE && resourceOf(relay2.getBackground()) == R.drawable.relayoff);
        relay2.performClick();
        // The view with id 34 drives the DVR's second relay, so the expected mask is bit 1.
        waitUntil(() -> device.dvr.relays == 1 << 1);
        // The icon is checked only after the device state has changed, and the second click must
        // turn both back.
        waitUntil(() -> resourceOf(relay2.getBackground()) == R.drawable.relayon);
        relay2.performClick();
        waitUntil(() -> device.dvr.relays == 0);
        waitUntil(() -> resourceOf(relay2.getBackground()) == R.drawable.relayoff);
    }

    @Test
    public void doorLockAsksThenUnlocksAndTheIconFollows() {
        DecoderActivity activity = open(LiveViewJobsTest.liveIntent(device));
        waitUntil(() -> device.dvr.mode == 1);
        activity.findViewById(6).performClick();
        ImageButton lock = activity.findViewById(31);
        waitUntil(() -> resourceOf(lock.getDrawable()) == R.drawable.door_lock_not_active);
        lock.performClick();
        // The confirmation dialog appears asynchronously, so the test polls for it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.DoorLockTitle), Shadows.shadowOf(confirm).getTitle().toString());
        // Nothing may reach the DVR before the user confirms.
        assertEquals(0, device.dvr.doorLocks);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> device.dvr.doorLocks == 1);
        waitUntil(() -> resourceOf(lock.getDrawable()) == R.drawable.door_lock_active);
    }

    @Test
    public void doorbellOpensTheRingingChannelWithTalkReady() {
        // Set before the app connects, so that the INFO the app reads carries PCP1 as 1 instead of
        // the default 0.
        device.dvr.info.setProperty("PCP1", "1");
        // The event extras name channel 2, so the app must open that channel on its own; the time
        // and message index are fixed values.
        DecoderActivity activity = open(LiveViewJobsTest.liveIntent(device).putExtra("EventType", 4)
                .putExtra("EventTime", 1700000000).putExtra("EventChannel", 2).putExtra("MessageIndex", 0L));
        // channel 2 alone in HQ, with its audio
        waitUntil(() -> device.dvr.videoMask == 1 << 2 && device.dvr.audioMask == 1 << 2);
        waitUntil(() -> activity.toolBar.isTalkBarVisible());
        assertTrue(activity.videoDecoder.singleChannel);
        assertEquals(2, (int) activity.videoDecoder.currentPage);
        // channel 2's own blue picture in HQ (the decoder shows an earlier screen's last one until then)
        waitUntil(() -> {
            Bitmap picture = (Bitmap) activity.videoDecoder.ReadPic(2);
            // A missing picture, or one not 320 wide, counts as black, so polling goes on until
            // the HQ frame arrives; (160, 120) is the centre of 320x240.
            int centre = picture == null || picture.getWidth() != 320 ? 0 : picture.getPixel(160, 120);
            return Color.blue(centre) > 200 && Color.red(centre) < 40 && Color.green(centre) < 40;
        });
        LiveViewJobsTest.assertPicture(activity.videoDecoder.ReadPic(2), 320, 240, 0x0000ff);
    }
}
