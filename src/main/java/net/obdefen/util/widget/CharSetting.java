package net.obdefen.util.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * How VTextView places a character in vertical text: rotated by angle degrees about the cell's
 * baseline origin, then moved by x and y line spacings (in the rotated frame). Punctuation moves
 * to the upper right of its cell, small kana a little towards it, and brackets and long marks
 * are turned a quarter so that they run along the column.
 */
public class CharSetting {

    public final float angle;
    public final float x;
    public final float y;

    private static final Map<String, CharSetting> SETTINGS = new HashMap<String, CharSetting>();

    static {
        for (String ch : new String[]{"、", "。", "，", "．"}) {
            // Half a line spacing right and up.
            SETTINGS.put(ch, new CharSetting(0, 0.5f, -0.5f));
        }
        // Each kana becomes its own key; all are single UTF-16 chars, so splitting keeps them
        // whole.
        for (String ch : "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ".split("")) {
            SETTINGS.put(ch, new CharSetting(0, 0.1f, -0.1f));
        }
        for (String ch : "「」『』（）ー～…".split("")) {
            // A quarter turn, then moved back into the cell in the rotated frame.
            SETTINGS.put(ch, new CharSetting(90, -0.85f, -0.1f));
        }
    }

    private CharSetting(float angle, float x, float y) {
        this.angle = angle;
        this.x = x;
        this.y = y;
    }

    /**
     * The setting of one character, or null when it is drawn upright where it stands.
     */
    public static CharSetting getSetting(String ch) {
        return SETTINGS.get(ch);
    }
}
