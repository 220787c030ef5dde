/*
 * Builds a device edit form in code as a TableLayout of label and input rows, then moves values
 * between those widgets, a DvrDatabase row and a MessageRecord. The constructor lays out every
 * widget with sample defaults. loadDevice fills the widgets from a stored row and switches the
 * form into update mode, while resetForm puts it back into new-device mode with fresh defaults and
 * a new key. getDeviceInfo and getValueForKey read the current widget state, so they reflect
 * whatever the user typed since the last load or reset. The newDevice flag, deviceId and key are
 * the state these calls share.
 */
package tw.com.ixvatia.androidviewer;

import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.data.MessageRecord;

import tw.com.ixvatia.dvr.DvrDatabase;

/**
 * Same-package callers and subclasses reach the address, port, push toggle and the three buttons
 * through protected fields; no click listener is set on any button here, so they must attach their
 * own.
 */
public class DeviceEditView extends TableLayout
{
    private CheckBox showPasswordCheck;
    private TextView nameLabel;
    private EditText nameInput;
    private TextView addressLabel;
    protected EditText addressInput;
    private TextView portLabel;
    protected EditText portInput;
    private TextView usernameLabel;
    private EditText usernameInput;
    private TextView passwordLabel;
    private EditText passwordInput;
    private CheckBox defaultConnectionCheck;
    private CheckBox allChannelCheck;
    private TextView pushNotifyLabel;
    protected ToggleButton pushNotifyToggle;
    protected Button saveButton;
    protected Button cancelButton;
    protected Button scanQrButton;
    /**
     * Holds the text that was in the password field when it gained focus, so it can be put back if
     * the user leaves the field empty.
     */
    private String savedPassword;
    /**
     * loadDevice overwrites this with the stored password and reads it right away to decide
     * whether the show-password box is hidden.
     */
    private String maskedPassword = "123456";
    /**
     * Row id of the loaded device; getDeviceInfo reports it only while newDevice is false and
     * reports 0 otherwise.
     */
    private long deviceId=0;
    /**
     * Stays true until loadDevice reads a row, and resetForm sets it back; it picks the id
     * getDeviceInfo reports.
     */
    private boolean newDevice = true;
    /**
     * Value handed out as decimal text by getValueForKey; it comes either from the stored Key
     * column or, after resetForm, from the clock.
     */
    private int key=0;

    public boolean isNewDevice()
    {
        return newDevice;
    }

    public DeviceEditView(Context context)
    {
        super(context);

        // The form fills the parent's width and is only as tall as its rows.
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(tableParams);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // Rows are added in display order: scan button, name, address, port, user name, password,
        // show-password box, the two option boxes, the hidden push row and the button panel.
        scanQrButton = new Button(context);
        scanQrButton.setText(R.string.ScanQRCode);
        scanQrButton.setLayoutParams(new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT));
        this.addView(scanQrButton);

        nameLabel = new TextView(context);
        nameLabel.setText(R.string.EditName);
        nameLabel.setGravity(Gravity.RIGHT);

        nameInput = new EditText(context);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from replacing the form with a full-screen
        // editor in landscape; every input below uses the same flag.
        nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameInput.setEllipsize(TextUtils.TruncateAt.END);
        nameInput.setSingleLine();
        nameInput.setText("DVR 111");

        // Each row puts a right-aligned label in column 0 and its input in column 1, and the later
        // setColumnStretchable call widens column 1.
        TableRow nameRow = new TableRow(context);
        tableParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        nameRow.setLayoutParams(tableParams);
        nameRow.addView(nameLabel);
        nameRow.addView(nameInput);
        this.addView(nameRow);

        addressLabel = new TextView(context);
        addressLabel.setText(R.string.EditAddress);
        addressLabel.setGravity(Gravity.RIGHT);

        addressInput = new EditText(context);
        addressInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addressInput.setEllipsize(TextUtils.TruncateAt.END);
        addressInput.setSingleLine();
        addressInput.setText("192.168.1.111");

