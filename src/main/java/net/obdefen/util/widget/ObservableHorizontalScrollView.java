/*
 * Extends the platform horizontal scroll view so that one registered listener hears each
 * scroll-position change the view reports. The listener gets the view itself and the new and old
 * offsets, after the view's own handling has run.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener whenever the scroll position changes.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface HorizontalScrollViewListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held: a later set call replaces it, and passing null stops the reports.
     */
    private HorizontalScrollViewListener scrollViewListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(HorizontalScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, scrolling works as usual and nothing is reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
