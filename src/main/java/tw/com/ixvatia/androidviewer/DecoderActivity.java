/*
 * Runs the live-view and playback screen for one recorder and drives its whole session. onStart
 * posts message 23, and a background check runs. The checker's PEQS and PETI notifications post
 * message 0, and initSession then builds the pipeline: netClient feeds netParser, netParser feeds
 * dvrClient, dvrClient feeds videoDecoder, and commandSender writes back through netClient. Every
 * component reports to update() by tag. Tags that touch views are mostly turned into numbered
 * messages for ActivityHandler, which runs dispatchMessage on the main thread. screenState records
 * which view is showing so the back key can step out. onStop releases the session and finishes, so
 * each start is a fresh instance.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import app.data.MessageLogDatabase;
import app.data.MessageRecord;
import app.data.UserInfo;

import media.net.NetClient;

import tunnel.PortMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.common.VersionedFullScreenSwitch;
import tw.com.ixvatia.common.VersionedGestureDetector;
import tw.com.ixvatia.dvr.AudioRecorder;
import tw.com.ixvatia.dvr.CHMP2PChecker;
import tw.com.ixvatia.dvr.ChannelStatus;
import tw.com.ixvatia.dvr.DataHeader;
import tw.com.ixvatia.dvr.DvrDatabase;
import tw.com.ixvatia.dvr.DvrMediaFilter;
import tw.com.ixvatia.dvr.MediaPayload;
import tw.com.ixvatia.dvr.MediaQueueFilter;
import tw.com.ixvatia.dvr.MonthRecordMap;
import tw.com.ixvatia.dvr.PacketCollector;
import tw.com.ixvatia.dvr.PacketFlags;
import tw.com.ixvatia.dvr.PacketUtils;
import tw.com.ixvatia.dvr.RelayStatus;
import tw.com.ixvatia.media.CH264Decoder;

/**
 * Implements IObserver so every pipeline part, the toolbar, the month view and the checker can
 * report through update(target, tag, arg). It also implements OnCancelListener so cancelling the
 * connecting dialog ends the screen.
 */
public class DecoderActivity extends Activity implements IObserver, DialogInterface.OnCancelListener {
	/**
	 * Set by showUserSetup. changeUserPassword and changeUserPermissions use it to refresh the row
	 * they edited.
	 */
	private UserAdapter userAdapter;
	/**
	 * Handles flings and double taps on the video. onTouchEvent feeds it every touch event.
	 */
	private GestureDetector gestureDetector = null;
	/**
	 * Pinch zoom detector. onTouchEvent only feeds it while a single channel is shown.
	 */
	private VersionedGestureDetector scaleDetector = null;
	/**
	 * Registered in onStart and unregistered in onStop. It turns doorbell broadcasts into message
	 * 24.
	 */
	private OnDoorBellEventReceiver doorBellReceiver = null;
	/**
	 * Pinch zoom factor, kept between 1 and 8. Message 2 puts it back to 1 together with the
	 * decoder's zoom.
	 */
	private float zoomScale = 1.0f;
	/**
	 * Which view is on screen: 0 live toolbar, 1 month view, 4 setup menu, 5 motion, 6 sensor, 7
	 * security, 8 security hardware, 9 user setup. onKeyDown reads it to decide where back goes.
	 */
	private int screenState = 0;
	/**
	 * Turns pinch steps into decoder zoom and pan. Each call multiplies the running zoomScale and
	 * redraws.
	 */
	private class ScaleGestureListener implements VersionedGestureDetector.OnGestureListener {
		@Override
		public void onScale(float scaleFactor, float x, float y) {
			// Factors from 0.99 to 1.02 are treated as jitter and return without redrawing. A
			// factor of 1.1 at zoom 2.0 gives 2.2, and 1.2 at 7.5 gives 9, which is clamped to 8.
			if (scaleFactor > 1.02) {
				zoomScale = Math.max(1.0f, Math.min(zoomScale * scaleFactor, 8.0f));
			} else if (scaleFactor < 0.99) {
				zoomScale = Math.max(1.0f, Math.min(zoomScale * scaleFactor, 8.0f));
			} else {
				return;
			}
			if (videoDecoder != null) {
				// On the first zoom step from 1.0, the pinch focus becomes the pan point. The drag
				// tracker is seeded there so the next move in onTouchEvent measures from that
				// spot.
				if (videoDecoder.zoom == 1.0f) {
					videoDecoder.panX = (int) x;
					videoDecoder.panY = (int) y;
					touchLastX = videoDecoder.panX;
					touchLastY = videoDecoder.panY;
				}
				videoDecoder.zoom = zoomScale;
				videoDecoder.renderToSurface();
			}
		}
	}
    /**
     * At most one doorbell prompt is kept. Message 24 dismisses the old one before showing a new
     * one.
     */
    AlertDialog doorBellDialog = null;
    /**
     * Read when OK is pressed, so it always holds the bundle of the newest doorbell prompt.
     */
    Bundle doorBellBundle = null;
    /**
     * The pipeline parts from here to portMapper are created in initSession (portMapper only for
     * non-address targets) and set to null in releaseSession.
     */
    NetClient netClient = null;
	PacketCollector netParser = null;
	DvrMediaFilter dvrClient = null;
	MediaQueueFilter commandSender = null;
	CH264Decoder videoDecoder = null;
	AudioRecorder talkSession = null;
	CHMP2PChecker p2pChecker = null;
	PortMapper portMapper = null;
	/**
	 * Loaded in onCreate. message comes from column Name, timeText from Address, ip from Port,
	 * port from UserName and dvrName from Password. previewTime is set later from the PEQS
	 * argument.
	 */
	MessageRecord dvrInfo = null;
	/**
	 * Content view of the live screen. initSession adds videoDecoder into it, and every return to
	 * live calls setContentView(toolBar).
	 */
	CHMDVRToolBar toolBar = null;
	MonthView monthView = null;
	/**
	 * The setting views are inflated once by message 15 and reused by every later setContentView.
	 */
	View setupView = null;
	View motionSettingView = null;
	View sensorSettingView = null;
	View securitySettingView = null;
	View securityHwSettingView = null;
	AudioManager audioManager = null;
	/**
	 * Set to true at the end of the SC2 handling, once the first channel layout has been sent.
	 */
	boolean initialized = false;
	/**
	 * Taken from the ShowAllChannel column. SC2 uses it to open in a full split view.
	 */
	boolean showAllChannel = false;
    private int touchLastX = 0;
    private int touchLastY = 0;
    /**
     * Replaced by the object carried with 35DBS. onStart gives it a fresh 64-byte data buffer.
     */
    ChannelStatus doorLockStatus = new ChannelStatus();
	/**
	 * Assigned only in onCreate after the launch data is accepted. Toasts and the MonthView
	 * constructor use it.
	 */
	private Context context = null;
	/**
	 * Set when a talk request is sent. 35TRA success only starts the recorder while this is true.
	 */
	private boolean talkActive = false;
	/**
	 * True when the session should open straight into playback at eventTime. SC2 then posts
	 * message 14.
	 */
	boolean eventMode = false;
	/**
	 * True for doorbell sessions. They open a single channel in high quality with audio and the
	 * talk bar, and talk commands use argument 0x1e.
	 */
	boolean doorbellEvent = false;
	/**
	 * True only for JSON launches. They have no database row (id -1), so P2P key resets and the
	 * password write-back are skipped.
	 */
	boolean directConnect = false;
	/**
	 * Channel to show after connecting in a JSON launch, from index 3 of the D array.
	 */
	private int startChannel = 0;
	/**
	 * Playback start put into DataHeader.timeLow. Select time fills the same field with seconds.
	 */
	private int eventTime = 0;
	private int eventChannel = 1;
	private long messageIndex = 0;
	/**
	 * Side margin added to keep a 16:9 video in landscape. DoubleTapListener adds it twice to the
	 * video width.
	 */
	private int horizontalMargin = 0;
	/**
	 * Top plus bottom system-bar inset, set by applyInsets. DoubleTapListener uses it to place the
	 * portrait video band.
	 */
	private int verticalPadding = 0;
	/**
	 * Shown in onCreate and dismissed by SC2 or onStop. Cancelling it calls onCancel.
	 */
	ProgressDialog connectingDialog = null;
	private SettingClickListener settingClickListener = new SettingClickListener();
	/**
	 * Created once by ensureHandler in onCreate. Every post checks it for null because a rejected
	 * launch never creates it.
	 */
	private ActivityHandler handler = null;

	/**
	 * Pads the view by the system-bar insets and stores the top plus bottom sum. Insets of 24 top
	 * and 48 bottom give verticalPadding 72. It does nothing while the view has no root insets
	 * yet.
	 */
	private void applyInsets(View view) {
		if (view == null) return;
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
		if (insets == null) return;
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		int topOffset = bars.top;
		int bottomOffset = bars.bottom;
		verticalPadding = topOffset + bottomOffset;
		view.setPadding(bars.left, topOffset, bars.right, bottomOffset);
	}

