/*
 * Turns touches on three image buttons into command packets for a remote pointer: the pad sends
 * relative movement and taps, and the left and right buttons send press, release and double-click
 * codes. Every touch reaches the single onTouch, which branches on the action and then on the view
 * id. Button presses and pad taps wait 200 ms on a worker thread before deciding, so a second
 * press or tap inside that window becomes a double-click code instead of a single click. Movement
 * is sent only after the finger has travelled past a density-scaled threshold.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.data.RemoteControlHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tw.com.ixvatia.dvr.PacketUtils;

/**
 * Remote mouse pad: the left button, the right button and the touch pad each send command packets
 * through the host activity's RemoteControlHost. Presses and taps are timed on short-lived threads, so
 * any state those threads share with the UI thread is guarded by the three locks below.
 */
public class TouchPadFragment extends Fragment implements View.OnTouchListener
{
    RemoteControlHost remoteListener;
    /**
     * True once the current pad touch has moved past the threshold; from then on moves are sent
     * and the release does not count as a tap.
     */
    private boolean dragging=false;
    /**
     * Set by the first move event of a touch, so that event only records the starting point.
     */
    private boolean touchStarted=false;
    /**
     * Reference point for movement deltas; it advances only when a non-zero step is sent, so small
     * moves add up.
     */
    private float lastX=0;
    private float lastY=0;
    /**
     * A pad tap whose 200 ms timer is still running; a second tap while it is set becomes a
     * double-click.
     */
    private boolean touchPadClickPending = false;
    /**
     * Divides pixel deltas and scales the drag threshold; both come from the host's display
     * density value.
     */
    private float sensitivity;
    private float positiveMoveLimit;
    private float negativeMoveLimit;
    /**
     * A left press whose 200 ms timer has not yet fired.
     */
    private boolean leftButtonDown=false;
    private boolean rightButtonDown=false;
    /**
     * Set when a second press lands while the first timer is still running, so the following
     * release sends the double-click code.
     */
    private boolean leftButtonLatched=false;
    private boolean rightButtonLatched=false;
    /**
     * Set when the button is released before its timer fires, which tells the timer to send the
     * release code right after the press code.
     */
    private boolean leftDragging=false;
    private boolean rightDragging=false;
    /**
     * touchPadLock covers touchPadClickPending; each button lock covers that button's down,
     * latched and dragging flags.
     */
    private Object touchPadLock = new Object();
    private Object leftButtonLock = new Object();
    private Object rightButtonLock = new Object();



    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // onCreateView reads remoteListener, so the host must implement RemoteControlHost. Attach
            // always runs before the view is created.
            remoteListener = (RemoteControlHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRemoteControlLisenter");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Must run after onAttach has set remoteListener. Example: with a value of 2 the drag
        // threshold is 20 pixels each way.
        sensitivity = remoteListener.getDisplayDensity();
        positiveMoveLimit=10*sensitivity;
        negativeMoveLimit=-10*sensitivity;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.touchpad_fragment, container, false);

        ImageButton rcButton = (ImageButton) view.findViewById(R.id.rcMouseL);
        rcButton.setOnTouchListener(this);

        rcButton = (ImageButton) view.findViewById(R.id.rcMouseR);
        rcButton.setOnTouchListener(this);

        // All three views share this fragment as their listener, so onTouch tells them apart by
        // id.
        rcButton = (ImageButton) view.findViewById(R.id.rcTouchPad);
        rcButton.setOnTouchListener(this);

