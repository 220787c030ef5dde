/*
 * Turns the panel's key presses into DVR command packets sent through the host activity. onAttach
 * must run first: it stores the host as remoteListener, and onCreateView already reads relay
 * states and sends one packet through it. Navigation and relay keys send one packet per completed
 * tap from onClick. PTZ keys send from onTouch instead: a press packet on finger down and a
 * release packet on finger up or cancel. The four relay keys start dimmed and disabled until the
 * group key turns them on; refreshKeyImages redraws their state images later.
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

/**
 * Remote-control panel for a DVR. Every key press becomes a command packet written through the
 * host activity's RemoteControlHost. The four relay keys also show a state image taken from
 * getRelayState(0..3).
 */
public class PTZFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    /**
     * Set once in onAttach and shared by every handler and by onCreateView; nothing here checks it
     * for null.
     */
    RemoteControlHost remoteListener;
    //-----------------------------------------------
    public PTZFragment() {
    }
    //-----------------------------------------------
    public void refreshKeyImages() {
        // Repeats the image choice made in onCreateView, but finds the keys through the activity,
        // so it only works while the fragment is attached and its view is in the activity's
        // window. It changes images only; the alpha and enabled state set by the group toggle are
        // left alone. For example, a state of 2 or -1 shows the off image, just like any value
        // other than 0 or 1.
        if (remoteListener.getRelayState(0) == 0)                //0: relay control button disabled
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(0) == 1)           //1: on
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_off);
        //-------------------------------------------------------------------------------------------------------
        if (remoteListener.getRelayState(1) == 0)                //0: relay control button disabled
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(1) == 1)           //1: on
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_off);
        //-------------------------------------------------------------------------------------------------------
        if (remoteListener.getRelayState(2) == 0)                //0: relay control button disabled
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(2) == 1)           //1: on
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_off);
        //-------------------------------------------------------------------------------------------------------
        if (remoteListener.getRelayState(3) == 0)                //0: relay control button disabled
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(3) == 1)           //1: on
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) getActivity().findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_off);
    }
    //-----------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement RemoteControlHost. Any other activity fails here at attach time
            // rather than later on the first key press.
            remoteListener = (RemoteControlHost)activity;
        }
        catch (ClassCastException e) {
            // The new exception carries the activity's string form so the log names the host that
            // was rejected; the original exception is not chained.
            throw new ClassCastException(activity.toString() + " must implement OnRemoteControlLisenter");
        }
    }
    //-----------------------------------------------
    @Override
    public void onClick(View v) {
        int nDvrCommand;
        // Views not listed, including every PTZ key, reach default and send nothing here, because
        // their packets come from onTouch.
        switch (v.getId()) {
            case R.id.rcCtrlGroup:
                // The relay layout's own enabled flag holds the toggle state: when enabled, a tap
                // disables it and dims the four keys to alpha 64 of 255; the next tap restores 255
                // and re-enables them. onCreateView starts them disabled, so the first tap enables
                // them.
                if (getActivity().findViewById(R.id.rcRelayLayout).isEnabled()) {
                    getActivity().findViewById(R.id.rcRelayLayout).setEnabled(false);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl1)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl1).setEnabled(false);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl2)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl2).setEnabled(false);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl3)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl3).setEnabled(false);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl4)).setAlpha(64);
                    getActivity().findViewById(R.id.rcKeyCtrl4).setEnabled(false);
                } else {
                    getActivity().findViewById(R.id.rcRelayLayout).setEnabled(true);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl1)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl1).setEnabled(true);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl2)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl2).setEnabled(true);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl3)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl3).setEnabled(true);
                    ((ImageButton)getActivity().findViewById(R.id.rcKeyCtrl4)).setAlpha(255);
                    getActivity().findViewById(R.id.rcKeyCtrl4).setEnabled(true);
                }
                // The group key only changes local UI and sends no packet.
                return;
            case R.id.rcKeyUp:
                nDvrCommand = 0x80000009;
                break;
            case R.id.rcKeyDown:
                nDvrCommand = 0x8000000A;
                break;
            case R.id.rcKeyLeft:
                nDvrCommand = 0x8000000B;
                break;
            case R.id.rcKeyRight:
                nDvrCommand = 0x8000000C;
                break;
            case R.id.rcKeyESC:
                nDvrCommand = 0x80000026;
                break;
            case R.id.rcKeyEnter:
                nDvrCommand = 0x80000008;
                break;
            ///////////////////////////////////////
            case R.id.rcKeyCtrl1:
                // A relay key whose state is 0 sends nothing even after the group toggle enabled
                // it; state 1 and every other value send the same command, which does not vary
                // with the current state.
                if (remoteListener.getRelayState(0) == 0)          //relay control button disabled
                    return;
                nDvrCommand = 0x80000029;
                break;
            case R.id.rcKeyCtrl2:
                if (remoteListener.getRelayState(1) == 0)          //relay control button disabled
                    return;
                nDvrCommand = 0x8000002A;
                break;
            case R.id.rcKeyCtrl3:
                if (remoteListener.getRelayState(2) == 0)          //relay control button disabled
                    return;
                nDvrCommand = 0x8000002B;
                break;
            case R.id.rcKeyCtrl4:
                if (remoteListener.getRelayState(3) == 0)          //relay control button disabled
                    return;
                nDvrCommand = 0x8000002C;
                break;
            //////////////////////////////////////////////////////////////
            default:
                // Integer.MIN_VALUE, 0x80000000, marks no command; none of the command words above
                // equal it.
                nDvrCommand = Integer.MIN_VALUE;            
        }
        // Every key here uses the same packet: the same three leading fields and a null payload,
        // with only the command word changing.
        if (nDvrCommand!= Integer.MIN_VALUE)
            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xD5D5,(byte)0x41,(byte)0,nDvrCommand,null));
    }
    //-----------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //-----------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the view is only inflated here and the fragment manager adds
        // it to the container.
        View v = inflater.inflate(R.layout.ptz_fragment, container, false);
        LinearLayout layoutPtz = (LinearLayout)v.findViewById(R.id.ptz_parent_layout);
        ViewGroup viewGroup;
        ImageButton buttonPtz;
        ViewGroup subGp;

        // Searches at most three levels. Each direct child of ptz_parent_layout is cast to
        // LinearLayout, and any other type throws. Its ImageButton children are wired directly,
        // and the ImageButton children of its LinearLayout children are wired too; deeper buttons
        // get no listeners. Each wired button gets both listeners, so onTouch and onClick both run
        // for it.
        for (int i=0; i<layoutPtz.getChildCount(); i++) {
            viewGroup = (LinearLayout)layoutPtz.getChildAt(i);
            for (int k=0; k<viewGroup.getChildCount(); k++) {
                View child = viewGroup.getChildAt(k);
                if (child instanceof LinearLayout) {
                    subGp = (LinearLayout)child;
                    for (int j=0; j<subGp.getChildCount(); j++) {
                        View grandChild = subGp.getChildAt(j);
                        if (grandChild instanceof ImageButton) {
                            buttonPtz = (ImageButton) grandChild;
                            buttonPtz.setOnTouchListener(this);
                            buttonPtz.setOnClickListener(this);
                        }
                    }
                }
                else if (child instanceof ImageButton) {
                    buttonPtz = (ImageButton) child;
                    buttonPtz.setOnTouchListener(this);
                    buttonPtz.setOnClickListener(this);
                }
            }
        }
        //-----------------------------
        v.findViewById(R.id.rcRelayLayout).setEnabled(false);
        ((ImageButton)v.findViewById(R.id.rcKeyCtrl1)).setAlpha(64);
        // Relay keys start at alpha 64 and disabled, together with rcRelayLayout, matching the
        // disabled branch of the rcCtrlGroup toggle in onClick.
        v.findViewById(R.id.rcKeyCtrl1).setEnabled(false);
        ((ImageButton)v.findViewById(R.id.rcKeyCtrl2)).setAlpha(64);
        v.findViewById(R.id.rcKeyCtrl2).setEnabled(false);
        ((ImageButton)v.findViewById(R.id.rcKeyCtrl3)).setAlpha(64);
        v.findViewById(R.id.rcKeyCtrl3).setEnabled(false);
        ((ImageButton)v.findViewById(R.id.rcKeyCtrl4)).setAlpha(64);
        v.findViewById(R.id.rcKeyCtrl4).setEnabled(false);
        //-----------------------------
        if (remoteListener.getRelayState(0) == 0)                //0: relay control button disabled
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(0) == 1)           //1: on
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl1)).setImageResource(R.drawable.rc_ctrl_off);
        //-------------------------------------------------------------------------------------------------------
        if (remoteListener.getRelayState(1) == 0)                //0: relay control button disabled
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(1) == 1)           //1: on
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl2)).setImageResource(R.drawable.rc_ctrl_off);
        //-------------------------------------------------------------------------------------------------------
        if (remoteListener.getRelayState(2) == 0)                //0: relay control button disabled
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(2) == 1)           //1: on
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl3)).setImageResource(R.drawable.rc_ctrl_off);
        //-------------------------------------------------------------------------------------------------------
        if (remoteListener.getRelayState(3) == 0)                //0: relay control button disabled
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_disable);
        else if (remoteListener.getRelayState(3) == 1)           //1: on
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_on);
        else                                                   //else: off
            ((ImageButton) v.findViewById(R.id.rcKeyCtrl4)).setImageResource(R.drawable.rc_ctrl_off);
        //--------------------------------
        remoteListener.writeBytes(PacketUtils.buildCommandPacket((short) 0xD5D5,(byte)0x41,(byte)0,0x80000024,null));
        // The images above are set through v rather than the activity, because v is not yet in the
        // activity's window. The packet with command 0x80000024 is sent once each time this method
        // runs, including when the view is recreated.
        return v;
    }
    //-----------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        byte bCtrlCode;
        int nDvrCommand;
        // Returning false leaves the event unconsumed, so the button's normal handling still runs
        // and onClick fires on release. For PTZ keys, onClick sends nothing; for navigation and
        // relay keys, this method only changes alpha.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageButton) v).setAlpha(128);
                // Every wired key dims to alpha 128 on press, including keys that have no PTZ
                // code.
                switch (v.getId()) {
                    case R.id.rcPtzUp:
                        bCtrlCode = (byte) 0x2D;
                        break;
                    case R.id.rcPtzDown:
                        bCtrlCode = (byte) 0x2E;
                        break;
                    case R.id.rcPtzLeft:
                        bCtrlCode = (byte) 0x2F;
                        break;
                    case R.id.rcPtzRight:
                        bCtrlCode = (byte) 0x30;
                        break;
                    case R.id.rcPtzLeftUp:
                        bCtrlCode = (byte) 0x31;
                        break;
                    case R.id.rcPtzRightUp:
                        bCtrlCode = (byte) 0x32;
                        break;
                    case R.id.rcPtzLeftDown:
                        bCtrlCode = (byte) 0x33;
                        break;
                    case R.id.rcPtzRightDown:
                        bCtrlCode = (byte) 0x34;
                        break;
                    case R.id.rcPtzZoomIn:
                        bCtrlCode = (byte) 0x35;
                        break;
                    case R.id.rcPtzZoomOut:
                        bCtrlCode = (byte) 0x36;
                        break;
                    case R.id.rcPtzFocusIn:
                        bCtrlCode = (byte) 0x3A;
                        break;
                    case R.id.rcPtzFocusOut:
                        bCtrlCode = (byte) 0x3B;
                        break;
                    case R.id.rcPtzIrisOpen:
                        bCtrlCode = (byte) 0x3D;
                        break;
                    case R.id.rcPtzIrisClose:
                        bCtrlCode = (byte) 0x3C;
                        break;
                    case R.id.rcPtzAuto:
                        bCtrlCode = (byte) 0x38;
                        break;
                    case R.id.rcPtzSet:
                        bCtrlCode = (byte) 0x39;
                        break;
                    case R.id.rcPtzTour:
                        bCtrlCode = (byte) 0x37;
                        break;
                    case R.id.rcPtzOSD:
                        bCtrlCode = (byte) 0x3E;
                        break;
                    default:
                        // Code 0 marks a key with no PTZ command.
                        bCtrlCode = (byte) 0;
                }
                //Press command: key code with the high bit set
                nDvrCommand = (bCtrlCode==0)?Integer.MIN_VALUE:(0x80000000 | bCtrlCode);
                // For rcPtzUp, 0x2D gives 0x8000002D. Code 0 would give 0x80000000, which equals
                // the Integer.MIN_VALUE sentinel, so the sentinel is picked from the code instead
                // and nothing is sent.
                if (nDvrCommand!= Integer.MIN_VALUE)
                    remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xD5D5,(byte)0x41,(byte)0,nDvrCommand,null));
                break;
            // Cancel is handled like a lift, so a gesture taken away from the button still
            // restores full alpha and sends the release packet.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((ImageButton) v).setAlpha(255);
                // Same table as on press, but 0xFF marks no command. rcPtzOSD has no case here, so
                // it gets a press packet and no release.
                switch (v.getId()) {
                    case R.id.rcPtzUp:
                        bCtrlCode = (byte) 0x2D;
                        break;
                    case R.id.rcPtzDown:
                        bCtrlCode = (byte) 0x2E;
                        break;
                    case R.id.rcPtzLeft:
                        bCtrlCode = (byte) 0x2F;
                        break;
                    case R.id.rcPtzRight:
                        bCtrlCode = (byte) 0x30;
                        break;
                    case R.id.rcPtzLeftUp:
                        bCtrlCode = (byte) 0x31;
                        break;
                    case R.id.rcPtzRightUp:
                        bCtrlCode = (byte) 0x32;
                        break;
                    case R.id.rcPtzLeftDown:
                        bCtrlCode = (byte) 0x33;
                        break;
                    case R.id.rcPtzRightDown:
                        bCtrlCode = (byte) 0x34;
                        break;
                    case R.id.rcPtzZoomIn:
                        bCtrlCode = (byte) 0x35;
                        break;
                    case R.id.rcPtzZoomOut:
                        bCtrlCode = (byte) 0x36;
                        break;
                    case R.id.rcPtzFocusIn:
                        bCtrlCode = (byte) 0x3A;
                        break;
                    case R.id.rcPtzFocusOut:
                        bCtrlCode = (byte) 0x3B;
                        break;
                    case R.id.rcPtzIrisOpen:
                        bCtrlCode = (byte) 0x3D;
                        break;
                    case R.id.rcPtzIrisClose:
                        bCtrlCode = (byte) 0x3C;
                        break;
                    case R.id.rcPtzAuto:
                        bCtrlCode = (byte) 0x38;
                        break;
                    case R.id.rcPtzSet:
                        bCtrlCode = (byte) 0x39;
                        break;
                    case R.id.rcPtzTour:
                        bCtrlCode = (byte) 0x37;
                        break;
                    default:
                        bCtrlCode = (byte) 0xFF;
                }
                // Release sends the bare code widened to int, so rcPtzUp gives 0x0000002D, the
                // press word without its high bit. All listed codes are below 0x80, so widening
                // keeps them positive. The marker is compared as a byte because (byte)0xFF is -1.
                nDvrCommand = (bCtrlCode==(byte)0xFF)?Integer.MIN_VALUE:bCtrlCode;
                if (nDvrCommand!= Integer.MIN_VALUE)
                    remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xD5D5,(byte)0x41,(byte)0,nDvrCommand,null));
                break;
        }
        return false;
    }
}
