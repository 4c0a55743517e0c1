package net.obdefen.util.gesture;

import android.view.MotionEvent;

/**
 * Follows one finger and reports, on each move, how far it went since the last event (in screen
 * coordinates, so a view that moves with the finger does not disturb the deltas).
 */
public class DragGestureDetector {

    public interface DragGestureListener {
        void onDragGestureListener(DragGestureDetector dragGestureDetector);
    }

    private final DragGestureListener listener;
    private float lastX;
    private float lastY;
    private float deltaX;
    private float deltaY;

    public DragGestureDetector(DragGestureListener listener) {
        this.listener = listener;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down only records the start point; nothing is reported for it.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are per event, not since down: x at 100, 103, 108 reports 3, then 5.
                deltaX = event.getRawX() - lastX;
                deltaY = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();
                listener.onDragGestureListener(this);
                break;
        }
        // Always returns true, claiming every event.
        return true;
    }
}