	/**
	 * modeHQ defaults to false when saveHqMode has never written it.
	 */
	private boolean isHqModeEnabled() {
		return getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE)
				.getBoolean("modeHQ", false);
	}

	/**
	 * The main-thread end of every posted message, called by ActivityHandler. msg.what is the only
	 * contract between the posting sites and these cases, so a number must stay the same at both
	 * ends.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
			case 0: {
				// Posted by PEQS and PETI once the address check succeeds.
				initSession();
				break;
			}
			// Change HQ/LQ mode
			case 1: {
				if (videoDecoder != null) {
					// The flip happens inside the argument, so the new value is what gets saved
					// and then passed on to applyChannelMask.
					saveHqMode(videoDecoder.highQuality ^= true);
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					videoDecoder.showPageToast();
				}
				break;
			}
			//ReGrouping
			case 2: {
				if (videoDecoder != null) {
					// Resets the zoom in the activity and the decoder together, so the next pinch
					// starts from 1. Message 2 follows every layout change: double tap and the 4,
					// 9 and 16 channel choices.
					zoomScale = videoDecoder.zoom = 1.0f;
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					videoDecoder.requestRedraw();
					videoDecoder.showPageToast();
					break;
				}
				break;
			}
			// Next page or channel. It is posted by a right-to-left fling.
			case 3: {
				// a split view that already shows every channel has no next page
				if (!videoDecoder.singleChannel) {
					if (videoDecoder.splitMode == 2 && videoDecoder.channelCount == 4) {
						break;
					} else if (videoDecoder.splitMode == 3 && videoDecoder.channelCount == 8) {
						break;
					} else if (videoDecoder.splitMode == 4 && videoDecoder.channelCount == 16) {
						break;
					}
				}
				// In single-channel view without a pinned audio channel, audio follows the video
				// to the next channel.
				if (videoDecoder.singleChannel && !videoDecoder.defaultAudio) {
					videoDecoder.selectedAudio = videoDecoder.getNextPage();
				}
				this.switchChannel(videoDecoder.getNextPage(), videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
				break;
			}
			// Previous page or channel, posted by a left-to-right fling. It uses the same
			// full-split check and audio rule as message 3.
			case 4: {
				if (!videoDecoder.singleChannel) {
					if (videoDecoder.splitMode == 2 && videoDecoder.channelCount == 4) {
						break;
					} else if (videoDecoder.splitMode == 3 && videoDecoder.channelCount == 8) {
						break;
					} else if (videoDecoder.splitMode == 4 && videoDecoder.channelCount == 16) {
						break;
					}
				}
				if (videoDecoder.singleChannel && !videoDecoder.defaultAudio) {
					videoDecoder.selectedAudio = videoDecoder.getPrevPage();
				}
				this.switchChannel(videoDecoder.getPrevPage(), videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
				break;
			}
			// Every connection failure path posts this: the checker, setServer, socket errors,
			// 35WM and the three Net failure tags.
			case 5: {
				Log.d("DecoderActivity", "Net connnect fail");
				// the first failure report finishes the screen; the later ones of it are dropped
				if (isFinishing()) break;
				if (netParser != null) {
					// An HTTP 401 seen by the parser clears the stored P2P key of a database entry
					// and returns RESULT_UNAUTHORIZED instead of RESULT_CONNECT_FAIL.
					if (netParser.getHttpStatus() == 401) {
						if (!directConnect) {
							DvrDatabase dvr = new DvrDatabase(this);
							dvr.setP2PKey(dvrInfo.id, "", 0, 0);
							dvr.close();
						}
						this.setResult(ADvrViewerActivity.RESULT_UNAUTHORIZED);
						Toast.makeText(context, R.string.Unauthorized, Toast.LENGTH_SHORT).show();
					} else {
						this.setResult(ADvrViewerActivity.RESULT_CONNECT_FAIL);
					}
				} else {
					this.setResult(ADvrViewerActivity.RESULT_CONNECT_FAIL);
				}
				// Clears modeAutoConnect, which onStart sets to true, before the screen closes.
				getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).commit();
				finish();
				break;
			}
			case 6: {
				if (videoDecoder != null) {
					ArrayList<CharSequence> menuList = new ArrayList<CharSequence>();
					menuList.add(getString(R.string.AudioModeOff));
					menuList.add(getString(R.string.AudioModeAuto));
					// Positions 0 and 1 are off and auto, then one entry per channel up to
					// audioChannelCount, so position which selects channel which - 2: "CH3" is position
					// 4, channel 2.
					for (int i = 0; i < videoDecoder.audioChannelCount; i++) {
						menuList.add("CH" + (i + 1));
					}
					AlertDialog.Builder audioDialog = new AlertDialog.Builder(this);
					audioDialog.setTitle("AudioMode");
					audioDialog.setItems(menuList.toArray(new CharSequence[menuList.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Off disables audio. Auto enables it with defaultAudio false, so
							// messages 3 and 4 and double taps keep selectedAudio on the channel
							// being viewed.
							if (which == 0) {
								videoDecoder.setAudioEnable(false);
								videoDecoder.defaultAudio = false;
								applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
							} else if (which == 1) {
								videoDecoder.setAudioEnable(true);
								videoDecoder.defaultAudio = false;
								applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
							} else {
								// A chosen channel sets defaultAudio, which pins selectedAudio so
								// page changes no longer move it.
								videoDecoder.setAudioEnable(true);
								videoDecoder.defaultAudio = true;
								videoDecoder.selectedAudio = which - 2;
								applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
							}
						}
					});
					audioDialog.show();
				}
				break;
			}
			// From 35SS1. Bits 0 to 7 of the second byte give the state of the first eight relays;
			// flags 0x05 shows relays 0 and 2 on. Relays that the toolbar reports as disabled get
			// the disabled picture whatever their bit says.
			case 7: {
				PacketFlags packet = (PacketFlags) msg.obj;
				byte flags = packet.getSecondByte();
				if (toolBar != null) {
					int relays = Math.min(dvrClient.relayCount, 8);
					for (int i = 0; i < relays; i++) {
						if (toolBar.isRelayEnabled(i)) {
							if ((flags & (1 << i)) != 0) {
								//Relay On
								toolBar.relayButtons[i].setBackgroundResource(R.drawable.relayon);
							} else {
								//Relay off
								toolBar.relayButtons[i].setBackgroundResource(R.drawable.relayoff);
							}
						} else {
							//Relay disable
							toolBar.relayButtons[i].setBackgroundResource(R.drawable.relaydisable);
						}
					}
				}
				break;
			}
			case 8: {
				if (toolBar == null) break;
				boolean[] relayState = (boolean[]) msg.obj;
				Log.i("DecoderActivity", "Init relay");
				// Exactly four entries are read; both senders in update build four-element arrays.
				// All 16 buttons are then shown or hidden by relayCount.
				toolBar.setRelayState(0, relayState[0]);
				toolBar.setRelayState(1, relayState[1]);
				toolBar.setRelayState(2, relayState[2]);
				toolBar.setRelayState(3, relayState[3]);
				for (int i = 0; i < 16; i++) {
					toolBar.setRelayButtonHidden(i, !(i < dvrClient.relayCount));
				}
				break;
			}
			// Posted after the 35QPT query for the current channel. It toggles the joystick, takes
			// its modes from capability RP04 and coaxPtzFlags for that channel, and sends a PTZ
			// lock when the channel holds one.
			case 9: {
				if (toolBar == null) break;
				toolBar.setModeFlags(dvrClient.getCapability("RP04", videoDecoder.currentPage), dvrClient.coaxPtzFlags[videoDecoder.currentPage]);
				toolBar.setJoystickVisible(!toolBar.isJoystickVisible());
				toolBar.setLayoutMode(getResources().getConfiguration().orientation);
				if (dvrClient != null) {
					if (dvrClient.hasPtzLock(videoDecoder.currentPage)) {
						toolBar.sendPtzLock();
					}
				}
				break;
			}
			// Posted when 35TRA reports that the talk request was refused.
			case 10: {
				Toast.makeText(context, "Request talking ring fail!", Toast.LENGTH_SHORT).show();
				break;
			}
			// Opens the calendar on the current month with its controls hidden and no days marked.
			// It then queues a 0x6969 command through commandSender with the current time in
			// seconds. Later 35UDM and 35DL notifications fill the days through messages 12 and
			// 13.
			case 11: {
				if (monthView != null) {
					monthView.setTimeZone(dvrClient.timeZone);
					monthView.setControlsVisible(false);
					monthView.setDayMask(0);
					monthView.setMonthDate(Calendar.getInstance().getTime());
					setContentView(monthView);
					screenState = 0x01;
					commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0x6969, (byte) 0, (byte) 0, (int) ((System.currentTimeMillis()) / 1000), null));
				}
				break;
			}
			// Marks the days that have recordings. The month data arrives with 35UDM.
			case 12: {
				if (msg.obj != null && monthView != null) {
					MonthRecordMap records = (MonthRecordMap) msg.obj;
					monthView.setDayMask(records.dayMask);
				}
				break;
			}
			// Gives the month view the recording times carried by 35DL.
			case 13: {
				if (msg.obj != null && monthView != null) {
					long[] timeValues = (long[]) msg.obj;
					monthView.setDataExistTime(timeValues);
				}
				break;
			}
			// Event playback, posted from SC2 once the channel mask is cleared. notifyEnabled
			// makes applyChannelMask send eventFlag 2 and trims the options menu. sendMode 2 is
			// the playback mode; setup uses 0 and live uses 1.
			case 14: {
				if (videoDecoder != null) {
					videoDecoder.jobFinished = false;
					videoDecoder.notifyEnabled = true;
				}
				if (toolBar != null) {
					dvrClient.sendMode((byte) 2);
					DataHeader hdr = new DataHeader();
					hdr.typeCode = 0;
					hdr.seqNo = 0;
					hdr.timeLow = eventTime;
					hdr.timeHigh = 0L;
					videoDecoder.setPage(eventChannel, true);
					// Bit 0x400000 of the decoder's capabilityFlags (set by 35HC) decides whether
					// playback has to be single-channel. Without it, only high quality is forced.
					if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
						if (directConnect) {
							videoDecoder.highQuality = true;
						}
						if (!videoDecoder.singleChannel) {
							videoDecoder.singleChannel = true;
							// Turns a split-page index into its first channel: page 1 of a 2x2
							// view becomes channel 4.
							videoDecoder.currentPage = videoDecoder.currentPage * videoDecoder.splitMode * videoDecoder.splitMode;
						}
					} else {
						videoDecoder.highQuality = true;
					}
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					videoDecoder.showPageToast();
					toolBar.startPlayback(hdr);
					break;
				}
				break;
			}
			// Inflates the five setting views the first time only. Later visits reuse the same
			// views and listeners.
			case 15: {
				if (setupView == null) {
					setupView = this.getLayoutInflater().inflate(R.layout.dvr_sysenv_setting_view, null);
					setupView.findViewById(R.id.setting_view_return).setOnClickListener(settingClickListener);
					setupView.findViewById(R.id.motion_setup).setOnClickListener(settingClickListener);
					setupView.findViewById(R.id.sensor_setup).setOnClickListener(settingClickListener);
					setupView.findViewById(R.id.security_setup).setOnClickListener(settingClickListener);
					setupView.findViewById(R.id.security_hw_setup).setOnClickListener(settingClickListener);
					// Hides the external-hardware label and the two security entries, so from this
					// menu only motion and sensor setup can be opened.
					setupView.findViewById(R.id.external_hw_setup_label).setVisibility(View.GONE);
					setupView.findViewById(R.id.security_setup).setVisibility(View.GONE);
					setupView.findViewById(R.id.security_hw_setup).setVisibility(View.GONE);
					View setupRoot = findViewById(R.id.layoutRoot);
					if (setupRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
				}
				if (motionSettingView == null) {
					motionSettingView = this.getLayoutInflater().inflate(R.layout.dvr_motion_setting_view, null);
					motionSettingView.findViewById(R.id.motion_setting_cancel).setOnClickListener(settingClickListener);
					motionSettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(settingClickListener);
					motionSettingView.findViewById(R.id.motion_setting_save).setOnClickListener(settingClickListener);
					View motionRoot = findViewById(R.id.layoutRoot);
					if (motionRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(motionRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
				}
				if (sensorSettingView == null) {
					sensorSettingView = this.getLayoutInflater().inflate(R.layout.dvr_sensor_setting_view, null);
					sensorSettingView.findViewById(R.id.sensor_setting_cancel).setOnClickListener(settingClickListener);
					sensorSettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(settingClickListener);
					sensorSettingView.findViewById(R.id.sensor_setting_save).setOnClickListener(settingClickListener);
					View sensorRoot = findViewById(R.id.layoutRoot);
					if (sensorRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(sensorRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
				}
				if (securitySettingView == null) {
					securitySettingView = this.getLayoutInflater().inflate(R.layout.dvr_security_setting_view, null);
					securitySettingView.findViewById(R.id.security_setting_cancel).setOnClickListener(settingClickListener);
					securitySettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(settingClickListener);
					securitySettingView.findViewById(R.id.security_setting_save).setOnClickListener(settingClickListener);
					View secSettingRoot = findViewById(R.id.layoutRoot);
					if (secSettingRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(secSettingRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
				}
				if (securityHwSettingView == null) {
					securityHwSettingView = this.getLayoutInflater().inflate(R.layout.dvr_security_hw_setting_view, null);
					securityHwSettingView.findViewById(R.id.security_hw_setting_cancel).setOnClickListener(settingClickListener);
					securityHwSettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(settingClickListener);
					securityHwSettingView.findViewById(R.id.security_hw_startup_on_btn).setOnClickListener(settingClickListener);
					securityHwSettingView.findViewById(R.id.security_hw_startup_off_btn).setOnClickListener(settingClickListener);
					// Each of the eight hardware toggles gets its own listener. Every listener
					// redraws all eight lights.
					for (int i = 0; i < 8; i++) {
						int buttonId = getResources().getIdentifier("security_hw_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
						ToggleButton toggleButton = (ToggleButton) securityHwSettingView.findViewById(buttonId);
						toggleButton.setOnCheckedChangeListener(new HwToggleListener());
					}
					View hwSettingRoot = findViewById(R.id.layoutRoot);
					if (hwSettingRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(hwSettingRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
				}
				// Mode 0 while setup screens are open. Returning to live sends mode 1.
				dvrClient.sendMode((byte) 0);
				setContentView(setupView);
				View setupLayoutRoot = findViewById(R.id.layoutRoot);
				if (setupLayoutRoot != null) {
					ViewCompat.setOnApplyWindowInsetsListener(setupLayoutRoot, (v, insets) -> {
						applyInsets(v);
						return WindowInsetsCompat.CONSUMED;
					});
				}
				screenState = 0x04;
				break;
			}
			// From 35REHS. It returns early until slotNames has arrived. securityHwSettingView
			// must already exist, which message 15 ensures.
			case 16: {
				if (dvrClient == null || dvrClient.slotNames == null) {
					break;
				}
				TextView statusLabel = (TextView) securityHwSettingView.findViewById(R.id.security_hw_startup_status);
				if (dvrClient.alarmState == 0) {
					statusLabel.setBackgroundResource(R.drawable.background_status_normal);
				} else {
					statusLabel.setBackgroundResource(R.drawable.background_status_alarm);
				}
				for (int i = 0; i < 10; i++) {
					int layoutId = getResources().getIdentifier("security_hw_status_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
					ImageView imageView = (ImageView) securityHwSettingView.findViewById(layoutId);
					imageView.setVisibility(View.VISIBLE);
					// Ten status lights follow slotStates bits 0-9. For the first eight, a clear
					// enabledSlots bit hides the light; lights 9 and 10 always stay visible.
					if (((dvrClient.slotStates >> i) & 1) == 0) {
						imageView.setImageResource(R.drawable.security_hw_off);
					} else {
						imageView.setImageResource(R.drawable.security_hw_on);
					}
					if (i < 8) {
						if (((dvrClient.enabledSlots >> i) & 1) == 0) {
							imageView.setVisibility(View.INVISIBLE);
						} else {
							imageView.setVisibility(View.VISIBLE);
						}
					}
				}
				// Only the first eight slots have toggles; their labels and on states come from
				// slotNames and enabledSlots.
				for (int j = 0; j < 8; j++) {
					int buttonId = getResources().getIdentifier("security_hw_setting_ch" + (j + 1), "id", "tw.com.ixvatia.androidviewer");
					ToggleButton toggleButton = (ToggleButton) securityHwSettingView.findViewById(buttonId);
					int labelId = getResources().getIdentifier("security_hw_setting_label_ch" + (j + 1), "id", "tw.com.ixvatia.androidviewer");
					TextView textView = (TextView) securityHwSettingView.findViewById(labelId);
					textView.setText(dvrClient.slotNames[j]);
					toggleButton.setVisibility(View.VISIBLE);
					if (((dvrClient.enabledSlots >> j) & 1) == 0) {
						toggleButton.setChecked(false);
					} else {
						toggleButton.setChecked(true);
					}
				}
				// Slots 9 and 10 have no toggle. Their names go into the views with ids
				// security_hw_setting_ch9 and ch10, read as text views.
				int titleId9 = getResources().getIdentifier("security_hw_setting_ch9", "id", "tw.com.ixvatia.androidviewer");
				TextView titleTV9 = (TextView) securityHwSettingView.findViewById(titleId9);
				titleTV9.setText(dvrClient.slotNames[8]);
				int titleId10 = getResources().getIdentifier("security_hw_setting_ch10", "id", "tw.com.ixvatia.androidviewer");
				TextView titleTV10 = (TextView) securityHwSettingView.findViewById(titleId10);
				titleTV10.setText(dvrClient.slotNames[9]);
				break;
			}
			case 17: {
				// From DSME1. 1 means the snapshot folder could not be made and 2 means the
				// snapshot is saved. Any other value shows nothing.
				if ((Integer) msg.obj == 1) {
					Toast.makeText(this, R.string.SnapshotCreateFolderFail, Toast.LENGTH_SHORT).show();
				} else if ((Integer) msg.obj == 2) {
					Toast.makeText(this, R.string.SnapshotComplete, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 18: {
				// Presses and releases the menu key through an input connection on the content
				// view.
				final BaseInputConnection sender = new BaseInputConnection(findViewById(android.R.id.content), true);
				final KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
				final KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
				sender.sendKeyEvent(downEvent);
				sender.sendKeyEvent(upEvent);
				break;
			}
			case 19: {
				this.showOptionsMenu();
				break;
			}
			// From 35DAS. The payload is two little-endian ints: motion bits first, then sensor
			// bits, where bit k lights channel k+1. An array shorter than 8 bytes makes getInt
			// throw.
			case 20: {
				if (this.motionSettingView == null || this.sensorSettingView == null) {
					break;
				}
				if (msg.obj == null) {
					break;
				}
				byte[] flagBytes = (byte[]) msg.obj;
				ByteBuffer flagBuffer = ByteBuffer.wrap(flagBytes);
				flagBuffer.order(ByteOrder.LITTLE_ENDIAN);
				int motionFlags = flagBuffer.getInt();
				int sensorFlags = flagBuffer.getInt();
				for (int k = 0; k < 16; k++) {
					int motionImageId = getResources().getIdentifier("motion_status_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
					// getIdentifier returns 0 for an id that does not exist, so channel numbers
					// without a light in the layout are skipped.
					if (motionImageId != 0) {
						ImageView motionImageView = (ImageView) motionSettingView.findViewById(motionImageId);
						if (((motionFlags >> k) & 1) == 0) {
							motionImageView.setImageResource(R.drawable.security_hw_off);
						} else {
							motionImageView.setImageResource(R.drawable.security_hw_on);
						}
					}
					int sensorImageId = getResources().getIdentifier("sensor_status_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
					if (sensorImageId != 0) {
						ImageView sensorImageView = (ImageView) sensorSettingView.findViewById(sensorImageId);
						if (((sensorFlags >> k) & 1) == 0) {
							sensorImageView.setImageResource(R.drawable.security_hw_off);
						} else {
							sensorImageView.setImageResource(R.drawable.security_hw_on);
						}
					}
				}
				break;
			}
			// From 35MSC. It refreshes both check lists from titles, motionFlags and sensorMask.
			// Channels at or beyond getChannelCount hide their whole row. The sensor view always
			// exists here because message 15 inflates both.
			case 21: {
				if (this.motionSettingView != null) {
					for (int k = 0; k < 16; k++) {
						int motionCheckId = getResources().getIdentifier("motion_setting_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
						CheckBox motionCheckBox = (CheckBox) motionSettingView.findViewById(motionCheckId);
						int motionLayoutId = getResources().getIdentifier("motion_layout_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
						LinearLayout motionLayout = (LinearLayout) motionSettingView.findViewById(motionLayoutId);
						if (k < dvrClient.getChannelCount()) {
							motionCheckBox.setText(dvrClient.titles[k]);
							motionCheckBox.setVisibility(View.VISIBLE);
							if (dvrClient.motionFlags[k] == 0) {
								motionCheckBox.setChecked(false);
							} else {
								motionCheckBox.setChecked(true);
							}
						} else {
							motionLayout.setVisibility(View.GONE);
						}
						int sensorCheckId = getResources().getIdentifier("sensor_setting_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
						CheckBox sensorCheckBox = (CheckBox) sensorSettingView.findViewById(sensorCheckId);
						int sensorLayoutId = getResources().getIdentifier("sensor_layout_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
						LinearLayout sensorLayout = (LinearLayout) sensorSettingView.findViewById(sensorLayoutId);
						if (k < dvrClient.getChannelCount()) {
							sensorCheckBox.setText(dvrClient.titles[k]);
							sensorCheckBox.setVisibility(View.VISIBLE);
							if (((dvrClient.sensorMask >> k) & 1) == 0) {
								sensorCheckBox.setChecked(false);
							} else {
								sensorCheckBox.setChecked(true);
							}
						} else {
							sensorLayout.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// From 35SSC. It does the same for the sensor list alone.
			case 22: {
				if (sensorSettingView != null) {
					for (int k = 0; k < 16; k++) {
						int sensorCheckId = getResources().getIdentifier("sensor_setting_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
						CheckBox sensorCheckBox = (CheckBox) sensorSettingView.findViewById(sensorCheckId);
						int sensorLayoutId = getResources().getIdentifier("sensor_layout_ch" + (k + 1), "id", "tw.com.ixvatia.androidviewer");
						LinearLayout sensorLayout = (LinearLayout) sensorSettingView.findViewById(sensorLayoutId);
						if (k < dvrClient.getChannelCount()) {
							sensorCheckBox.setText(dvrClient.titles[k]);
							sensorCheckBox.setVisibility(View.VISIBLE);
							if (((dvrClient.sensorMask >> k) & 1) == 0) {
								sensorCheckBox.setChecked(false);
							} else {
								sensorCheckBox.setChecked(true);
							}
						} else {
							sensorLayout.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 23: {
				// The check runs off the main thread. A JSON launch checks by address text and a
				// database launch by row id. Only failure is posted here; success comes back
				// through the checker's PEQS or PETI tags.
				Thread p2pCheckThread = new Thread() {
					@Override
					public void run() {
						if (directConnect) {
							if (!p2pChecker.checkP2PInfoWithAddress(dvrInfo.timeText, 1)) {
								if (handler != null) {
									Message msg = handler.obtainMessage(5, null);
									handler.sendMessage(msg);
								}
							}
						} else {
							if (!p2pChecker.checkP2PInfo(getApplicationContext(), dvrInfo.id, 1)) {
								if (handler != null) {
									Message msg = handler.obtainMessage(5, null);
									handler.sendMessage(msg);
								}
							}
						}
					}
				};
				p2pCheckThread.start();
				break;
			}
			case 24: {
				if (msg.obj == null) {
					break;
				}
				Bundle data = (Bundle) msg.obj;
				if (data == null) {
					break;
				}
				// All six keys must be present, or the broadcast is ignored.
				if (!data.containsKey("DeviceIndex") || !data.containsKey("EventTime") || !data.containsKey("EventChannel") || !data.containsKey("MessageIndex") || !data.containsKey("EventType") || !data.containsKey("MESSAGE")) {
					break;
				}
				if (doorBellDialog != null) {
					doorBellDialog.dismiss();
					doorBellDialog = null;
				}
				doorBellBundle = data;
				doorBellDialog = new AlertDialog.Builder(this).
						setTitle(getString(R.string.DoorbellTitle)).
						setMessage(data.getString("MESSAGE")).
						setCancelable(true).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Log.d("DecoderActivity", doorBellBundle.getString("MESSAGE"));
										// A doorbell from the connected device switches this
										// session in place. For any other device the activity
										// restarts with the bundle, which onCreate reads as a
										// database launch with event keys.
										if (doorBellBundle.getLong("DeviceIndex") == dvrInfo.id) {
											eventMode = false;
											doorbellEvent = true;
											eventTime = doorBellBundle.getInt("EventTime");
											eventChannel = doorBellBundle.getInt("EventChannel");
											messageIndex = doorBellBundle.getLong("MessageIndex", 0);
											// Without capability PCP1, only the minimal mask is
											// sent: channel 0, low quality, no audio. With it, the
											// event channel opens single, in high quality, with
											// its audio and the talk bar, and 35RTR2 is sent with
											// 0x1e.
											if (dvrClient.getCapability("PCP1", 0) == 0) {
												applyChannelMask(0, 0, false, true, false);
											} else {
												videoDecoder.setPage(eventChannel, true);
												videoDecoder.singleChannel = true;
												videoDecoder.highQuality = true;
												videoDecoder.setAudioEnable(true);
												videoDecoder.selectedAudio = eventChannel;
												videoDecoder.defaultAudio = false;
												applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
												toolBar.setTalkBarVisible(true);
												MediaPayload payload = new MediaPayload();
												payload.argument = (byte) 0x1e;
												payload.command = "35RTR2";
												dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
											}
										} else {
											Intent intent = new Intent();
											intent.setClass(DecoderActivity.this, DecoderActivity.class);
											intent.putExtras(doorBellBundle);
											startActivity(intent);
											finish();
										}
									}
								}
						).
						setNegativeButton(android.R.string.no, null).create();
				doorBellDialog.show();
				break;
			}
			case 25: {
				if (toolBar != null) {
					// Posted from SC2 for doorbell sessions right after message 27.
					toolBar.setTalkBarVisible(true);
					break;
				}
				break;
			}
			case 26: {
				// Reopens the calendar with its controls shown. The short form of TBPC2 posts this
				// when playback stops outside event mode.
				if (monthView != null) {
					monthView.setTimeZone(dvrClient.timeZone);
					monthView.setControlsVisible(true);
					setContentView(monthView);
					screenState = 0x01;
					break;
				}
				break;
			}
			case 27: {
				if (videoDecoder != null) {
					// Doorbell sessions pin audio to the shown channel. Otherwise audio is only
					// switched on. Both then resend the mask and 35RTR2 with 0x1e.
					if (doorbellEvent) {
						videoDecoder.setAudioEnable(true);
						videoDecoder.defaultAudio = false;
						if (videoDecoder.singleChannel) {
							videoDecoder.selectedAudio = videoDecoder.currentPage;
						}
					} else {
						videoDecoder.setAudioEnable(true);
					}
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					if (dvrClient != null) {
						MediaPayload payload = new MediaPayload();
						payload.argument = (byte) 0x1e;
						payload.command = "35RTR2";
						dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
					}
				}
				break;
			}
			case 28: {
				// Shown only when the selected audio channel has a door lock (state 0 or above).
				// OK sends 35R1 with 0x40000000 plus that channel, so channel 2 gives 0x40000002.
				if (doorLockStatus.getLockState(videoDecoder.getSelectedAudio()) >= 0) {
					new AlertDialog.Builder(this).
							setTitle(getString(R.string.DoorLockTitle)).
							setMessage(getString(R.string.DoorLockMessage)).
							setCancelable(true).
							setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											if (dvrClient != null) {
												MediaPayload payload = new MediaPayload();
												CHMMediaData data = new CHMMediaData();
												payload.command = "35R1";
												payload.argument = 0x40000000 + videoDecoder.getSelectedAudio();
												data._ID = 0;
												data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
												data._Tag = "35C";
												data._Data = payload;
												dvrClient.putData(data);
											}
										}
									}
							).
							setNegativeButton(android.R.string.no, null).show();
				}
				break;
			}
			case 29: {
				// -2: no door lock, -1: error, 0: closed / not active, 1: open / active
				if (toolBar != null) {
					switch (doorLockStatus.getLockState(videoDecoder.getSelectedAudio())) {
						case -2: {
							toolBar.talkButtons[1].setVisibility(View.INVISIBLE);
							break;
						}
						case -1: {
							toolBar.talkButtons[1].setVisibility(View.VISIBLE);
							toolBar.talkButtons[1].setImageResource(R.drawable.door_lock_error);
							break;
						}
						case 0: {
							toolBar.talkButtons[1].setVisibility(View.VISIBLE);
							toolBar.talkButtons[1].setImageResource(R.drawable.door_lock_not_active);
							break;
						}
						case 1: {
							toolBar.talkButtons[1].setVisibility(View.VISIBLE);
							toolBar.talkButtons[1].setImageResource(R.drawable.door_lock_active);
							break;
						}
					}
				}
				if (videoDecoder != null) {
					// Door states use the same four values and choose the banner picture the
					// decoder draws.
					switch (doorLockStatus.getDoorState(videoDecoder.getSelectedAudio())) {
						case -2: {
							videoDecoder.showBanner = false;
							break;
						}
						case -1: {
							videoDecoder.showBanner = true;
							videoDecoder.bannerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.door_error);
							break;
						}
						case 0: {
							videoDecoder.showBanner = true;
							videoDecoder.bannerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.door_close);
							break;
						}
						case 1: {
							videoDecoder.showBanner = true;
							videoDecoder.bannerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.door_open);
							break;
						}
					}
					// The banner is only shown while the talk bar is visible.
					if (!toolBar.isTalkBarVisible()) {
						videoDecoder.showBanner = false;
					}
				}
				break;
			}
			case 30: {
				if (toolBar == null) break;
				RelayStatus status = (RelayStatus) msg.obj;
				// this status covers the relays after the first eight
				for (int i = 8; i < dvrClient.relayCount; i++) {
					if (toolBar.isRelayEnabled(i)) {
						// Unlike message 7, these bits sit at the relay's own position: relayBits
						// 0x100 turns relay 8 on.
						if ((status.getRelayBits() & (1 << i)) != 0) {
							toolBar.relayButtons[i].setBackgroundResource(R.drawable.relayon);
						} else {
							toolBar.relayButtons[i].setBackgroundResource(R.drawable.relayoff);
						}
					} else {
						toolBar.relayButtons[i].setBackgroundResource(R.drawable.relaydisable);
					}
				}
				break;
			}
			case 31: {
				// From SC4. It sets all 16 relay states from capability RP02, or all off when RP01
				// is 0; RP02 0x0003 turns relays 0 and 1 on. Relays at or beyond relayCount are
				// hidden.
				int mask = 1;
				int relays = dvrClient.getCapability("RP02", 0);
				int sysEnable = dvrClient.getCapability("RP01", 0);
				if (sysEnable == 0) {
					relays = 0;
				}
				for (int i = 0; i < 16; i++) {
					toolBar.setRelayState(i, ((relays & mask) != 0));
					mask = mask << 1;
					toolBar.setRelayButtonHidden(i, !(i < dvrClient.relayCount));
				}
				break;
			}
			case 32: {
				// Posted from SC2 for admin logins with one of the listed passwords. Choosing to
				// change now opens message 33.
				new AlertDialog.Builder(this).setMessage(R.string.PasswordWarningMessage).setCancelable(true).
						setPositiveButton(R.string.PasswordModifyNow, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (handler != null) {
									Message msg = handler.obtainMessage(33, null);
									handler.sendMessage(msg);
								}
							}
						}).setNegativeButton(R.string.PasswordModifyNextTime, null).show();
				break;
			}
			case 33: {
				// Each rejection toasts and posts 33 again, so the dialog reopens until it is
				// cancelled or a valid matching pair is sent.
				final View pv = LayoutInflater.from(this).inflate(R.layout.password_modify_layout, null);
				final EditText editTextNewPassword = (EditText) pv.findViewById(R.id.editTextNewPassword);
				final EditText editTextComfirmPassword = (EditText) pv.findViewById(R.id.editTextComfirmPassword);
				editTextNewPassword.setKeyListener(new NumberKeyListener() {
					@Override
					protected char[] getAcceptedChars() {
						// Input is limited to ASCII letters and digits, so each char cast to a
						// byte in the record below keeps its value.
						return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
					}

					@Override
					public int getInputType() {
						return InputType.TYPE_TEXT_VARIATION_PASSWORD;
					}
				});
				editTextComfirmPassword.setKeyListener(new NumberKeyListener() {
					@Override
					protected char[] getAcceptedChars() {
						return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
					}

					@Override
					public int getInputType() {
						return InputType.TYPE_TEXT_VARIATION_PASSWORD;
					}
				});
				new AlertDialog.Builder(this).
						setView(pv).
						setCancelable(true).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										String newPassword = editTextNewPassword.getText().toString();
										String comfirmPassword = editTextComfirmPassword.getText().toString();
										// Needs at least 5 characters with both letters and
										// digits: "abc12" passes, while "abcde" and "12345" are
										// rejected.
										if (newPassword.length() < 5) {
											Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
											if (handler != null) {
												Message msg = handler.obtainMessage(33, null);
												handler.sendMessage(msg);
											}
										} else if (newPassword.matches("^[a-zA-Z]*$")) {
											Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
											if (handler != null) {
												Message msg = handler.obtainMessage(33, null);
												handler.sendMessage(msg);
											}
										} else if (newPassword.matches("^[0-9]*$")) {
											Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
											if (handler != null) {
												Message msg = handler.obtainMessage(33, null);
												handler.sendMessage(msg);
											}
										} else {
											if (newPassword.equals(comfirmPassword)) {
												// The new password is kept before the device
												// answers. 35SPA then posts message 34, which
												// compares it with the stored Password column.
												dvrInfo.dvrName = newPassword;
												MediaPayload payload = new MediaPayload();
												CHMMediaData data = new CHMMediaData();
												// Little-endian record: id 0xad9, two zero bytes,
												// length 16, then the password bytes and a 0
												// terminator, so 6 + 16 = 22. The fields take at
												// most 15 characters; shorter ones are zero-padded.
												byte argument[] = new byte[22];
												ByteBuffer bb = ByteBuffer.wrap(argument);
												bb.order(ByteOrder.LITTLE_ENDIAN);
												bb.putShort((short) 0xad9);
												bb.put((byte) 0);
												bb.put((byte) 0);
												bb.putShort((short) 16);
												char pwb[] = newPassword.toCharArray();
												for (char i : pwb) {
													bb.put((byte) i);
												}
												bb.put((byte) 0);
												payload.command = "35SS2";
												payload.argument = argument;
												data._ID = 0;
												data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
												data._Tag = "35C";
												data._Data = payload;
												dvrClient.putData(data);
											} else {
												Toast.makeText(getApplicationContext(), R.string.PasswordNotMatch, Toast.LENGTH_SHORT).show();
												if (handler != null) {
													Message msg = handler.obtainMessage(33, null);
													handler.sendMessage(msg);
												}
											}
										}
									}
								}
						).show();
				break;
			}
			// The argument is the Byte from 35SPA, where 0x01 means success. For a database entry
			// whose stored password differs, the row is rewritten with the new password and its
			// other columns unchanged, and the screen finishes. JSON launches have id -1 and get
			// the not-found toast.
			case 34: {
				if ((Byte) msg.obj == 0x01) {
					if (dvrInfo.id > 0) {
						DvrDatabase db = new DvrDatabase(getApplicationContext());
						Cursor cursor = db.getDvr(dvrInfo.id);
						if (cursor.moveToFirst()) {
							int key = cursor.getInt(cursor.getColumnIndex("Key"));
							int pushNotify = cursor.getInt(cursor.getColumnIndex("PushNotify"));
							int defaultConnection = cursor.getInt(cursor.getColumnIndex("DefaultConnection"));
							String password = cursor.getString(cursor.getColumnIndex("Password"));
							if (!dvrInfo.dvrName.equals(password)) {
								db.updateDvr(dvrInfo.id, dvrInfo.message, dvrInfo.timeText, dvrInfo.ip, dvrInfo.port, dvrInfo.dvrName, pushNotify, key, dvrInfo.type, defaultConnection);
								Toast.makeText(getApplicationContext(), R.string.PasswordModifySuccess, Toast.LENGTH_SHORT).show();
								cursor.close();
								db.close();
								finish();
							}
						} else {
							Toast.makeText(getApplicationContext(), R.string.TargetDeviceNotFound, Toast.LENGTH_SHORT).show();
						}
						cursor.close();
						db.close();
					} else {
						Toast.makeText(getApplicationContext(), R.string.TargetDeviceNotFound, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.PasswordWriteFail, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 35: {
				Log.d("DecoderActivity", "get event file complete.");
				break;
			}
			case 36: {
				// Posted by menu command 0x0A. The file request itself happens inside dvrClient.
				if (dvrClient != null) {
					dvrClient.createEventFile(this);
				}
				break;
			}
			case 37: {
				// dvrInfo.port holds the logged-in user name, so this changes the current user's
				// own password.
				this.showChangePasswordDialog(dvrInfo.port);
				break;
			}
			case 38: {
				Log.d("DecoderActivity", "user setup.");
				// Posted by menu command 0x09, which the options menu offers only to admin.
				this.showUserSetup();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Called from both accepted launch paths in onCreate. It never replaces an existing handler.
	 */
	private void ensureHandler() {
		if (handler == null) {
			handler = new ActivityHandler(this);
		}
	}

	/**
	 * userName is the user whose password changes. Same rules as message 33. The kept password
	 * changes only when userName is the logged-in user, compared case-insensitively.
	 */
	private void showChangePasswordDialog(String userName) {
		final View pv = LayoutInflater.from(this).inflate(R.layout.password_modify_layout, null);
		final EditText editTextNewPassword = (EditText) pv.findViewById(R.id.editTextNewPassword);
		final EditText editTextComfirmPassword = (EditText) pv.findViewById(R.id.editTextComfirmPassword);
		editTextNewPassword.setKeyListener(new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
			}

			@Override
			public int getInputType() {
				return InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		});
		editTextComfirmPassword.setKeyListener(new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
			}

			@Override
			public int getInputType() {
				return InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		});
		new AlertDialog.Builder(this).
				setView(pv).
				setCancelable(true).
				setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
							String newPassword = editTextNewPassword.getText().toString();
							String comfirmPassword = editTextComfirmPassword.getText().toString();
							// A rejection only toasts and returns, and the dialog closes without
							// reopening, unlike message 33.
							if (newPassword.length() < 5) {
								Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
								return;
							}
							if (newPassword.matches("^[a-zA-Z]*$")) {
								Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
								return;
							}
							if (newPassword.matches("^[0-9]*$")) {
								Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
								return;
							}
							if (newPassword.equals(comfirmPassword)) {
								if (dvrInfo.port.equalsIgnoreCase(userName)) {
									dvrInfo.dvrName = newPassword;
								}
								// The change is sent for userName whether or not it is the
								// logged-in user.
								dvrClient.changePassword(userName, newPassword);
							} else {
								Toast.makeText(getApplicationContext(), R.string.PasswordNotMatch, Toast.LENGTH_SHORT).show();
							}
						}
				).show();
	}

	/**
	 * Always shows 32 user slots (UserInfo constructor order: enabled, name, password,
	 * permissions).
	 */
	private void showUserSetup() {
		setContentView(R.layout.user_setup_layout);

		View userSetupTop = findViewById(R.id.userSetupTop);
		// findViewById only finds userSetupTop because setContentView ran just before.
		ViewCompat.setOnApplyWindowInsetsListener(userSetupTop, (v, insets) -> {
			applyInsets(v);
			return WindowInsetsCompat.CONSUMED;
		});

		List<UserInfo> userSettings = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			userSettings.add(new UserInfo(
					dvrClient.isUserEnabled(i),
					dvrClient.getUserName(i),
					dvrClient.getPassword(i),
					dvrClient.getUserGroup(i)
			));
		}
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewUserSetup);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		userAdapter = new UserAdapter(userSettings, new UserAdapter.OnUserActionListener() {
			@Override
			public void onPasswordChange(int position, UserInfo user) {
				changeUserPassword(position, user);
			}

			@Override
			public void onPermissionsChange(int position, UserInfo user) {
				changeUserPermissions(position, user);
			}
		});
		// Cancel drops the edited UserInfo list unsent and returns to live in mode 1.
		findViewById(R.id.btnCancelUserSetup).setOnClickListener(view -> {
			screenState = 0;
			setContentView(toolBar);
			dvrClient.sendMode((byte) 1);
		});
		// Rows are written back in list order, so list position is the slot index. ISO-8859-1
		// gives one byte per char, and sendUserTable then sends the whole table.
		findViewById(R.id.btnOkUserSetup).setOnClickListener(view -> {
			int index = 0;
			for (UserInfo user : (List<UserInfo>) userAdapter.getUsers()) {
				dvrClient.setUser(index++, user.isEnabled(), user.getName().getBytes(StandardCharsets.ISO_8859_1), user.getPassword().getBytes(StandardCharsets.ISO_8859_1), user.getPermissions());
			}
			dvrClient.sendUserTable();
			screenState = 0;
			setContentView(toolBar);
			dvrClient.sendMode((byte) 1);
		});
		recyclerView.setAdapter(userAdapter);
		// Mode 0 while the user list is open. screenState 9 lets back return to live.
		dvrClient.sendMode((byte) 0);
		screenState = 0x09;
	}

	/**
	 * Sends which channels stream and at what quality. In the video mask, bit n of the low 16 bits
	 * is channel n in high quality and bit n of the high 16 bits is channel n in low quality, so a
	 * single low-quality channel 3 gives 0x10000 << 3 = 0x80000. The audio mask is 1 <<
	 * selectedAudio or 0, and eventFlag is 2 during playback. It then posts 29 so the door lock
	 * icons follow the audio channel.
	 */
	private void applyChannelMask(int page, int selectedAudio, boolean isAudioEnable, boolean isSingleChannel, boolean isHighQuality) {
		if (dvrClient != null) {
			// updateFrameSkip reads the decoder's fields, while the masks below use the
			// arguments. switchChannel calls this before it copies its arguments into the decoder,
			// so there the two can differ.
			dvrClient.updateFrameSkip(true, videoDecoder.highQuality, videoDecoder.singleChannel, videoDecoder.currentPage, videoDecoder.splitMode, 1);
			int eventFlag = (videoDecoder.notifyEnabled) ? 2 : 1;
			int audioChannel = (!isAudioEnable) ? 0 : (1 << selectedAudio);
			if (isSingleChannel) {
				if (isHighQuality == true) {
					dvrClient.applySettings(1 << page, audioChannel, eventFlag, 0);
				} else {
					dvrClient.applySettings(0x10000 << page, audioChannel, eventFlag, 0);
				}
			} else if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
				if (videoDecoder.splitMode == 2) {
					// With capability bit 0x400000, split views always use the low-quality half,
					// whatever isHighQuality says.
					dvrClient.applySettings(0xF0000 << (page * 4), audioChannel, eventFlag, 0);
				} else if (videoDecoder.splitMode == 3) {
					// 3x3 pages are nine channels apart, as the decoder shows them: page 1 shifts
					// 0x1FF0000 past bit 31 and leaves 0xFE000000, channels 9-15.
					dvrClient.applySettings(0x1FF0000 << (page * 9), audioChannel, eventFlag, 0);
				} else if (videoDecoder.splitMode == 4) {
					dvrClient.applySettings(0xFFFF0000, audioChannel, eventFlag, 0);
				}
			} else if (isHighQuality == true) {
				if (videoDecoder.splitMode == 2) {
					dvrClient.applySettings(0x0F << (page * 4), audioChannel, eventFlag, 0);
				} else if (videoDecoder.splitMode == 3) {
					// A high-quality 3x3 page 1 gives 0x1FF << 9 = 0x3FE00, masked to 0xFE00,
					// which is channels 9 to 15.
					dvrClient.applySettings((0x1FF << (page * 9)) & 0xFFFF, audioChannel, eventFlag, 0);
				} else if (videoDecoder.splitMode == 4) {
					// A 4x4 view covers all 16 channels, so page is not used.
					dvrClient.applySettings(0xFFFF, audioChannel, eventFlag, 0);
				}
			} else {
				if (videoDecoder.splitMode == 2) {
					dvrClient.applySettings(0xF0000 << (page * 4), audioChannel, eventFlag, 0);
				} else if (videoDecoder.splitMode == 3) {
					dvrClient.applySettings(0x1FF0000 << (page * 9), audioChannel, eventFlag, 0);
				} else if (videoDecoder.splitMode == 4) {
					dvrClient.applySettings(0xFFFF0000, audioChannel, eventFlag, 0);
				}
			}
			if (handler != null) {
				Message msg = handler.obtainMessage(29, null);
				handler.sendMessage(msg);
			}
		}
	}

	private void saveHqMode(boolean value) {
		// apply() writes in the background. Message 1 reads the value back on its next toggle
		// through isHqModeEnabled.
		SharedPreferences.Editor settings = getSharedPreferences("ClientParameter", Context.MODE_PRIVATE).edit();
		settings.putBoolean("modeHQ", value);
		settings.apply();
	}

	/**
	 * Edits only the UserInfo in the adapter's list. Nothing reaches the device until the user
	 * setup OK button sends the table.
	 */
	private void changeUserPassword(int idx, UserInfo user) {
		View pwLayout = LayoutInflater.from(this).inflate(R.layout.user_setup_password, null);
		EditText pwInput = (EditText) pwLayout.findViewById(R.id.editTextPassword);
		pwInput.setText(user.getPassword());
		pwInput.setKeyListener(new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
			}

			@Override
			public int getInputType() {
				return InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		});
		new AlertDialog.Builder(this).setTitle(user.getName() + " -> " + getResources().getString(R.string.DVR_USER_SETUP_CHANGE_PASSWORD)).setView(pwLayout).setPositiveButton("OK", (dialog, which) -> {
			String newPassword = pwInput.getText().toString();
			// Uses the same rules as message 33. A rejected value only toasts, and the dialog
			// closes without changing the row.
			if (newPassword.length() < 5) {
				Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
				return;
			}
			if (newPassword.matches("^[a-zA-Z]*$")) {
				Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
				return;
			}
			if (newPassword.matches("^[0-9]*$")) {
				Toast.makeText(getApplicationContext(), R.string.PasswordCheckMessage, Toast.LENGTH_SHORT).show();
				return;
			}
			user.setPassword(pwInput.getText().toString());
			userAdapter.notifyItemChanged(idx);
		}).setNegativeButton("Cancel", null).show();
	}

	private void changeUserPermissions(int idx, UserInfo user) {
		// Bit i of the permissions word is item i of PermissionStrings, so 0x5 checks items 0 and
		// 2. Bits past the end of that array keep their old values, because flags carries them
		// through untouched.
		String[] permissions = getResources().getStringArray(R.array.PermissionStrings);
		boolean[] flags = new boolean[32];
		int userFlags = user.getPermissions();
		for (int i = 0; i < 32; i++) {
			flags[i] = (userFlags & (1 << i)) != 0;
		}
		new AlertDialog.Builder(this).setTitle(user.getName() + " -> " + getResources().getString(R.string.DVR_USER_SETUP_CHANGE_PERMISSION)).setMultiChoiceItems(permissions, flags, (dialog, which, isChecked) -> {
			flags[which] = isChecked;
		}).setPositiveButton("OK", (dialog, which) -> {
			int newFlags = 0;
			for (int i = 0; i < 32; i++) {
				if (flags[i]) {
					newFlags |= 1 << i;
				}
			}
			user.setPermissions(newFlags);
			userAdapter.notifyItemChanged(idx);
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * The mask goes out while the decoder still holds the old layout. The decoder is then taken
	 * off dvrClient, given the new page, quality and single flag, and put back. Messages 3 and 4
	 * call this.
	 */
	private void switchChannel(int page, int audioChannel, boolean isAudioEnable, boolean isSingleChannel, boolean isHighQuality) {
		this.applyChannelMask(page, audioChannel, isAudioEnable, isSingleChannel, isHighQuality);
		if (videoDecoder != null) {
			dvrClient.removePin(videoDecoder, true);
		}
		videoDecoder.highQuality = isHighQuality;
		videoDecoder.singleChannel = isSingleChannel;
		videoDecoder.currentPage = page;
		videoDecoder.requestRedraw();
		dvrClient.insertPin(videoDecoder, true);
		videoDecoder.showPageToast();
	}

	/**
	 * A horizontal fling longer than 100 px changes page only at zoom 1 and while the joystick is
	 * hidden. From x 500 to 300 is a 200 px right-to-left fling and posts next (3); left-to-right
	 * posts previous (4).
	 */
	public class FlingGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent motionEvent) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}
			if (toolBar != null) {
				if (toolBar.isJoystickVisible() == true) {
					return false;
				}
			}
			if (videoDecoder.zoom == 1.0f) {
				if (e1.getX() - e2.getX() < -100) {
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(4, null));
					}
				} else if (e1.getX() - e2.getX() > 100) {
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(3, null));
					}
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent) {
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {
			return false;
		}
	}

	/**
	 * Double tap switches between one channel and its split page. While the joystick is shown,
	 * taps are ignored.
	 */
	public class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (toolBar != null) {
				if (toolBar.isJoystickVisible() == true) {
					return false;
				}
			}
			if (videoDecoder != null) {
				Rect sRect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(sRect);
				final int vw = videoDecoder.getWidth() + horizontalMargin * 2;
				int vh = videoDecoder.getHeight();
				final int voffset;
				// In portrait the video is treated as a centred band vw tall. A 1080 x 1920 view
				// with no padding gives voffset 420, and taps above 420 or below 1500 are ignored.
				if (vh > vw) {
					voffset = (vh - vw) / 2 + verticalPadding;
					vh = vh - voffset * 2;
				} else {
					voffset = 0;
				}
				int tapx = (int) (e.getX());
				int tapy = (int) (e.getY());
				if (tapy <= voffset || tapy >= (voffset + vh)) {
					return false;
				}
				if (videoDecoder.singleChannel) {
					videoDecoder.singleChannel = false;
					// Goes back to the split page that holds the channel: channel 5 in a 2x2 view
					// is page 1.
					videoDecoder.currentPage = videoDecoder.currentPage / (videoDecoder.splitMode * videoDecoder.splitMode);
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(2, null));
					}
				} else {
					// A tap at (700, 600) in that 1080 band hits cell x 700 / 540 = 1 and row (600
					// - 420) / 540 = 0. On page 0 of a 2x2 view that is channel 1.
					int x = tapx / (vw / videoDecoder.splitMode);
					int y = (tapy - voffset) / (vh / videoDecoder.splitMode);
					int page = y * videoDecoder.splitMode + x + videoDecoder.currentPage * (videoDecoder.splitMode * videoDecoder.splitMode);
					// Taps on empty cells past channelCount are ignored.
					if (page < videoDecoder.channelCount) {
						videoDecoder.singleChannel = true;
						videoDecoder.currentPage = page;
						if (!videoDecoder.defaultAudio) {
							videoDecoder.selectedAudio = videoDecoder.currentPage;
						}
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(2, null));
						}
					}
				}
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap shows or hides the toolbar menu.
			if (toolBar != null) {
				toolBar.toggleMenu();
			}
			return false;
		}
	}

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished screen
	 * alive. Messages that arrive after it is collected are dropped. It is built in onCreate and
	 * so runs on the main looper.
	 */
	private static class ActivityHandler extends Handler {
		WeakReference activityRef = null;

		public ActivityHandler(DecoderActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DecoderActivity activity = (DecoderActivity) activityRef.get();
			if (activity != null) {
				activity.dispatchMessage(msg);
			}
		}
	}

	/**
	 * One listener for every button in the setting views. It picks the action by view id and does
	 * nothing until message 15 has built setupView.
	 */
	public class SettingClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (setupView == null) {
				return;
			}
			switch (view.getId()) {
				case R.id.setting_view_return: {
					setContentView(toolBar);
					screenState = 0x00;
					// Leaving setup returns to live in mode 1.
					dvrClient.sendMode((byte) 1);
					break;
				}
				// Fills the motion list from titles and motionFlags, hides the rows past the
				// channel count, then shows the view as screen 5.
				case R.id.motion_setup: {
					if (dvrClient != null) {
						if (dvrClient.titles != null) {
							for (int i = 0; i < 16; i++) {
								int checkID = getResources().getIdentifier("motion_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								CheckBox checkBox = (CheckBox) motionSettingView.findViewById(checkID);
								int layoutID = getResources().getIdentifier("motion_layout_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								LinearLayout layout = (LinearLayout) motionSettingView.findViewById(layoutID);
								if (i < dvrClient.getChannelCount()) {
									checkBox.setText(dvrClient.titles[i]);
									checkBox.setVisibility(View.VISIBLE);
									if (dvrClient.motionFlags[i] == 0) {
										checkBox.setChecked(false);
									} else {
										checkBox.setChecked(true);
									}
								} else {
									layout.setVisibility(View.GONE);
								}
							}
						}
					}
					setContentView(motionSettingView);
					View setupLayoutRoot = findViewById(R.id.layoutRoot);
					if (setupLayoutRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupLayoutRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x05;
					break;
				}
				// The same for sensors, where bit i of sensorMask checks channel i+1, shown as
				// screen 6.
				case R.id.sensor_setup: {
					if (dvrClient != null) {
						if (dvrClient.titles != null) {
							for (int i = 0; i < 16; i++) {
								int checkID = getResources().getIdentifier("sensor_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								CheckBox checkBox = (CheckBox) sensorSettingView.findViewById(checkID);
								int layoutID = getResources().getIdentifier("sensor_layout_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								LinearLayout layout = (LinearLayout) sensorSettingView.findViewById(layoutID);
								if (i < dvrClient.getChannelCount()) {
									checkBox.setText(dvrClient.titles[i]);
									checkBox.setVisibility(View.VISIBLE);
									if (((dvrClient.sensorMask >> i) & 1) == 0) {
										checkBox.setChecked(false);
									} else {
										checkBox.setChecked(true);
									}
								} else {
									layout.setVisibility(View.GONE);
								}
							}
						}
					}
					setContentView(sensorSettingView);
					View setupLayoutRoot = findViewById(R.id.layoutRoot);
					if (setupLayoutRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupLayoutRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x06;
					break;
				}
				case R.id.motion_setting_cancel: {
					setContentView(setupView);
					View setupLayoutRoot = findViewById(R.id.layoutRoot);
					if (setupLayoutRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupLayoutRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x04;
					break;
				}
				case R.id.sensor_setting_cancel: {
					setContentView(setupView);
					View setupLayoutRoot = findViewById(R.id.layoutRoot);
					if (setupLayoutRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupLayoutRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x04;
					break;
				}
				// 22 bytes, little-endian: id 0xa90, two zero bytes, length 16, then one 0 or 1
				// byte per channel, so 6 + 16 = 22. motionFlags is updated at once to match what
				// was sent.
				case R.id.motion_setting_save: {
					if (motionSettingView != null) {
						MediaPayload payload = new MediaPayload();
						CHMMediaData data = new CHMMediaData();
						byte argument[] = new byte[22];
						ByteBuffer bb = ByteBuffer.wrap(argument);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.putShort((short) 0xa90);
						bb.put((byte) 0);
						bb.put((byte) 0);
						bb.putShort((short) 16);
						for (int i = 0; i < 16; i++) {
							int checkBoxID = getResources().getIdentifier("motion_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
							CheckBox checkBox = (CheckBox) motionSettingView.findViewById(checkBoxID);
							if (checkBox.isChecked()) {
								bb.put((byte) 1);
								dvrClient.motionFlags[i] = 1;
							} else {
								bb.put((byte) 0);
								dvrClient.motionFlags[i] = 0;
							}
						}
						payload.command = "35SSS";
						payload.argument = argument;
						data._ID = 0;
						data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
						data._Tag = "35C";
						data._Data = payload;
						dvrClient.putData(data);
					}
					break;
				}
				// 10 bytes: id 0xaa3, two zero bytes, length 4, then the mask as a little-endian
				// int. Checking channels 1 and 3 gives 0x5, sent as 05 00 00 00.
				case R.id.sensor_setting_save: {
					if (sensorSettingView != null) {
						MediaPayload payload = new MediaPayload();
						CHMMediaData data = new CHMMediaData();
						byte argument[] = new byte[10];
						ByteBuffer bb = ByteBuffer.wrap(argument);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.putShort((short) 0xaa3);
						bb.put((byte) 0);
						bb.put((byte) 0);
						bb.putShort((short) 4);
						int sensorCheck = 0;
						for (int i = 0; i < 16; i++) {
							int checkBoxID = getResources().getIdentifier("sensor_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
							CheckBox checkBox = (CheckBox) sensorSettingView.findViewById(checkBoxID);
							if (checkBox.isChecked()) {
								sensorCheck |= (1 << i);
							}
						}
						bb.putInt(sensorCheck);
						dvrClient.sensorMask = sensorCheck;
						payload.command = "35SSS";
						payload.argument = argument;
						data._ID = 0;
						data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
						data._Tag = "35C";
						data._Data = payload;
						dvrClient.putData(data);
					}
					break;
				}
				// Two records in 23 bytes. Record 0xb3d has length 1 and holds the master switch
				// (7 bytes). Record 0xb3e has length 10 and holds one byte per slot (16 bytes).
				// alarmSwitch and slots are updated to match.
				case R.id.security_setting_save: {
					if (securitySettingView != null) {
						MediaPayload payload = new MediaPayload();
						CHMMediaData data = new CHMMediaData();
						byte argument[] = new byte[23];
						ByteBuffer bb = ByteBuffer.wrap(argument);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.putShort((short) 0xb3d);
						bb.put((byte) 0);
						bb.put((byte) 0);
						bb.putShort((short) 1);
						CheckBox checkbox = (CheckBox) securitySettingView.findViewById(R.id.security_setting_master_switch);
						if (checkbox.isChecked()) {
							bb.put((byte) 1);
							dvrClient.alarmSwitch = 1;
						} else {
							bb.put((byte) 0);
							dvrClient.alarmSwitch = 0;
						}
						bb.putShort((short) 0xb3e);
						bb.put((byte) 0);
						bb.put((byte) 0);
						bb.putShort((short) 10);
						for (int i = 0; i < 10; i++) {
							int checkBoxID = getResources().getIdentifier("security_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
							CheckBox checkBox = (CheckBox) securitySettingView.findViewById(checkBoxID);
							if (checkBox.isChecked()) {
								bb.put((byte) 1);
								dvrClient.slots[i] = 1;
							} else {
								bb.put((byte) 0);
								dvrClient.slots[i] = 0;
							}
						}
						payload.command = "35SSS";
						payload.argument = argument;
						data._ID = 0;
						data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
						data._Tag = "35C";
						data._Data = payload;
						dvrClient.putData(data);
					}
					break;
				}
				case R.id.security_setting_cancel: {
					setContentView(setupView);
					View setupLayoutRoot = findViewById(R.id.layoutRoot);
					if (setupLayoutRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupLayoutRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x04;
					break;
				}
				case R.id.security_hw_setting_cancel: {
					setContentView(setupView);
					View hwCancelRoot = findViewById(R.id.layoutRoot);
					if (hwCancelRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(hwCancelRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x04;
					break;
				}
				// This entry is hidden by message 15, so only code that clicks it can open screen
				// 7.
				case R.id.security_setup: {
					if (dvrClient != null) {
						if (dvrClient.slotNames != null) {
							CheckBox checkbox = (CheckBox) securitySettingView.findViewById(R.id.security_setting_master_switch);
							if (dvrClient.alarmSwitch == 0) {
								checkbox.setChecked(false);
							} else {
								checkbox.setChecked(true);
							}
							for (int i = 0; i < 10; i++) {
								int checkBoxID = getResources().getIdentifier("security_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								CheckBox checkBox = (CheckBox) securitySettingView.findViewById(checkBoxID);
								checkBox.setText(dvrClient.slotNames[i]);
								checkBox.setVisibility(View.VISIBLE);
								if (dvrClient.slots[i] == 0) {
									checkBox.setChecked(false);
								} else {
									checkBox.setChecked(true);
								}
							}
						}
					}
					setContentView(securitySettingView);
					View securityLayoutRoot = findViewById(R.id.layoutRoot);
					if (securityLayoutRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(securityLayoutRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x07;
					break;
				}
				// Sends the 35QAD query, then at once redraws motion, sensor and security from
				// cached values. The views are painted again when 35MSC, 35SSC or 35REHS posts 21,
				// 22 or 16. Here unused channels hide only their check box, not the whole row.
				case R.id.security_hw_setting_refresh: {
					if (dvrClient != null) {
						MediaPayload payload = new MediaPayload();
						CHMMediaData data = new CHMMediaData();
						payload.command = "35QAD";
						payload.argument = null;
						data._ID = 0;
						data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
						data._Tag = "35C";
						data._Data = payload;
						dvrClient.putData(data);
					}
					if (dvrClient != null) {
						if (dvrClient.titles != null) {
							for (int i = 0; i < 16; i++) {
								int checkID = getResources().getIdentifier("motion_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								CheckBox checkBox = (CheckBox) motionSettingView.findViewById(checkID);
								if (i < dvrClient.getChannelCount()) {
									checkBox.setText(dvrClient.titles[i]);
									checkBox.setVisibility(View.VISIBLE);
									if (dvrClient.motionFlags[i] == 0) {
										checkBox.setChecked(false);
									} else {
										checkBox.setChecked(true);
									}
								} else {
									checkBox.setVisibility(View.GONE);
								}
							}
						}
					}
					if (dvrClient != null) {
						if (dvrClient.titles != null) {
							for (int i = 0; i < 16; i++) {
								int checkID = getResources().getIdentifier("sensor_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								CheckBox checkBox = (CheckBox) sensorSettingView.findViewById(checkID);
								if (i < dvrClient.getChannelCount()) {
									checkBox.setText(dvrClient.titles[i]);
									checkBox.setVisibility(View.VISIBLE);
									if (((dvrClient.sensorMask >> i) & 1) == 0) {
										checkBox.setChecked(false);
									} else {
										checkBox.setChecked(true);
									}
								} else {
									checkBox.setVisibility(View.GONE);
								}
							}
						}
					}
					if (dvrClient != null) {
						if (dvrClient.slotNames != null) {
							CheckBox checkbox = (CheckBox) securitySettingView.findViewById(R.id.security_setting_master_switch);
							if (dvrClient.alarmSwitch == 0) {
								checkbox.setChecked(false);
							} else {
								checkbox.setChecked(true);
							}
							for (int i = 0; i < 10; i++) {
								int checkBoxID = getResources().getIdentifier("security_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								CheckBox checkBox = (CheckBox) securitySettingView.findViewById(checkBoxID);
								checkBox.setText(dvrClient.slotNames[i]);
								checkBox.setVisibility(View.VISIBLE);
								if (dvrClient.slots[i] == 0) {
									checkBox.setChecked(false);
								} else {
									checkBox.setChecked(true);
								}
							}
						}
					}
					break;
				}
				// Hidden by message 15 like security_setup. It paints the same lights, toggles and
				// names as message 16, then shows screen 8.
				case R.id.security_hw_setup: {
					if (dvrClient != null) {
						if (dvrClient.slotNames != null) {
							TextView statusLabel = (TextView) securityHwSettingView.findViewById(R.id.security_hw_startup_status);
							if (dvrClient.alarmState == 0) {
								statusLabel.setBackgroundResource(R.drawable.background_status_normal);
							} else {
								statusLabel.setBackgroundResource(R.drawable.background_status_alarm);
							}
							for (int i = 0; i < 10; i++) {
								int layoutId = getResources().getIdentifier("security_hw_status_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								ImageView imageView = (ImageView) securityHwSettingView.findViewById(layoutId);
								imageView.setVisibility(View.VISIBLE);
								if (((dvrClient.slotStates >> i) & 1) == 0) {
									imageView.setImageResource(R.drawable.security_hw_off);
								} else {
									imageView.setImageResource(R.drawable.security_hw_on);
								}
								if (i < 8) {
									if (((dvrClient.enabledSlots >> i) & 1) == 0) {
										imageView.setVisibility(View.INVISIBLE);
									} else {
										imageView.setVisibility(View.VISIBLE);
									}
								}
							}
							for (int i = 0; i < 8; i++) {
								int checkID = getResources().getIdentifier("security_hw_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								ToggleButton toggleButton = (ToggleButton) securityHwSettingView.findViewById(checkID);
								int titleId = getResources().getIdentifier("security_hw_setting_label_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								TextView titleTV = (TextView) securityHwSettingView.findViewById(titleId);
								titleTV.setText(dvrClient.slotNames[i]);
								toggleButton.setVisibility(View.VISIBLE);
								if (((dvrClient.enabledSlots >> i) & 1) == 0) {
									toggleButton.setChecked(false);
								} else {
									toggleButton.setChecked(true);
								}
							}
							int titleId9 = getResources().getIdentifier("security_hw_setting_ch9", "id", "tw.com.ixvatia.androidviewer");
							TextView titleTV9 = (TextView) securityHwSettingView.findViewById(titleId9);
							titleTV9.setText(dvrClient.slotNames[8]);
							int titleId10 = getResources().getIdentifier("security_hw_setting_ch10", "id", "tw.com.ixvatia.androidviewer");
							TextView titleTV10 = (TextView) securityHwSettingView.findViewById(titleId10);
							titleTV10.setText(dvrClient.slotNames[9]);
						}
					}
					setContentView(securityHwSettingView);
					View hwSettingRoot = findViewById(R.id.layoutRoot);
					if (hwSettingRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(hwSettingRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					screenState = 0x08;
					break;
				}
				case R.id.security_hw_startup_on_btn: {
					if (dvrClient != null) {
						if (dvrClient.slotNames != null) {
							TextView statusLabel = (TextView) securityHwSettingView.findViewById(R.id.security_hw_startup_status);
							statusLabel.setBackgroundResource(R.drawable.background_status_alarm);
							dvrClient.enabledSlots = 0;
							for (int i = 0; i < 8; i++) {
								int checkID = getResources().getIdentifier("security_hw_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								ToggleButton toggleButton = (ToggleButton) securityHwSettingView.findViewById(checkID);
								int layoutId = getResources().getIdentifier("security_hw_status_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								ImageView imageView = (ImageView) securityHwSettingView.findViewById(layoutId);
								if (toggleButton.isChecked()) {
									dvrClient.enabledSlots |= (1 << i);
									imageView.setVisibility(View.VISIBLE);
								} else {
									imageView.setVisibility(View.INVISIBLE);
								}
							}
							// 13 bytes: startTime, enabledSlots and slotStates as little-endian ints,
							// then 1 for startup on (the off button sends 0). enabledSlots is first
							// rebuilt from zero out of the eight toggles.
							MediaPayload payload = new MediaPayload();
							CHMMediaData data = new CHMMediaData();
							byte argument[] = new byte[13];
							ByteBuffer bb = ByteBuffer.wrap(argument);
							bb.order(ByteOrder.LITTLE_ENDIAN);
							bb.putInt(dvrClient.startTime);
							bb.putInt(dvrClient.enabledSlots);
							bb.putInt(dvrClient.slotStates);
							bb.put((byte) 1);
							payload.command = "35SEHS";
							payload.argument = argument;
							data._ID = 0;
							data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
							data._Tag = "35C";
							data._Data = payload;
							dvrClient.putData(data);
						}
					}
					break;
				}
				case R.id.security_hw_startup_off_btn: {
					if (dvrClient != null) {
						if (dvrClient.slotNames != null) {
							TextView statusLabel = (TextView) securityHwSettingView.findViewById(R.id.security_hw_startup_status);
							statusLabel.setBackgroundResource(R.drawable.background_status_normal);
							dvrClient.enabledSlots = 0;
							for (int i = 0; i < 8; i++) {
								int checkID = getResources().getIdentifier("security_hw_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								ToggleButton toggleButton = (ToggleButton) securityHwSettingView.findViewById(checkID);
								int layoutId = getResources().getIdentifier("security_hw_status_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
								ImageView imageView = (ImageView) securityHwSettingView.findViewById(layoutId);
								if (toggleButton.isChecked()) {
									dvrClient.enabledSlots |= (1 << i);
									imageView.setVisibility(View.VISIBLE);
								} else {
									imageView.setVisibility(View.INVISIBLE);
								}
							}
							MediaPayload payload = new MediaPayload();
							CHMMediaData data = new CHMMediaData();
							byte argument[] = new byte[13];
							ByteBuffer bb = ByteBuffer.wrap(argument);
							bb.order(ByteOrder.LITTLE_ENDIAN);
							bb.putInt(dvrClient.startTime);
							bb.putInt(dvrClient.enabledSlots);
							bb.putInt(dvrClient.slotStates);
							bb.put((byte) 0);
							payload.command = "35SEHS";
							payload.argument = argument;
							data._ID = 0;
							data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
							data._Tag = "35C";
							data._Data = payload;
							dvrClient.putData(data);
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Redraws the status lights from all eight toggles on any change. Bits are only set here: a
	 * toggle switched off keeps its enabledSlots bit until a startup on/off button rebuilds it from
	 * zero.
	 */
	public class HwToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (securityHwSettingView != null) {
				for (int i = 0; i < 8; i++) {
					int checkID = getResources().getIdentifier("security_hw_setting_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
					ToggleButton toggleButton = (ToggleButton) securityHwSettingView.findViewById(checkID);
					int layoutId = getResources().getIdentifier("security_hw_status_ch" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
					ImageView imageView = (ImageView) securityHwSettingView.findViewById(layoutId);
					if (toggleButton.isChecked()) {
						dvrClient.enabledSlots |= (1 << i);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Passes the broadcast extras to message 24, which checks them.
	 */
	public class OnDoorBellEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DecoderActivity", "Receive DOORBELL!");
			if (handler != null) {
				Message msg = handler.obtainMessage(24, intent.getExtras());
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Runs an options-dialog choice by its command code: 1 quality, 2 audio, 3 PTZ, 4 playback
	 * calendar, 5 to 7 split sizes, 8 setup, 9 users, 10 event file. Codes 1 to 8 match the menu
	 * item ids handled by onOptionsItemSelected.
	 */
	public void dispatchMenuCommand(int id) {
		switch (id) {
			case 0x01: {
				if (handler != null) {
					Message msg = handler.obtainMessage(1, null);
					handler.sendMessage(msg);
				}
				break;
			}
			case 0x02: {
				if (handler != null) {
					Message msg = handler.obtainMessage(6, null);
					handler.sendMessage(msg);
				}
				break;
			}
			case 0x03: {
				if (handler != null) {
					MediaPayload payload = new MediaPayload();
					CHMMediaData data = new CHMMediaData();
					payload.command = "35QPT";
					// Sends the 35QPT query for the shown channel before message 9 toggles the
					// joystick.
					payload.argument = videoDecoder.currentPage;
					data._ID = 0;
					data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
					data._Tag = "35C";
					data._Data = payload;
					dvrClient.putData(data);
					handler.sendMessage(handler.obtainMessage(9, null));
				}
				break;
			}
			case 0x04: {
				if (handler != null) {
					// Before the calendar opens, streaming drops to page 0 with no audio in low
					// quality, and mode 0 is sent.
					this.applyChannelMask(0, 0, false, videoDecoder.singleChannel, false);
					dvrClient.sendMode((byte) 0);
					handler.sendMessage(handler.obtainMessage(11, null));
				}
				break;
			}
			case 0x05: {
				videoDecoder.singleChannel = false;
				videoDecoder.splitMode = 2;
				// currentPage is divided by 4 cells per page, so single channel 6 becomes 2x2 page
				// 1.
				videoDecoder.currentPage /= 4;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(2, null));
				}
				break;
			}
			case 0x06: {
				videoDecoder.singleChannel = false;
				videoDecoder.splitMode = 3;
				// 3x3 pages step by 9 channels, matching the page * 9 shift in applyChannelMask.
				videoDecoder.currentPage /= 9;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(2, null));
				}
				break;
			}
			case 0x07: {
				videoDecoder.singleChannel = false;
				videoDecoder.splitMode = 4;
				// In a 4x4 view this leaves page 0 for any channel below 16.
				videoDecoder.currentPage /= 16;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(2, null));
				}
				break;
			}
			case 0x08: {
				MediaPayload payload = new MediaPayload();
				CHMMediaData data = new CHMMediaData();
				payload.command = "35QAD";
				payload.argument = null;
				data._ID = 0;
				data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
				data._Tag = "35C";
				data._Data = payload;
				dvrClient.putData(data);
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(15, null));
				}
				break;
			}
			case 0x09: {
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(38, null));
				}
				break;
			}
			case 0x0A: {
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(36, null));
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	public void showOptionsMenu() {
		if (videoDecoder != null) {
			// Items depend on playback state (notifyEnabled), capability bits and the login, and
			// the click handler rebuilds the same order as command codes. A change to one list
			// must be copied to the other, or a tap runs the wrong command.
			ArrayList<String> menuList = new ArrayList<String>();
			if (!videoDecoder.notifyEnabled) {
				if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
					if (videoDecoder.singleChannel) {
						menuList.add(getResources().getString(R.string.HQLQ));
					}
				} else {
					menuList.add(getResources().getString(R.string.HQLQ));
				}
				menuList.add(getResources().getString(R.string.MenuSoundMode));
				if (dvrClient.getCapability("PBP1", 0) != 0) {
					menuList.add(getResources().getString(R.string.PlayFile));
				}
				if (videoDecoder.singleChannel) {
					if ((dvrClient.getCapability("RP04", videoDecoder.currentPage) != 0) || (dvrClient.coaxPtzFlags[videoDecoder.currentPage] != 0)) {
						menuList.add(getResources().getString(R.string.PTZ));
					}
				}
			} else {
				if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
					if (videoDecoder.singleChannel) {
						menuList.add(getResources().getString(R.string.HQLQ));
					}
				}
				menuList.add(getResources().getString(R.string.MenuSoundMode));
			}
			menuList.add("4CH");
			if (videoDecoder.channelCount > 4) {
				menuList.add("9CH");
			}
			if (videoDecoder.channelCount > 8) {
				menuList.add("16CH");
			}
			if (dvrClient.versionBuild >= 0x47) {
				if (dvrClient.getCapability("PESP1", 0) != 0) {
					menuList.add(getResources().getString(R.string.DVR_Setting));
				}
			}
			// dvrInfo.port is the login user name, so only admin gets the user setup item,
			// compared case-insensitively.
			if ("admin".equalsIgnoreCase(dvrInfo.port)) {
				menuList.add(getResources().getString(R.string.DVR_USER_SETUP));
			}
			AlertDialog.Builder optionsMenu = new AlertDialog.Builder(this);
			optionsMenu.setTitle("");
			optionsMenu.setItems(menuList.toArray(new CharSequence[menuList.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// rebuild the same item list as command codes to map the selected position
					byte[] commands = new byte[12];
					ByteBuffer buffer = ByteBuffer.wrap(commands);
					if (!videoDecoder.notifyEnabled) {
						if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
							if (videoDecoder.singleChannel) {
								buffer.put((byte) 1);
							}
						} else {
							buffer.put((byte) 1);
						}
						buffer.put((byte) 2);
						if ((dvrClient.getCapability("PBP1", 0) != 0)) {
							buffer.put((byte) 4);
						}
						if (videoDecoder.singleChannel) {
							// The empty branch is the negation of the list's PTZ condition, so
							// code 3 is added exactly when the PTZ item was.
							if ((dvrClient.getCapability("RP04", videoDecoder.currentPage) == 0) && (dvrClient.coaxPtzFlags[videoDecoder.currentPage] == 0)) {
							} else {
								buffer.put((byte) 3);
							}
						}
					} else {
						if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
							if (videoDecoder.singleChannel) {
								buffer.put((byte) 1);
							}
						}
						buffer.put((byte) 2);
					}
					buffer.put((byte) 5);
					if (videoDecoder.channelCount > 4) {
						buffer.put((byte) 6);
					}
					if (videoDecoder.channelCount > 8) {
						buffer.put((byte) 7);
					}
					if (dvrClient.versionBuild >= 0x47) {
						if (dvrClient.getCapability("PESP1", 0) != 0) {
							buffer.put((byte) 8);
						}
					}
					if ("admin".equalsIgnoreCase(dvrInfo.port)) {
						buffer.put((byte) 9);
					}
					dispatchMenuCommand(commands[which]);
				}
			});
			optionsMenu.show();
		}
	}

	void initSession() {
		// Keeps the screen on for the session. releaseSession clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		netClient = new NetClient();
		netParser = new PacketCollector();
		dvrClient = new DvrMediaFilter();
		commandSender = new MediaQueueFilter();
		videoDecoder = new CH264Decoder(this);
		// The last saved quality choice is used from the first frame.
		videoDecoder.highQuality = isHqModeEnabled();
		videoDecoder.overlayText = dvrInfo.message;
		videoDecoder.audioManager = audioManager;
		videoDecoder.snapshotFolder = getString(R.string.app_name);
		videoDecoder.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cam01_s);
		videoDecoder.logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.talkstatus);
		// DNMD1, DSME1 and DUFR1 are the decoder's playback, snapshot and frame-rate reports
		// handled in update().
		videoDecoder.addObserver(this, "DNMD1");
		videoDecoder.addObserver(this, "DSME1");
		videoDecoder.addObserver(this, "DUFR1");
		// Incoming bytes go from netClient to netParser to dvrClient. Both network stages report
		// failures here.
		netClient.connectOutput(netParser);
		netClient.addObserver(this, "Net recv fail");
		netClient.addObserver(this, "Net send fail");
		netClient.addObserver(this, "Net connect fail");
		netParser.connectOutput(dvrClient);
		netParser.addObserver(this, "Net recv fail");
		dvrClient.addObserver(this, "SC2");
		dvrClient.addObserver(this, "SC3");
		// commandSender observes dvrClient's SC1, so packets dvrClient emits under that tag go out
		// through commandSender to netClient.
		dvrClient.addObserver(commandSender, "SC1");
		dvrClient.addObserver(this, "35SS1");
		dvrClient.addObserver(this, "35TRA");
		dvrClient.addObserver(this, "35UDM");
		dvrClient.addObserver(this, "35DL");
		dvrClient.addObserver(this, "35EF");
		dvrClient.addObserver(this, "35REHS");
		dvrClient.addObserver(this, "35DRC");
		dvrClient.addObserver(this, "35HC");
		dvrClient.addObserver(this, "35DAS");
		dvrClient.addObserver(this, "35MSC");
		dvrClient.addObserver(this, "35SSC");
		dvrClient.addObserver(this, "35WM");
		dvrClient.addObserver(this, "35DBS");
		dvrClient.addObserver(this, "35VT");
		dvrClient.addObserver(this, "35SS2");
		dvrClient.addObserver(this, "SC4");
		dvrClient.addObserver(this, "35SPA");
		commandSender.connectOutput(netClient);
		// Attaches the decoder as dvrClient's video output. switchChannel and releaseSession take
		// it off again.
		dvrClient.insertPin(videoDecoder, true);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		toolBar = new CHMDVRToolBar(this);
		toolBar.addView(videoDecoder, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Fix 16:9 ratio, so we need to add some L/R margin values.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoDecoder.getLayoutParams();
		// fixRatio defaults to true and is written once.
		// A 2400x1080 display gives 1080*16/9 = 1920 and a margin of (2400-1920)/2 = 240 per side.
		// When the display is not wider than that, the margins stay as they were.
		// onConfigurationChanged repeats this; change both.
		if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			SharedPreferences fixRatio = getSharedPreferences("fixRatio", Context.MODE_PRIVATE);
			if (!fixRatio.contains("fixRatio")) {
				fixRatio.edit().putBoolean("fixRatio", true).apply();
			}
			if (fixRatio.getBoolean("fixRatio", true)) {
                WindowMetrics defaultDisplaySize = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(this);
                int videoLandScapeViewHeight = defaultDisplaySize.getBounds().height();
                int videoLandScapeViewWidth169 = videoLandScapeViewHeight * 16 / 9;
                int videoLandScapeViewWidth = defaultDisplaySize.getBounds().width();
                if (videoLandScapeViewWidth > videoLandScapeViewWidth169) {
                    int margin = (videoLandScapeViewWidth - videoLandScapeViewWidth169) / 2;
                    lp.leftMargin = margin;
                    lp.rightMargin = margin;
					horizontalMargin = margin;
				}
			} else {
				lp.leftMargin = 0;
				lp.rightMargin = 0;
			horizontalMargin = 0;
			}
		} else {
			lp.leftMargin = 0;
			lp.rightMargin = 0;
		horizontalMargin = 0;
		}
		videoDecoder.setLayoutParams(lp);
		// Passes 52 dp converted to pixels, which is 156 px at density 3.
		toolBar.initLayout(this, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, dm));
		toolBar.addObserver(this, "TBRC1");
		toolBar.addObserver(this, "TBPC1");
		toolBar.addObserver(this, "TBTC1");
		toolBar.addObserver(this, "TBPC2");
		toolBar.addObserver(this, "TBCBC1");
		toolBar.addObserver(this, "TBSS1");
		toolBar.addObserver(this, "TCOM1");
		toolBar.addObserver(this, "TCQS1");
		toolBar.addObserver(this, "onTalk");
		toolBar.addObserver(this, "onDoorlock");
		toolBar.addObserver(this, "onExitTalk");
		toolBar.addObserver(this, "onExit");
		// Uses the context field, which onCreate has already set.
		monthView = new MonthView(context);
		monthView.initView(context);
		monthView.addObserver(this, "Select month");
		monthView.addObserver(this, "Select day");
		monthView.addObserver(this, "Select time");

		// monthView is its own root, so its listener goes on it directly.
		View monthLayoutRoot = monthView;
		ViewCompat.setOnApplyWindowInsetsListener(monthLayoutRoot, (v, insets) -> {
			applyInsets(v);
			return WindowInsetsCompat.CONSUMED;
		});
		setContentView(toolBar);
		screenState = 0x0;
		// The connection is set up off the main thread. Any result comes back through posted
		// messages or observer tags.
		new Thread() {
			@Override
			public void run() {
				boolean ret = false;
				int port = 0;
				try {
					// dvrInfo.ip holds the port text: "8080" gives 8080, while "70000" or "abc"
					// fall back to 80.
					port = Integer.valueOf(dvrInfo.ip);
					if (port > 65535) {
						port = 80;
					}
				} catch (NumberFormatException e) {
					port = 80;
				}
				if (!dvrInfo.timeText.contains(".")) {
					// not an IP address: de-interleave the characters into the device id and connect through the local port mapping
					char deviceId[] = {dvrInfo.timeText.charAt(0), dvrInfo.timeText.charAt(2), dvrInfo.timeText.charAt(4), dvrInfo.timeText.charAt(6), dvrInfo.timeText.charAt(8), dvrInfo.timeText.charAt(10), dvrInfo.timeText.charAt(11), dvrInfo.timeText.charAt(9), dvrInfo.timeText.charAt(7), dvrInfo.timeText.charAt(5), dvrInfo.timeText.charAt(3), dvrInfo.timeText.charAt(1),};
					// Needs at least 12 characters, or charAt throws. "ABCDEFGHIJKL" becomes
					// "ACEGIKLJHFDB".
					String chmId = new String(deviceId);
					dvrClient.expectedId = chmId;
					portMapper = new PortMapper();
					int dvrPort = portMapper.mapPort(dvrInfo.previewTime, port);
					if (dvrPort > 0) {
						ret = dvrClient.setServer("127.0.0.1", dvrPort, dvrInfo.port, dvrInfo.dvrName);
					} else {
						ret = dvrClient.setServer("127.0.0.1", 80, dvrInfo.port, dvrInfo.dvrName);
					}
				} else {
					ret = dvrClient.setServer(dvrInfo.timeText, port, dvrInfo.port, dvrInfo.dvrName);
				}
				// If setServer refuses the target, message 5 ends the screen. Otherwise connect()
				// starts a sequence whose later steps arrive as SC3, the address for netClient to
				// open, and SC2, ready.
				if (ret == false) {
					if (handler != null) {
						Message msg = handler.obtainMessage(5, null);
						handler.sendMessage(msg);
					}
				} else {
					dvrClient.connect();
				}
			}
		}.start();
	}

	/**
	 * Undoes initSession: it removes every observer registration, unhooks each stage's output and
	 * sets the fields to null. Observer calls that arrive after this see null fields, as the DUFR1
	 * and DNMD1 handlers allow for.
	 */
	void releaseSession() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (toolBar != null) {
			toolBar.removeObserver(this, "TBRC1");
			toolBar.removeObserver(this, "TBPC1");
			toolBar.removeObserver(this, "TBTC1");
			toolBar.removeObserver(this, "TBPC2");
			toolBar.removeObserver(this, "TBCBC1");
			toolBar.removeObserver(this, "TBSS1");
			toolBar.removeObserver(this, "TCOM1");
			toolBar.removeObserver(this, "TCQS1");
			toolBar.removeObserver(this, "onTalk");
			toolBar.removeObserver(this, "onDoorlock");
			toolBar.removeObserver(this, "onExitTalk");
			toolBar.removeObserver(this, "onExit");
			toolBar = null;
		}
		if (talkSession != null) {
			talkSession.stopRecording();
			talkSession.connectOutput(null);
			talkSession = null;
		}
		if (netClient != null) {
			netClient.removeObserver(this, "Net recv fail");
			netClient.removeObserver(this, "Net send fail");
			netClient.removeObserver(this, "Net connect fail");
		}
		// netClient and portMapper are closed on a separate thread, off the main thread. An
		// IOException from close is ignored.
		new Thread() {
			@Override
			public void run() {
				if (netClient != null) {
					try {
						netClient.close();
					} catch (IOException e) {
					}
					netClient.connectOutput(null);
					netClient = null;
				}
				if (portMapper != null) {
					portMapper.close();
					portMapper = null;
				}
			}
		}.start();
		if (netParser != null) {
			netParser.connectOutput(null);
			netParser = null;
		}
		if (dvrClient != null) {
			dvrClient.removeObserver(this, "SC2");
			dvrClient.removeObserver(this, "SC3");
			dvrClient.removeObserver(commandSender, "SC1");
			dvrClient.removeObserver(this, "35SS1");
			dvrClient.removeObserver(this, "35TRA");
			dvrClient.removeObserver(this, "35UDM");
			dvrClient.removeObserver(this, "35DL");
			dvrClient.removeObserver(this, "35EF");
			dvrClient.removeObserver(this, "35REHS");
			dvrClient.removeObserver(this, "35DRC");
			dvrClient.removeObserver(this, "35HC");
			dvrClient.removeObserver(this, "35DAS");
			dvrClient.removeObserver(this, "35MSC");
			dvrClient.removeObserver(this, "35SSC");
			dvrClient.removeObserver(this, "35WM");
			dvrClient.removeObserver(this, "35DBS");
			dvrClient.removeObserver(this, "35VT");
			dvrClient.removeObserver(this, "35SS2");
			dvrClient.removeObserver(this, "SC4");
			dvrClient.removeObserver(this, "35SPA");
			// The decoder is taken off dvrClient before disconnect, and its threads are stopped
			// just below.
			dvrClient.removePin(videoDecoder, true);
			dvrClient.disconnect();
			dvrClient = null;
		}
		if (commandSender != null) {
			commandSender.connectOutput(null);
			commandSender = null;
		}
		if (videoDecoder != null) {
			videoDecoder.audioManager = null;
			videoDecoder.removeObserver(this, "DNMD1");
			videoDecoder.removeObserver(this, "DSME1");
			videoDecoder.removeObserver(this, "DUFR1");
			videoDecoder.stopThreads();
			videoDecoder = null;
		}
		if (talkSession != null) {
			synchronized (talkSession) {
				talkSession.stopRecording();
				talkSession.connectOutput(null);
			}
			talkSession = null;
		}
		if (monthView != null) {
			monthView.removeObserver(this, "Select month");
			monthView.removeObserver(this, "Select day");
			monthView.removeObserver(this, "Select time");
			monthView = null;
		}
	}

	/**
	 * Cancelling the connecting dialog clears modeAutoConnect and closes the screen.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).commit();
		finish();
	}

	/**
	 * Only reapplies the layout once a session exists (toolBar not null). The margin math matches
	 * initSession.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		if (toolBar != null) {
			toolBar.setLayoutMode(orientation);
			// Fix 16:9 ratio, so we need to add some L/R margin values.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoDecoder.getLayoutParams();
			if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
				SharedPreferences fixRatio = getSharedPreferences("fixRatio", Context.MODE_PRIVATE);
				if (!fixRatio.contains("fixRatio")) {
					fixRatio.edit().putBoolean("fixRatio", true).apply();
				}
				if (fixRatio.getBoolean("fixRatio", true)) {
                    WindowMetrics defaultDisplaySize = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(this);
                    int videoLandScapeViewHeight = defaultDisplaySize.getBounds().height();
                    int videoLandScapeViewWidth169 = videoLandScapeViewHeight * 16 / 9;
                    int videoLandScapeViewWidth = defaultDisplaySize.getBounds().width();
					if (videoLandScapeViewWidth > videoLandScapeViewWidth169) {
						int margin = (videoLandScapeViewWidth - videoLandScapeViewWidth169) / 2;
						lp.leftMargin = margin;
						lp.rightMargin = margin;
					horizontalMargin = margin;
					}
				} else {
					lp.leftMargin = 0;
					lp.rightMargin = 0;
			horizontalMargin = 0;
				}
			} else {
				lp.leftMargin = 0;
				lp.rightMargin = 0;
		horizontalMargin = 0;
			}
			videoDecoder.setLayoutParams(lp);
		}
	}

	/**
	 * Accepts two launch forms. A DVRInfo JSON extra describes the target directly; otherwise
	 * DeviceIndex names a DvrDatabase row, with optional event keys. Any launch that cannot be
	 * read finishes at once, before the handler exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		VersionedFullScreenSwitch.newInstance().toggleFullScreen(this, true);
		Log.d("DecoderActivity", "Decoder onCreate");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Intent launchIntent = getIntent();
		if (launchIntent == null) {
			finish();
			return;
		}
		Bundle bundleData = launchIntent.getExtras();
		if (bundleData == null) {
			Log.d("DecoderActivity", "DecoderActivity intent with no bundleData");
			finish();
			return;
		}
		if (bundleData.containsKey("DVRInfo")) {
			try {
				JSONObject result = new JSONObject(bundleData.getString("DVRInfo"));
				// B equal to 1 marks the string entries of D as Base64. The ints at positions 2
				// and 3 are always plain.
				boolean base64Encoded = result.has("B") && (result.getInt("B") == 1);
				dvrInfo = new MessageRecord();
				context = this;
				dvrInfo.id = -1;
				this.ensureHandler();
				// The intent's extras are cleared once the handler exists, so the launch data
				// stays only in fields.
				launchIntent.replaceExtras((Bundle) null);
				JSONArray jsonArray = result.getJSONArray("D");
				if (base64Encoded) {
					dvrInfo.message = new String(Base64.decode(jsonArray.getString(0), Base64.DEFAULT));
					dvrInfo.timeText = new String(Base64.decode(jsonArray.getString(1), Base64.DEFAULT));
					dvrInfo.ip = String.valueOf(jsonArray.getInt(2));
					dvrInfo.port = new String(Base64.decode(jsonArray.getString(4), Base64.DEFAULT));
					dvrInfo.dvrName = new String(Base64.decode(jsonArray.getString(5), Base64.DEFAULT));
				} else {
					dvrInfo.message = jsonArray.getString(0);
					dvrInfo.timeText = jsonArray.getString(1);
					dvrInfo.ip = String.valueOf(jsonArray.getInt(2));
					dvrInfo.port = jsonArray.getString(4);
					dvrInfo.dvrName = jsonArray.getString(5);
				}
				startChannel = jsonArray.getInt(3);
				dvrInfo.type = 0;
				showAllChannel = false;
				// A JSON launch is always direct. It opens in event playback only when EventTime
				// is present and not 0.
				directConnect = true;
				eventMode = true;
				doorbellEvent = false;
				eventTime = bundleData.getInt("EventTime", 0);
				if (eventTime == 0) {
					eventMode = false;
				}
				eventChannel = startChannel;
				messageIndex = 0;
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
				return;
			}
			scaleDetector = VersionedGestureDetector.newInstance(DecoderActivity.this, new ScaleGestureListener());
			gestureDetector = new GestureDetector(new FlingGestureListener());
			gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
			connectingDialog = ProgressDialog.show(this, getString(R.string.Connecting_Title), getString(R.string.Register_Dvr_Pushnotify_Message), true, true, this);
			connectingDialog.setCanceledOnTouchOutside(false);
			audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
			return;
		}
		long id = bundleData.getLong("DeviceIndex");
		DvrDatabase dvrDB = new DvrDatabase(this);
		Cursor cursor = dvrDB.getDvr(id);
		// With all three event keys, EventType 4 means a doorbell session and any other type means
		// event playback. These flags are set before it is known that the row exists.
		if (bundleData.containsKey("EventTime") && bundleData.containsKey("EventChannel") && bundleData.containsKey("MessageIndex")) {
			if (bundleData.getInt("EventType") == 4) {
				eventMode = false;
				doorbellEvent = true;
			} else {
				eventMode = true;
				doorbellEvent = false;
			}
			eventTime = bundleData.getInt("EventTime");
			eventChannel = bundleData.getInt("EventChannel");
			messageIndex = bundleData.getLong("MessageIndex", 0);
		} else {
			eventMode = false;
		}
		// An unknown row clears modeAutoConnect and closes the screen before the handler is made.
		if (cursor.getCount() == 0) {
			this.getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).apply();
			cursor.close();
			dvrDB.close();
			this.finish();
			return;
		} else {
			this.ensureHandler();
			launchIntent.replaceExtras((Bundle) null);
			dvrInfo = new MessageRecord();
			context = this;
			dvrInfo.id = id;
			if (cursor.moveToFirst()) {
				dvrInfo.message = cursor.getString(cursor.getColumnIndex("Name"));
				dvrInfo.timeText = cursor.getString(cursor.getColumnIndex("Address"));
				dvrInfo.ip = cursor.getString(cursor.getColumnIndex("Port"));
				dvrInfo.port = cursor.getString(cursor.getColumnIndex("UserName"));
				dvrInfo.dvrName = cursor.getString(cursor.getColumnIndex("Password"));
				// ShowAllChannel is kept in dvrInfo.type as well as in showAllChannel.
				dvrInfo.type = cursor.getInt(cursor.getColumnIndex("ShowAllChannel"));
				showAllChannel = (dvrInfo.type == 0 ? false : true);
			}
		}
		cursor.close();
		dvrDB.close();
		scaleDetector = VersionedGestureDetector.newInstance(DecoderActivity.this, new ScaleGestureListener());
		gestureDetector = new GestureDetector(new FlingGestureListener());
		gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
		connectingDialog = ProgressDialog.show(this, getString(R.string.Connecting_Title), getString(R.string.Register_Dvr_Pushnotify_Message), true, true, this);
		connectingDialog.setCanceledOnTouchOutside(false);
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
	}

	/**
	 * Back steps out one level by screenState. Returning false without calling super stops the
	 * default back handling, so the screen stays open. On the live screen it sends 35RTR2 with
	 * 0x01, clears modeAutoConnect and sets RESULT_OK, then lets super close the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final SharedPreferences clientSettings = getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (screenState) {
				case 0x00: {
					MediaPayload payload = new MediaPayload();
					payload.argument = (byte) 0x01;
					payload.command = "35RTR2";
					dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
					talkActive = false;
					clientSettings.edit().putBoolean("modeAutoConnect", false).commit();
					setResult(RESULT_OK);
					break;
				}
				case 0x01: {
					screenState = 0x00;
					setContentView(toolBar);
					// Leaving the calendar resends the live mask that menu command 4 had cleared.
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					dvrClient.sendMode((byte) 1);
					return false;
				}
				case 0x04:
				case 0x09: {
					screenState = 0x00;
					setContentView(toolBar);
					dvrClient.sendMode((byte) 1);
					return false;
				}
				case 0x05:
				case 0x06:
				case 0x07:
				case 0x08: {
					// The four sub-setting screens go back to the setup menu, screen 4.
					screenState = 0x04;
					setContentView(setupView);
					View setupRoot = findViewById(R.id.layoutRoot);
					if (setupRoot != null) {
						ViewCompat.setOnApplyWindowInsetsListener(setupRoot, (v, insets) -> {
							applyInsets(v);
							return WindowInsetsCompat.CONSUMED;
						});
					}
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Item ids come from onPrepareOptionsMenu and perform the same actions as dispatchMenuCommand
	 * codes 1 to 8.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				if (handler != null) {
					Message msg = handler.obtainMessage(1, null);
					handler.sendMessage(msg);
				}
				break;
			}
			case 2: {
				if (handler != null) {
					Message msg = handler.obtainMessage(6, null);
					handler.sendMessage(msg);
				}
				break;
			}
			case 3: {
				if (handler != null) {
					MediaPayload payload = new MediaPayload();
					CHMMediaData data = new CHMMediaData();
					payload.command = "35QPT";
					payload.argument = videoDecoder.currentPage;
					data._ID = 0;
					data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
					data._Tag = "35C";
					data._Data = payload;
					dvrClient.putData(data);
					handler.sendMessage(handler.obtainMessage(9, null));
				}
				break;
			}
			case 4: {
				if (handler != null) {
					this.applyChannelMask(0, 0, false, videoDecoder.singleChannel, false);
					dvrClient.sendMode((byte) 0);
					handler.sendMessage(handler.obtainMessage(11, null));
				}
				break;
			}
			case 5: {
				videoDecoder.singleChannel = false;
				videoDecoder.splitMode = 2;
				videoDecoder.currentPage /= 4;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(2, null));
				}
				break;
			}
			case 6: {
				videoDecoder.singleChannel = false;
				videoDecoder.splitMode = 3;
				videoDecoder.currentPage /= 9;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(2, null));
				}
				break;
			}
			case 7: {
				videoDecoder.singleChannel = false;
				videoDecoder.splitMode = 4;
				videoDecoder.currentPage /= 16;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(2, null));
				}
				break;
			}
			case 8: {
				MediaPayload payload = new MediaPayload();
				CHMMediaData data = new CHMMediaData();
				payload.command = "35QAD";
				payload.argument = null;
				data._ID = 0;
				data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
				data._Tag = "35C";
				data._Data = payload;
				dvrClient.putData(data);
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(15, null));
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both groups are removed and rebuilt on every opening, so items follow the current channel
	 * and playback state. Before the session exists only the quality item appears.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (videoDecoder != null) {
			//Normal Menu
			menu.removeGroup(0);
			menu.removeGroup(1);
			if (!videoDecoder.notifyEnabled) {
				if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
					if (videoDecoder.singleChannel) {
						menu.add(0, 1, 0, R.string.HQLQ);
					}
				} else {
					menu.add(0, 1, 0, R.string.HQLQ);
				}
				menu.add(0, 2, 1, R.string.MenuSoundMode);
				if (dvrClient.getCapability("PBP1", 0) != 0) {
					menu.add(0, 4, 2, R.string.PlayFile);
				}
				if (videoDecoder.singleChannel) {
					if ((dvrClient.getCapability("RP04", videoDecoder.currentPage) != 0) || (dvrClient.coaxPtzFlags[videoDecoder.currentPage] != 0)) {
						menu.add(0, 3, 3, R.string.PTZ);
					}
				}
			} else {
				if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
					if (videoDecoder.singleChannel) {
						menu.add(0, 1, 0, R.string.HQLQ);
					}
				}
				menu.add(0, 2, 1, R.string.MenuSoundMode);
			}
			//Super User Menu
			if (dvrClient.versionBuild >= 0x47) {
				if (dvrClient.getCapability("PESP1", 0) != 0) {
					menu.add(1, 8, 7, R.string.DVR_Setting);
				}
			}
			menu.add(1, 5, 4, "4CH");
			if (videoDecoder.channelCount > 4) {
				menu.add(1, 6, 5, "9CH");
			}
			if (videoDecoder.channelCount > 8) {
				menu.add(1, 7, 6, "16CH");
			}
		} else {
			menu.removeGroup(0);
			menu.removeGroup(1);
			menu.add(0, 1, 0, R.string.HQLQ);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each start gets a new checker and a cleared door-lock buffer. Message 23 then runs the check
	 * that leads to initSession.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		doorLockStatus.data = new byte[64];
		getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE).edit().putBoolean("modeAutoConnect", true).apply();
		p2pChecker = new CHMP2PChecker();
		p2pChecker.addObserver(this, "PEQS");
		p2pChecker.addObserver(this, "PETI");
		if (handler != null) {
			Message msg = handler.obtainMessage(23, null);
			handler.sendMessage(msg);
		}
		IntentFilter filter = new IntentFilter("tw.com.ixvatia.androidviewer.DOORBELL");
		doorBellReceiver = new OnDoorBellEventReceiver();
		this.registerReceiver(doorBellReceiver, filter);
	}

	/**
	 * Stopping releases the session and finishes, so the screen never resumes an old connection.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.releaseSession();
		this.unregisterReceiver(doorBellReceiver);
		if (p2pChecker != null) {
			p2pChecker.removeObserver(this, "PEQS");
			p2pChecker.removeObserver(this, "PETI");
		}
		if (connectingDialog != null) {
			connectingDialog.dismiss();
		}
		connectingDialog = null;
		Log.d("DecoderActivity", "Decoder onStop");
		finish();
	}

	/**
	 * Pinch and pan only work in single-channel view. While zoomed, a drag moves the pan point
	 * against the finger: panX 300 with a 50 px move right becomes 250, clamped to the view size.
	 * Moves of 2 px or less are ignored. Every event then goes on to the fling and double-tap
	 * detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (videoDecoder != null && videoDecoder.singleChannel) {
			this.scaleDetector.onTouchEvent(event);
			if (this.scaleDetector.isInProgress()) {
				return true;
			}
			if (videoDecoder.zoom > 1.0f) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						touchLastX = (int) event.getX();
						touchLastY = (int) event.getY();
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if (videoDecoder != null && videoDecoder.singleChannel) {
							if (Math.abs((int) (event.getX() - touchLastX)) > 2 || Math.abs((int) (event.getY() - touchLastY)) > 2) {
								videoDecoder.panX = Math.min(videoDecoder.getWidth(), Math.max(0, videoDecoder.panX - (int) (event.getX() - touchLastX)));
								videoDecoder.panY = Math.min(videoDecoder.getHeight(), Math.max(0, videoDecoder.panY - (int) (event.getY() - touchLastY)));
								touchLastX = (int) event.getX();
								touchLastY = (int) event.getY();
								videoDecoder.renderToSurface();
							}
						}
						break;
					}
				}
			} else {
				videoDecoder.panX = 0;
				videoDecoder.panY = 0;
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Every receiver this activity registers, the doorbell one included, is registered as not
	 * exported, so broadcasts from other apps do not reach it.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void update(final IObservable target, String tag, Object arg) {
		if (tag.equals("SC2")) {
			if (target == dvrClient) {
				if (target == null) {
					return;
				}
				// SC2 means dvrClient is ready. The decoder gets the channel and audio counts and
				// starts its threads before any mask is sent.
				connectingDialog.dismiss();
				connectingDialog = null;
				videoDecoder.initialized = dvrClient.isReady();
				videoDecoder.channelCount = dvrClient.getChannelCount();
				videoDecoder.audioChannelCount = dvrClient.getAudioChannelCount();
				videoDecoder.startThreads();
				// A session opened from a logged message rewrites that message row with its own
				// values and 0 as the last argument.
				if (messageIndex != 0) {
					MessageLogDatabase db = new MessageLogDatabase(this);
					Cursor cursor = db.queryMessageById(messageIndex);
					if (cursor.moveToFirst()) {
						db.updateMessage(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("Message")), cursor.getLong(cursor.getColumnIndex("Time")), cursor.getInt(cursor.getColumnIndex("Type")), cursor.getInt(cursor.getColumnIndex("DvrIdx")), cursor.getString(cursor.getColumnIndex("TimeText")), cursor.getInt(cursor.getColumnIndex("PreviewTime")), cursor.getInt(cursor.getColumnIndex("Channel")), cursor.getString(cursor.getColumnIndex("IP")), cursor.getString(cursor.getColumnIndex("Port")), 0);
					}
					cursor.close();
					db.close();
				}
				// Only the first four relay states are sent with message 8, taken from RP02 bits 0
				// to 3. All are off when RP01 is 0.
				if (dvrClient.getCapability("RP01", 0) == 0) {
					boolean relayStates[] = {false, false, false, false};
					if (handler != null) {
						Message msg = handler.obtainMessage(8, relayStates);
						handler.sendMessage(msg);
					}
				} else {
					boolean relayStates[] = {false, false, false, false};
					int relay = dvrClient.getCapability("RP02", 0);
					for (int i = 0; i < 4; i++) {
						if (((relay >> i) & 0x01) == 0x01) {
							relayStates[i] = true;
						} else {
							relayStates[i] = false;
						}
					}
					if (handler != null) {
						Message msg = handler.obtainMessage(8, relayStates);
						handler.sendMessage(msg);
					}
				}
				if (eventMode) {
					dvrClient.applySettings(0, 0, 0, 0);
					if (handler != null) {
						Message msg = handler.obtainMessage(14, null);
						handler.sendMessage(msg);
					}
				} else if (doorbellEvent) {
					if (dvrClient.getCapability("PCP1", 0) == 0) {
						this.applyChannelMask(0, 0, false, true, false);
					} else {
						videoDecoder.setPage(eventChannel, true);
						videoDecoder.singleChannel = true;
						videoDecoder.highQuality = true;
						videoDecoder.setAudioEnable(true);
						videoDecoder.selectedAudio = eventChannel;
						videoDecoder.defaultAudio = false;
						this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
						if (handler != null) {
							Message msg = handler.obtainMessage(27, null);
							handler.sendMessage(msg);
							Message msg2 = handler.obtainMessage(25, null);
							handler.sendMessage(msg2);
						}
					}
				} else {
					if (showAllChannel) {
						// Counts other than 4, 8 and 16 keep the current split size.
						if (videoDecoder.channelCount == 4) {
							videoDecoder.splitMode = 2;
						} else if (videoDecoder.channelCount == 8) {
							videoDecoder.splitMode = 3;
						} else if (videoDecoder.channelCount == 16) {
							videoDecoder.splitMode = 4;
						}
						if (videoDecoder.splitMode == 2) {
							dvrClient.applySettings(0xF0000 << (videoDecoder.currentPage * 4), 0, 1, 0);
						} else if (videoDecoder.splitMode == 3) {
							dvrClient.applySettings(0x1FF0000 << (videoDecoder.currentPage * 8), 0, 1, 0);
						} else if (videoDecoder.splitMode == 4) {
							dvrClient.applySettings(0xFFFF0000, 0, 1, 0);
						}
					} else {
						// With capability PCP1, the first set bit picks the starting 2x2 page:
						// mask 0x30 has bit 4 first, which is page 1. A direct launch opens
						// startChannel alone in high quality without audio.
						int channelMask = dvrClient.getCapability("PCP1", 0);
						if (channelMask != 0) {
							videoDecoder.currentPage = 0;
							for (int i = 0; i < videoDecoder.channelCount; i++) {
								if (((1 << i) & channelMask) != 0) {
									videoDecoder.currentPage = i / 4;
									break;
								}
							}
							if (!directConnect) {
								this.applyChannelMask(videoDecoder.currentPage, 0, false, false, false);
							} else {
								videoDecoder.setPage(startChannel, true);
								videoDecoder.singleChannel = true;
								videoDecoder.highQuality = true;
								videoDecoder.setAudioEnable(false);
								videoDecoder.selectedAudio = startChannel;
								videoDecoder.defaultAudio = false;
								this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
							}
						} else {
							this.applyChannelMask(0, 0, false, false, false);
						}
					}
				}
				initialized = true;
				// warn about weak default passwords of the admin account
				if (dvrClient.versionBuild > 0x46) {
					if (dvrInfo.port.equalsIgnoreCase("admin")) {
						if (dvrInfo.dvrName.equals("7") || dvrInfo.dvrName.equals("1234") || dvrInfo.dvrName.equals("12345") || dvrInfo.dvrName.equals("123456")) {
							if (handler != null) {
								Message msg = handler.obtainMessage(32, null);
								handler.sendMessage(msg);
							}
						}
					}
				}
				Log.i("aDvrViewer", "DVR initial complete!");
			}
		} else if (tag.equals("35SPA")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(34, arg);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("SC4")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(31, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("onTalk")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(27, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("onDoorlock")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(28, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("onExit")) {
			getSharedPreferences("ClientParameter", Activity.MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).commit();
			this.onBackPressed();
		} else if (tag.equals("onExitTalk")) {
			if (dvrClient != null) {
				MediaPayload payload = new MediaPayload();
				payload.argument = (byte) 0x01;
				payload.command = "35RTR2";
				dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
				talkActive = false;
			}
		} else if (tag.equals("PEQS")) {
			// Stored before message 0 so initSession can pass it to mapPort.
			dvrInfo.previewTime = (String) arg;
			if (handler != null) {
				Message msg = handler.obtainMessage(0, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("PETI")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(0, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35WM")) {
			if (handler != null) {
				// Like the Net failure tags, this clears the stored P2P key for database entries
				// before message 5.
				if (!directConnect) {
					DvrDatabase dvr = new DvrDatabase(this);
					dvr.setP2PKey(dvrInfo.id, "", 0, 0);
					dvr.close();
				}
				Message msg = handler.obtainMessage(5, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35HC")) {
			// The bit 0x400000 of these flags is what applyChannelMask, the menus and playback
			// test.
			videoDecoder.capabilityFlags = (Integer) arg;
		} else if (tag.equals("35DRC")) {
			// Ignored during playback. Otherwise the live mask is resent and the view redrawn.
			if (videoDecoder.notifyEnabled) {
				return;
			}
			this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
			videoDecoder.requestRedraw();
		} else if (tag.equals("35DAS")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(20, arg);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35MSC")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(21, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35SSC")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(22, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35REHS")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(16, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("SC3")) {
			if (target == dvrClient) {
				if (target == null) {
					return;
				}
				Log.i("aDvrViewer", "DVR request to connect!");
				if (arg != null) {
					if (netClient != null) {
						try {
							// The argument is the address to open. Any exception from connect ends
							// the screen through message 5.
							netClient.connect((InetSocketAddress) arg);
						} catch (Exception e2) {
							if (handler != null) {
								Message msg = handler.obtainMessage(5, null);
								handler.sendMessage(msg);
							}
						}
					}
				}
			}
		} else if (tag.equals("35SS1")) {
			PacketFlags packet = (PacketFlags) arg;
			if (handler != null) {
				Message msg = handler.obtainMessage(7, packet);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35SS2")) {
			RelayStatus status = (RelayStatus) arg;
			if (handler != null) {
				Message msg = handler.obtainMessage(30, status);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35VT")) {
			videoDecoder.channelNames = (String[]) arg;
		} else if (tag.equals("35DBS")) {
			// The object is replaced whole, and message 29 redraws lock and door state for the
			// selected audio channel.
			doorLockStatus = (ChannelStatus) arg;
			if (handler != null) {
				Message msg = handler.obtainMessage(29, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35TRA")) {
			// Success is used only while talkActive is set. One recorder is made on first use and
			// reused after; its output goes into dvrClient.
			if (arg == Boolean.TRUE) {
				if (talkActive == false) {
					return;
				}
				if (dvrClient != null) {
					if (talkSession == null) {
						talkSession = new AudioRecorder();
						talkSession.connectOutput(dvrClient);
						talkSession.startRecording();
					} else {
						synchronized (talkSession) {
							talkSession.connectOutput(dvrClient);
							talkSession.startRecording();
						}
					}
					videoDecoder.talking = true;
				}
				Log.i("aDvrViewer", "DVR request talking ring success!");
			} else {
				Log.i("aDvrViewer", "DVR request talking ring fail!");
				if (handler != null) {
					Message msg = handler.obtainMessage(10, null);
					handler.sendMessage(msg);
				}
			}
		} else if (tag.equals("Net send fail")) {
			if (handler != null) {
				if (!directConnect) {
					DvrDatabase dvr = new DvrDatabase(this);
					dvr.setP2PKey(dvrInfo.id, "", 0, 0);
					dvr.close();
				}
				Message msg = handler.obtainMessage(5, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("Net recv fail")) {
			if (handler != null) {
				if (!directConnect) {
					DvrDatabase dvr = new DvrDatabase(this);
					dvr.setP2PKey(dvrInfo.id, "", 0, 0);
					dvr.close();
				}
				Message msg = handler.obtainMessage(5, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("Net connect fail")) {
			if (handler != null) {
				if (!directConnect) {
					DvrDatabase dvr = new DvrDatabase(this);
					dvr.setP2PKey(dvrInfo.id, "", 0, 0);
					dvr.close();
				}
				Message msg = handler.obtainMessage(5, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("TBRC1")) {
			// The toolbar's relay argument is sent unchanged as 35R1.
			if (dvrClient != null) {
				MediaPayload payload = new MediaPayload();
				CHMMediaData data = new CHMMediaData();
				payload.command = "35R1";
				payload.argument = arg;
				data._ID = 0;
				data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
				data._Tag = "35C";
				data._Data = payload;
				dvrClient.putData(data);
			}
		} else if (tag.equals("TBPC1")) {
			// PTZ moves are ignored in split view. The 5-byte argument is the channel followed by
			// the toolbar's four bytes: channel 2 with {a,b,c,d} becomes {2,a,b,c,d}.
			if (dvrClient != null) {
				if (!videoDecoder.singleChannel) {
					return;
				}
				MediaPayload payload = new MediaPayload();
				CHMMediaData data = new CHMMediaData();
				byte[] buffer = new byte[5];
				payload.command = "35P1";
				payload.argument = buffer;
				System.arraycopy((byte[]) arg, 0, buffer, 1, 4);
				buffer[0] = videoDecoder.currentPage.byteValue();
				data._ID = 0;
				data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Command;
				data._Tag = "35C";
				data._Data = payload;
				dvrClient.putData(data);
			}
		} else if (tag.equals("DSME1")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(17, arg);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("DUFR1")) {
			// The decode thread reports these until releaseSession stops it, after the session's
			// parts are gone; a throw here would end that thread before stopThreads sees it stop.
			DvrMediaFilter client = dvrClient;
			if (client == null) {
				return;
			}
			client.updateFrameSkip(false, videoDecoder.highQuality, videoDecoder.singleChannel, videoDecoder.currentPage, videoDecoder.splitMode, (Integer) arg);
			videoDecoder.frameSkipMode = client.getFrameSkipState();
		} else if (tag.equals("DNMD1")) {
			// Fields are copied to locals so a release on another thread cannot null them between
			// the check and the use. State 0x03 is not reported.
			CHMDVRToolBar bar = toolBar;
			MediaQueueFilter sender = commandSender;
			if (bar == null || sender == null) {
				return;
			}
			byte state = bar.getPlaybackState();
			if (state != 0x03) {
				sender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0x7969, state, (byte) 0, 0, null));
			}
		} else if (tag.equals("Select month")) {
			// A chosen month clears the marked days and queues the 0x6969 command with that
			// month's time in seconds.
			Date dt = (Date) arg;
			monthView.setDayMask(0);
			setContentView(monthView);
			screenState = 0x01;
			commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0x6969, (byte) 0, (byte) 0, (int) (dt.getTime() / 1000), null));
		} else if (tag.equals("Select day")) {
			// A chosen day is sent as 35QDR with the month view's argument.
			MediaPayload payload = new MediaPayload();
			payload.argument = arg;
			payload.command = "35QDR";
			dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
		} else if (tag.equals("Select time")) {
			setContentView(toolBar);
			screenState = 0x00;
			// The cancel label returns to live with the live mask and mode 1. Any other value
			// starts playback at getSelectTime in seconds, after the decoder queues are flushed
			// and the 0xa7a7 command is sent.
			if (arg.equals(getString(android.R.string.cancel))) {
				this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
				videoDecoder.showPageToast();
				dvrClient.sendMode((byte) 1);
				return;
			}
			if (videoDecoder != null) {
				videoDecoder.jobFinished = false;
				videoDecoder.notifyEnabled = true;
			}
			if (toolBar != null) {
				dvrClient.sendMode((byte) 2);
				DataHeader hdr = new DataHeader();
				hdr.typeCode = 0;
				hdr.seqNo = 0;
				hdr.timeLow = monthView.getSelectTime() / 1000L;
				hdr.timeHigh = 0L;
				if ((videoDecoder.capabilityFlags & 0x400000) != 0) {
					if (!videoDecoder.singleChannel) {
						videoDecoder.singleChannel = true;
						videoDecoder.currentPage = videoDecoder.currentPage * videoDecoder.splitMode * videoDecoder.splitMode;
					}
				} else {
					videoDecoder.highQuality = true;
				}
				this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
				videoDecoder.showPageToast();
				videoDecoder.flushQueues(true);
				commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0xa7a7, (byte) 0, (byte) 0, 0, null));
				toolBar.startPlayback(hdr);
			}
		} else if (tag.equals("35UDM")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(12, arg);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35DL")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(13, arg);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("35EF")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(35, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("TBCBC1")) {
			// Flushes the decoder queues and sends the 0xa7a7 command.
			videoDecoder.flushQueues(true);
			commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0xa7a7, (byte) 0, (byte) 0, 0, null));
		} else if (tag.equals("TCQS1")) {
			toolBar.channel = videoDecoder.getSearchTime();
		} else if (tag.equals("TBPC2")) {
			// The 13-byte form carries 12 data bytes and the speed in byte 12; the short form
			// carries the speed in byte 0. Speed 3 ends playback. Above 5 selects playbackMode 1.
			// Speed 1 selects mode 2 and sets pending, and in the long form byte 12 is sent as 0.
			// Any other speed selects mode 0.
			byte[] args = (byte[]) arg;
			if (args.length == 13) {
				videoDecoder.speedLevel = args[12];
				if (videoDecoder.speedLevel == 0x03) {
					videoDecoder.flushQueues(true);
					commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0xa7a7, (byte) 0, (byte) 0, 0, null));
					videoDecoder.playbackMode = 0x00;
					videoDecoder.speedLevel = 0x01;
					videoDecoder.notifyEnabled = false;
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					// In the long form, ending playback of an event session closes the screen.
					if (eventMode) {
						finish();
						return;
					}
					videoDecoder.showPageToast();
					dvrClient.sendMode((byte) 1);
					return;
				} else if (videoDecoder.speedLevel > 0x05) {
					videoDecoder.playbackMode = 0x01;
				} else if (videoDecoder.speedLevel == 0x01) {
					args[12] = 0;
					videoDecoder.playbackMode = 0x02;
					videoDecoder.pending = true;
				} else {
					videoDecoder.playbackMode = 0x00;
				}
				commandSender.update(null, "SC1", PacketUtils.buildCommandPacketRange((short) 0x7969, args[12], (byte) 0, 0, args, 0, 12));
			} else {
				if (args[0] == 0x03) {
					videoDecoder.flushQueues(true);
					commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0xa7a7, (byte) 0, (byte) 0, 0, null));
					videoDecoder.playbackMode = 0x00;
					videoDecoder.speedLevel = 0x01;
					videoDecoder.notifyEnabled = false;
					this.applyChannelMask(videoDecoder.currentPage, videoDecoder.getSelectedAudio(), videoDecoder.isAudioEnabled(), videoDecoder.singleChannel, videoDecoder.highQuality);
					// In the short form, event sessions return to live. Other sessions switch to
					// mode 0 and reopen the calendar through message 26.
					if (eventMode) {
						videoDecoder.showPageToast();
						dvrClient.sendMode((byte) 1);
						return;
					}
					dvrClient.sendMode((byte) 0);
					handler.sendMessage(handler.obtainMessage(26, null));
					return;
				}
				videoDecoder.speedLevel = args[0];
				if (videoDecoder.speedLevel > 0x05) {
					videoDecoder.playbackMode = 0x01;
				} else if (videoDecoder.speedLevel == 0x01) {
					videoDecoder.playbackMode = 0x02;
					videoDecoder.pending = true;
				} else {
					videoDecoder.playbackMode = 0x00;
				}
				commandSender.update(null, "SC1", PacketUtils.buildCommandPacket((short) 0x7969, args[0], (byte) 0, 0, null));
			}
		} else if (tag.equals("TCOM1")) {
			if (handler != null) {
				Message msg = handler.obtainMessage(19, null);
				handler.sendMessage(msg);
			}
		} else if (tag.equals("TBSS1")) {
			if (videoDecoder == null) {
				return;
			}
			// Sets snapshotPending on the decoder. Its DSME1 result later posts message 17.
			videoDecoder.snapshotPending = true;
		} else if (tag.equals("TBTC1")) {
			// 0 stops talking: the recorder stops and is unhooked, then 35RTR2 is sent with 0x1e
			// for doorbell sessions or 0x01 otherwise.
			if ((Integer) arg == 0) {
				if (talkSession != null) {
					synchronized (talkSession) {
						talkSession.stopRecording();
						talkSession.connectOutput(null);
						videoDecoder.talking = false;
					}
				}
				if (dvrClient != null) {
					MediaPayload payload = new MediaPayload();
					if (doorbellEvent) {
						payload.argument = (byte) 0x1e;
					} else {
						payload.argument = (byte) 0x01;
					}
					payload.command = "35RTR2";
					dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
					talkActive = false;
				}
			} else {
				if (dvrClient != null) {
					MediaPayload payload = new MediaPayload();
					if (doorbellEvent) {
						payload.argument = (byte) 0x1e;
					} else {
						payload.argument = (byte) 0x0a;
					}
					payload.command = "35RTR1";
					// talkActive is set before the 35RTR1 request goes out, so a 35TRA success
					// reply is accepted.
					talkActive = true;
					dvrClient.putData(new CHMMediaData(0, "35C", IHMMediaFilter.EnumIHMMediaFilterDataType.Command, payload));
				}
			}
		}
	}
}
