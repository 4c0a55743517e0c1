/*
 * A FrameLayout that moves, turns and scales itself from touch gestures. It is its own touch
 * listener and passes every MotionEvent to whichever drag, rotate and pinch detectors the gesture
 * flags enabled, and their listeners change the view's position, rotation or scale. The fields
 * angle and scaleFactor hold the rotation and scale applied so far. The drag listener reads both,
 * so a drag moves the view in step with its current turn and size.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import net.obdefen.util.gesture.DragGestureDetector;
import net.obdefen.util.gesture.PinchGestureDetector;
import net.obdefen.util.gesture.RotateGestureDetector;

public class GestureTransformableFrameLayout extends FrameLayout implements View.OnTouchListener{
    public static final String TAG = "net.obdefen.util.widget.GestureTransformableFrameLayout";

    /**
     * Bit flags combined with |. init tests each one by mask, so GESTURE_DRAGGABLE |
     * GESTURE_ROTATABLE enables those two and leaves pinch off.
     */
    public static final int GESTURE_DRAGGABLE = 0x01;
    public static final int GESTURE_ROTATABLE = 0x02;
    public static final int GESTURE_SCALABLE = 0x04;

    public static final float DEFAULT_LIMIT_SCALE_MAX = 2.7f;
    public static final float DEFAULT_LIMIT_SCALE_MIN = 0.5f;

    /**
     * Inclusive bounds for pinch scaling. A pinch that would leave the range is dropped, not
     * clamped.
     */
    private float limitScaleMax = DEFAULT_LIMIT_SCALE_MAX;
    private float limitScaleMin = DEFAULT_LIMIT_SCALE_MIN;

    private DragGestureDetector dragGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private PinchGestureDetector pinchGestureDetector;

    /**
     * Total degrees added by RotateListener, kept so DragListener can turn drag deltas.
     */
    private float angle;
    private float scaleFactor = 1;

    public GestureTransformableFrameLayout(Context context) {
        super(context);
        // Constructors without a flag enable dragging and pinch scaling but not rotation.
        init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
    }
    public GestureTransformableFrameLayout(Context context, int gestureFlag) {
        super(context);
        init(context, gestureFlag);
    }
    public GestureTransformableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
    }
    public GestureTransformableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
    }
    /**
     * Neither setter checks max >= min, and if min exceeds max every pinch is rejected. The
     * current scale is not re-clamped.
     */
    public void setLimitScaleMax(float acceptableScaleMax){
        this.limitScaleMax = acceptableScaleMax;
    }
    public void setLimitScaleMin(float acceptableScaleMin){
        this.limitScaleMin = acceptableScaleMin;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event){
        if(rotateGestureDetector != null) {
            rotateGestureDetector.onTouchEvent(event);
        }
        if(dragGestureDetector != null) {
            dragGestureDetector.onTouchEvent(event);
        }
        if(pinchGestureDetector != null) {
            pinchGestureDetector.onTouchEvent(event);
        }
        // Returning true marks each event handled, so the view keeps getting the rest of a gesture
        // after ACTION_DOWN. Every detector sees the same event, in the order rotate, drag, pinch.
        return true;
    }

    private void init(Context context, int gestureFlag){
        this.setOnTouchListener(this);
        if((gestureFlag & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE){
            dragGestureDetector = new DragGestureDetector(new DragListener());
        }
        if((gestureFlag & GESTURE_ROTATABLE) == GESTURE_ROTATABLE){
            rotateGestureDetector = new RotateGestureDetector(new RotateListener());
        }
        if((gestureFlag & GESTURE_SCALABLE) == GESTURE_SCALABLE){
            pinchGestureDetector = new PinchGestureDetector(new ScaleListener());
        }
    }

    /**
     * Rotates (x, y) about the origin by an angle given in degrees; it is passed
     * through Math.toRadians. E.g. 90 degrees turns (1, 0) into about (0, 1).
     */
    private PointF rotateXY(float originX, float originY, float degrees, float x, float y){
        double angle = Math.toRadians(degrees);

        float rotX = (float)(Math.cos(angle) * (x - originX) + -(Math.sin(angle)) * (y - originY) + originX);
        float rotY = (float)(Math.sin(angle) * (x - originX) + Math.cos(angle) * (y - originY) + originY);

        return new PointF(rotX, rotY);
    }

    private class DragListener implements DragGestureDetector.DragGestureListener {
        @Override
        public synchronized void onDragGestureListener(DragGestureDetector dragGestureDetector){
            // The delta is turned by angle and multiplied by scaleFactor before moving the view.
            // E.g. angle 90 and scaleFactor 2: delta (10, 0) becomes about (0, 10), so Y grows by
            // 20 and X stays.
            PointF rotXY = rotateXY(0, 0, angle, dragGestureDetector.getDeltaX(), dragGestureDetector.getDeltaY());
            float rotDeltaX = rotXY.x;
            float rotDeltaY = rotXY.y;
            setX(getX() + (rotDeltaX * scaleFactor));
            setY(getY() + (rotDeltaY * scaleFactor));
        }
    };

    private class RotateListener implements RotateGestureDetector.RotateGestureListener {
        @Override
        public void onRotationBegin(RotateGestureDetector detector) { }
        @Override
        public void onRotation(RotateGestureDetector detector) {
            // angle and the view's rotation take the same delta, so they match only while rotation
            // is changed here alone.
            angle += detector.getDeltaAngle();
            setRotation(getRotation() + detector.getDeltaAngle());
        }
        @Override
        public void onRotationEnd(RotateGestureDetector detector) { }
    };
    private class ScaleListener implements PinchGestureDetector.PinchGestureListener {
        @Override
        public void onPinchGestureListener(PinchGestureDetector detector) {
            // Ratio of current to previous finger distance, applied on top of the current scale.
            // E.g. scaleFactor 2 with distances 150 over 100 gives size 3.0, which exceeds the
            // default max of 2.7, so nothing changes. A previous distance of 0 gives Infinity or
            // NaN, and both fail the range check.
            float changeFactor = detector.getDistance() / detector.getPreDistance();
            float size = scaleFactor * changeFactor;

            if(limitScaleMin <= size && limitScaleMax >= size){
                scaleFactor = size;
                setScaleX(scaleFactor);
                setScaleY(scaleFactor);
            }
        }
    }
}
