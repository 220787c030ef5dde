/*
 * Image button used as a 3×3 touch pad. A touch-down records its position, maps it to a cell code
 * and sends a two-byte command (cell code, pressed flag 1) to observers registered for event
 * "JOD1". Up or cancel sends the same cell code with flag 0. The down also draws a ring drawable
 * at the touch point for one frame, and a background thread posts a redraw 250 ms later. Observers
 * are kept as observer-event pairs in a list guarded by the instance lock.
 */
package tw.com.ixvatia.androidviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import tw.com.ixvatia.common.CObserverContainer;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;

@SuppressLint("AppCompatCustomView")
public class CHMJoystick extends ImageButton implements IObservable {
    /**
     * Holds CObserverContainer entries, one per addObserver call, so adding the same pair twice
     * notifies it twice.
     */
    protected ArrayList observers = new ArrayList();
    Bitmap ringBitmap = null;
    /**
     * Set by a touch-down and cleared by the next onDraw, so the ring is drawn in one frame only.
     */
    private boolean pressed = false;
    /**
     * Last touch-down position in view pixels; move, up and cancel events reuse it.
     */
    private int touchX = 0;
    private int touchY = 0;

    public CHMJoystick(Context context) {
        super(context);
    }

    private synchronized void clearObservers() {
        this.observers.clear();
    }

    @Override
    public final synchronized void addObserver(IObserver observer, String event) {
        this.observers.add(new CObserverContainer(observer, event));
    }

    @Override
    protected void finalize() {
        clearObservers();
    }

    @Override
    public final synchronized void notifyObserver(String event, Object data) {
        int size = this.observers.size();
        for (int i = 0; i < size; i++) {
            CObserverContainer container = (CObserverContainer) this.observers.get(i);
            try {
                // A NoSuchElementException from one observer is swallowed so the rest of the list
                // still gets the event.
                if (container.checkEvent(event)) {
                    container.update(this, event, data);
                }
            } catch (NoSuchElementException ignored) {
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.pressed) {
            this.pressed = false;
            if (this.ringBitmap == null) {
                this.ringBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ring_red);
            }
            // The ring is a sixth of the view width, centred on the touch point; width 600 and
            // touch (200,300) give a 100-pixel square from (150,250) to (250,350).
            int ringSize = this.getWidth() / 6;
            int half = ringSize / 2;
            canvas.drawBitmap(this.ringBitmap, new Rect(0, 0, this.ringBitmap.getWidth(), this.ringBitmap.getHeight()), new Rect(this.touchX - half, this.touchY - half, (this.touchX + ringSize) - half, (this.touchY + ringSize) - half), null);
            // clear the touch ring shortly after it was drawn
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // postInvalidate can be called off the UI thread; the redraw finds pressed
                    // false and draws no ring.
                    CHMJoystick.this.postInvalidate();
                }
            }).start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int width = this.getWidth();
        int height = this.getHeight();
        int cellWidth = width / 3;
        int cellHeight = height / 3;
        // Only on ACTION_DOWN is the touch point stored, so later move, up and cancel events
        // reuse the down position.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchX = (int) motionEvent.getX();
            this.touchY = (int) motionEvent.getY();
            this.pressed = true;
            postInvalidate();
        }
        int direction = 1;
        int x = this.touchX;
        // Each axis maps to -1, 0 or 1 with strict bounds, so a point exactly on a third line
        // falls in the middle band; width 300 gives cellWidth 100, x 50 is column -1 and x 100 is
        // column 0.
        int column = x < cellWidth ? -1 : x > cellWidth * 2 ? 1 : 0;
        int y = this.touchY;
        int row = y < cellHeight ? -1 : y > cellHeight * 2 ? 1 : 0;
        byte[] command = new byte[2];
        // Cell codes: left column top 4, middle 2, bottom 6; centre column top 0, middle 8, bottom
        // 1; right column top 5, middle 3, bottom 7.
        switch (column) {
            case -1:
                if (row == -1) {
                    direction = 4;
                } else if (row != 1) {
                    direction = 2;
                } else {
                    direction = 6;
                }
                command[0] = (byte) direction;
                break;
            case 0:
                if (row == -1) {
                    command[0] = 0;
                } else if (row == 1) {
                    command[0] = 1;
                } else {
                    command[0] = 8;
                }
                break;
            default:
                if (row == -1) {
                    direction = 5;
                } else if (row != 1) {
                    direction = 3;
                } else {
                    direction = 7;
                }
                command[0] = (byte) direction;
                break;
        }
        int action = motionEvent.getAction();
        // Up and cancel send a release with the down-point direction; moves only reach the
        // superclass.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return super.onTouchEvent(motionEvent);
            }
            Log.d("PTZ_JOYSTICK", "ACTION_UP");
            command[1] = 0;
            notifyObserver("JOD1", command);
        } else {
            Log.d("PTZ_JOYSTICK", "ACTION_DOWN");
            command[1] = 1;
            notifyObserver("JOD1", command);
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public final synchronized void removeObserver(IObserver observer, String event) {
        // ArrayList.remove matches through CObserverContainer.equals and removes only the first
        // matching entry.
        this.observers.remove(new CObserverContainer(observer, event));
    }

    public CHMJoystick(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CHMJoystick(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
