/*
 * The child is measured with no size limit, so it keeps its full content size and can be larger
 * than this view. The scroll offset is clamped in scrollTo to the part of the child that lies
 * beyond this view's edges. A drag is taken from the child in onInterceptTouchEvent once it passes
 * the touch slop, and onTouchEvent handles it from then on. Each actual change of offset reaches
 * the listener.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Scrolls its one child both horizontally and vertically by dragging, and tells its listener
 * whenever the scroll position changes.
 */
public class BothScrollView extends FrameLayout {

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;
    private float lastX;
    private float lastY;
    private final int touchSlop;

    public BothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // UNSPECIFIED in both directions; the parent specs and any margins are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // FrameLayout measures its children through this method, so routing it here makes the
        // unlimited measure apply there too.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // The range is 0 to child size minus view size: a 1000 px wide child in a 400 px view
            // gives 0 to 600. A child smaller than the view gives a negative upper bound, which
            // max pins to 0.
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }

    /** Takes over a one-finger drag from the child; taps and pinches stay with the child. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once this returns true, the child's gesture is cancelled and later events come
                // to onTouchEvent. lastX and lastY still hold the down point, so the first scroll
                // step includes the slop distance.
                return event.getPointerCount() == 1 && Math.hypot(event.getX() - lastX, event.getY() - lastY) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true for a down that no child took keeps the following moves coming
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // Moving the finger left scrolls right: a step from x 300 to 280 gives
                    // scrollBy(20, 0), which goes through the clamped scrollTo.
                    scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
                }
                // The last point is updated even while several fingers are down, so going back to
                // one finger does not jump by the whole multi-finger movement.
                lastX = event.getX();
                lastY = event.getY();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(x, y, oldx, oldy);
        }
    }
}
