/*
 * Screen for editing one push-notification filter. onCreate decodes the filter's packed integers
 * from the launching intent into a start and end time, seven weekday toggles, and motion,
 * video-loss and sensor checkboxes for 16 channels. The user edits these through time pickers,
 * tappable weekday views and the checkboxes. OK packs them back into a 20-byte little-endian block
 * and returns it with the same filter index as the activity result. While started, the screen also
 * listens for a doorbell broadcast, passes it through a handler, and shows a dialog that can open
 * DecoderActivity with the event data.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DvrNotifyConfigActivity extends Activity implements View.OnClickListener {
    /**
     * Index i maps to the view weekDay(i+1) and to bit 22+i of the event word; the all-true
     * defaults are overwritten in onCreate.
     */
    boolean[] weekDayEnabled = {true, true, true, true, true, true, true};
    /**
     * Read from the launching intent and returned unchanged with the result, so the caller can
     * tell which filter was edited.
     */
    int filterIndex = 0;
    private OnDoorBellEventReceiver doorbellReceiver = null;
    /**
     * At most one doorbell dialog is kept; a new doorbell dismisses the previous one before
     * showing its own.
     */
    AlertDialog doorbellDialog = null;
    /**
     * Latest doorbell extras; the dialog's OK button reads this field when clicked, so it forwards
     * the most recent event.
     */
    Bundle doorbellBundle = null;
    /**
     * Hours come from the pickers as 0–23 and minutes as 0–59, which fit the 5-bit and 6-bit
     * fields they are packed into.
     */
    int startHour = 0;
    int startMinute = 0;
    int endHour = 0;
    int endMinute = 0;
    /**
     * Created in onCreate; the receiver drops broadcasts while this is null.
     */
    private DoorbellHandler handler = null;

    /**
     * Pads the view by the system-bar insets read from the root window, keeping content clear of
     * the status and navigation bars.
     */
    private void applyWindowInsets(View view) {
        if (view != null) {
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(view);

            if (windowInsets != null) {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }

        }
    }

    private void handleDoorbellMessage(Message msg) {
        Bundle b;
        // Only message code 1 carrying a Bundle with all six keys is handled; anything else leaves
        // the current dialog as it is.
        if (msg.what == 1 && msg.obj != null && (b = (Bundle) msg.obj) != null && b.containsKey("DeviceIndex") && b.containsKey("EventTime") && b.containsKey("EventChannel") && b.containsKey("MessageIndex") && b.containsKey("EventType") && b.containsKey("MESSAGE")) {
            if (this.doorbellDialog != null) {
                this.doorbellDialog.dismiss();
                this.doorbellDialog = null;
            }

            this.doorbellBundle = b;
            // OK opens DecoderActivity with the stored bundle as its extras; the negative button
            // only closes the dialog.
            this.doorbellDialog = new AlertDialog.Builder(this).setTitle(DvrNotifyConfigActivity.this.getString(R.string.DoorbellTitle)).setMessage(b.getString("MESSAGE")).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("DvrNotifyConfigActivity", DvrNotifyConfigActivity.this.doorbellBundle.getString("MESSAGE"));
                    Intent i = new Intent();
                    i.setClass(DvrNotifyConfigActivity.this, DecoderActivity.class);
                    i.putExtras(DvrNotifyConfigActivity.this.doorbellBundle);
                    DvrNotifyConfigActivity.this.startActivity(i);
                }
            }).setNegativeButton(android.R.string.no, null).create();
            this.doorbellDialog.show();
        }

    }

    private void ensureHandler() {
        if (this.handler == null) {
            this.handler = new DoorbellHandler(this);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOK) {
            Intent retIntent = new Intent();
            Bundle retBundle = new Bundle();
            int dayBit = 0;

            // Example: only weekDay1 and weekDay3 enabled give dayBit binary 101, which is 5.
            for (int i = 0; i < 7; ++i) {
                if (this.weekDayEnabled[i]) {
                    dayBit |= 1 << i;
                }
            }

            // start time in bits 0-10, end time in bits 11-21, week days from bit 22
            int periodBit = this.startHour & 31 | (this.startMinute & 63) << 5
                    | (this.endHour & 31 | (this.endMinute & 63) << 5) << 11;
            // Example: start 08:30 gives 8 | 30<<5 = 968 in the low 11 bits, and end 17:45 gives
            // 17 | 45<<5 = 1457 shifted up 11. The weekday mask fills bits 22–28, so all seven
            // days add 127<<22.
            int eventBit = dayBit << 22 | periodBit;
            int motionBit = 0;
            int videoLossBit = 0;
            int sensorBit = 0;

            // Channel i+1's three checkboxes set bit i of their masks; hidden channels keep the
            // state decoded in onCreate, so their bits pass through unchanged.
            for (int i = 0; i < 16; ++i) {
                // Ids are built from names at run time, so the layout must define them for
                // channels 1 to 16.
                CheckBox boxMotion = (CheckBox) this.findViewById(this.getResources().getIdentifier("checkBoxMotionCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer"));
                CheckBox boxVideoLoss = (CheckBox) this.findViewById(this.getResources().getIdentifier("checkBoxVideoLossCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer"));
                CheckBox boxSensor = (CheckBox) this.findViewById(this.getResources().getIdentifier("checkBoxSensorCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer"));
                if (boxMotion.isChecked()) {
                    motionBit |= 1 << i;
                }
                if (boxVideoLoss.isChecked()) {
                    videoLossBit |= 1 << i;
                }
                if (boxSensor.isChecked()) {
                    sensorBit |= 1 << i;
                }
            }

            // Layout: event word, then the motion, video-loss and sensor masks, then a zero int,
            // each little-endian to match the order onCreate reads.
            byte[] data = new byte[20];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(eventBit);
            buffer.putInt(motionBit);
            buffer.putInt(videoLossBit);
            buffer.putInt(sensorBit);
            buffer.putInt(0);
            retBundle.putByteArray("FilterData", data);
            retBundle.putInt("FilterIndex", this.filterIndex);
            retIntent.putExtras(retBundle);
            this.setResult(RESULT_OK, retIntent);
            this.finish();
        } else {
            if (v.getId() == R.id.timeStart) {
                (new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        TextView text = (TextView) DvrNotifyConfigActivity.this.findViewById(R.id.timeStart);
                        // A start is accepted only if it is strictly earlier than the current end;
                        // otherwise the old start is kept and redisplayed. With end 17:00, 16:59
                        // is accepted and 17:00 is rejected. While both times are 00:00, no start
                        // can be accepted until the end is moved later.
                        if (hourOfDay < DvrNotifyConfigActivity.this.endHour) {
                            DvrNotifyConfigActivity.this.startHour = hourOfDay;
                            DvrNotifyConfigActivity.this.startMinute = minute;
                        } else if (hourOfDay == DvrNotifyConfigActivity.this.endHour && minute < DvrNotifyConfigActivity.this.endMinute) {
                            DvrNotifyConfigActivity.this.startHour = hourOfDay;
                            DvrNotifyConfigActivity.this.startMinute = minute;
                        }

                        text.setText(String.format("%02d", DvrNotifyConfigActivity.this.startHour) + ":" + String.format("%02d", DvrNotifyConfigActivity.this.startMinute));
                    }
                }, this.startHour, this.startMinute, false)).show();
            } else if (v.getId() == R.id.timeEnd) {
                (new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        TextView text = (TextView) DvrNotifyConfigActivity.this.findViewById(R.id.timeEnd);
                        // Mirror rule: an end must be strictly after the current start, or the old
                        // end is kept and redisplayed.
                        if (DvrNotifyConfigActivity.this.startHour < hourOfDay) {
                            DvrNotifyConfigActivity.this.endHour = hourOfDay;
                            DvrNotifyConfigActivity.this.endMinute = minute;
                        } else if (DvrNotifyConfigActivity.this.startHour == hourOfDay && DvrNotifyConfigActivity.this.startMinute < minute) {
                            DvrNotifyConfigActivity.this.endHour = hourOfDay;
                            DvrNotifyConfigActivity.this.endMinute = minute;
                        }

                        text.setText(String.format("%02d", DvrNotifyConfigActivity.this.endHour) + ":" + String.format("%02d", DvrNotifyConfigActivity.this.endMinute));
                    }
                }, this.endHour, this.endMinute, false)).show();
            } else {
                // Compares the tapped view's id with each run-time weekday id; a match flips that
                // day's flag and sets or clears the checked background.
                for (int i = 0; i < 7; ++i) {
                    if (this.getResources().getIdentifier("weekDay" + (i + 1), "id", "tw.com.ixvatia.androidviewer") == v.getId()) {
                        boolean enabled = !this.weekDayEnabled[i];
                        this.weekDayEnabled[i] = enabled;
                        if (enabled) {
                            v.setBackgroundResource(R.drawable.background_checkbox_checked);
                        } else {
                            v.setBackgroundDrawable(null);
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler exists before onStart registers the receiver, so doorbells that arrive right
        // after start are delivered.
        this.ensureHandler();
        this.setContentView(R.layout.dvr_pushnotify_setting_view);
        // Expects extras with FilterIndex, a FilterData array of at least 16 bytes and a title
        // string array; the fifth int written on OK is not read here.
        Bundle b = this.getIntent().getExtras();
        this.filterIndex = b.getInt("FilterIndex");
        ByteBuffer buffer = ByteBuffer.wrap(b.getByteArray("FilterData"));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int eventBit = buffer.getInt();
        int motionBit = buffer.getInt();
        int vlossBit = buffer.getInt();
        int inputBit = buffer.getInt();
        // Decoding mirrors the packing on OK: bits 0–4 hold the start hour, 5–10 the start minute,
        // 11–15 the end hour and 16–21 the end minute, so low bits 968 read back as 08:30.
        this.startHour = eventBit & 31;
        this.startMinute = eventBit >> 5 & 63;
        this.endHour = eventBit >> 11 & 31;
        this.endMinute = eventBit >> 16 & 63;
        TextView startTime = (TextView) this.findViewById(R.id.timeStart);
        startTime.setOnClickListener(this);
        startTime.setText(String.format("%02d", this.startHour) + ":" + String.format("%02d", this.startMinute));
        TextView endTime = (TextView) this.findViewById(R.id.timeEnd);
        endTime.setOnClickListener(this);
        endTime.setText(String.format("%02d", this.endHour) + ":" + String.format("%02d", this.endMinute));
        ((Button) this.findViewById(R.id.btnOK)).setOnClickListener(this);

        for (int i = 0; i < 7; ++i) {
            TextView weekDay = (TextView) this.findViewById(this.getResources().getIdentifier("weekDay" + (i + 1), "id", "tw.com.ixvatia.androidviewer"));
            weekDay.setOnClickListener(this);
            // Bit 22+i enables weekday i+1, the same bit the OK packing sets.
            if ((eventBit >> i + 22 & 1) == 1) {
                weekDay.setBackgroundResource(R.drawable.background_checkbox_checked);
                this.weekDayEnabled[i] = true;
            } else {
                weekDay.setBackgroundDrawable(null);
                this.weekDayEnabled[i] = false;
            }
        }

        String[] names = b.getStringArray("title");

        for (int i = 0; i < 16; ++i) {
            int nameViewId = this.getResources().getIdentifier("textViewCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
            int motionViewId = this.getResources().getIdentifier("checkBoxMotionCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
            int vlossViewId = this.getResources().getIdentifier("checkBoxVideoLossCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
            int sensorViewId = this.getResources().getIdentifier("checkBoxSensorCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer");
            TextView nameView = (TextView) this.findViewById(nameViewId);
            CheckBox motionView = (CheckBox) this.findViewById(motionViewId);
            CheckBox vlossView = (CheckBox) this.findViewById(vlossViewId);
            CheckBox sensorView = (CheckBox) this.findViewById(sensorViewId);
            // Checkboxes are set for all 16 channels, including rows hidden below, so OK can read
            // every one of them back.
            if (((motionBit >> i) & 1) == 0) {
                motionView.setChecked(false);
            } else {
                motionView.setChecked(true);
            }

            if (((vlossBit >> i) & 1) == 0) {
                vlossView.setChecked(false);
            } else {
                vlossView.setChecked(true);
            }

            if (((inputBit >> i) & 1) == 0) {
                sensorView.setChecked(false);
            } else {
                sensorView.setChecked(true);
            }

            // Channels beyond the title array are hidden.
            if (i < names.length) {
                nameView.setText(names[i]);
            } else {
                LinearLayout lay = (LinearLayout) this.findViewById(this.getResources().getIdentifier("linearLayoutCH" + (i + 1), "id", "tw.com.ixvatia.androidviewer"));
                lay.setVisibility(View.GONE);
            }
        }
        View rootView = findViewById(R.id.layoutRoot);
        if (rootView != null) {
            // The listener returns CONSUMED, so child views receive no insets after the root pads
            // itself.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (target, insets) -> {
                applyWindowInsets(target);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    protected void onStart() {
        // Turns auto-connect off whenever this screen starts.
        this.getSharedPreferences("ClientParameter", MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).apply();
        // The receiver is registered from onStart to onStop, so doorbell dialogs appear only while
        // this screen is visible.
        IntentFilter filter = new IntentFilter("tw.com.ixvatia.androidviewer.DOORBELL");
        this.doorbellReceiver = new OnDoorBellEventReceiver();
        this.registerReceiver(this.doorbellReceiver, filter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; each start creates a new receiver instance.
        this.unregisterReceiver(this.doorbellReceiver);
    }

    /**
     * Overriding the Context method routes the onStart registration through this check;
     * RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 34 and later, with target 34 or later, a flag is required.
        return Build.VERSION.SDK_INT >= 34 && this.getApplicationInfo().targetSdkVersion >= 34 ? super.registerReceiver(receiver, filter, RECEIVER_EXPORTED) : super.registerReceiver(receiver, filter);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the activity reachable; if the
     * activity has been collected, the message is dropped.
     */
    private static class DoorbellHandler extends Handler {
        WeakReference activityRef;

        DoorbellHandler(DvrNotifyConfigActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DvrNotifyConfigActivity act = (DvrNotifyConfigActivity) this.activityRef.get();
            if (act != null) {
                act.handleDoorbellMessage(msg);
            }

        }
    }

    /**
     * Turns each DOORBELL broadcast into message 1 carrying the intent's extras, posted to the
     * handler so the dialog is built later on the handler's looper.
     */
    public class OnDoorBellEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DvrNotifyConfigActivity", "Receive DOORBELL!");
            if (DvrNotifyConfigActivity.this.handler != null) {
                Message msg = DvrNotifyConfigActivity.this.handler.obtainMessage(1, intent.getExtras());
                DvrNotifyConfigActivity.this.handler.sendMessage(msg);
            }

        }
    }
}
