/*
 * Receives DVR video and audio packets through putData and drains them on two worker threads
 * started by startThreads. Video packets go into one queue per channel, and audio packets go into
 * a single shared queue. The decode thread (run) keeps only the channels visible on the current
 * page. It paces their frames by PTS, by a fixed interval or by single step, decodes them with
 * native calls and draws the pictures as a grid into an off-screen bitmap. It then adds a header
 * strip and copies the bitmap to the surface. The audio thread (AudioWriter) takes the selected
 * channel's ADPCM block from each audio packet, decodes it natively and writes PCM to an
 * AudioTrack. Public fields such as currentPage, splitMode, playbackMode and snapshotPending are
 * set from outside and polled by both loops, and stopThreads ends the threads and releases native,
 * audio and bitmap resources.
 */
package tw.com.ixvatia.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.ArrayList;
import java.util.Date;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.CObserverContainer;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.dvr.DvrPacket;

/**
 * H.264 video decoder and renderer.
 * Decodes up to {@value #MAX_CHANNELS} H.264 channels via native code,
 * composites frames onto a {@link SurfaceView} in single-channel, 4-split,
 * 9-split, or 16-split layout, and plays the ADPCM audio of the selected
 * channel through an {@link AudioTrack}.
 *
 * Observers receiving events: DUFR1 (average decode time in ms), DSME1 (snapshot result),
 *   DNMD1 (no more data).
 */
public class CH264Decoder extends SurfaceView implements IHMMediaFilter, Runnable, IObservable, SurfaceHolder.Callback
{

	/** Maximum number of video channels the decoder supports. */
	private static final int MAX_CHANNELS = 16;

	/** Audio sample rate (Hz) for ADPCM decoding output. */
	private static final int AUDIO_SAMPLE_RATE = 8000;

	/**
	 * Holds P7F6 of the last frame taken from a queue and is returned by getSearchTime.
	 * decodeAndDraw compares each new value against it to decide whether to send DNMD1.
	 */
	private int searchTime = 0;
	/**
	 * Identifier stored by setID and reported by getID.
	 */
	private int filterId = 0;
	/**
	 * Holds CObserverContainer entries. removeObserver builds a fresh container, so
	 * ArrayList.remove drops an entry only when CObserverContainer.equals treats the two as equal.
	 */
	protected ArrayList observers = new ArrayList();
	/**
	 * Per channel: while true, decodeAndDraw discards queued frames until one has bit 0x80 of P7F3
	 * set. Every entry starts true, so each channel begins on a key frame. Flushes, page changes,
	 * decode failures, late frames and PTS gaps set it again.
	 */
	boolean[] needKeyFrame = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
	/**
	 * Low four bits of P7F3 last seen per channel. The initial 0xff is -1 as a byte, which no
	 * 4-bit value equals, so the first frame on every channel reinitialises its decoder.
	 */
	byte[] lastFlags = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
	/**
	 * Low four bits of P7F8 last seen per channel. It starts at 0xff for the same reason as
	 * lastFlags and is reused by the decode-failure reset.
	 */
	byte[] lastQuality = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
	/**
	 * Per-channel slot start for playbackMode 1, moved forward in 500 ms steps by decodeAndDraw.
	 */
	long[] lastRefreshTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Only reset to 0, together with the other timing state, while flushing in playbackMode 0.
	 */
	long[] lastPlayTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Indexed by currentPage in single-channel mode for the header text and the toast, so it needs
	 * at least channelCount entries when set.
	 */
	public String[] channelNames =  null;
	/**
	 * Drawn in green at the right of the upper part of the header strip when not null.
	 */
	public String overlayText = null;
	/**
	 * Wall-clock anchor for PTS pacing. A value of 0 in either baseLocalTime or basePts means
	 * unanchored, and the next key frame sets a new anchor.
	 */
	long baseLocalTime = 0;
	long basePts = 0;
	/**
	 * PTS of the last frame dequeued for decoding. putData measures incoming gaps against it, and
	 * 0 disables that check.
	 */
	long lastPts = 0;
	/**
	 * Consulted only while talking is set, to check for a wired headset.
	 */
	public AudioManager audioManager = null;
	/** In playback mode 2, set to let a single frame through. */
	public boolean pending = false;
	public boolean initialized = true;
	/**
	 * Upper bound for decoding, releasing, paging and snapshots. Channels at or above it are never
	 * decoded.
	 */
	public int channelCount = MAX_CHANNELS;
	public int audioChannelCount = MAX_CHANNELS;
	/**
	 * Values above 1 make renderToSurface show a cropped window of width/zoom by height/zoom. The
	 * decode loop resets it to 1 when the view size changes.
	 */
	public float zoom = 1.0f;
	public String snapshotFolder = null;
	/**
	 * Top-left corner of the zoom window in bitmap pixels (panY is measured below the pad in
	 * portrait). renderToSurface clamps it and writes the clamped value back.
	 */
	public int panX = 0;
	public int panY = 0;
	public Boolean defaultAudio = false;
	/**
	 * Gates audio playback, the audio label in the header, frame skipping in putData and the
	 * late-frame resync in decodeAndDraw.
	 */
	public Boolean audioEnabled = false;
	/**
	 * Zero-based bit index in P1F1 of the audio channel that extractAudioChannel picks.
	 */
	public Integer selectedAudio = 0;
	public Integer capabilityFlags = 0;
	/**
	 * True means currentPage is a channel index; false means it is a page of split×split channels.
	 */
	public Boolean singleChannel = false;
	/**
	 * Enables DNMD1 notifications. It also changes gap handling: putData resets the clock on PTS
	 * gaps only when it is false, and late frames resync only when it is true.
	 */
	public Boolean notifyEnabled = false;
	public Integer currentPage = 0;
	/**
	 * The value is also the grid side length used for layout, so 2 gives a 2×2 grid, 3 gives 3×3
	 * and 4 gives 4×4.
	 */
	public Integer splitMode = 2; // 1: single 2: 4 split, 3: 9 split, 4: 16 split
	/**
	 * Only chooses the HQ or LQ suffix in showPageToast.
	 */
	public boolean highQuality = false;
	/**
	 * Polled by the decode thread, which calls saveSnapshot. Both the success and failure paths
	 * clear it.
	 */
	public boolean snapshotPending = false;
	/** Set once the queues ran dry and DNMD1 was sent; cleared by a job-finish packet. */
	public boolean jobFinished = false;
	/** While set, incoming packets are dropped and queued frames are discarded. */
	public boolean flushing = false;
	/**
	 * Keeps DNMD1 to one notification until a job-finish packet arrives while jobFinished is set.
	 */
	private boolean dnmdNotified = false;
	/**
	 * Applies only while audioEnabled. Value 2 drops frames with both 0x30 bits of P7F3 set, 3
	 * drops frames with either bit set, and any other value keeps every frame.
	 */
	public int frameSkipMode = 1;
	public int playbackMode = 0; // 0: timed by PTS, 1: fixed interval, 2: single step
	/**
	 * In playbackMode 1 it selects the header speed label; value 4 shows the pause mark in other
	 * modes.
	 */
	public int speedLevel = 1;
	Thread decodeThread = null;
	Thread audioThread = null;
	/**
	 * Starts true, is set false when run begins, and is set true again only after run has released
	 * the native decoders. stopThreads spins on it, so it must stay volatile.
	 */
	volatile boolean threadStopped = true;
	/**
	 * Polled by both worker loops and between steps inside them. startThreads clears it and
	 * stopThreads sets it.
	 */
	volatile boolean stopRequested = false;
	/** While set, audio is dropped unless a wired headset is plugged in, and {@link #logoBitmap} is shown. */
	public boolean talking = false;
	/** Icon drawn in the header strip while {@link #talking} is set. */
	public Bitmap logoBitmap = null;
	/** When true, drawOverlay draws {@link #bannerBitmap} at the lower left of the header strip. */
	public boolean showBanner = false;
	public Bitmap bannerBitmap = null;
	/** Number of audio packets to skip before trying to start the AudioTrack again. */
	private int audioRetryCount = 0;
	// putData fills the queues on the network thread while the decode and audio threads drain them
	LinkedBlockingDeque[] frameQueues = new LinkedBlockingDeque[MAX_CHANNELS];
	/**
	 * Unbounded deque, so add only throws IllegalStateException at Integer.MAX_VALUE entries.
	 * AudioWriter is the only consumer.
	 */
	LinkedBlockingDeque audioQueue = new LinkedBlockingDeque();
	/**
	 * Set by requestRedraw and at startup. The decode loop repaints a cleared frame with the
	 * header and then resets it.
	 */
	boolean redrawNeededFlag = true;
	/**
	 * Output of DecodeAdpcm. AudioWriter writes the first 960 bytes of it per block.
	 */
	byte[] pcmBuffer = new byte[1024];
	/**
	 * Created lazily by AudioWriter on the first selected-channel block. It is null when not
	 * started, after a failed start, and after stopThreads.
	 */
	AudioTrack audioTrack = null;
	/**
	 * Off-screen composite sized to the view, or 1920×1088 while the view has no size. frameCanvas
	 * draws into it and is rebuilt whenever the bitmap is replaced.
	 */
	Bitmap frameBitmap = null;
	Canvas frameCanvas = null;
	/**
	 * Header strip background. Without it drawOverlay draws nothing. stopThreads recycles it.
	 */
	public Bitmap backgroundBitmap = null;
	// Note: Do not add toast repeatly.
	private Toast toast = null;
	private SurfaceHolder surfaceHolder;
	private int stateFlag = 1;
	static {
		// Loads the native library behind the methods below when the class is first used. If the
		// library is absent, loading throws UnsatisfiedLinkError.
		System.loadLibrary("H264");
	}
	/**
	 * run calls InitialCodec and InitialYUVTable once before decoding; on exit it calls
	 * ReleaseDecoderChannel per channel and then ReleaseYUVTable.
	 */
	public native int InitialYUVTable();
	public native int InitialCodec(int width);
	public native int InitialDecoderChannel(int channel, int quality);
	public native int ReleaseYUVTable();
	public native int ReleaseDecoderChannel(int channel);
	/**
	 * Callers treat a return value different from size as a failed decode.
	 */
	public native int DecoderNalChannel(int channel, byte[] data, int size);
	public native int DecodeAdpcm(byte[] inputData, byte[] outputData);
	/**
	 * Callers cast the result to Bitmap, treat null as no picture, and recycle it after drawing or
	 * saving.
	 */
	public native Object ReadPic(int channel);

