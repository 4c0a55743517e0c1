/*
 * Draws its text vertically, one code point at a time, in columns that run from right to left.
 * Each character goes one font spacing below the last. When the baseline passes the view's height,
 * the pen moves to the top of the next column to the left. Characters for which
 * CharSetting.getSetting returns a setting are drawn rotated about the pen position and shifted.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class VTextView extends View {

    /**
     * Paint.setTextSize takes pixels, not scaled points.
     */
    private static final int FONT_SIZE = 11;

    private int width;
    private int height;

    private Typeface mFace;
    private String text = "";
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setTextSize(FONT_SIZE);
        mPaint.setColor(Color.BLACK);
        // mFace is still null here, so the paint keeps the default typeface.
        mPaint.setTypeface(mFace);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextSize(int size) {
        // Does not invalidate, so the new size shows only on the next redraw.
        mPaint.setTextSize(size);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float lineSpacing = mPaint.getFontSpacing();
        // The first baseline sits one spacing in from the right and one spacing down. E.g. spacing
        // 13 and height 40 put baselines at 13, 26 and 39. Then top reaches 52, which exceeds 40,
        // so the next character starts a column 13 pixels further left.
        float left = width - lineSpacing;
        float top = lineSpacing;

        // One element per code point, so a surrogate pair stays one character. The check below
        // for a leading empty element, which split("") yields on some runtimes, then never holds.
        String[] texts = new String[text.codePointCount(0, text.length())];
        for(int i = 0; i < texts.length; i++){
            texts[i] = text.substring(text.offsetByCodePoints(0, i), text.offsetByCodePoints(0, i + 1));
        }
        if(texts.length != 0 && texts[0].equals("")){
            // The array is sized by code points, as many as the elements above.
            String[] tmp = new String[text.codePointCount(0, text.length())];
            for(int i = 1; i < texts.length; i++){
                tmp[i-1] = texts[i];
            }
            texts = tmp;
        }

        for (int i = 0; i < text.codePointCount(0, text.length()); i++) {
            CharSetting setting = CharSetting.getSetting(texts[i]);
            if (setting != null) {
                // Save and restore keep the rotation off later characters. The offsets are in
                // units of line spacing.
                canvas.save();
                canvas.rotate(setting.angle, left, top);
                canvas.drawText(texts[i], left + (lineSpacing * setting.x), top + (lineSpacing * setting.y), mPaint);
                canvas.restore();
            } else {
                canvas.drawText(texts[i], left, top, mPaint);
            }
            top += lineSpacing;
            if (top > height) {
                top = lineSpacing;
                left -= lineSpacing;
            }
        }
    }
}