        return view;
    }

    public boolean onTouch (View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                ((ImageButton)v).setAlpha(128);
                if(v.getId()==R.id.rcMouseL)
                {
                    synchronized (leftButtonLock)
                    {
                        // A down while the previous press's timer is still pending marks a
                        // double-click and clears down, so the timer sends nothing. Example: two
                        // quick taps mean the first release sets leftDragging, the second down
                        // latches, the timer stays silent and the second release sends 0x302.
                        if (leftButtonDown == true)
                        {
                            leftButtonLatched = true;
                            leftDragging = false;
                            leftButtonDown = false;
                        }
                        else
                        {
                            leftButtonDown = true;
                            // After 200 ms, if the button is still held, the timer sends the press
                            // code 0x102. If the button was already released in that window, it
                            // then sends the release code 0x202 right away, forming a single
                            // click. Either way the flags are cleared.
                            new Thread()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        sleep(200);
                                    }
                                    catch (InterruptedException error)
                                    {
                                        error.printStackTrace();
                                    }
                                    synchronized (leftButtonLock)
                                    {
                                        if (leftButtonDown == true)
                                        {
                                            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x102, null));
                                            if(leftDragging==true)
                                                remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x202, null));
                                        }
                                        leftButtonDown = false;
                                        leftDragging = false;
                                    }
                                }
                            }.start();
                        }
                    }
                }
                else if(v.getId()==R.id.rcMouseR)
                {
                    // Same scheme as the left button, using codes 0x103, 0x203 and 0x303.
                    synchronized (rightButtonLock)
                    {
                        if (rightButtonDown == true)
                        {
                            rightButtonLatched = true;
                            rightDragging = false;
                            rightButtonDown = false;
                        }
                        else
                        {
                            rightButtonDown = true;
                            new Thread()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        sleep(200);
                                    }
                                    catch (InterruptedException error)
                                    {
                                        error.printStackTrace();
                                    }
                                    synchronized (rightButtonLock)
                                    {
                                        if (rightButtonDown == true)
                                        {
                                            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x103, null));
                                            if(rightDragging==true)
                                                remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x203, null));
                                        }
                                        rightButtonDown = false;
                                        rightDragging = false;
                                    }
                                }
                            }.start();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((ImageButton)v).setAlpha(255);
                if(v.getId()==R.id.rcTouchPad)
                {
                    // A release that ends a drag is not a tap; it only resets the gesture flags
                    // below.
                    if (dragging == false)
                    {
                        synchronized (touchPadLock)
                        {
                            // A second tap inside the window sends 0x302 and cancels the pending
                            // single click.
                            if (touchPadClickPending == true)
                            {
                                //second click
                                remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x302, null));
                                touchPadClickPending = false;
                            }
                            else
                            {
                                touchPadClickPending = true;
                                // With no second tap within 200 ms the timer sends 0x102 then
                                // 0x202, so a single tap arrives 200 ms late.
                                new Thread()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            sleep(200); //time out
                                        }
                                        catch (InterruptedException error)
                                        {
                                            error.printStackTrace();
                                        }
                                        synchronized (touchPadLock)
                                        {
                                            if (touchPadClickPending == true)
                                            {
                                                remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x102, null));
                                                remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x202, null));
                                            }
                                            touchPadClickPending = false;
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                    // Both flags are cleared on every release or cancel of the pad, so the next
                    // touch records a fresh starting point.
                    dragging = false;
                    touchStarted = false;
                }
                else if(v.getId()==R.id.rcMouseL)
                {
                    // Three cases follow. A release before the timer fired sets leftDragging so
                    // the timer sends press and release. The release of a double press sends
                    // 0x302. A release after the timer already sent the press sends 0x202 now.
                    synchronized(leftButtonLock)
                    {
                        if (leftButtonDown == true)
                            leftDragging = true;
                        else if(leftButtonLatched==true)
                        {
                            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x302, null));
                            leftButtonLatched=false;
                        }
                        else
                        {
                            leftDragging = false;
                            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x202, null));
                        }
                    }
                }
                else if(v.getId()==R.id.rcMouseR)
                {
                    synchronized(rightButtonLock)
                    {
                        if (rightButtonDown == true)
                            rightDragging = true;
                        else if(rightButtonLatched==true)
                        {
                            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x303, null));
                            rightButtonLatched=false;
                        }
                        else
                        {
                            rightDragging = false;
                            remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 0x203, null));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with a negative coordinate, left of or above the pad, are ignored
                // entirely.
                if(v.getId()==R.id.rcTouchPad
                    && !(event.getX()<0) && !(event.getY()<0))
                {
                    if(touchStarted==true && dragging==false)
                    {
                        float changeX = (event.getX() - lastX);
                        float changeY = (event.getY() - lastY);

                        // True when either delta lies outside ±positiveMoveLimit. Example: limit
                        // 20, changeX 5 and changeY −25 start dragging. The delta is measured from
                        // the first recorded point, and the block below sends this same event's
                        // delta.
                        if (changeX > positiveMoveLimit || changeX < negativeMoveLimit
                            || (changeX <= positiveMoveLimit && changeX >= negativeMoveLimit
                            && (changeY > positiveMoveLimit || changeY < negativeMoveLimit)))
                        {
                            dragging = true;
                        }
                    }
                    // The first move only records the start point; no packet is sent for it.
                    if(touchStarted==false)
                    {
                        lastX=event.getX();
                        lastY=event.getY();
                        touchStarted=true;
                    }
                    if(dragging==true)
                    {
                        float changeX = (event.getX() - lastX);
                        float changeY = (event.getY() - lastY);
                        // Scales, then rounds half away from zero through the int cast. Example:
                        // sensitivity 2 and changeX 7 px give 3.5, then 4.0, then 4; changeY −3 px
                        // gives −1.5, then −2.0, then −2.
                        changeX = changeX / sensitivity;
                        changeY = changeY / sensitivity;
                        if (changeX > 0) changeX+=0.5; //round number
                        else if (changeX < 0) changeX-=0.5; //round number
                        if (changeY > 0) changeY+=0.5; //round number
                        else if (changeY < 0) changeY-=0.5; //round number
                        int changeXInt = (int) (changeX);
                        int changeYInt = (int) (changeY);
                        // Steps that round to zero are dropped without moving lastX and lastY, so
                        // the distance carries into the next event.
                        if (changeXInt == 0 && changeYInt == 0)
                            break;
                        lastX = event.getX();
                        lastY = event.getY();

                        // The payload is 8 bytes: x then y as little-endian 16-bit values, with
                        // the last 4 bytes left zero. It is sent with command 4.
                        byte[] data = new byte[8];
                        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        byteBuffer.putShort((short) changeXInt);  //touch pad x
                        byteBuffer.putShort((short) changeYInt);  //touch pad y
                        remoteListener.writeBytes(PacketUtils.buildCommandPacket((short)0xd5d5, (byte)0x52, (byte)0, 4, data));
                    }
                }
                break;

        }
        // Returning false leaves each event to the ImageButton's own handling; a clickable button
        // still claims the gesture, so later move and up events keep arriving.
        return false;

    }
}