	/**
	 * Build a Canvas-backed view for this decoder that renders into its
	 * {@link SurfaceView} surface via composited split-screen frames.
	 *
	 * <p>Registers itself as a SurfaceHolder.Callback and prepares
	 * {@link #MAX_CHANNELS} frame queues.</p>
	 */
	public CH264Decoder(Context _context)
	{
		super(_context);
		int i;
		// Array slots start null, so every queue must exist before putData or run touches them.
		for ( i = 0; i < frameQueues.length; i++) {
			frameQueues[i] = new LinkedBlockingDeque();
		}
		surfaceHolder = this.getHolder();
		// Matches the ARGB_8888 frame bitmap copied onto the surface.
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);
		surfaceHolder.addCallback( this );
		this.setFocusable(true);
	}

	/**
	 * Release and re-initialise a decoder channel with the given quality.
	 */
	private void reinitChannel(int _channel, int _quality) {
			// Bounds come from channelCount, not MAX_CHANNELS. An out-of-range channel is only
			// logged, and its native state is left as it was.
			if( _channel < channelCount && _channel >= 0 ) {
				releaseChannel(_channel);
				InitialDecoderChannel(_channel, _quality);
			} else {
				Log.d("CH264Decoder", "Try to reinitial decoder out of range!");
			}
	}

	/**
	 * Release a decoder channel.
	 */
	private void releaseChannel(int _channel) {
		if( _channel < channelCount && _channel >= 0 ) {
			ReleaseDecoderChannel(_channel);
		} else {
			Log.d("CH264Decoder", "Try to release decoder out of range!");
		}
	}

	private synchronized final void clearObservers() {
		observers.clear();
	}

	@Override
	protected void finalize() {
		// Drops the observer references when the view is collected.
		clearObservers();
	}

	/**
	 * Decode the next queued frame of <code>channel</code> once it is due and
	 * draw its picture into <code>frameCanvas</code>. Returns true iff a frame
	 * was decoded this tick.
	 */
	private boolean decodeAndDraw(int channel, boolean isSingleMode, int page, int split, int screenWidth, int screenHeight, int pad) {
		// run can ask for channels past channelCount when page×split² + c exceeds it; those return
		// false without touching the queue.
		if( channel >= channelCount )
			return false;

		// peek, not poll: a frame that is not yet due stays at the head for the next tick. It is
		// removed only on the drop paths and just before decoding.
		DvrPacket packet = (DvrPacket) frameQueues[channel].peek();
		if( packet == null ) {
			return false;
		}

		byte _flags = packet.getByte("P7F3", (byte) 0x00);

		// Skip non-I frames until we see the first keyframe (initial sync / after flush).
		if( needKeyFrame[channel] ) {
			if( (_flags & 0x80) == 0 ) {
				frameQueues[channel].poll();
				return false;
			}
			needKeyFrame[channel] = false;
		}

		// Only the low four bits of P7F8 count. Frames whose quality exceeds 1 still pass pacing
		// and are dequeued, but they are not decoded.
		byte _quality = (byte) (packet.getByte("P7F8", (byte) 0x00) & 0x0f);
		byte _format = (byte) (_flags & 0x0f);

		// Reinitialise the decoder when the frame format or quality changes.
		if( _format != lastFlags[channel] || _quality != lastQuality[channel] ) {
			lastFlags[channel] = _format;
			lastQuality[channel] = _quality;
			this.reinitChannel(channel, _quality);
		}

		// Flush handling: drop packet if we are mid-flush and reset all timing state.
		if( flushing && playbackMode == 0 ) {
			lastRefreshTimes[channel] = 0;
			lastPlayTimes[channel] = 0;
			baseLocalTime = 0;
			basePts = 0;
			lastPts = 0;
		}
		// In every playback mode the head frame is dropped while flushing; only mode 0 also loses
		// its clock.
		if( flushing ) {
			frameQueues[channel].poll();
			return false;
		}

		// PTS-based frame scheduling.
		long currentTime = System.currentTimeMillis();
		Rect source = new Rect();
		Rect dest = new Rect();
		long pts = packet.getLong("P7F7", 0L);
		if( playbackMode == 0 ) {
			pts = packet.getLong("P7F7", 0L);
			if( (_flags & 0x80) != 0 && (baseLocalTime == 0 || basePts == 0) ) {
				// First keyframe after reset: anchor the clock 250 ms back.
				baseLocalTime = currentTime;
				basePts = pts - 250;
				return false;
			}
			// A PTS earlier than the anchor re-anchors basePts 250 ms before it without moving
			// baseLocalTime, so that frame is due 250 ms after the original anchor time.
			if( basePts > pts ) {
				basePts = pts - 250;
			}
			// Example: a key frame with pts 5000 arrives at local 10000, giving basePts 4750, and
			// returns without being polled. It decodes once 250 ms pass. A later frame with pts
			// 5100 is due from local 10350.
			long elapsed = currentTime - baseLocalTime;
			long due = pts - basePts;
			if( elapsed < due ) {
				// Frame is not due yet.
				return false;
			}
			// The late frame itself is still decoded; only the following non-key frames are
			// dropped until a key frame arrives.
			if( elapsed - due > 1200 && notifyEnabled && this.audioEnabled ) {
				// More than 1200 ms late: wait for the next key frame.
				needKeyFrame[channel] = true;
			}
		} else if( playbackMode == 1 ) {
			// Mode 1 lets a channel through once per 500 ms slot. After 2000 ms or more without a
			// frame, the slot restarts at now. Otherwise it advances by exactly 500: last 1000 and
			// now 1600 passes and sets 1500, so the next frame passes from 2000.
			long lastRefresh = lastRefreshTimes[channel];
			if( currentTime - lastRefresh >= 2000 ) {
				lastRefreshTimes[channel] = currentTime;
			} else {
				if( currentTime - lastRefresh < 500 ) {
					return false;
				}
				lastRefreshTimes[channel] = lastRefresh + 500;
			}
		} else if( playbackMode != 2 || !pending ) {
			return false;
		}

		// The frame is committed from here on: it leaves the queue whether or not it decodes.
		frameQueues[channel].poll();
		// searchTime starts at 0, so while notifyEnabled is set the first frame with a positive
		// P7F6 already triggers DNMD1. After that it fires at most once until dnmdNotified is
		// cleared.
		if( notifyEnabled && !dnmdNotified && searchTime < packet.getInt("P7F6", 0) ) {
			notifyObserver("DNMD1", null);
			dnmdNotified = true;
		}
		searchTime = packet.getInt("P7F6", 0);
		lastPts = packet.getLong("P7F7", 0L);

		byte[] _buffer = packet.getPayload();
		int _size = _buffer.length;

		// The frame is already dequeued, so stopping or quality above 1 discards it. Returning
		// false keeps it out of the decode-time average and the repaint.
		if( stopRequested || _quality > 1 ) {
			return false;
		}

		int decoded = this.DecoderNalChannel(channel, _buffer, _size);
		// On a partial decode the channel is reset with its last quality and waits for a key
		// frame. The code still reads and draws whatever picture ReadPic returns.
		if( decoded != _size ) {
			Log.d("H264Decoder", "Ch " + channel + " decode fail, reinitial decoder!");
			this.reinitChannel(channel, lastQuality[channel]);
			needKeyFrame[channel] = true;
		}
		// The picture fills the full width and the height between the pads. A 1080×1920 view with
		// pad 420 draws into (0,420)-(1080,1500).
		if( isSingleMode ) {
			Bitmap frameBitmap = (Bitmap) this.ReadPic(page);
			if( frameBitmap != null ) {
				source.left = 0;
				source.top = 0;
				source.right = frameBitmap.getWidth();
				source.bottom = frameBitmap.getHeight();
				dest.left = 0;
				dest.top = pad;
				dest.right = screenWidth;
				dest.bottom = screenHeight - pad;
				frameCanvas.drawBitmap( frameBitmap, source, dest, null );
				frameBitmap.recycle();
			}
		} else {
			// Searches the page's cells for the one holding this channel, using index
			// row*split+col+page*split². For example, split 2, page 1, channel 6 sits at row 1,
			// column 0.
			for ( int row = 0; row < split; row++ ) {
				for ( int col = 0; col < split; col++ ) {
					int chIndex = row * split + col + page * split * split;
					if( chIndex < channelCount && chIndex == channel ) {
						// Cells share the width and the height between pads by integer division.
						// The last column, and the last row when pad is 0, run to the edge to
						// absorb rounding: width 1000 with split 3 gives columns of 333, and the
						// last one spans 666-1000.
						int colWidth = screenWidth / split;
						int rowHeight = (screenHeight - pad * 2) / split;
						Bitmap chBitmap = (Bitmap) this.ReadPic(chIndex);
						if( chBitmap != null ) {
							source.left = 0;
							source.top = 0;
							source.right = chBitmap.getWidth();
							source.bottom = chBitmap.getHeight();
							dest.left = colWidth * col;
							dest.top = rowHeight * row + pad;
							dest.right = (col == split - 1) ? screenWidth : colWidth * (col + 1);
							dest.bottom = (row == split - 1 && pad == 0) ? screenHeight : rowHeight * (row + 1) + pad;
							frameCanvas.drawBitmap( chBitmap, source, dest, null );
							chBitmap.recycle();
						}
					}
				}
			}
		}
		// True after a decode attempt. run counts it toward DUFR1 and uses it to decide whether to
		// repaint.
		return true;
	}

	/**
	 * Returns the selected channel's ADPCM block if the packet carries it;
	 * otherwise null. The payload holds one block of P1F2 bytes for each
	 * channel flagged in P1F1, in channel order.
	 */
	private byte[] extractAudioChannel(DvrPacket packet) {
		short audioFlags = packet.getShort("P1F1", (short) 0);
		short blockSize = packet.getShort("P1F2", (short) 0);
		// wantedIndex counts the flagged channels below the selected one, which gives its block
		// position. With P1F1 0x000B (channels 0, 1, 3) and selectedAudio 3, two blocks come
		// first, so the copy starts at 2×P1F2.
		int wantedIndex = 0;
		for ( int channel = 0; channel < 16; channel++ ) {
			int bit = 0x01 << channel;
			byte[] isolated;
			// If the selected channel's bit is clear, the loop ends and returns null, and
			// AudioWriter skips the packet.
			if( channel == selectedAudio && ((short) bit & audioFlags) != 0 ) {
				isolated = new byte[blockSize];
				ByteBuffer code = ByteBuffer.wrap( isolated );
				// A payload shorter than the computed range makes put throw
				// IndexOutOfBoundsException.
				code.put(packet.getPayload(), wantedIndex * blockSize, blockSize);
				return isolated;
			} else if(  ((short) bit & audioFlags) != 0  ) {
				wantedIndex++;
			}
		}
		return null;
	}

	/**
	 * Reuses frameBitmap when the size is unchanged and replaces it otherwise. It always fills it
	 * with a solid colour, so every call wipes the pictures drawn so far.
	 */
	private void prepareFrameBuffer(int width, int height) {
		if( frameBitmap == null ) {
			frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if( frameCanvas == null )
				frameCanvas = new Canvas(frameBitmap);
		} else if( frameBitmap.getWidth() != width || frameBitmap.getHeight() != height ) {
			// The new bitmap and canvas are in place before the old bitmap is recycled, so
			// frameCanvas never draws into a recycled bitmap.
			Bitmap old = frameBitmap;
			frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frameBitmap);
			old.recycle();
		}
		frameCanvas.drawColor(0xff0000c0);
	}

	/**
	 * Paint the header strip: background, channel name or sound channel,
	 * playback speed, status text and the optional icons. {@code headerHeight}
	 * is the strip height in pixels; 0 or less disables.
	 */
	private void drawOverlay(int screenWidth, int screenHeight, int headerHeight) {
		Rect source = new Rect();
		Rect dest = new Rect();
		// run passes pad as the header height. In landscape pad is 0, so the header appears only
		// in portrait, and only when backgroundBitmap is set.
		if( headerHeight == 0 || headerHeight <= 0 || backgroundBitmap == null ) {
			return;
		}
		source.left = 0;
		source.top = 0;
		source.right = backgroundBitmap.getWidth();
		source.bottom = backgroundBitmap.getHeight();
		dest.left = 0;
		dest.top = 0;
		dest.right = screenWidth;
		dest.bottom = headerHeight;
		frameCanvas.drawBitmap(backgroundBitmap, source, dest, null);
		Paint textPainter = new Paint();
		textPainter.setColor(0xffffffff);
		// Text is a fifth of the header height, with baselines at about 5/6 and 1/2 of it after
		// integer division. Header 420 gives 84 px text, a baseline of 140×2.5 = 350 and a status
		// baseline of 210.
		textPainter.setTextSize(headerHeight / 5);
		textPainter.setTextAlign(Paint.Align.RIGHT);
		textPainter.setAntiAlias(true);
		// Right alignment at screenWidth makes the label end at the right edge.
		if( audioEnabled ) {
			if( singleChannel && channelNames != null ) {
				// selectedAudio is zero-based and zero-padded after adding one, so 0 shows A01.
				frameCanvas.drawText(channelNames[currentPage.intValue()] + ", A" + String.format("%02d", selectedAudio + 1),
						(float) screenWidth, (float) (headerHeight / 3 * 2.5), textPainter);
			} else {
				frameCanvas.drawText("Sound : CH" + (selectedAudio + 1),
						(float) screenWidth, (float) (headerHeight / 3 * 2.5), textPainter);
			}
		} else {
			if( singleChannel && channelNames != null )
				frameCanvas.drawText(channelNames[currentPage.intValue()],
						(float) screenWidth, (float) (headerHeight / 3 * 2.5), textPainter);
		}
		// Only levels 5 to 17 have labels; any other level draws an empty string at the left.
		if( playbackMode == 1 ) {
			Paint paint = new Paint();
			paint.setColor(0xffffff00);
			paint.setTextSize(headerHeight / 5);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			String speedText = "";
			switch( speedLevel ) {
			case 5:
				speedText = "<<";
				break;
			case 6:
				speedText = "<<2X";
				break;
			case 7:
				speedText = "<<4X";
				break;
			case 8:
				speedText = "<<8X";
				break;
			case 9:
				speedText = "<<16X";
				break;
			case 10:
				speedText = "<<32X";
				break;
			case 11:
				speedText = "<<64X";
				break;
			case 12:
				speedText = ">>2X";
				break;
			case 13:
				speedText = ">>4X";
				break;
			case 14:
				speedText = ">>8X";
				break;
			case 15:
				speedText = ">>16X";
				break;
			case 16:
				speedText = ">>32X";
				break;
			case 17:
				speedText = ">>64X";
				break;
			}
			frameCanvas.drawText(speedText,
					(float) 0, (float) (headerHeight / 3 * 2.5), paint);
		} else if( playbackMode == 2 || speedLevel == 4 ) {
			Paint paint = new Paint();
			paint.setColor(0xffffff00);
			paint.setTextSize(headerHeight / 5);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			frameCanvas.drawText("" + "  ||",
					(float) 0, (float) (headerHeight / 3 * 2.5), paint); // Pause
		}
		if( overlayText != null ) {
			Paint statusPaint = new Paint();
			statusPaint.setColor(0xff00ff00);
			statusPaint.setTextSize(headerHeight / 5);
			statusPaint.setTextAlign(Paint.Align.RIGHT);
			statusPaint.setAntiAlias(true);
			frameCanvas.drawText(overlayText,
					(float) screenWidth, (float) (headerHeight / 3 * 1.5), statusPaint);
		}
		// The logo occupies the middle third and is right-aligned, with width following its aspect
		// ratio. With header 420 and a 100×50 logo, scale is 140/50 = 2.8, so it is drawn 280×140
		// ending at the right edge.
		if( talking && logoBitmap != null ) {
			source.left = 0;
			source.top = 0;
			source.right = logoBitmap.getWidth();
			source.bottom = logoBitmap.getHeight();
			// Scale to a third of the header height, keeping the aspect ratio.
			float scale = (float)headerHeight / 3 / source.bottom;
			dest.top = headerHeight / 3;
			dest.right = screenWidth;
			dest.bottom = headerHeight / 3 * 2;
			dest.left = (int)(dest.right - (scale * source.right));
			frameCanvas.drawBitmap(logoBitmap, source, dest, null);
		}
		// The banner fills the bottom third from the left edge, scaled the same way as the logo.
		if( showBanner && bannerBitmap != null ) {
			source.left = 0;
			source.top = 0;
			source.right = bannerBitmap.getWidth();
			source.bottom = bannerBitmap.getHeight();
			float scale = (float)headerHeight / 3 / source.bottom;
			dest.left = 0;
			dest.top = headerHeight / 3 * 2;
			dest.right = (int)(scale * source.right);
			dest.bottom = headerHeight;
			frameCanvas.drawBitmap(bannerBitmap, source, dest, null);
		}
	}

	/**
	 * Opens an 8000 Hz mono 16-bit streaming track with the platform minimum buffer and starts it.
	 * If play throws IllegalStateException, the track is released and false makes AudioWriter back
	 * off.
	 */
	private boolean startAudioTrack() {
		int bufferSize = android.media.AudioTrack.getMinBufferSize( AUDIO_SAMPLE_RATE, android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new android.media.AudioTrack(android.media.AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
				android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize, android.media.AudioTrack.MODE_STREAM);
		boolean ok = true;
		try {
			audioTrack.play();
		} catch(IllegalStateException e) {
			Log.d("CH264Decoder", "Initial audio fail, " + e.getMessage());
			ok = false;
		}
		if( !ok ) {
			releaseAudioTrack();
		}
		return ok;
	}

	/**
	 * Errors while stopping are logged, but release still runs and the field is nulled, so a later
	 * audio block can start a new track.
	 */
	private void releaseAudioTrack() {
		if( audioTrack != null ) {
			try {
				audioTrack.pause();
				audioTrack.flush();
				audioTrack.stop();
			} catch (IllegalStateException e) {
				Log.d("CH264Decoder", "Release audio fail, " + e.getMessage());
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	public void addObserver(IObserver observer, String notifier) {
		// The notifier string is stored with the observer; notifyObserver relies on checkEvent to
		// route events.
		CObserverContainer container = new CObserverContainer(observer, notifier);
		this.observers.add(container);
	}

	@Override
	public void removeObserver(IObserver observer, String notifier) {
		CObserverContainer container = new CObserverContainer(observer, notifier);
		this.observers.remove(container);
	}

	/**
	 * Sets the flushing state, clears every channel's video queue and
	 * re-arms the keyframe wait.
	 *
	 * @param on true to drop incoming packets and queued frames until cleared.
	 */
	public void flushQueues(boolean on) {
		// Audio is not cleared here; putData clears audioQueue on its next call while flushing is
		// set. A job-finish packet calls this with false to end a flush, which also empties the
		// video queues.
		flushing = on;
		for (int i = 0; i < frameQueues.length; i++) {
			if (!frameQueues[i].isEmpty()) {
				frameQueues[i].clear();
			}
			this.needKeyFrame[i] = true;
		}
	}

	@Override
	public CHMMediaData getData(EnumIHMMediaFilterDataType type, String tag) {
		return null;
	}
	@Override
	public int getID() {
		return filterId;
	}

	/**
	 * Wraps to 0 after the last page. Single mode steps through channelCount channels, and 4-split
	 * steps through channelCount/4 pages (16 channels give pages 0-3). 9-split toggles between 0
	 * and 1, and any other split stays on 0.
	 */
	public int getNextPage() {
		if( singleChannel.booleanValue() ) {
			if( (currentPage + 1) >= channelCount ) {
				return 0;
			} else {
				return currentPage + 1;
			}
		} else {
			switch( splitMode.intValue() ) {
			case 2 :
				if( (currentPage + 1) >= (channelCount / 4) ) {
					return 0;
				} else {
					return currentPage + 1;
				}
			case 3 :
				return currentPage == 1 ? 0 : 1;
			}
		}
		return 0;
	}

	/**
	 * Mirror of getNextPage that wraps from 0 to the last channel or to page channelCount/4 - 1.
	 */
	public int getPrevPage() {
		if( singleChannel.booleanValue() ) {
			if( (currentPage - 1) < 0 ) {
				return this.channelCount - 1;
			} else {
				return currentPage - 1;
			}
		} else {
			switch( splitMode.intValue() ) {
			case 2 :
				if( (currentPage-1) < 0 ) {
					return channelCount / 4 - 1;
				} else {
					return currentPage - 1;
				}
			case 3 :
				return currentPage == 1 ? 0 : 1;
			}
		}
		return 0;
	}

	/**
	 * @return time field (P7F6) of the last decoded frame.
	 */
	public int getSearchTime() {
		return searchTime;
	}
	/** @return currently selected audio channel index (0-based). */
	public int getSelectedAudio() {
		return selectedAudio;
	}
	/**
	 * Mark the surface as needing a full overlay redraw.
	 */
	public void requestRedraw() {
		// On its next pass the decode loop clears the first four channels' queues, repaints a
		// cleared frame with the header and shows it.
		this.redrawNeededFlag = true;
	}
	/**
	 * Composite {@link #frameBitmap} to the SurfaceView, applying
	 * the current zoom/pan view window. Acquires and releases the holder's
	 * lock in a finally block.
	 */
	public void renderToSurface() {
		// dst holds the crop window in the bitmap and src the target on the surface, so they are
		// passed to drawBitmap in that order.
		if (frameBitmap == null)
			return;

		android.graphics.Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas();
			synchronized (surfaceHolder) {
				android.graphics.Rect src = new android.graphics.Rect();
				android.graphics.Rect dst = new android.graphics.Rect();

				if (zoom > 1.0f) {
					// Portrait frames draw the whole bitmap first so the pads stay visible. Then
					// the zoomed square between the pads is stretched over that square. For
					// 1080×1920 at zoom 2, top is 420 and the window is 540×540 starting at (panX,
					// panY+420).
					if (frameBitmap.getHeight() > frameBitmap.getWidth()) {
						// Portrait frame: pan/zoom only the centered strip
						// between the top and bottom padding.
						int top = (frameBitmap.getHeight() - frameBitmap.getWidth()) / 2;

						src.left = 0;
						src.top = 0;
						src.right = frameBitmap.getWidth();
						src.bottom = frameBitmap.getHeight();
						if (canvas != null)
							canvas.drawBitmap(frameBitmap, src, src, null);

						dst.left = panX;
						dst.top = panY + top;
						dst.right = panX + (int) (frameBitmap.getWidth() / zoom);
						dst.bottom = panY + top + (int) ((frameBitmap.getHeight() - top * 2) / zoom);

						// Clamp the window to the source bounds.
						if (dst.right > frameBitmap.getWidth()) {
							// Example: panX 700 at 1080 wide and zoom 2 gives right 1240, which
							// clamps to right 1080, left 540, panX 540.
							dst.right = frameBitmap.getWidth();
							dst.left = frameBitmap.getWidth() - (int) (frameBitmap.getWidth() / zoom);
							panX = dst.left;
						}
						if (dst.bottom > frameBitmap.getHeight() - top) {
							dst.bottom = frameBitmap.getHeight() - top;
							dst.top = dst.bottom - (int) ((frameBitmap.getHeight() - top * 2) / zoom);
							panY = dst.top - top;
						}
						// A negative panY would lift the window above the strip, so the window is
						// pinned to the strip top.
						if (dst.top < top) {
							dst.top = top;
							dst.bottom = (int) ((frameBitmap.getHeight() - top * 2) / zoom) + top;
							panY = 0;
						}

						src.left = 0;
						src.top = top;
						src.right = frameBitmap.getWidth();
						src.bottom = top + (frameBitmap.getHeight() - top * 2);
						if (canvas != null)
							canvas.drawBitmap(frameBitmap, dst, src, null);
					} else {
						// Landscape source: standard zoom/pan crop.
						dst.left = panX;
						dst.top = panY;
						// Landscape 1920×1080 at zoom 2 shows a 960×540 window stretched over the
						// whole surface.
						dst.right = panX + (int) (frameBitmap.getWidth() / zoom);
						dst.bottom = panY + (int) (frameBitmap.getHeight() / zoom);

						if (dst.right > frameBitmap.getWidth()) {
							dst.right = frameBitmap.getWidth();
							dst.left = frameBitmap.getWidth() - (int) (frameBitmap.getWidth() / zoom);
							panX = dst.left;
						}
						if (dst.bottom > frameBitmap.getHeight()) {
							dst.bottom = frameBitmap.getHeight();
							dst.top = frameBitmap.getHeight() - (int) (frameBitmap.getHeight() / zoom);
							panY = dst.top;
						}

						src.left = 0;
						src.top = 0;
						src.right = frameBitmap.getWidth();
						src.bottom = frameBitmap.getHeight();
						if (canvas != null)
							canvas.drawBitmap(frameBitmap, dst, src, null);
					}
				} else {
					// No zoom: draw the whole frame.
					src.left = 0;
					src.top = 0;
					src.right = frameBitmap.getWidth();
					src.bottom = frameBitmap.getHeight();
					if (canvas != null)
						canvas.drawBitmap(frameBitmap, src, src, null);
				}
			}
		} finally {
			// Only a canvas that was actually locked is posted.
			if (canvas != null)
				surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	@Override
	public void notifyObserver(String event, Object info) {
		// Iterates over a copy so observers added or removed during update do not disturb the
		// loop.
		CObserverContainer[] observers = (CObserverContainer[]) this.observers.toArray(new CObserverContainer[this.observers.size()]);
		for (CObserverContainer observer : observers) {
			if (observer.checkEvent(event)) {
				observer.update(this, event, info);
			}
		}

	}
	/**
	 * @return true if audio playback is enabled.
	 */
	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	@Override
	public boolean putData(CHMMediaData packet) {
		// Only Data packets tagged 35S are accepted. Every accepted packet returns true, even when
		// it is dropped.
		if( !this.checkAccept(packet._DataType, packet._Tag) )
			return false;
		DvrPacket data = (DvrPacket) packet._Data;
		// Drain both queues while flushing so stale packets are never
		// decoded or rendered against the cleared timing/decoder state.
		if( flushing ) {
			for (int i = 0; i < frameQueues.length; i++) {
				if (!frameQueues[i].isEmpty()) {
					frameQueues[i].clear();
				}
			}
			if( !audioQueue.isEmpty() ) {
				audioQueue.clear();
			}
		}
		if( data.getCategory().equals(DvrPacket.PacketType.HMPacketVData.toString()) ) {
			if( flushing ) {
				return true;
			}
			byte idx = data.getByte("P7F2", (byte) 0x00);
			// P7F2 is a signed byte, so values above 127 arrive negative and are dropped with the
			// out-of-range ones.
			if( idx < 0 || idx >= this.frameQueues.length ) {
				Log.d("CH264Decoder", "Video packet channel " + idx + " out of range!");
				return true;
			}
			byte flag = data.getByte("P7F3", (byte) 0x00);
			int isIFrame = ((flag & 0x80) != 0) ? 1 : 0;
			// With audio enabled, drop frames according to frameSkipMode.
			if( this.audioEnabled && ((this.frameSkipMode == 2 && (flag & 0x30) == 0x30) || (this.frameSkipMode == 3 && (flag & 0x30) != 0x00)) ) {
				if (isIFrame != 0) {
					Log.d("CH264Decoder", "CH " + idx + "skip frame time : " + data.getInt("P7F6", 0) + ", intra");
				} else {
					Log.d("CH264Decoder", "CH " + idx + "skip frame time : " + data.getInt("P7F6", 0));
				}
				return true;
			} else {
					try {
						this.frameQueues[idx].add(data);
					} catch(IllegalStateException e) {
						Log.d("CH264Decoder", "CH " + idx + " frame time : " + data.getInt("P7F6", 0) + ", error");
					}

				// lastPts is the PTS of the last frame dequeued for decoding, so the gap is
				// measured against playback progress. For example, lastPts 10000 and a new PTS of
				// 11300 is a gap of 1300.
				boolean isLowFreq = this.lastPts != 0 && data.getLong("P7F7", 0L) - this.lastPts > 1200;
				if( !this.notifyEnabled && isLowFreq ) {
					// Gap of more than 1200 ms: reset the clock and wait for a key frame.
					this.basePts = 0;
					this.baseLocalTime = 0;
					this.lastPts = 0;
					// Only the arriving packet's channel is made to wait for a key frame; the
					// clock reset affects all channels.
					this.needKeyFrame[idx] = true;
				}
			}
		} else if( data.getCategory().equals(DvrPacket.PacketType.HMPacketAData.toString()) ) {
			if( flushing ) {
				return true;
			}
			// Drop audio while talking is set and no wired headset is plugged in.
			if( audioManager != null && talking && !audioManager.isWiredHeadsetOn() ) {
				return true;
			}
			try {
				this.audioQueue.add(data);
			} catch (IllegalStateException e) {
				Log.d("CH264Decoder", "audio exception.");
			}
		} else if( data.getCategory().equals(DvrPacket.PacketType.HMPacketJobFinish.toString()) ) {
			// Only a job-finish packet whose P5F1 equals this marker ends a flush and clears the
			// clock. Any job-finish packet re-arms DNMD1 once the queues have run dry.
			if( data.getShort("P5F1", (short) 0x0000) == (short) 0xa7a7 ) {
				flushQueues(false);
				basePts = 0;
				baseLocalTime = 0;
			}
			if( this.jobFinished ) {
				jobFinished = false;
				this.dnmdNotified = false;
			}
		}
		return true;
	}

	/**
	 * Build a boolean mask of the channels visible on the current page.
	 */
	boolean[] buildChannelMask(int page, boolean isSingleMode, int split) {
		// Marks channels page×n up to (page+1)×n, capped at 16. For example, 9-split page 1 marks
		// 9-15. A split of 1 outside single mode marks channel 0 only.
		int endChannel = 1;
		int firstChannel = 0;
		boolean[] result = new boolean[17];
		if (isSingleMode) {
			// Single-channel mode: only the current page's channel.
			firstChannel = page;
			endChannel = page+1;
		} else if (split == 2) {
			// 4-split mode.
			firstChannel = page * 4;
			endChannel = (page+1) * 4;
		} else if (split == 3) {
			// 9-split mode.
			firstChannel = page * 9;
			endChannel = (page+1) * 9;
		} else if (split == 4) {
			// 16-split mode.
			firstChannel = 0;
			endChannel = 16;
		}
		if( endChannel > 16 )
			endChannel = 16;
		for ( int i = firstChannel; i < endChannel; i++ ) {
			result[i] = true;
		}
		return result;
	}

	@Override
	public boolean checkAccept(EnumIHMMediaFilterDataType _DataType, String tag) {
		// tag must be non-null, since equals is called on it.
		if( _DataType == IHMMediaFilter.EnumIHMMediaFilterDataType.Data && tag.equals("35S") )
			return true;
		return false;
	}
	@Override
	public ArrayList enumCapability() {
		// Advertises the single format that checkAccept accepts.
		ArrayList result = new ArrayList();
		CHMMediaData info = new CHMMediaData();
		info._Data = null;
		info._DataType = EnumIHMMediaFilterDataType.Data;
		info._Tag = "35S";
		info._ID = 0;
		result.add(info);
		return result;
	}
	@Override
	public boolean connectInput(IHMMediaFilter _Soure) {
		// A null source counts as connected. Only Output or IO filters are linked, by asking them
		// to take this filter as their output.
		if( _Soure == null ) {
			return true;
		} else if( _Soure.getFilterType() == EnumIHMMediaFilterType.Output || _Soure.getFilterType() == EnumIHMMediaFilterType.IO ) {
			return _Soure.connectOutput(this);
		}
		return false;
	}
	@Override
	public boolean connectOutput(IHMMediaFilter _Soure) {
		// This filter is input-only, so it never accepts an output.
		return false;
	}
	@Override
	public EnumIHMMediaFilterType getFilterType() {
		return IHMMediaFilter.EnumIHMMediaFilterType.Input;
	}
	@Override
	public boolean removePin(IHMMediaFilter _Soure, boolean permanent) {
		return false;
	}
	@Override
	public boolean insertPin(IHMMediaFilter _Soure, boolean permanent) {
		return false;
	}
	@Override
	public boolean setID(int _ID) {
		filterId = _ID;
		return true;
	}
	class AudioWriter implements Runnable {

		/**
		 * Each pass sleeps 70 ms and then drains the whole audio queue, stopping early when
		 * stopRequested is set.
		 */
		@Override
		public void run() {
			// Audio thread: decodes the selected channel's ADPCM data and
			// plays it through the AudioTrack.
			while( !stopRequested ) {
				try {
					Thread.sleep(70);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while( audioQueue.size() != 0 ) {
					if( stopRequested ) {
						break;
					}
					DvrPacket info = (DvrPacket)audioQueue.poll();
					// With audio disabled, packets are still dequeued and discarded, so the queue
					// does not grow.
					if( audioEnabled ) {
						// Extract the selected channel from the multi-channel payload
						// (null = no audio on this channel this packet).
						byte[] chAdpcm = extractAudioChannel(info);
						if( chAdpcm  != null ) {
							// If the AudioTrack could not be started, retry after 20 packets.
							if (audioTrack == null) {
								// Example: a failed start sets the counter to 20. The next 20
								// blocks decrement it to 0, and the 21st tries again.
								if (audioRetryCount <= 0) {
									if (startAudioTrack()) {
										audioRetryCount = 0;
									} else {
										audioRetryCount = 20;
									}
								} else {
									audioRetryCount--;
								}
							}
							if( audioTrack != null ) {
								// Each block decodes into pcmBuffer, and 960 bytes are written:
								// 480 16-bit samples, which is 60 ms at 8000 Hz.
								CH264Decoder.this.DecodeAdpcm(chAdpcm, pcmBuffer);
								audioTrack.write(pcmBuffer, 0, 960);
							}
						}
					}
				}
			}
			Log.d("CH264Decoder", "Leave audio thread");
		}
	}
	@Override
	public void run() {
		// Decode thread: takes frames from the visible channels' queues,
		// decodes them natively and composites the result.
		int page = this.currentPage;
		// page, mode and split are local copies, so a change made from outside is detected by
		// comparing them with the fields.
		boolean isSingleMode = this.singleChannel;
		int split = this.splitMode;
		threadStopped = false;
		InitialCodec(1920);
		InitialYUVTable();
		android.graphics.Canvas canvas = surfaceHolder.lockCanvas();
		if( canvas != null ) {
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
		int screenWidth = this.getWidth();
		int screenHeight = this.getHeight();
		int pad = 0;
		// In portrait, pad is half of the height left over beyond a square of the width: 1080×1920
		// gives 420. Landscape keeps 0.
		if( screenHeight > screenWidth ) {
			pad = (this.getHeight() - screenWidth) / 2;
		}
		if( screenWidth > 0 && screenHeight > 0 ) {
			this.prepareFrameBuffer(screenWidth, screenHeight);
		} else {
			this.prepareFrameBuffer(1920, 1088);
		}
		long tickStart = 0;
		long decodeMsTotal = 0;
		long decodeFrames = 0;
		while( !stopRequested ) {
			boolean[] needProcess = buildChannelMask(page, isSingleMode, split);
			// Stays true (no backlog) unless some visible channel has more than two frames queued.
			// Hidden channels with a backlog are cleared so they cannot grow.
			boolean allQueueDeeper = true;
			for (int i = 0; i < frameQueues.length; i++) {
				// Hidden channels are dropped; a visible channel with more than
				// two queued frames means there is work to do.
				if( frameQueues[i].size() > 2 ) {
					if( needProcess[i] ) {
						allQueueDeeper = false;
					} else {
						frameQueues[i].clear();
					}
				}
			}
			// After the queues have run dry, DNMD1 is re-sent once flushing ends if it was not yet
			// sent.
			if( notifyEnabled && jobFinished && !flushing && !dnmdNotified ) {
				notifyObserver("DNMD1", null);
				dnmdNotified = true;
			}
			// With no backlog, the first such pass with notifyEnabled marks jobFinished and sends
			// DNMD1. The pass then repaints if requested and sleeps 30 ms, but it still tries to
			// decode below.
			if( allQueueDeeper == true ) {
				if( !jobFinished && notifyEnabled ) {
					notifyObserver("DNMD1", null);
					dnmdNotified = true;
					jobFinished = true;
				}
				if( redrawNeededFlag ) {
					redrawNeededFlag = false;
					if( screenWidth > 0 && screenHeight > 0 ) {
						this.prepareFrameBuffer(screenWidth, screenHeight);
						this.drawOverlay(screenWidth, screenHeight, pad);
					} else {
						this.prepareFrameBuffer(1920, 1088);
						this.drawOverlay(1920, 1088, 0);
					}
					if( frameBitmap != null ) {
						android.graphics.Canvas canvas2 = null;
						try {
							canvas2 = surfaceHolder.lockCanvas();
							synchronized (surfaceHolder) {
								android.graphics.Rect src = new android.graphics.Rect();
								src.left = 0;
								src.top = 0;
								src.right = frameBitmap.getWidth();
								src.bottom = frameBitmap.getHeight();
								if( canvas2 != null ) {
									canvas2.drawBitmap(frameBitmap, src, src, null);
								}
							}
						} finally {
							if( canvas2 != null ){
								surfaceHolder.unlockCanvasAndPost(canvas2);
							}
						}
					}
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			if( isSingleMode != singleChannel || page != currentPage || split != splitMode ) {
				// Scene change (page / split / single) -> flush video queues and
				// wait for key frames.
				for (int i = 0; i < frameQueues.length; i++) {
					frameQueues[i].clear();
					this.needKeyFrame[i] = true;
				}
				isSingleMode = singleChannel;
				page = currentPage;
				split = splitMode;
			}
			// A size change recomputes pad, rebuilds and clears the frame bitmap, redraws the
			// header, and resets zoom and pan, because the old pan values refer to the old size.
			if( screenWidth != getWidth() || screenHeight != getHeight() ) {
				screenWidth = getWidth();
				screenHeight = getHeight();
				if( screenHeight > screenWidth ) {
					pad = (this.getHeight() - screenWidth) / 2;
				} else {
					pad = 0;
				}
				if( screenWidth > 0 && screenHeight > 0 ) {
					this.prepareFrameBuffer(screenWidth, screenHeight);
					this.drawOverlay(screenWidth, screenHeight, pad);
				} else {
					this.prepareFrameBuffer(1920, 1088);
					this.drawOverlay(1920, 1088, 0);
				}
				zoom = 1.0f;
				panX = 0;
				panY = 0;
			}
			// Clears only the first four channels' queues, then repaints a cleared frame with the
			// header and posts it at once.
			if( redrawNeededFlag ) {
				for ( int i = 0; i < 4; i++ ) {
					frameQueues[i].clear();
					this.needKeyFrame[i] = true;
				}
				if( screenWidth > 0 && screenHeight > 0 ) {
					this.prepareFrameBuffer(screenWidth, screenHeight);
					this.drawOverlay(screenWidth, screenHeight, pad);
				} else {
					this.prepareFrameBuffer(1920, 1088);
					this.drawOverlay(1920, 1088, 0);
				}
				if( frameBitmap != null ) {
					android.graphics.Canvas canvas2 = null;
					try {
						canvas2 = surfaceHolder.lockCanvas();
						synchronized (surfaceHolder) {
							android.graphics.Rect src = new android.graphics.Rect();
							src.left = 0;
							src.top = 0;
							src.right = frameBitmap.getWidth();
							src.bottom = frameBitmap.getHeight();
							if( canvas2 != null ) {
								canvas2.drawBitmap(frameBitmap, src, src, null);
							}
						}
					} finally {
						if( canvas2 != null ){
							surfaceHolder.unlockCanvasAndPost(canvas2);
						}
					}
				}
				redrawNeededFlag = false;
			}
			// Snapshots run on this thread between decodes. An IOException reports DSME1 with 1
			// and clears the request.
			if( snapshotPending ) {
				try {
					this.saveSnapshot();
				} catch (IOException e) {
					e.printStackTrace();
					snapshotPending = false;
					notifyObserver("DSME1", 1);
				}
			}
			long now = SystemClock.elapsedRealtime();
			// tickStart 0 opens a new 5-second window for the decode-time average.
			if (tickStart == 0) {
				tickStart = now;
				decodeMsTotal = 0;
				decodeFrames = 0;
			}
			boolean dataExist = false;
			if( isSingleMode ) {
				if( !stopRequested ) {
					// Single-channel mode: decode-and-draw only the current page channel.
					long decodeBegin = SystemClock.elapsedRealtime();
					// In mode 2, decoding runs only while pending is set, and pending is cleared
					// after one attempt whether or not a frame was due.
					if( this.playbackMode != 2 || this.playbackMode == 2 && this.pending ) {
						if (this.decodeAndDraw(page, isSingleMode, page, split, screenWidth, screenHeight, pad)) {
							decodeMsTotal += SystemClock.elapsedRealtime() - decodeBegin;
							decodeFrames++;

							if( screenWidth > 0 && screenHeight > 0 ) {
								drawOverlay(screenWidth, screenHeight, pad);
							} else {
								drawOverlay(1920, 1088, 0);
							}
							// Single mode goes through renderToSurface, so zoom and pan apply only
							// here.
							renderToSurface();
						}
						if( this.playbackMode == 2 ) {
							pending = false;
						}
					}
				}
			} else {
				// Multi-channel mode: decode all visible channels first, then composite.
				if( this.playbackMode != 2 || this.playbackMode == 2 && this.pending ) {
					// Visits channels page×split² through page×split² + split² - 1; page 1 with
					// split 2 gives 4-7.
					for ( int c = 0; c < (split * split); c++ ) {
						if( !stopRequested ) {
							long decodeBegin = SystemClock.elapsedRealtime();
							if (decodeAndDraw(page * (split * split) + c, isSingleMode, page, split, screenWidth, screenHeight, pad)) {
								decodeMsTotal += SystemClock.elapsedRealtime() - decodeBegin;
								decodeFrames++;

								dataExist = true;
							}
						}
					}
					if( this.playbackMode == 2 ) {
						pending = false;
					}
				}
				// The surface is repainted only when at least one channel decoded in this pass,
				// and without zoom.
				if(frameBitmap != null && dataExist ) {
					if( screenWidth > 0 && screenHeight > 0 ) {
						drawOverlay(screenWidth, screenHeight, pad);
					} else {
						drawOverlay(1920, 1088, 0);
					}
					// Stretch the whole frame buffer over the view, without zoom.
					android.graphics.Canvas canvas2 = null;
					try {
						canvas2 = surfaceHolder.lockCanvas();
						synchronized (surfaceHolder) {
							android.graphics.Rect dst = new android.graphics.Rect();
							android.graphics.Rect src = new android.graphics.Rect();
							dst.left = 0;
							dst.top = 0;
							dst.right = screenWidth;
							dst.bottom = screenHeight;
							src.left = 0;
							src.top = 0;
							src.right = frameBitmap.getWidth();
							src.bottom = frameBitmap.getHeight();
							if( canvas2 != null ) {
								canvas2.drawBitmap(frameBitmap, src, dst, null);
							}
						}
					} finally {
						if( canvas2 != null ){
							surfaceHolder.unlockCanvasAndPost(canvas2);
						}
					}
				}
			}
			now = SystemClock.elapsedRealtime();
			// Example: 150 ms spent over 50 frames in one window reports 3. A window without
			// frames reports nothing.
			if ((now - tickStart) > 5000) {
				if (decodeFrames > 0) {
					notifyObserver("DUFR1", (int)(decodeMsTotal / decodeFrames));
				}
				tickStart = 0;
			}
			Thread.yield();
		}
		Log.i("H264Decoder", "Leave thread and release decoder!");
		// Releases channels below channelCount; ReleaseYUVTable follows after them.
		for ( int i = 0; i < channelCount; i++ ) {
			releaseChannel(i);
		}
		this.ReleaseYUVTable();
		// Set last, so stopThreads resumes only after the native resources are released.
		threadStopped = true;
	}
	public void setAudioEnable(boolean enable) {
		this.audioEnabled = enable;
	}

	// ---- SurfaceHolder.Callback ----
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The callbacks only log. The decode loop picks up size changes by polling getWidth and
		// getHeight.
		Log.d("H264Decoder", "surfaceChanged!");
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("H264Decoder", "surfaceCreated!");

	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("H264Decoder", "surfaceDestroyed!");
	}

	// ---- Page/channel selection ----
	/** Update the currently-displayed page index and single/multi mode. */
	public synchronized void setPage(int page, boolean isSingleChannel) {
		// The decode loop sees the change on its next pass, clears every queue and waits for key
		// frames.
		this.currentPage = page;
		this.singleChannel = isSingleChannel;
	}

	/**
	 * Show a Toast describing the current page, or the current channel with
	 * its quality (HQ/LQ).
	 */
	public void showPageToast() {
		// Cancels any toast still showing so labels do not queue up. Single mode shows the channel
		// name, or CH n, with HQ or LQ; split mode shows Page n.
		if( this.singleChannel ) {
			if( highQuality ) {
				if( toast != null ) {
					toast.cancel();
				} else {
					toast = null;
				}
				if( channelNames != null ) {
					toast = Toast.makeText(this.getContext(), channelNames[currentPage.intValue()] + " HQ", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(this.getContext(), "CH " + (currentPage+1) + " HQ", Toast.LENGTH_SHORT);
				}
				toast.show();
			} else {
				if( toast != null ) {
					toast.cancel();
				} else {
					toast = null;
				}
				if( channelNames != null ) {
					toast = Toast.makeText(this.getContext(), channelNames[currentPage.intValue()] + " LQ", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(this.getContext(), "CH " + (currentPage+1) + " LQ", Toast.LENGTH_SHORT);
				}
				toast.show();
			}
		} else {
			if( toast != null ) {
				toast.cancel();
				toast = Toast.makeText(this.getContext(), "Page " + (currentPage + 1), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				toast = Toast.makeText(this.getContext(), "Page " + (currentPage + 1), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Persist the currently visible frame(s) as JPEG snapshots.
	 * In split modes this loops over every channel on the page; in single
	 * channel mode only the selected one is saved. Clears
	 * {@link #snapshotPending} and reports DSME1 (1 on failure, 2 when done).
	 */
	public void saveSnapshot() throws IOException {
		// One timestamp is shared by all files of a snapshot, giving names such as <time>CH3.jpg.
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		if (Build.VERSION.SDK_INT >= 29) {
			// API 29+: use scoped storage via MediaStore.
			if (this.singleChannel) {
				this.saveSnapshotToMediaStore(currentPage, time);
			} else {
				// Channels per page follow splitMode, as in buildChannelMask. Channels at or above
				// channelCount are skipped, as are channels for which ReadPic returns null.
				int count = 1;
				if (this.splitMode == 2)
					count = 4;
				else if (this.splitMode == 3)
					count = 9;
				else if (this.splitMode == 4)
					count = 16;
				int anchor = currentPage * count;
				for ( int i = anchor; i < (currentPage + 1)* count; i++ ) {
					if (i < channelCount) {
						this.saveSnapshotToMediaStore(i, time);
					}
				}
			}
		} else {
			// API 28 and below: legacy File API.
			File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), snapshotFolder);
			if( !pictureDir.exists() ) {
				if( !pictureDir.mkdirs() ) {
					notifyObserver("DSME1", 1);
					snapshotPending = false;
					return;
				}
			}
			if( this.singleChannel ) {
				this.saveSnapshotToFile(currentPage, pictureDir, time);
			} else {
				int count = 1;
				if (this.splitMode == 2)
					count = 4;
				else if (this.splitMode == 3)
					count = 9;
				else if (this.splitMode == 4)
					count = 16;
				int anchor = currentPage * count;
				for ( int i = anchor; i < (currentPage + 1)* count; i++ ) {
					if (i < channelCount) {
						this.saveSnapshotToFile(i, pictureDir, time);
					}
				}
			}
		}
		snapshotPending = false;
		notifyObserver("DSME1", 2);
	}

	/**
	 * Kick off both the decode/render thread and the audio writer so the decoder
	 * actually begins pulling data out of the packet queue.
	 */
	public void startThreads() {
		// stopRequested must be cleared before the threads start, or both loops would exit at
		// once.
		stopRequested = false;
		// stopThreads dropped the buffer of an earlier run
		pcmBuffer = new byte[1024];
		decodeThread = new Thread(this);
		decodeThread.start();
		audioThread = new Thread(new AudioWriter());
		audioThread.start();
	}
	/** Stop the threads, clear the queues and release audio and bitmaps. */
	public void stopThreads() {
		// Waits for run to release the native decoders, then empties the queues and re-arms the
		// key-frame waits so a later start begins clean.
		stopRequested = true;
		if( decodeThread != null ) {
			if( !threadStopped ) {
				while( threadStopped == false ) {
					Thread.yield();
				}
			}
		}
		for ( int i = 0; i < frameQueues.length; i++ ) {
			frameQueues[i].clear();
			this.needKeyFrame[i] = true;
		}
		decodeThread = null;
		// the audio writer uses pcmBuffer and audioTrack until it leaves
		if( audioThread != null ) {
			try {
				audioThread.join();
			} catch (InterruptedException e) {
			}
			audioThread = null;
		}
		if( toast != null ) {
			toast.cancel();
			toast = null;
		}
		// The audio track is released only after the writer thread has exited.
		releaseAudioTrack();
		if (this.backgroundBitmap != null) {
			this.backgroundBitmap.recycle();
			this.backgroundBitmap = null;
		}
		if (this.logoBitmap != null) {
			this.logoBitmap.recycle();
			this.logoBitmap = null;
		}
		if( pcmBuffer != null ) {
			pcmBuffer = null;
		}
		System.gc();
	}

	/**
	 * Save the channel's current picture as a JPEG file in the given
	 * directory and announce it to the media scanner.
	 */
	private void saveSnapshotToFile(int c, File pictureDir, String time) throws IOException {
		// Saves JPEG at quality 85 as <time>CH<c+1>.jpg. A compress failure is only logged, and
		// the file is still closed and announced.
		Bitmap snapshot = (Bitmap) this.ReadPic(c);
		if( snapshot != null ) {
			int snapshotCh = c + 1;
			File outFile = new File(pictureDir, time + "CH" + snapshotCh + ".jpg");
			OutputStream out = new FileOutputStream( outFile );
			if( !snapshot.compress( Bitmap.CompressFormat.JPEG, 85, out ) ) {
				Log.d("H264Decoder", "CH " + snapshotCh + "snapshot fail!");
			}
			try {
				out.flush();
			} finally {
				out.close();
			}
			// Asks the media scanner to index the new file so it appears in media queries.
			Intent intentBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(outFile);
			intentBroadcast.setData(contentUri);
			getContext().sendBroadcast(intentBroadcast);
			snapshot.recycle();
		}
	}

	// API 29+ path uses MediaStore (files go to Pictures/snapshotFolder via
	// RELATIVE_PATH), whereas saveSnapshotToFile() above
	// writes directly to a File path for older devices.
	private void saveSnapshotToMediaStore(int c, String time) throws IOException {
		Bitmap snapshot = (Bitmap) this.ReadPic(c);
		if( snapshot == null ) {
			return;
		}
		ContentValues values= new ContentValues();
		String fileName = time + "CH" + (c+1) + ".jpg";
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + snapshotFolder);

		ContentResolver resolver = getContext().getContentResolver();
		// insert creates the entry under Pictures/snapshotFolder, and openOutputStream writes the
		// JPEG bytes into it.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		OutputStream out = resolver.openOutputStream(uri);
		try {
			snapshot.compress( Bitmap.CompressFormat.JPEG, 85, out );
			snapshot.recycle();
		} finally {
			out.close();
		}
	}
}
