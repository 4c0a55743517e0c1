/*
 * When a second finger goes down, the current spread is stored. Each later move shifts it into
 * preDistance and measures anew before calling the listener, so a caller can compare the two
 * values. Events with fewer than two pointers are ignored but still reported as consumed.
 */
package net.obdefen.util.gesture;

import android.view.MotionEvent;

/**
 * Follows two fingers and reports, on each move, their distance now and at the previous event.
 */
public class PinchGestureDetector {

    public interface PinchGestureListener {
        void onPinchGestureListener(PinchGestureDetector pinchGestureDetector);
    }

    private final PinchGestureListener listener;
    private float distance;
    private float preDistance;

    public PinchGestureDetector(PinchGestureListener listener) {
        this.listener = listener;
    }

    public float getDistance() {
        return distance;
    }

    public float getPreDistance() {
        return preDistance;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return true;
        }
        // Distance between the first two pointers in view coordinates: fingers at (0, 0) and (30,
        // 40) give 50.
        float d = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                distance = d;
                break;
            case MotionEvent.ACTION_MOVE:
                preDistance = distance;
                distance = d;
                listener.onPinchGestureListener(this);
                break;
        }
        return true;
    }
}