        TableRow addressRow = new TableRow(context);
        tableParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        addressRow.setLayoutParams(tableParams);
        addressRow.addView(addressLabel);
        addressRow.addView(addressInput);
        this.addView(addressRow);

        portLabel = new TextView(context);
        portLabel.setText(R.string.EditPort);
        portLabel.setGravity(Gravity.RIGHT);

        portInput = new EditText(context);
        portInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        portInput.setEllipsize(TextUtils.TruncateAt.END);
        portInput.setSingleLine();
        // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign, so a
        // minus cannot be typed.
        portInput.setKeyListener(new DigitsKeyListener(false, true));
        portInput.setText("80");

        TableRow portRow = new TableRow(context);
        tableParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        portRow.setLayoutParams(tableParams);
        portRow.addView(portLabel);
        portRow.addView(portInput);
        this.addView(portRow);

        usernameLabel = new TextView(context);
        usernameLabel.setText(R.string.EditUsername);
        usernameLabel.setGravity(Gravity.RIGHT);

        usernameInput = new EditText(context);
        usernameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        usernameInput.setEllipsize(TextUtils.TruncateAt.END);
        usernameInput.setSingleLine();
        usernameInput.setText("admin");

        TableRow usernameRow = new TableRow(context);
        tableParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        usernameRow.setLayoutParams(tableParams);
        usernameRow.addView(usernameLabel);
        usernameRow.addView(usernameInput);
        this.addView(usernameRow);

        passwordLabel = new TextView(context);
        passwordLabel.setText(R.string.EditPassword);
        passwordLabel.setGravity(Gravity.RIGHT);

        passwordInput = new EditText(context);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordInput.setEllipsize(TextUtils.TruncateAt.END);
        passwordInput.setSingleLine();
        // The password input type together with the transformation method masks the characters;
        // the show-password box swaps only the transformation at runtime.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setText("123456");

