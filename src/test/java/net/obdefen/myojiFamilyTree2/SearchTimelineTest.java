/*
 * Robolectric tests for the family timeline screen, the relative search screen, the banner shown
 * to non-premium users and the reference web pages. Most tests store accounts, persons and events
 * through the inherited helpers and server.events, then launch an activity with intent extras.
 * They then check drawn pixels, scroll offsets, dialogs and the intents the screen starts.
 * timeline() builds the shared nine-person tree and sets taro, so taro is meaningful only after it
 * runs. The touch, draw, launched and dark helpers turn gestures, rendering and started activities
 * into values the assertions can compare.
 */
package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTimelineTest extends AppTest {

    /**
     * Base URL that the web-page test expects the screens to load from; it is only compared with
     * WebView URLs, never opened here.
     */
    private static final String SERVER = "http://127.0.0.1:8089";

    /**
     * Appends one event row to server.events with branchNo "1" and privateFlg "0" fixed; wrapping
     * Map.of in a HashMap gives a mutable copy, which Map.of alone would not be.
     */
    private void storeEvent(String personId, String kind, String name, String year, String month, String day) {
        server.events.add(new HashMap<>(Map.of("personId", personId, "branchNo", "1", "eventKind", kind, "eventName", name,
                "eventYear", year, "eventMonth", month, "eventDay", day, "privateFlg", "0")));
    }

    /**
     * Builds an event with one pointer per (x, y) pair, giving pointer ids 0, 1, ... in order;
     * touch(ACTION_MOVE, 20, 50, 120, 50) yields pointer 0 at (20, 50) and pointer 1 at (120, 50),
     * and an odd trailing value is ignored.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Renders the view at its laid-out size, so the view must already have a non-zero width and
     * height or createBitmap throws.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Idling the main looper first lets posted startActivity calls run; the result is "class" or
     * "class/fragment", and if nothing was started the null intent makes the test fail with an
     * exception.
     */
    private static String launched(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName() + (intent.hasExtra("fragment") ? "/" + intent.getStringExtra("fragment") : "");
    }

    /**
     * Scans the half-open rectangle [left, right) x [top, bottom) and stops at the first pixel
     * whose red channel is below 128. White, MAN (red 0xB5 = 181) and WOMAN (red 0xFF) all stay
     * above that, so only dark label text counts.
     */
    private static boolean dark(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bar fill colours in ARGB, compared exactly against bitmap pixels.
     */
    private static final int MAN = 0xFFB5BAFF, WOMAN = 0xFFFFBABD;

    /** My tree: one person with unknown dates, then eight by birth, some with events; rows of 30 px (mdpi). */
    private FamilyTreeTimelineActivity timeline() throws Exception {
        signUp("me@example.com", "佐藤");
        int me = userId("me@example.com");
        // A person with no dates becomes the first row, drawn across the whole width.
        storePerson(me, "namae", "不明");
        String father = storePerson(me, "namae", "一郎", "birthYear", "1930", "birthMonth", "5", "birthDay", "1",
                "deathYear", "2000", "deathMonth", "8", "deathDay", "15");
        // Event year 1955 sits (1955 - 1930) * 10 = 250 px along the axis, which is where the
        // first test looks for its label.
        storeEvent(father, "5", "", "1955", "6", "1");
        storePerson(me, "namae", "花子", "sex", "1", "birthYear", "1935", "birthMonth", "2", "birthDay", "10");
        taro = storePerson(me, "namae", "太郎", "birthYear", "1960", "birthMonth", "4", "birthDay", "1");
        // At 10 px a year this event label lands at (1983 - 1930) * 10 = 530 px on this person's
        // row.
        storeEvent(taro, "3", "商事", "1983", "4", "1");
        // Six more persons born 1985, 1990, ... 2010 with sex alternating 0, 1, giving eight dated
        // persons after the undated one.
        for (int i = 0; i < 6; i++) {
            storePerson(me, "namae", "子" + i, "sex", "" + (i % 2), "birthYear", "" + (1985 + 5 * i), "birthMonth", "1", "birthDay", "1");
        }
        FamilyTreeTimelineActivity activity = Robolectric.buildActivity(FamilyTreeTimelineActivity.class,
                new Intent().putExtra("loginUserId", me)).setup().get();
        // timelineView is checked for null, so it can still be unset right after setup; a non-zero
        // width also means layout has run, which draw() needs.
        waitFor(() -> activity.timelineView != null && activity.timelineView.getWidth() > 0);
        return activity;
    }

    /**
     * Id of the person born 1960, assigned inside timeline() and compared with the person the name
     * tap opens.
     */
    private String taro;

    @Test
    public void theTimelineShowsBarsAndLabelsInBirthOrderAndANameOpensThePerson() throws Exception {
        FamilyTreeTimelineActivity activity = timeline();
        Bitmap bars = draw(activity.timelineView);
        View names = activity.nameView;
        // The composite puts the grid in a 60 px band at the top, shifted right by the name
        // column, with names and bars beneath; the file is written for inspection, and nothing
        // asserts on it.
        Bitmap png = Bitmap.createBitmap(names.getWidth() + bars.getWidth(), 60 + bars.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(draw(activity.gridView), names.getWidth(), 0, null);
        canvas.drawBitmap(draw(names), 0, 60, null);
        canvas.drawBitmap(bars, names.getWidth(), 60, null);
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/timeline.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // unknown dates: the first row, across the whole width
        assertEquals(MAN, bars.getPixel(2, 22));
        // x 900 is year 2020 on the 10 px axis, so the undated bar still covers it.
        assertEquals(MAN, bars.getPixel(900, 22));
        // 1930-05-01 to 2000-08-15 on an axis from 1930 at 10 px a year
        assertEquals(MAN, bars.getPixel(5, 52));
        assertEquals(MAN, bars.getPixel(700, 52));
        assertEquals(Color.WHITE, bars.getPixel(712, 52));
        // 1935-02-10 starts near 50 + 1 = 51 px on row 2; born 1960-04-01 starts near 300 + 2.5 on
        // row 3.
        assertEquals(Color.WHITE, bars.getPixel(45, 82));
        assertEquals(WOMAN, bars.getPixel(60, 82));
        assertEquals(Color.WHITE, bars.getPixel(295, 112));
        assertEquals(MAN, bars.getPixel(310, 112));
        // labels above the bars: 誕生 1930 at the axis start, 結婚 1955 and 死去 2000, 誕生 1935, 就職 商事 1983
        assertTrue(dark(bars, 0, 30, 25, 44));
        assertTrue(dark(bars, 250, 30, 280, 44));
        assertTrue(dark(bars, 700, 30, 730, 44));
        assertTrue(dark(bars, 50, 60, 80, 74));
        assertTrue(dark(bars, 530, 90, 560, 104));
        assertFalse(dark(bars, 340, 90, 520, 104));

        // y 100 falls in row 3 (90 to 120) of the name column, which is the person stored as taro.
        names.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
        names.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 100));
        // The person screen is started asynchronously, so the test polls before taking the intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyTreePersonInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(taro, ((Map) intent.getSerializableExtra("personMap")).get("personId"));
        assertEquals(userId("me@example.com"), intent.getIntExtra("loginUserId", 0));
    }

    @Test
    public void theTimelineScrollsTogetherZoomsAndHasItsSizeTodayAndHowToControls() throws Exception {
        FamilyTreeTimelineActivity activity = timeline();
        View timeline = activity.findViewById(R.id.timelineScrollView);
        View grid = activity.findViewById(R.id.gridScrollView);
        View names = activity.findViewById(R.id.nameScrollView);
        // Dragging from (200, 150) to (100, 100) moves the content by dx 100 and dy 50; the grid
        // follows only the horizontal offset and the names only the vertical one.
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 120));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        assertEquals(100, timeline.getScrollX());
        assertEquals(50, timeline.getScrollY());
        assertEquals(100, grid.getScrollX());
        assertEquals(50, names.getScrollY());
        // Linking works both ways: scrolling the names or the grid moves the timeline too.
        names.scrollTo(0, 20);
        assertEquals(20, timeline.getScrollY());
        grid.scrollTo(300, 0);
        assertEquals(300, timeline.getScrollX());

        // The today button scrolls to the right end, timeline width minus viewport width, and the
        // grid follows.
        activity.findViewById(R.id.todayButton).performClick();
        assertEquals(activity.timelineView.getWidth() - timeline.getWidth(), timeline.getScrollX());
        assertEquals(timeline.getScrollX(), grid.getScrollX());

        // two fingers drawn apart to twice their distance: 太郎's bar starts at 1960 twice as far right
        assertEquals(MAN, draw(activity.timelineView).getPixel(310, 112));
        // Pointer 1 goes down 50 px from pointer 0 and moves out to 100 px, a ratio of 2, so the
        // scale goes from 10 to 20 px a year and 1960 moves from about 302 to about 605.
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 50));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 50, 70, 50));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 50, 120, 50));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 50, 120, 50));
        timeline.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 50));
        Bitmap zoomed = draw(activity.timelineView);
        assertEquals(Color.WHITE, zoomed.getPixel(590, 112));
        assertEquals(MAN, zoomed.getPixel(610, 112));
        // The new width is applied after the posted layout pass, so the looper is idled before
        // sizes are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Width is 20 px for each year from 1930 to the current year plus 50; the height of 300
        // (10 rows of 30) is unchanged by horizontal zoom.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1930) * 20 + 50, activity.timelineView.getWidth());
        assertEquals(activity.timelineView.getWidth(), activity.gridView.getWidth());
        assertEquals(300, activity.timelineView.getHeight());

        // the size bar: rows of progress + 10 px, so 太郎's row moves from 90 to 150
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(40);
        assertEquals(MAN, draw(activity.timelineView).getPixel(610, 150 + 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, activity.timelineView.getHeight());
        assertEquals(500, activity.nameView.getHeight());

        // The how-to button opens an AlertDialog whose message must mention the today button.
        activity.findViewById(R.id.howToUseButton).performClick();
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("家族年表の使い方", shadowOf(howTo).getTitle().toString());
        assertTrue(shadowOf(howTo).getMessage().toString().contains("今日を表示"));
    }

    @Test
    public void aChosenTreesTimelineIsFetchedAgainWhenTheScreenIsRecreated() throws Exception {
        // The other account has two persons and the own account one, so the intent's treeNo and
        // selectedUserId choose which tree is fetched.
        signUp("suzuki@example.com", "鈴木");
        int other = userId("suzuki@example.com");
        storePerson(other, "namae", "一郎");
        storePerson(other, "namae", "二郎");
        signUp("me@example.com", "佐藤");
        int me = userId("me@example.com");
        storePerson(me, "namae", "太郎");
        Intent intent = new Intent().putExtra("loginUserId", me).putExtra("treeNo", 1).putExtra("selectedUserId", other);
        ActivityController<FamilyTreeTimelineActivity> first = Robolectric.buildActivity(FamilyTreeTimelineActivity.class, intent).setup();
        waitFor(() -> first.get().timelineView != null);
        // timelineViewHeight is a floating value, hence the delta of 0.
        assertEquals(60, first.get().timelineViewHeight, 0);

        // recreated: the fetch started in onCreate may finish before onRestoreInstanceState runs
        Bundle saved = new Bundle();
        // Only create(saved) runs on the new controller, so onCreate receives the saved bundle and
        // must still fetch the chosen tree to the same height.
        first.saveInstanceState(saved);
        FamilyTreeTimelineActivity again = Robolectric.buildActivity(FamilyTreeTimelineActivity.class, intent).create(saved).get();
        waitFor(() -> again.timelineView != null);
        assertEquals(60, again.timelineViewHeight, 0);
    }

    @Test
    public void theTimelineWithoutAnAccountOffersLoginBasicInfoOrTheTop() {
        // With loginUserId 0 the screen shows a dialog instead of a timeline; each of its three
        // buttons is clicked in turn, and each started intent is popped before the next click.
        FamilyTreeTimelineActivity activity = Robolectric.buildActivity(FamilyTreeTimelineActivity.class,
                new Intent().putExtra("loginUserId", 0)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("「家系図・遠縁検索」の利用には、基本情報設定が必要です。"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SetFragmentActivity.class.getName() + "/" + PreferenceFragment.class.getName(), launched(activity));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(SetFragmentActivity.class.getName() + "/" + UserRegistSelectFragment.class.getName(), launched(activity));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(TopActivity.class.getName(), launched(activity));
    }

    @Test
    public void theTimelinesSearchMenuIsForPremiumUsers() throws Exception {
        FamilyTreeTimelineActivity activity = timeline();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("遠縁検索", shadowOf(dialog).getTitle().toString());
        // The premium prompt does not start anything until its positive button is pressed.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(JoinPremiumActivity.class.getName(), launched(activity));

        // The screen's background user-data fetch also sets loginUserId, to the stored account's id.
        int me = userId("me@example.com");
        // The isPremium extra "1" makes the search menu open the search screen directly, carrying
        // the login user id.
        FamilyTreeTimelineActivity premium = Robolectric.buildActivity(FamilyTreeTimelineActivity.class,
                new Intent().putExtra("loginUserId", me).putExtra("isPremium", "1")).setup().get();
        shadowOf(premium).clickMenuItem(R.id.menu_search);
        Intent intent = shadowOf(premium).getNextStartedActivity();
        assertEquals(FamilyTreeSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(me, intent.getIntExtra("loginUserId", 0));
    }

    /**
     * Fills one field of the search dialog and presses its search button, returning the same
     * dialog so callers can wait for it to close.
     */
    private static Dialog search(Dialog dialog, int field, String value) {
        ((TextView) dialog.findViewById(field)).setText(value);
        dialog.findViewById(R.id.searchButton).performClick();
        return dialog;
    }

    @Test
    public void searchRefusesNoConditionFindsOtherAccountsPublicPersonsAndOpensTheOwnersTree() throws Exception {
        signUp("suzuki@example.com", "鈴木");
        int other = userId("suzuki@example.com");
        // Only this person matches the name search: the next one has the same name but is private,
        // and the third has a different name.
        String hanako = storePerson(other, "myojiKanji", "鈴木", "namae", "花子", "sex", "1", "birthYear", "1950", "birthMonth", "3", "birthDay", "5",
                "deathYear", "2010", "deathMonth", "1", "deathDay", "2", "comments", "東京");
        storePerson(other, "myojiKanji", "鈴木", "namae", "花子", "birthYear", "1950", "privateFlg", "1");
        storePerson(other, "myojiKanji", "鈴木", "namae", "次郎", "birthYear", "1951");
        signUp("me@example.com", "佐藤");
        FamilyTreeSearchActivity activity = Robolectric.buildActivity(FamilyTreeSearchActivity.class,
                new Intent().putExtra("loginUserId", userId("me@example.com"))).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // The search screen opens its condition dialog on start.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With every field empty the search is refused with an alert, and the dialog stays open.
        dialog.findViewById(R.id.searchButton).performClick();
        assertEquals("検索条件を入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());

        search(dialog, R.id.namaeText, "花子");
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, list.getAdapter().getCount());
        // col1 holds surname, given name and birth date; col2 holds the death date followed by the
        // comment.
        assertEquals("鈴木 花子 1950/3/5生", ((Map) list.getAdapter().getItem(0)).get("col1"));
        assertEquals("2010/1/2没 東京", ((Map) list.getAdapter().getItem(0)).get("col2"));

        activity.findViewById(R.id.searchButton).performClick();
        // Birth year 1950 still yields one row, because the private 1950 person is left out and
        // the third person was born 1951; the unfilled month and day show as empty after the
        // slashes.
        Dialog byBirth = search(ShadowDialog.getLatestDialog(), R.id.birthYearText, "1950");
        waitFor(() -> !byBirth.isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(" 生年月日：1950//", ((TextView) activity.findViewById(R.id.searchConditionTextView)).getText().toString());

        // Tapping a result opens the tree view for that person, with createdUserId set to the
        // owning account.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyTreeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(hanako, intent.getExtras().get("personId").toString());
        assertEquals(other, intent.getIntExtra("createdUserId", 0));

        // From the search screen, the timeline menu passes isPremium "0" for this account.
        shadowOf(activity).clickMenuItem(R.id.menu_timeline);
        assertEquals("0", shadowOf(activity).getNextStartedActivity().getStringExtra("isPremium"));

        // With the server stopped, the search dialog still closes and an error alert is shown
        // instead of results.
        server.stop();
        activity.findViewById(R.id.searchButton).performClick();
        Dialog failed = search(ShadowDialog.getLatestDialog(), R.id.namaeText, "花子");
        waitFor(() -> !failed.isShowing());
        assertEquals("検索できませんでした。しばらくお待ちいただき、再度お試しください。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theBannerForNonPremiumUsersComesFromTheServerAndOpensItsPage() throws Exception {
        FamilyTreeTimelineActivity activity = timeline();
        FamilyTreeSearchActivity search = Robolectric.buildActivity(FamilyTreeSearchActivity.class,
                new Intent().putExtra("loginUserId", 1)).setup().get();
        // Both screens must load a banner 100 px wide; where a tap leads depends on each screen's
        // rand, with 1 meaning the scroll-tree page and anything else meaning the reference page.
        for (TemplateActivity screen : new TemplateActivity[]{activity, search}) {
            ImageButton banner = screen.findViewById(R.id.familyTreeBannerButton);
            waitFor(() -> banner.getDrawable() != null);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(100, banner.getDrawable().getIntrinsicWidth());
            banner.performClick();
            int rand = screen instanceof FamilyTreeSearchActivity ? ((FamilyTreeSearchActivity) screen).rand : activity.rand;
            assertEquals(rand == 1 ? FamilyTreeRollActivity.class.getName()
                    : SetFragmentActivity.class.getName() + "/" + ReferenceDownloadFragment.class.getName(), launched(screen));
        }

        ((MyojiFamilyTree2Application) activity.getApplication()).isPremium = "1";
        FamilyTreeSearchActivity premium = Robolectric.buildActivity(FamilyTreeSearchActivity.class,
                new Intent().putExtra("loginUserId", 1)).setup().get();
        // Waiting until the AsyncTask pool is idle and then draining the looper lets any banner
        // load finish first, so the GONE check cannot pass before a late load could change it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, premium.findViewById(R.id.familyTreeBannerButton).getVisibility());
    }

    @Test
    public void theScrollTreeAndReferencePagesAndBackInTheReferencePages() {
        FamilyTreeRollActivity roll = Robolectric.buildActivity(FamilyTreeRollActivity.class).setup().get();
        assertEquals(SERVER + "/familyTree/familyTreeRollIntro.htm", shadowOf((WebView) roll.findViewById(R.id.rollWebView)).getLastLoadedUrl());

        String reference = SERVER + "/mapp/referenceDownload.htm";
        SetFragmentActivity activity = Robolectric.buildActivity(SetFragmentActivity.class,
                new Intent().putExtra("fragment", ReferenceDownloadFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.referenceDownloadWebView);
        assertEquals(reference, web.getUrl());
        assertEquals("資料ダウンロード", activity.getActionBar().getTitle());

        // a link followed inside the page, then back
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SERVER + "/mapp/reference1.pdf"));
        web.loadUrl(SERVER + "/mapp/reference1.pdf");
        activity.onBackPressed();
        assertEquals(reference, web.getUrl());
        assertFalse(activity.isFinishing());

        // another page without history: back loads the reference page again and drops the history
        web.loadUrl(SERVER + "/mapp/reference2.htm");
        web.clearHistory();
        activity.onBackPressed();
        assertEquals(reference, web.getUrl());
        // Once the reference page finishes loading, the history is empty, so the next back press
        // finishes the activity.
        shadowOf(web).getWebViewClient().onPageFinished(web, reference);
        assertFalse(web.canGoBack());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
