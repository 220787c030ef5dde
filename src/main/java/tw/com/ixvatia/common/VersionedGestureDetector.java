/*
 * Pinch-zoom detection behind a small abstract type. newInstance wraps the platform
 * ScaleGestureDetector and forwards each scale step, with its focus point, to the listener.
 * Nothing is reported unless the owner passes every touch event in through onTouchEvent.
 */
package tw.com.ixvatia.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class VersionedGestureDetector {
    public interface OnGestureListener {
        void onScale(float scaleFactor, float focusX, float focusY);
    }

    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        // Always returns the ScaleGestureDetector-based variant.
        return new FroyoGestureDetector(context, listener);
    }

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean isInProgress();

    private static class FroyoGestureDetector extends VersionedGestureDetector {
        private final ScaleGestureDetector detector;

        FroyoGestureDetector(Context context, final OnGestureListener listener) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector scaleDetector) {
                    listener.onScale(scaleDetector.getScaleFactor(), scaleDetector.getFocusX(), scaleDetector.getFocusY());
                    // Returning true marks the step as handled, so each factor is measured from
                    // the previous step rather than from the start of the pinch. Example: two
                    // steps of 1.1 amount to about 1.21 in total.
                    return true;
                }
            });
        }

        public boolean onTouchEvent(MotionEvent event) {
            // The result is the platform detector's answer for this event.
            return detector.onTouchEvent(event);
        }

        public boolean isInProgress() {
            return detector.isInProgress();
        }
    }
}
