/*
 * Builds a DeviceEditView inside a ScrollView, then fills it from the stored DVR or clears it for
 * a new one. It wires the save, cancel and QR-scan buttons. A scan result comes back through
 * onActivityResult into the address field. save writes through DvrDatabase and returns RESULT_OK.
 * Each DvrDatabase is opened and closed within one step, so no connection outlives the step that
 * needs it.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ScrollView;

import app.data.MessageRecord;

import tw.com.ixvatia.dvr.DvrDatabase;

/**
 * Adds a DVR (DeviceIndex -1) or edits the stored one with that id, through DeviceEditView.
 */
public class ModifyActivity extends Activity {
    private static final int REQ_SCAN = 1;
    private DeviceEditView editView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editView = new DeviceEditView(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(editView);
        setContentView(scrollView);

        // Senders put the index as a long (edit) or an int (-1 to add, or an id).
        Bundle extras = getIntent().getExtras();
        Object index = extras == null ? null : extras.get("DeviceIndex");
        // Any Number is widened to long. A missing extra or a value of another type means a new
        // DVR is being added.
        long id = index instanceof Number ? ((Number) index).longValue() : -1;
        if (id == -1) {
            editView.resetForm();
        } else {
            DvrDatabase db = new DvrDatabase(this);
            // The database is closed as soon as loadDevice returns.
            editView.loadDevice(id, db);
            db.close();
        }

        editView.saveButton.setOnClickListener(v -> save());
        // Cancel finishes without setResult, so the caller sees RESULT_CANCELED.
        editView.cancelButton.setOnClickListener(v -> finish());
        editView.scanQrButton.setOnClickListener(v -> {
            try {
                // The scan result returns through onActivityResult under REQ_SCAN.
                startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQ_SCAN);
            } catch (ActivityNotFoundException e) {
                // no scanner app: the address is typed instead
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the stored modeAutoConnect flag is false each time this
        // screen starts; apply writes it in the background.
        getSharedPreferences("ClientParameter", MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that carries text replaces the address. A cancelled scan leaves
        // the field as it was.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null && data.getStringExtra("SCAN_RESULT") != null) {
            editView.addressInput.setText(data.getStringExtra("SCAN_RESULT"));
        }
    }

    /**
     * A new DVR goes to the end of the display order. A ticked default box takes the default from
     * every other DVR.
     */
    private void save() {
        // The password field empties itself while focused and refills on losing focus.
        editView.requestFocus();
        MessageRecord info = editView.getDeviceInfo();
        // The toggle is stored as 1 or 0.
        int pushNotify = editView.pushNotifyToggle.isChecked() ? 1 : 0;
        // The QDLK value must be decimal integer text, because parseInt throws otherwise.
        int key = Integer.parseInt(editView.getValueForKey("QDLK"));
        DvrDatabase db = new DvrDatabase(this);
        // The clear runs before the insert or update, so the DVR saved here keeps its own default
        // flag.
        if (info.channel == 1) {
            db.clearDefaultConnection();
        }
        if (editView.isNewDevice()) {
            Cursor cursor = db.getAllDvrs();
            // Example: with three DVRs stored, the new one gets display order 4.
            int count = cursor.getCount();
            cursor.close();
            db.insertDvr(info.message, info.timeText, info.ip, info.port, info.dvrName, pushNotify, key, info.type, info.channel, count + 1);
        } else {
            db.updateDvr(info.id, info.message, info.timeText, info.ip, info.port, info.dvrName, pushNotify, key, info.type, info.channel);
        }
        db.close();
        // RESULT_OK tells the caller a DVR was saved.
        setResult(RESULT_OK);
        finish();
    }
}
