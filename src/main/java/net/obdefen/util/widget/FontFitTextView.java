/*
 * The largest size is the one the view had when created, and each fit starts from it, so a shorter
 * text can grow back. Fitting runs when the text changes and when the width changes. It works on a
 * copy of the paint, so the view's own size is set only once, at the end.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits on one line of its width.
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8f;

    private float maxTextSize;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    private void fitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // A view not yet laid out has width 0, so a fit during construction stops here.
        if (available <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        String text = getText().toString();
        // The size steps down 1 px at a time and stops at 8 px even if the text is still too wide.
        while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }
}