        // Clearing the field on focus lets the user type a new password from scratch, and leaving
        // it empty restores the previous text. Example: field "abc", focus in gives "" with
        // savedPassword "abc"; focus out while still empty gives "abc" again, but typing "xyz"
        // first keeps "xyz".
        passwordInput.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus==true)
                {
                    //getting focus
                    savedPassword=passwordInput.getText().toString();
                    passwordInput.setText("");
                }
                else
                {
                    //losing focus
                    if("".equals(passwordInput.getText().toString()))
                        passwordInput.setText(savedPassword);
                }
            }
        });

        TableRow passwordRow = new TableRow(context);
        tableParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        passwordRow.setLayoutParams(tableParams);
        passwordRow.addView(passwordLabel);
        passwordRow.addView(passwordInput);
        this.addView(passwordRow);

        showPasswordCheck = new CheckBox(context);
        showPasswordCheck.setText(R.string.ShowPassword);
        showPasswordCheck.setLayoutParams(new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT));
        this.addView(showPasswordCheck);

        // A null transformation shows plain text, and unchecking installs a new masking
        // transformation; the input type stays password either way.
        showPasswordCheck.setOnClickListener(view ->
        {
            if(((CheckBox) view).isChecked())
            {
                passwordInput.setTransformationMethod(null);
            }
            else
            {
                passwordInput.setTransformationMethod(new PasswordTransformationMethod());
            }
        });

        // This box and the all-channel box below become "1" or "0" in getValueForKey and 1 or 0 in
        // getDeviceInfo. loadDevice sets them from the DefaultConnection and ShowAllChannel
        // columns.
        defaultConnectionCheck = new CheckBox(context);
        defaultConnectionCheck.setText(R.string.DefaultConnection);
        defaultConnectionCheck.setLayoutParams(new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT));
        this.addView(defaultConnectionCheck);

        allChannelCheck = new CheckBox(context);
        allChannelCheck.setText(R.string.DefaultAllChannel);
        allChannelCheck.setLayoutParams(new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT));
        this.addView(allChannelCheck);

        pushNotifyLabel = new TextView(context);
        pushNotifyLabel.setText(R.string.EditPushNotify);
        pushNotifyLabel.setGravity(Gravity.RIGHT);

        // Never shown, yet resetForm clears it and loadDevice checks it only when PushNotify is
        // exactly 1.
        pushNotifyToggle = new ToggleButton(context);

        //Status row does not displayed to user
        TableRow pushNotifyRow = new TableRow(context);
        tableParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        pushNotifyRow.setLayoutParams(tableParams);
        pushNotifyRow.addView(pushNotifyLabel);
        pushNotifyRow.addView(pushNotifyToggle);
        this.addView(pushNotifyRow);
        pushNotifyRow.setVisibility(View.GONE);     //GONE

        //stretch the second column of table
        this.setColumnStretchable(1, true);
        //edit button
        saveButton = new Button(context);
        // Starts with the new-device label; loadDevice switches it to the update label and
        // resetForm switches it back.
        saveButton.setText(R.string.EditNew);
        // Width 0 with weight 0.5 on both buttons makes the LinearLayout split the panel equally
        // between save and cancel.
        saveButton.setLayoutParams(new TableLayout.LayoutParams(
            0,
            TableLayout.LayoutParams.WRAP_CONTENT, 0.5f));

        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setLayoutParams(new TableLayout.LayoutParams(0,
            TableLayout.LayoutParams.WRAP_CONTENT, 0.5f));
        LinearLayout buttonPanel = new LinearLayout(context);
        buttonPanel.setLayoutParams(new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT));
        buttonPanel.addView(saveButton);
        buttonPanel.addView(cancelButton);
        this.addView(buttonPanel);
    }
    /**
     * Restores the sample values, clears the three checkable widgets and marks the form as new.
     * The key is the current time in milliseconds cast to int, which keeps only the low 32 bits
     * and can be negative. deviceId is left unchanged because getDeviceInfo ignores it while
     * newDevice is true.
     */
    public void resetForm()
    {
        nameInput.setText("DVR ");
        addressInput.setText("192.168.1.117");
        portInput.setText("80");
        usernameInput.setText("admin");
        passwordInput.setText("123456");
        allChannelCheck.setChecked(false);
        defaultConnectionCheck.setChecked(false);
        pushNotifyToggle.setChecked(false);

        saveButton.setText(R.string.EditNew);
        newDevice = true;
        key = (int)System.currentTimeMillis();
    }

    /**
     * Maps a four-letter code to one of three results: the current text of a field, the form's key
     * as decimal text, or "1"/"0" for the all-channel and default-connection boxes. The match is
     * case-sensitive, and any other code, including null, returns null. Example: with the
     * all-channel box checked, "QDSM" returns "1".
     */
    public String getValueForKey(String key)
    {
        if("QDUN".equals(key))
        {
            return usernameInput.getText().toString();
        }
        else if("QDAD".equals(key))
        {
            return addressInput.getText().toString();
        }
        else if("QDPO".equals(key))
        {
            return portInput.getText().toString();
        }
        else if("QDPD".equals(key))
        {
            return passwordInput.getText().toString();
        }
        else if("QDLK".equals(key))
        {
            return Integer.toString(this.key);
        }
        else if("QDSM".equals(key))
        {
            if(allChannelCheck.isChecked())
            {
                return Integer.toString(1);
            }
            else
            {
                return Integer.toString(0);
            }
        }
        else if("QDDC".equals(key))
        {
            if(defaultConnectionCheck.isChecked())
            {
                return Integer.toString(1);
            }
            else
            {
                return Integer.toString(0);
            }
        }

        return null;
    }

    /**
     * Copies the widgets into a new MessageRecord: name to message, address to timeText, port to
     * ip, user name to port, password to dvrName. The all-channel box goes to type and default
     * connection to channel, each 1 when checked and 0 otherwise. The two branches differ only in
     * the id, which is 0 for a new device and deviceId otherwise; the push toggle and key are not
     * copied.
     */
    public MessageRecord getDeviceInfo()
    {
        MessageRecord dvrDevice = new MessageRecord();

        if(newDevice==true)
        {
            dvrDevice.id=0;
            dvrDevice.message=nameInput.getText().toString();
            dvrDevice.timeText=addressInput.getText().toString();
            dvrDevice.ip=portInput.getText().toString();
            dvrDevice.port=usernameInput.getText().toString();
            dvrDevice.dvrName=passwordInput.getText().toString();
            if(allChannelCheck.isChecked()==true)
                dvrDevice.type=1;
            else
                dvrDevice.type=0;

            if(defaultConnectionCheck.isChecked()==true)
                dvrDevice.channel=1;
            else
                dvrDevice.channel=0;

            return dvrDevice;
        }
        else
        {
            dvrDevice.id=deviceId;
            dvrDevice.message=nameInput.getText().toString();
            dvrDevice.timeText=addressInput.getText().toString();
            dvrDevice.ip=portInput.getText().toString();
            dvrDevice.port=usernameInput.getText().toString();
            dvrDevice.dvrName=passwordInput.getText().toString();
            if(allChannelCheck.isChecked()==true)
                dvrDevice.type=1;
            else
                dvrDevice.type=0;

            if(defaultConnectionCheck.isChecked()==true)
                dvrDevice.channel=1;
            else
                dvrDevice.channel=0;

            return dvrDevice;
        }
    }

    public void loadDevice(long id, DvrDatabase db)
    {
        // The cursor is closed on the empty path and on the normal path.
        Cursor cursor=db.getDvr(id);
        // No matching row: resetForm returns the form to new-device state, and the early return
        // keeps newDevice true.
        if(cursor.getCount()==0)
        {
            resetForm();
            cursor.close();
            return;
        }
        else if (cursor.moveToFirst())
        {
            // Columns are looked up by name, so these strings must match the stored table's column
            // names.
            deviceId=id;
            nameInput.setText(cursor.getString(cursor.getColumnIndex("Name")));
            addressInput.setText(cursor.getString(cursor.getColumnIndex("Address")));
            portInput.setText(cursor.getString(cursor.getColumnIndex("Port")));
            usernameInput.setText(cursor.getString(cursor.getColumnIndex("UserName")));
            passwordInput.setText(cursor.getString(cursor.getColumnIndex("Password")));
            // When the stored password starts with HIDE, the show-password box is made INVISIBLE,
            // which still keeps its space in the layout.
            maskedPassword = passwordInput.getText().toString();
            if (maskedPassword.startsWith("HIDE"))
            {
                showPasswordCheck.setVisibility(View.INVISIBLE);
            }

            // Any non-zero value counts as checked here, whereas PushNotify below must be exactly
            // 1.
            int allChannel = cursor.getInt(cursor.getColumnIndex("ShowAllChannel"));
            if (allChannel != 0)
            {
                allChannelCheck.setChecked(true);
            }
            else
            {
                allChannelCheck.setChecked(false);
            }

            int defaultConnect = cursor.getInt(cursor.getColumnIndex("DefaultConnection"));
            if (defaultConnect != 0)
            {
                defaultConnectionCheck.setChecked(true);
            }
            else
            {
                defaultConnectionCheck.setChecked(false);
            }
            saveButton.setText(R.string.EditUpdate);

            int swValue = cursor.getInt(cursor.getColumnIndex("PushNotify"));
            // Taking the key from the row makes getValueForKey return the stored key instead of a
            // time-based one.
            key = cursor.getInt(cursor.getColumnIndex("Key"));
            if (swValue == 1)
            {
                pushNotifyToggle.setChecked(true);
            }
            else
            {
                pushNotifyToggle.setChecked(false);
            }
        }
        cursor.close();
        // Reached after a row was read; from here getDeviceInfo reports deviceId, and the save
        // button shows the update label.
        newDevice = false;
    }
}
