package net.obdefen.util.gesture;

import android.view.MotionEvent;

/**
 * Follows two fingers and reports how many degrees the line between them turned since the
 * previous event (clockwise on screen is positive).
 */
public class RotateGestureDetector {

    public interface RotateGestureListener {
        void onRotationBegin(RotateGestureDetector detector);
        void onRotation(RotateGestureDetector detector);
        void onRotationEnd(RotateGestureDetector detector);
    }

    private final RotateGestureListener listener;
    private float angle;
    private float deltaAngle;

    public RotateGestureDetector(RotateGestureListener listener) {
        this.listener = listener;
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    private static float angleOf(MotionEvent event) {
        // atan2 gives -180 to 180 degrees; screen y grows downward, so a clockwise turn is
        // positive.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                angle = angleOf(event);
                // Starts from zero so that a new pair of fingers does not repeat the last turn.
                deltaAngle = 0;
                listener.onRotationBegin(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // From 170 to -170 is 20: (-340 + 540) % 360 - 180. Adding 540 keeps the left side
                // positive for Java's %.
                float now = angleOf(event);
                // Across the -180/180 seam the turn is taken the short way round.
                deltaAngle = (now - angle + 540) % 360 - 180;
                angle = now;
                listener.onRotation(this);
                break;
            // Any finger lifting ends the rotation, even with more than two down.
            case MotionEvent.ACTION_POINTER_UP:
                listener.onRotationEnd(this);
                break;
        }
        return true;
    }
}
