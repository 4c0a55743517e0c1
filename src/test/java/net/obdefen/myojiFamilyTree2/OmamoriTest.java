/*
 * Drives the three charm screens, the charm history and the crest search through Robolectric as a
 * user would, checking dialogs, database rows and drawn images. Each test starts an activity with
 * a surname extra, moves on with taps, and idles the main looper after every tap so queued work
 * and fragment changes finish before the next assertion. Purchases go through buy, which sets
 * whether the billing client approves before pressing the dialog's positive button. After that,
 * created checks the single history row and the saved image. The checks read the shared user
 * database through history, so each test counts on it starting empty.
 */
package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** The omamori jobs as a user runs them: surname, warlord and crest charms, the history and the crest search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
public class OmamoriTest extends AppTest {

    /**
     * Builds the activity from an intent that carries the surname under myojiKanji and runs it
     * through setup to resumed, so its first fragment is already in the container when the test
     * looks.
     */
    private static <T extends FragmentActivity> T start(Class<T> type, String myoji) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("myojiKanji", myoji)).setup().get();
    }

    /**
     * Whatever fragment sits in the container view now; this is how the tests tell which step of a
     * charm screen is showing.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Idling after the click lets posted work and fragment transactions finish; without it the
     * next lookup could still see the previous screen.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows are the layout's child views, counted from zero, so index 1 taps the second row.
     */
    private static void clickRow(Activity activity, int listId, int index) {
        ((ViewGroup) activity.findViewById(listId)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts only on the most recent alert dialog, so the dialog meant must be the last one shown;
     * which is one of the DialogInterface BUTTON constants.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row is a map read with keys such as namae, omamoriId, productId and imageName.
     */
    private static List<Map<String, Object>> history() {
        return SqliteUserData.getInstance(RuntimeEnvironment.getApplication(), null).getOmamoriHistory();
    }

    /** Confirms the purchase asked for on the preview / select screen; returns the last dialog shown. */
    private static AlertDialog buy(boolean paid) {
        // The approval choice is set before the positive button is pressed, so it applies to the
        // purchase that the press starts.
        BillingClient.approvePurchasesForTest(paid);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // After a paid purchase this is the completion dialog; in the unpaid test it is found to
        // be the confirmation dialog still.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * After the purchase: OK on 完了 opens the created screen, which draws the charm, saves it
     * privately with a history row; checks the surname's white letters on it and keeps a PNG.
     */
    private static void created(FragmentActivity activity, String myoji, int omamoriId, String productId, String png) throws Exception {
        assertEquals("御守を購入しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The neutral button closes the completion message, and the wait polls until the created
        // fragment's textView is visible before the history is read.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> activity.findViewById(R.id.textView) != null && activity.findViewById(R.id.textView).getVisibility() == View.VISIBLE);

        List<Map<String, Object>> rows = history();
        // Exactly one row is expected, so the test relies on an empty history at the start and on
        // the created screen saving once.
        assertEquals(1, rows.size());
        assertEquals(myoji, rows.get(0).get("namae"));
        assertEquals(omamoriId, rows.get(0).get("omamoriId"));
        assertEquals(productId, rows.get(0).get("productId"));
        Bitmap saved;
        try (FileInputStream in = activity.openFileInput(rows.get(0).get("imageName").toString())) {
            saved = BitmapFactory.decodeStream(in);
        }
        // Counts near-white pixels in the band from 280/470 of the height down to the bottom. A
        // pixel counts when each of its blue, green and red bytes is above 230, so 0xFFF0F0F0
        // counts and 0xFFE0F0F0 does not. More than 200 such pixels means the letters were drawn.
        int white = 0;
        // Integer arithmetic: a 470 pixel high image is scanned from row 280, and a 940 pixel one
        // from row 560.
        for (int y = saved.getHeight() * 280 / 470; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int c = saved.getPixel(x, y);
                if ((c & 0xff) > 230 && (c >> 8 & 0xff) > 230 && (c >> 16 & 0xff) > 230) white++;
            }
        }
        assertTrue("surname drawn: " + white, white > 200);

        // Renders the whole window into a bitmap and writes it under target as a PNG, so the drawn
        // screen can be looked at after the run.
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The intent may be null for a plain start. Results arrive later, so callers follow up with
     * page, which waits for them.
     */
    private static OmamoriKamonSearchActivity search(Intent intent, String keyword) {
        OmamoriKamonSearchActivity activity = Robolectric.buildActivity(OmamoriKamonSearchActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.keywordEditText)).setText(keyword);
        click(activity, R.id.searchButton);
        return activity;
    }

    /**
     * Waits until the result list holds exactly the expected number of rows, then compares both
     * paging buttons' enabled state.
     */
    private static void page(OmamoriKamonSearchActivity activity, int rows, boolean previous, boolean next) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.linearLayout);
        waitFor(() -> list.getChildCount() == rows);
        assertEquals(previous, activity.findViewById(R.id.previousButton).isEnabled());
        assertEquals(next, activity.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void surnameCharmFromTheHowToPageToTheCreatedImage() throws Exception {
        // Starts on the how-to page; the start button leads to a screen whose surname field
        // already holds the surname passed in.
        MyojiOmamoriActivity activity = start(MyojiOmamoriActivity.class, "佐藤");
        assertTrue(shown(activity) instanceof HowToUseMyojiOmamoriFragment);
        click(activity, R.id.startButton);
        assertEquals("佐藤", ((EditText) activity.findViewById(R.id.myojiKanjiEditText)).getText().toString());
        clickRow(activity, R.id.linearLayout1, 1);
        assertEquals("佐藤", ((TextView) activity.findViewById(R.id.myojiTextView)).getText().toString());
        // The charm button opens the purchase confirmation that buy answers.
        click(activity, R.id.omamoriImageButton);
        buy(true);
        created(activity, "佐藤", 2, "00220", "omamori-myoji.png");
    }

    @Test
    public void warlordCharmWithAChosenWarlord() throws Exception {
        SengokuOmamoriActivity activity = start(SengokuOmamoriActivity.class, "田中");
        click(activity, R.id.startButton);
        clickRow(activity, R.id.linearLayout2, 2);
        assertEquals("選択中の武将：上杉謙信", ((TextView) activity.findViewById(R.id.bushoTextView)).getText().toString());
        clickRow(activity, R.id.linearLayout1, 4);
        click(activity, R.id.omamoriImageButton);
        buy(true);
        created(activity, "田中", 5, "00230", "omamori-sengoku.png");
    }

    @Test
    public void crestCharmWithACrestFromTheCrestSearch() throws Exception {
        KamonOmamoriActivity activity = start(KamonOmamoriActivity.class, "井伊");
        // Tapping a charm before a crest is chosen only shows a message asking for a crest first.
        clickRow(activity, R.id.linearLayout1, 0);
        assertEquals("先に「家紋を選ぶ」で家紋を選んでください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(activity, R.id.kamonButton);
        // Robolectric does not launch started activities, so the test takes the intent the crest
        // button started and builds the search from it.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        OmamoriKamonSearchActivity kamonSearch = search(started, "丸に橘");
        page(kamonSearch, 1, false, false);
        clickRow(kamonSearch, R.id.linearLayout, 0);
        // Tapping a result finishes the search with kamonId in its result intent, and
        // receiveResult hands that intent back to the charm screen as the system would on return.
        assertTrue(kamonSearch.isFinishing());
        assertEquals("1", shadowOf(kamonSearch).getResultIntent().getStringExtra("kamonId"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(kamonSearch).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        clickRow(activity, R.id.linearLayout1, 2);
        buy(true);
        created(activity, "井伊", 3, "00210", "omamori-kamon.png");
        // After creation, omamoriImageButton leads back to a screen whose surname field still
        // holds 井伊.
        click(activity, R.id.omamoriImageButton);
        assertEquals("井伊", ((EditText) activity.findViewById(R.id.myojiKanjiEditText)).getText().toString());
    }

    /** Shows a created screen in its own charm activity, as the purchase does (surname 佐藤, crest 1). */
    private static FragmentActivity showCreated(Fragment created) {
        // Any fragment that is neither the surname nor the warlord created screen is hosted in the
        // crest activity.
        Class<? extends FragmentActivity> type = created instanceof MyojiOmamoriCreatedFragment ? MyojiOmamoriActivity.class
                : created instanceof SengokuOmamoriCreatedFragment ? SengokuOmamoriActivity.class : KamonOmamoriActivity.class;
        FragmentActivity activity = start(type, "佐藤");
        // One bundle with surname, charm, warlord, crest and product ids is given to every created
        // screen.
        Bundle args = new Bundle();
        args.putString("myojiKanji", "佐藤");
        args.putInt("omamoriId", 1);
        args.putInt("bushoId", 1);
        args.putString("kamonId", "1");
        args.putString("productId", "00220");
        created.setArguments(args);
        // Adding to the back stack lets a test pop the created screen while its wait is still
        // pending.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, created).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment[] createdScreens() {
        // New instances on each call, since one fragment instance can't be attached to more than
        // one activity.
        return new Fragment[]{new MyojiOmamoriCreatedFragment(), new SengokuOmamoriCreatedFragment(), new KamonOmamoriCreatedFragment()};
    }

    /** Runs the main looper past the created screens' three second wait. */
    private static void pastTheWait() {
        // 3500 ms of wall-clock time, half a second past the three second wait, with waitFor
        // polling until it has passed.
        long end = System.currentTimeMillis() + 3500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void leavingACreatedScreenDuringTheWaitDoesNotCrash() {
        for (Fragment created : createdScreens()) {
            FragmentActivity activity = showCreated(created);
            // Once the list has its one child, the latest dialog is cancelled and the screen
            // popped while the timed step is still pending; pastTheWait then lets that step run,
            // and the test passes only if nothing throws.
            waitFor(() -> ((ViewGroup) created.getView().findViewById(R.id.linearLayout)).getChildCount() == 1);
            ShadowDialog.getLatestDialog().cancel();
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        pastTheWait();
    }

    @Test
    public void recreatingACreatedScreenMakesNoSecondCharm() {
        for (Fragment created : createdScreens()) {
            FragmentActivity activity = showCreated(created);
            // The activity is recreated once the textView shows, which rebuilds the created
            // fragment from saved state.
            waitFor(() -> created.getView().findViewById(R.id.textView).getVisibility() == View.VISIBLE);
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        }
        pastTheWait();
        // Three rows after the wait means each of the three screens saved once, not again after
        // recreation.
        assertEquals(3, history().size());
    }

    @Test
    public void anUnpaidPurchaseCreatesNothing() {
        MyojiOmamoriActivity activity = start(MyojiOmamoriActivity.class, "佐藤");
        click(activity, R.id.startButton);
        clickRow(activity, R.id.linearLayout1, 0);
        click(activity, R.id.omamoriImageButton);
        // With an unpaid purchase the latest dialog is still the priced confirmation, the preview
        // stays shown and no history row is written.
        AlertDialog last = buy(false);
        assertEquals("名字御守を作成しますか？(300円)", shadowOf(last).getMessage().toString());
        assertTrue(shown(activity) instanceof MyojiOmamoriPreviewFragment);
        assertEquals(0, history().size());
    }

    /** The options menu as the action bar builds it: the activity's, then the shown fragment's. */
    private static MenuItem closeItem(FragmentActivity activity) {
        // A fresh menu is built on each call, so visibility is read for the fragment shown now.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.menu_close);
    }

    @Test
    public void historyListsTheSavedRowsAndCopiesOneToTheAlbum() throws Exception {
        // Each history row gets a small JPEG in private storage under its imageName. The last
        // value is the timestamp, and the newer row, 鈴木 at 2000, is expected first in the list.
        Bitmap image = Bitmap.createBitmap(32, 47, Bitmap.Config.ARGB_8888);
        for (String[] row : new String[][]{{"佐藤", "1000.jpg", "1000"}, {"鈴木", "2000.jpg", "2000"}}) {
            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(row[1], 0)) {
                image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            SqliteUserData.getInstance(RuntimeEnvironment.getApplication(), null).insertOmamoriHistory(row[0], 1, "00220", row[1], Long.parseLong(row[2]));
        }
        SengokuOmamoriActivity activity = start(SengokuOmamoriActivity.class, "鈴木");
        click(activity, R.id.startButton);
        click(activity, R.id.historyButton);
        // The close item is hidden while the history screen shows.
        assertFalse(closeItem(activity).isVisible());
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("名字：鈴木"));
        assertEquals(1, shadowOf(list).findIndexOfItemContainingText("名字：佐藤"));

        // Mounted external storage and a stream registered for the first media entry give the
        // album copy a target that the test can read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), album);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("フォトアルバムへ保存しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The first two bytes must be the JPEG start marker 0xFFD8, which shows that the album
        // received the JPEG bytes.
        assertEquals(0xFFD8, ((album.toByteArray()[0] & 0xff) << 8) | (album.toByteArray()[1] & 0xff));

        // Back on the select screen the close item shows again and closes the charm screen.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closeItem(activity).isVisible());
        activity.onOptionsItemSelected(closeItem(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyingAHistoryImageThatCannotBeReadSaysSoAndDropsTheAlbumEntry() throws Exception {
        // The 佐藤 file holds text that no decoder reads as an image, and the 鈴木 row names a file
        // that is never written, so every copy fails.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("1000.jpg", 0)) {
            out.write("not an image".getBytes());
        }
        SqliteUserData db = SqliteUserData.getInstance(RuntimeEnvironment.getApplication(), null);
        db.insertOmamoriHistory("佐藤", 1, "00220", "1000.jpg", 1000L);
        db.insertOmamoriHistory("鈴木", 1, "00220", "2000.jpg", 2000L); // listed first; its file is gone
        SengokuOmamoriActivity activity = start(SengokuOmamoriActivity.class, "鈴木");
        click(activity, R.id.startButton);
        click(activity, R.id.historyButton);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int row = 0; row < 2; row++) {
            // Entries are numbered from 1, so pass 0 expects media/1 and pass 1 expects media/2.
            Uri entry = Uri.parse("content://media/external_primary/images/media/" + (row + 1));
            shadowOf(activity.getContentResolver()).registerOutputStream(entry, new ByteArrayOutputStream());
            shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(row);
            shadowOf(Looper.getMainLooper()).idle();
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("画像を保存できませんでした", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // After each failure the entry just made must appear in the deleted list at the pass's
            // index.
            assertEquals(entry, shadowOf(activity.getApplicationContext().getContentResolver()).getDeletedUris().get(row));
        }
    }

    @Test
    public void crestSearchPagesByFifty() {
        // The stand-in's crest list has 75 crests.
        OmamoriKamonSearchActivity activity = search(null, "");
        // 75 crests at fifty a page: page one has 50 with only next enabled, page two the
        // remaining 25 with only previous enabled, and previous brings the first 50 back.
        page(activity, 50, false, true);
        click(activity, R.id.nextButton);
        page(activity, 25, true, false);
        click(activity, R.id.previousButton);
        page(activity, 50, false, true);
    }

    @Test
    public void crestSearchWithoutHitsSaysSoAndKeepsTheList() {
        OmamoriKamonSearchActivity activity = search(null, "丸に橘");
        page(activity, 1, false, false);
        ((EditText) activity.findViewById(R.id.keywordEditText)).setText("桜");
        click(activity, R.id.searchButton);
        // A keyword with no hits only raises the not-found message, and the list keeps its one 丸に橘
        // result with both paging buttons off.
        waitFor(() -> "この条件では見つかりませんでした。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        page(activity, 1, false, false);
    }
}
