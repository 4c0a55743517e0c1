package net.obdefen.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import net.obdefen.util.gesture.DragGestureDetector;
import net.obdefen.util.gesture.PinchGestureDetector;
import net.obdefen.util.gesture.RotateGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

    /**
     * One-pointer event at (x, y) stamped now, with the down time left at 0.
     */
    private static MotionEvent one(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Two pointers with ids 0 and 1; precision is 1 by 1, every other state, device, source and
     * flag 0.
     */
    private static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragReportsTheStepSinceTheLastEvent() {
        List<float[]> steps = new ArrayList<>();
        DragGestureDetector detector = new DragGestureDetector(d -> steps.add(new float[]{d.getDeltaX(), d.getDeltaY()}));
        // The down only sets the start point, so two moves give two steps.
        detector.onTouchEvent(one(MotionEvent.ACTION_DOWN, 10, 10));
        detector.onTouchEvent(one(MotionEvent.ACTION_MOVE, 15, 30));
        detector.onTouchEvent(one(MotionEvent.ACTION_MOVE, 12, 30));
        assertEquals(2, steps.size());
        // (10,10) to (15,30) is a step of 5, 20; (15,30) to (12,30) is -3, 0.
        assertEquals(5f, steps.get(0)[0], 0.01);
        assertEquals(20f, steps.get(0)[1], 0.01);
        assertEquals(-3f, steps.get(1)[0], 0.01);
        assertEquals(0f, steps.get(1)[1], 0.01);
    }

    @Test
    public void pinchReportsTheDistanceNowAndBefore() {
        List<float[]> steps = new ArrayList<>();
        PinchGestureDetector detector = new PinchGestureDetector(d -> steps.add(new float[]{d.getPreDistance(), d.getDistance()}));
        detector.onTouchEvent(one(MotionEvent.ACTION_DOWN, 0, 0));
        // The pointer index shifted into the action marks pointer 1 as the one going down,
        // starting 100 apart.
        detector.onTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0));
        detector.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, 150, 0));
        detector.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, 0, 120));
        assertEquals(2, steps.size());
        // Each step pairs the last distance with the new one: 100 to 150, then 150 to 120 for
        // (0,0) to (0,120).
        assertEquals(100f, steps.get(0)[0], 0.01);
        assertEquals(150f, steps.get(0)[1], 0.01);
        assertEquals(150f, steps.get(1)[0], 0.01);
        assertEquals(120f, steps.get(1)[1], 0.01);
    }

    @Test
    public void rotateReportsTheTurnTheShortWayRound() {
        List<String> calls = new ArrayList<>();
        List<Float> angles = new ArrayList<>();
        RotateGestureDetector detector = new RotateGestureDetector(new RotateGestureDetector.RotateGestureListener() {
            public void onRotationBegin(RotateGestureDetector d) { calls.add("begin"); }
            public void onRotation(RotateGestureDetector d) { calls.add("rotate"); angles.add(d.getDeltaAngle()); }
            public void onRotationEnd(RotateGestureDetector d) { calls.add("end"); }
        });
        detector.onTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0));
        detector.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, 0, 100));
        // From 170 degrees to -170 degrees is a turn of 20, not -340.
        detector.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, -100, 17.6f));
        detector.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 0, -100, -17.6f));
        detector.onTouchEvent(two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, -100, -17.6f));
        assertEquals(List.of("begin", "rotate", "rotate", "rotate", "end"), calls);
        // The line between the fingers turns from 0 degrees to 90 on the first move.
        assertEquals(90f, angles.get(0), 0.1);
        assertEquals(20f, angles.get(2), 0.1);
    }
}
