package net.obdefen.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import net.obdefen.myojiFamilyTree2.R;
import net.obdefen.util.string.StringUtil;

/**
 * Enters a date in Japanese era form (era, era year, month, day) and gives it back as a
 * Gregorian date. The caller sets the title and wires R.id.okButton.
 */
public class GreToJpnDialog extends Dialog {

    /**
     * ERAS, ERA_BASE_YEARS and ERA_FIRST_DAYS are read by the same index and the spinner position,
     * so they must keep the same length and chronological order.
     */
    private static final String[] ERAS = {"明治", "大正", "昭和", "平成", "令和"};
    // The Gregorian year before each era's first year, and each era's first day as yyyyMMdd
    // (明治 counts from the year 1868 alone, as FamilyTreePersonInfoActivity.greToJpn does).
    private static final int[] ERA_BASE_YEARS = {1867, 1911, 1925, 1988, 2018};
    /**
     * The 0 month and day of 明治 make every date in 1868 count as 明治.
     */
    private static final int[] ERA_FIRST_DAYS = {18680000, 19120730, 19261225, 19890108, 20190501};

    private final Spinner eraSpinner;
    private final EditText eraYearText;
    private final EditText monthText;
    private final EditText dayText;

    public GreToJpnDialog(Context context) {
        super(context);
        setContentView(R.layout.gre_to_jpn_dialog);
        eraSpinner = (Spinner) findViewById(R.id.eraSpinner);
        eraSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ERAS));
        eraYearText = (EditText) findViewById(R.id.eraYearText);
        monthText = (EditText) findViewById(R.id.monthText);
        dayText = (EditText) findViewById(R.id.dayText);
    }

    /**
     * Shows a Gregorian date in era form. An empty or non-numeric year, or one before 明治,
     * leaves the era year empty; month and day are shown as given.
     */
    public void setDate(String year, String month, String day) {
        monthText.setText(month);
        dayText.setText(day);
        // A non-numeric year returns before the spinner or the era year are touched.
        if (!StringUtil.isNumber(year)) {
            return;
        }
        int y = Integer.parseInt(year);
        // A missing or non-numeric month or day counts as 0. A bare year therefore falls before
        // any era starting later that year: "1989" gives 19890000 < 19890108, so 昭和 64.
        int ymd = y * 10000 + (StringUtil.isNumber(month) ? Integer.parseInt(month) * 100 : 0)
                + (StringUtil.isNumber(day) ? Integer.parseInt(day) : 0);
        // Newest era first, so the first era whose first day is not after the date wins. A year
        // before 1868 matches none and sets nothing.
        for (int i = ERAS.length - 1; i >= 0; i--) {
            if (ymd >= ERA_FIRST_DAYS[i]) {
                eraSpinner.setSelection(i);
                eraYearText.setText(String.valueOf(y - ERA_BASE_YEARS[i]));
                return;
            }
        }
    }

    /**
     * The Gregorian year, or "" when the era year is not a number.
     */
    public String getYear() {
        String eraYear = eraYearText.getText().toString();
        if (!StringUtil.isNumber(eraYear)) {
            return "";
        }
        // The spinner position picks the base year: 平成 with era year 5 gives 1988 + 5 = 1993.
        return String.valueOf(ERA_BASE_YEARS[eraSpinner.getSelectedItemPosition()] + Integer.parseInt(eraYear));
    }

    public String getMonth() {
        return monthText.getText().toString();
    }

    public String getDay() {
        return dayText.getText().toString();
    }
}
