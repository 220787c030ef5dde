/*
 * Shows a recorder remote-control keypad and turns each button press into a command packet sent
 * through the host activity. The host must implement RemoteControlHost, which supplies both the
 * four relay states and writeBytes. onCreateView wires every ImageButton to this class for touch
 * dimming and clicks; the four relay buttons start dimmed and disabled. onClick maps a button id
 * to a key code, with a pending "+10" press changing what digits 1 to 6 and 0 send.
 * updateKeyImages redraws the relay icons from current states and can only run once the keypad's
 * views are in the activity.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.data.RemoteControlHost;

import tw.com.ixvatia.dvr.PacketUtils;

public class KeypadFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    /**
     * Set in onAttach from the host activity; used for relay states and for sending every packet.
     */
    RemoteControlHost remoteControl;
    /**
     * Set by the +10 key and cleared after the next key other than a relay key with state 0, so it
     * shifts only one following digit.
     */
    private boolean plus10Pending = false;

    /**
     * Looks the buttons up through the activity rather than a stored view, so the keypad must be
     * attached and displayed or findViewById returns null and the cast call fails.
     */
    public void updateKeyImages() {
        // Relay state 0 shows the disabled icon, 1 the on icon, and any other value the off icon;
        // the same mapping is used for all four relays here and in onCreateView.
        if(remoteControl.getRelayState(0)==0){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(0)==1){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_on);
        }else{
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_off);
        }
        if(remoteControl.getRelayState(1)==0){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(1)==1){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_on);
        }else{
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_off);
        }
        if(remoteControl.getRelayState(2)==0){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(2)==1){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_on);
        }else {
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_off);
        }
        if(remoteControl.getRelayState(3)==0){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(3)==1){
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_on);
        }else{
            ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_off);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement RemoteControlHost fails here when attached, not later
            // on the first key press.
            remoteControl = (RemoteControlHost) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRemoteControlLisenter");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.keypad_fragment, container, false);
        LinearLayout parentLayout = (LinearLayout) myView.findViewById(R.id.keypad_parent_layout);
        View child;
        ViewGroup child_layout;

        // Walks two layout levels: each row of the parent is cast to LinearLayout, and a row's
        // children are either ImageButtons or a nested LinearLayout whose ImageButtons are wired
        // too; a deeper button would get no listeners.
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            child_layout = (LinearLayout) parentLayout.getChildAt(i);
            for (int j = 0; j < child_layout.getChildCount(); j++) {
                child = child_layout.getChildAt(j);
                if (child instanceof LinearLayout) {
                    ViewGroup relay_layout = (LinearLayout) child;
                    for (int k = 0; k < relay_layout.getChildCount(); k++) {
                        View grandChild = relay_layout.getChildAt(k);
                        if (grandChild instanceof ImageButton) {
                            grandChild.setOnTouchListener(this);
                            grandChild.setOnClickListener(this);
                        }
                    }
                } else
                if (child instanceof ImageButton) {
                    child.setOnTouchListener(this);
                    child.setOnClickListener(this);
                }
            }
        }
        // The relay group starts off: the container is disabled and each relay button dimmed to
        // image alpha 64 and disabled until rcCtrlGroup is pressed.
        myView.findViewById(R.id.rcRelayLayout).setEnabled(false);
        ((ImageButton) myView.findViewById(R.id.rcKeyCtrl1)).setAlpha(64);
        myView.findViewById(R.id.rcKeyCtrl1).setEnabled(false);
        ((ImageButton)myView.findViewById(R.id.rcKeyCtrl2)).setAlpha(64);
        myView.findViewById(R.id.rcKeyCtrl2).setEnabled(false);
        ((ImageButton) myView.findViewById(R.id.rcKeyCtrl3)).setAlpha(64);
        myView.findViewById(R.id.rcKeyCtrl3).setEnabled(false);
        ((ImageButton) myView.findViewById(R.id.rcKeyCtrl4)).setAlpha(64);
        myView.findViewById(R.id.rcKeyCtrl4).setEnabled(false);
        // Icons are set from the view just inflated because the fragment's views are not yet in
        // the activity, so updateKeyImages could not find them.
        if(remoteControl.getRelayState(0)==0){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(0)==1){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_on);
        }else{
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_off);
        }
        if(remoteControl.getRelayState(1)==0){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(1)==1){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_on);
        }else {
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_off);
        }
        if(remoteControl.getRelayState(2)==0){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(2)==1){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_on);
        }else{
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_off);
        }
        if(remoteControl.getRelayState(3)==0){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_disable);
        }else if(remoteControl.getRelayState(3)==1){
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_on);
        }else{
            ((ImageButton)myView.findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_off);
        }
        return myView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageButton) v).setAlpha(128);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((ImageButton) v).setAlpha(255);
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed so the normal click still reaches onClick.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Integer.MIN_VALUE marks "nothing to send"; every real code has the high bit set and a
        // nonzero low part, so none equals it.
        int mySendKeyCode = Integer.MIN_VALUE;
        switch (v.getId()) {
            // +10 only arms the flag and returns, so nothing is sent and the flag is not cleared
            // below.
            case R.id.rcKeyPlus10:
                plus10Pending = true;
                return;
            // Digits 1 to 6 each have a second code used after +10; for example +10 then 3 sends
            // 0x8000001A instead of 0x8000000F.
            case R.id.rcKeyNum1:
                if (plus10Pending) {
                    mySendKeyCode = 0x80000018;
                } else {
                    mySendKeyCode = 0x8000000D;
                }
                break;
            case R.id.rcKeyNum2:
                if (plus10Pending) {
                    mySendKeyCode = 0x80000019;
                } else {
                    mySendKeyCode = 0x8000000E;
                }
                break;
            case R.id.rcKeyNum3:
                if (plus10Pending) {
                    mySendKeyCode = 0x8000001A;
                } else {
                    mySendKeyCode = 0x8000000F;
                }
                break;
            case R.id.rcKeyNum4:
                if (plus10Pending) {
                    mySendKeyCode = 0x8000001B;
                } else {
                    mySendKeyCode = 0x80000010;
                }
                break;
            case R.id.rcKeyNum5:
                if (plus10Pending) {
                    mySendKeyCode = 0x8000001C;
                } else {
                    mySendKeyCode = 0x80000011;
                }
                break;
            case R.id.rcKeyNum6:
                if (plus10Pending) {
                    mySendKeyCode = 0x8000001D;
                } else {
                    mySendKeyCode = 0x80000012;
                }
                break;
            // Digits 7 to 9 ignore the +10 flag and always send the same code, though the flag is
            // still cleared afterward.
            case R.id.rcKeyNum7:
                mySendKeyCode = 0x80000013;
                break;

            case R.id.rcKeyNum8:
                mySendKeyCode = 0x80000014;
                break;

            case R.id.rcKeyNum9:
                mySendKeyCode = 0x80000015;
                break;

            // Digit 0 sends only after +10; alone it sends nothing but still clears the flag.
            case R.id.rcKeyNum0:
                if (plus10Pending) {
                    mySendKeyCode = 0x80000016;
                }
                break;

            case R.id.rcKeyRec:
                mySendKeyCode = 0x80000001;
                break;

            case R.id.rcKeyBackup:
                mySendKeyCode = 0x80000022;
                break;

            case R.id.rcKeyStop:
                mySendKeyCode = 0x80000003;
                break;

            case R.id.rcKeyRF:
                mySendKeyCode = 0x80000002;
                break;

            case R.id.rcKeyPause:
                mySendKeyCode = 0x80000004;
                break;

            case R.id.rcKeyFF:
                mySendKeyCode = 0x80000005;
                break;

            case R.id.rcKeyUp:
                mySendKeyCode = 0x80000009;
                break;

            case R.id.rcKeyDown:
                mySendKeyCode = 0x8000000A;
                break;

            case R.id.rcKeyLeft:
                mySendKeyCode = 0x8000000B;
                break;

            case R.id.rcKeyRight:
                mySendKeyCode = 0x8000000C;
                break;

            case R.id.rcKeyPlay:
                mySendKeyCode = 0x80000006;
                break;

            case R.id.rcKeyMenu:
                mySendKeyCode = 0x80000007;
                break;

            case R.id.rcKeyEnter:
                mySendKeyCode = 0x80000008;
                break;

            case R.id.rcKeyESC:
                mySendKeyCode = 0x80000026;
                break;

            case R.id.rcKeyZoom:
                mySendKeyCode = 0x80000025;
                break;

            case R.id.rcKeyFreeze:
                mySendKeyCode = 0x80000023;
                break;

            case R.id.rcKeySplit:
                mySendKeyCode = 0x8000001E;
                break;

            case R.id.rcKeyMute:
                mySendKeyCode = 0x8000001F;
                break;

            case R.id.rcKeySeq:
                mySendKeyCode = 0x80000020;
                break;

            case R.id.rcKeyLock:
                mySendKeyCode = 0x80000028;
                break;

            case R.id.rcKeyPip:
                mySendKeyCode = 0x80000027;
                break;

            // Toggles the relay group between enabled at full alpha and disabled at alpha 64,
            // mirroring the start state in onCreateView; it returns early so no packet is sent and
            // a pending +10 stays armed.
            case R.id.rcCtrlGroup:
                View relay_layout = getActivity().findViewById(R.id.rcRelayLayout);
                if (relay_layout.isEnabled()) {
                    relay_layout.setEnabled(false);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl1)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl1).setEnabled(false);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl2)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl2).setEnabled(false);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl3)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl3).setEnabled(false);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl4)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl4).setEnabled(false);
                } else {
                    relay_layout.setEnabled(true);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl1)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl1).setEnabled(true);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl2)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl2).setEnabled(true);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl3)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl3).setEnabled(true);
                    ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl4)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl4).setEnabled(true);
                }
                return;

            case R.id.rcKeyCtrl1:
                // A relay whose state is 0 sends nothing and returns before the flag is cleared;
                // other states send that relay's code.
                if (remoteControl.getRelayState(0)==0) {
                    return;
                }
                mySendKeyCode = 0x80000029;
                break;

            case R.id.rcKeyCtrl2:
                if (remoteControl.getRelayState(1)==0) {
                    return;
                }

                mySendKeyCode = 0x8000002A;
                break;

            case R.id.rcKeyCtrl3:
                if (remoteControl.getRelayState(2)==0) {
                    return;
                }
                mySendKeyCode = 0x8000002B;
                break;

            case R.id.rcKeyCtrl4:
                if (remoteControl.getRelayState(3)==0) {
                    return;
                }
                mySendKeyCode = 0x8000002C;
                break;

            default:
                break;
        }
        // Reached for every key that did not return early, including ids with no code, so any such
        // press cancels a pending +10.
        plus10Pending = false;
        if (mySendKeyCode != Integer.MIN_VALUE) {
            // The key code travels in a command packet built with fixed header 0xD5D5 and command
            // 0x41, and the host writes the bytes out.
            remoteControl.writeBytes(PacketUtils.buildCommandPacket((short) 0xD5D5, (byte) 0x41, (byte) 0x00, mySendKeyCode, null));
        }


    }
}
