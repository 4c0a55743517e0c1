package net.obdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.obdefen.myojiFamilyTree2.R;
import net.obdefen.util.widget.GreToJpnDialog;
import net.obdefen.util.widget.VTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes draw() paint real pixels, which the ink count needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private String[] era(GreToJpnDialog dialog, String y, String m, String d) {
        dialog.setDate(y, m, d);
        Spinner era = (Spinner) dialog.findViewById(R.id.eraSpinner);
        EditText year = (EditText) dialog.findViewById(R.id.eraYearText);
        return new String[]{era.getSelectedItem().toString(), year.getText().toString()};
    }

    @Test
    public void greToJpnDialogConvertsBothWaysAtEraBoundaries() {
        GreToJpnDialog dialog = new GreToJpnDialog(activity);
        dialog.show();
        // Each row is year, month, day, expected era and era year; the pairs straddle each era's
        // first day.
        String[][] cases = {
                {"1868", "", "", "明治", "1"},
                {"1912", "7", "29", "明治", "45"}, {"1912", "7", "30", "大正", "1"},
                {"1926", "12", "24", "大正", "15"}, {"1926", "12", "25", "昭和", "1"},
                {"1989", "1", "7", "昭和", "64"}, {"1989", "1", "8", "平成", "1"},
                {"2019", "4", "30", "平成", "31"}, {"2019", "5", "1", "令和", "1"},
        };
        for (String[] c : cases) {
            String[] shown = era(dialog, c[0], c[1], c[2]);
            // The date is the failure message, naming the case that broke.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3] + c[4], shown[0] + shown[1]);
            assertEquals(c[0], dialog.getYear());
            assertEquals(c[1], dialog.getMonth());
            assertEquals(c[2], dialog.getDay());
        }
        ((EditText) dialog.findViewById(R.id.eraYearText)).setText("");
        dialog.setDate("不明", "1", "1");
        assertEquals("", ((EditText) dialog.findViewById(R.id.eraYearText)).getText().toString());
        assertEquals("", dialog.getYear());
    }

    /** Counts the dark pixels of the top and bottom halves of the text's first cell. */
    private int[] inkOfFirstCell(String text) {
        VTextView view = new VTextView(activity, null);
        view.setTextSize(40);
        view.setText(text);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 400);
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        int top = 0, bottom = 0;
        // Rows 0 to 31 are the cell's top half, 32 to 59 its bottom.
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 200; x++) {
                // On the white background, a red value below 128 counts as ink.
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    if (y < 32) top++; else bottom++;
                }
            }
        }
        return new int[]{top, bottom};
    }

    @Test
    public void vTextViewDrawsEachCharacterOfASurrogatePairTextAndRedrawsOnSetText() {
        VTextView view = new VTextView(activity, null);
        view.layout(0, 0, 200, 400);
        view.setText("\uD842\uDFB7野家");
        List<String> drawn = new ArrayList<>();
        view.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // The surrogate pair is one character, so it must reach drawText whole, not split in two.
        assertEquals(List.of("\uD842\uDFB7", "野", "家"), drawn);

        // The flag is cleared first, so only setText can set it again.
        shadowOf(view).clearWasInvalidated();
        view.setText("佐藤");
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void vTextViewMovesAPeriodToTheTopOfItsCell() {
        int[] period = inkOfFirstCell("。");
        assertTrue("period drawn", period[0] + period[1] > 0);
        assertTrue("period ink above the middle of its cell", period[0] > period[1]);
    }
}
