/*
 * Runs the family tree screens in Robolectric from sign-up through adds, edits and deletes,
 * checking the tree's layout, the person page's rows and what reaches the test server. Robolectric
 * does not launch started activities, so next takes the intent a screen started and builds that
 * screen, and flows chain next calls from the top screen through the tree to the edit screens.
 * Dialogs are found by waiting for the latest alert with a given message, so the step that opens
 * one must come before the press that answers it. Person page rows are reached by position, so the
 * tests depend on the row order the page builds.
 */
package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The person jobs as a new user runs them: registering oneself and relatives, the person page, edits, events and relations. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class PersonTest extends AppTest {

    private static void idle() {
        // Runs pending main looper tasks so dialogs and started intents exist before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as the system would, the screen the given one asked for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // Waits for a started intent, then consumes it, so two calls on the same screen take two
        // different intents. The class is loaded from the intent's component name and setup takes
        // the screen to resumed.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static AlertDialog dialog(String message) {
        // Only a latest dialog carrying exactly this message matches, so an older dialog with
        // other text is never taken.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(String message, int button) {
        dialog(message).getButton(button).performClick();
        idle();
    }

    /** Picks the entry with the given label in the latest list dialog. */
    private static void choose(String label) {
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // The index comes from the dialog's item labels; a label that is missing gives -1, which
        // is passed on to clickOnItem.
        item(Arrays.asList(items).indexOf(label));
    }

    private static void item(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static PersonView card(View view, String namae) {
        // Depth-first search for the first PersonView whose person map has this namae; it returns
        // null when none matches, and with two equal names the first card met wins.
        if (view instanceof PersonView && ((PersonView) view).getPersonMap().get("namae").equals(namae)) {
            return (PersonView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PersonView found = card(((ViewGroup) view).getChildAt(i), namae);
            if (found != null) return found;
        }
        return null;
    }

    private static PersonView card(Activity tree, String namae) {
        // Waits until the card exists, since the tree fills its frame after loading, then searches
        // again to return it.
        waitFor(() -> card(tree.findViewById(R.id.familyTreeFrame), namae) != null);
        return card(tree.findViewById(R.id.familyTreeFrame), namae);
    }

    /** Taps a menu item of an edit screen, confirms, and closes the done message, which ends the screen. */
    private static void menu(Activity edit, int item, String confirm, String done) {
        // The confirmation's positive button starts the action, and the done message's neutral
        // button closes it, after which the screen must be finishing.
        shadowOf(edit).clickMenuItem(item);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        press(done, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(edit.isFinishing());
    }

    private static void save(Activity edit, String saved) {
        menu(edit, R.id.menu_save, "この内容で保存します", saved);
    }

    /** From the top screen the signed-up account's empty tree asks to register oneself; returns the tree with the new card. */
    private static FamilyTreeActivity registerOneself() throws Exception {
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        idle();
        // The tree started from the top screen opens the edit screen for an account with no
        // persons, and the two next calls follow that chain.
        top.findViewById(R.id.familyTreeButton).performClick();
        Activity edit = next(next(top).get()).get();
        type(edit, R.id.myojiKanjiText, "佐藤");
        type(edit, R.id.namaeText, "太郎");
        ((RadioButton) edit.findViewById(R.id.sexRadio0)).setChecked(true);
        ((Spinner) edit.findViewById(R.id.birthPrefectureSpinner)).setSelection(13);
        type(edit, R.id.birthAddressText, "港区");
        save(edit, "保存しました");
        // After the save the edit screen starts the tree, which now holds the new card.
        return (FamilyTreeActivity) next(edit).get();
    }

    /** Taps a card of the tree and opens the person page. */
    private static ActivityController<FamilyTreePersonInfoActivity> open(Activity tree, String namae) throws Exception {
        card(tree, namae).performClick();
        return next(tree);
    }

    private static ListView rows(Activity info) {
        return (ListView) info.findViewById(R.id.listView);
    }

    private static String row(Activity info, int position) {
        // The row view is built straight from the adapter at the position, so rows that are off
        // screen can be read too.
        ListView list = rows(info);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView)).getText().toString();
    }

    private static void click(Activity info, int position) {
        // A null view still sends the position to the list's item click listener, as a tap would.
        rows(info).performItemClick(null, position, position);
        idle();
    }

    /** From the own person's page: 新規人物追加, the kind chosen, the name typed, saved; returns the new tree. */
    private static FamilyTreeActivity addRelative(Activity tree, int kind, String namae) throws Exception {
        Activity info = open(tree, "太郎").get();
        // Row 1 of the person page offers adding a person; in these tests item 0 is the father, 1
        // the mother, 2 a sibling, 3 the spouse and 4 a child.
        click(info, 1);
        item(kind);
        Activity edit = next(info).get();
        type(edit, R.id.myojiKanjiText, "佐藤");
        type(edit, R.id.namaeText, namae);
        // The sex button is set only when enabled, because it is preset and disabled when a mother
        // is added.
        if (edit.findViewById(R.id.sexRadio0).isEnabled()) ((RadioButton) edit.findViewById(R.id.sexRadio0)).setChecked(true);
        save(edit, "保存しました");
        return (FamilyTreeActivity) next(edit).get();
    }

    private static void png(Activity activity, String name) throws Exception {
        // Draws the whole window into a bitmap and writes it under target as a PNG for viewing
        // after the run.
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picks from the gallery a 60x80 photo that the gallery marks as turned by 90 degrees. */
    private static void pickTurnedPhoto(Activity activity, int button) throws Exception {
        // Read permission is granted before the tap, so the button goes straight to the pick
        // intent that is asserted next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(activity.getCacheDir(), "turned.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A MediaStore row with orientation 90 is inserted and its URI is given the PNG's bytes;
        // the pick result then hands that URI back as the gallery would.
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, "turned.png");
        media.put(MediaStore.Images.Media.ORIENTATION, 90);
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(photo));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void registersOneselfAndAddsRelativesFromThePersonPage() throws Exception {
        signUp("taro@example.com", "佐藤");
        FamilyTreeActivity tree = registerOneself();

        Activity info = open(tree, "太郎").get();
        // Before any parent exists, choosing a sibling only shows the message that a parent must
        // be added first.
        click(info, 1);
        item(2);
        dialog("兄弟姉妹を追加するには、まず両親いずれかを追加ください。不明の場合は「詳細不明」にチェックを入れて登録ください。その後、「兄弟姉妹を追加」ボタンもしくは親から子を追加してください。");

        tree = addRelative(tree, 0, "一郎");
        tree = addRelative(tree, 1, "花子");
        tree = addRelative(tree, 3, "美咲");
        tree = addRelative(tree, 4, "健");
        // The sibling is added last, after the father, and is expected to get his id as fatherId.
        tree = addRelative(tree, 2, "次郎");

        info = open(tree, "太郎").get();
        // A second father is refused once one is registered.
        click(info, 1);
        item(0);
        dialog("父親はすでに登録されています。");

        // Cards are laid out by generation: the parents share a row above 太郎, the spouse and
        // sibling share his row, and the child sits below with the spouse's personId as motherId.
        View taro = card(tree, "太郎");
        assertTrue(card(tree, "一郎").getTop() < taro.getTop());
        assertEquals(card(tree, "一郎").getTop(), card(tree, "花子").getTop());
        assertEquals(taro.getTop(), card(tree, "美咲").getTop());
        assertEquals(taro.getTop(), card(tree, "次郎").getTop());
        assertTrue(card(tree, "健").getTop() > taro.getTop());
        assertEquals(card(tree, "美咲").getPersonMap().get("personId"), card(tree, "健").getPersonMap().get("motherId"));
        assertEquals(card(tree, "一郎").getPersonMap().get("personId"), card(tree, "次郎").getPersonMap().get("fatherId"));
        png(tree, "family-tree.png");
    }

    @Test
    public void editsAPersonWithEraDatePhotoAndCrestThenDeletesIt() throws Exception {
        signUp("taro@example.com", "佐藤");
        server.setPremium("taro@example.com", true);
        FamilyTreeActivity tree = registerOneself();
        ActivityController<FamilyTreePersonInfoActivity> infoController = open(tree, "太郎");
        Activity info = infoController.get();
        // Row 6 of the person page opens the edit screen for this person.
        click(info, 6);
        Activity edit = next(info).get();
        assertEquals("佐藤", ((EditText) edit.findViewById(R.id.myojiKanjiText)).getText().toString());
        type(edit, R.id.myojiKanjiText, "鈴木");
        type(edit, R.id.oldMyojiKanjiText, "佐藤");
        type(edit, R.id.namaeText, "一太郎");
        // A year typed with the era name is refused on save with a message that dates take
        // half-width digits.
        type(edit, R.id.birthYearText, "昭和50");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        press("日付は半角数字で入力してください", DialogInterface.BUTTON_NEUTRAL);

        // The era dialog: 昭和50年4月1日 is 1975-04-01.
        type(edit, R.id.birthYearText, "");
        edit.findViewById(R.id.birthJpnYearButton).performClick();
        Dialog era = ShadowDialog.getLatestDialog();
        ((Spinner) era.findViewById(R.id.eraSpinner)).setSelection(2);
        type(era, R.id.eraYearText, "50");
        type(era, R.id.monthText, "4");
        type(era, R.id.dayText, "1");
        era.findViewById(R.id.okButton).performClick();
        assertEquals("1975", ((EditText) edit.findViewById(R.id.birthYearText)).getText().toString());
        type(edit, R.id.deathYearText, "2020");
        type(edit, R.id.deathMonthText, "1");
        type(edit, R.id.deathDayText, "2");
        ((Spinner) edit.findViewById(R.id.birthPrefectureSpinner)).setSelection(26);
        type(edit, R.id.birthAddressText, "東山区");

        // A photo from the gallery.
        pickTurnedPhoto(edit, R.id.image1Button);

        // A crest from the crest search.
        edit.findViewById(R.id.image3Button).performClick();
        // The neutral button of the crest source dialog leads to the crest search.
        press("家紋をどこから選びますか？", DialogInterface.BUTTON_NEUTRAL);
        Intent started = shadowOf(edit).getNextStartedActivity();
        OmamoriKamonSearchActivity kamonSearch = Robolectric.buildActivity(OmamoriKamonSearchActivity.class, started).setup().get();
        type(kamonSearch, R.id.keywordEditText, "丸に橘");
        kamonSearch.findViewById(R.id.searchButton).performClick();
        ViewGroup found = kamonSearch.findViewById(R.id.linearLayout);
        waitFor(() -> found.getChildCount() == 1);
        found.getChildAt(0).performClick();
        idle();
        // As on a device, the main thread may not use the network; the crest shows once loaded.
        ProxySelector system = ProxySelector.getDefault();
        // Java's URL connections ask the default ProxySelector for each URI, so throwing here on
        // the main looper fails any fetch made there, while other threads pass through to the
        // saved selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
        try {
            shadowOf(edit).receiveResult(started, Activity.RESULT_OK, shadowOf(kamonSearch).getResultIntent());
            FamilyTreeEditPersonActivity person = (FamilyTreeEditPersonActivity) edit;
            // imageChanged3 turning true means the crest image loaded without a fetch on the main
            // thread.
            waitFor(() -> person.imageChanged3);
        } finally {
            // Restoring the saved selector in finally keeps the throwing one from reaching any
            // later test.
            ProxySelector.setDefault(system);
        }

        save(edit, "人物を保存しました");
        // Takes the first stored person, which is the only one this test creates.
        Map<String, String> saved = server.persons.values().iterator().next();
        assertEquals(List.of("鈴木", "佐藤", "一太郎", "1975", "4", "1", "2020", "26", "東山区"), List.of(saved.get("myojiKanji"),
                saved.get("oldMyojiKanji"), saved.get("namae"), saved.get("birthYear"), saved.get("birthMonth"), saved.get("birthDay"),
                saved.get("deathYear"), saved.get("birthPrefecture"), saved.get("birthAddress")));
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.images.get(saved.get("image1")), 0, server.images.get(saved.get("image1")).length);
        // The 60x80 photo that the gallery marks as turned by 90 degrees goes up turned: 240x180.
        assertEquals(List.of(240, 180), List.of(uploaded.getWidth(), uploaded.getHeight()));
        assertTrue(server.images.containsKey(saved.get("image3")));

        // Back on the person page the new details show.
        infoController.pause().resume();
        waitFor(() -> row(info, 7).equals("鈴木(佐藤) 一太郎"));
        // 44 is the age at death: 2020 − 1975 = 45, less one because 2 January comes before the 1
        // April birthday.
        assertEquals("生年月日：1975(昭和50)年4月1日 (44歳)", row(info, 9));
        // The death year 2020 is shown with the era year 令和2.
        assertEquals("没年月日：2020(令和2)年1月2日", row(info, 10));
        assertEquals("出生地：日本 京都府東山区", row(info, 12));

        click(info, 6);
        edit = next(info).get();
        menu(edit, R.id.menu_delete, "人物を削除します", "人物を削除しました");
        // Deleting the only person leaves the server with none.
        assertTrue(server.persons.isEmpty());
        // The tree is empty again and asks to register oneself.
        Intent again = next(next(edit).get()).getIntent();
        assertEquals("1", again.getStringExtra("own"));
    }

    @Test
    public void addsEditsAndDeletesAnEventShownOnThePersonPage() throws Exception {
        signUp("taro@example.com", "佐藤");
        ActivityController<FamilyTreePersonInfoActivity> infoController = open(registerOneself(), "太郎");
        Activity info = infoController.get();
        // Row 17 opens a new event for this person.
        click(info, 17);
        Activity event = next(info).get();
        ((Spinner) event.findViewById(R.id.eventKindSpinner)).setSelection(2);
        type(event, R.id.eventNameText, "商社入社");
        type(event, R.id.eventYearText, "1998");
        type(event, R.id.eventMonthText, "4");
        type(event, R.id.eventDayText, "1");
        pickTurnedPhoto(event, R.id.image1Button);
        save(event, "保存しました");
        byte[] photo = server.images.get(server.events.get(0).get("image1"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(List.of(240, 180), List.of(uploaded.getWidth(), uploaded.getHeight()));
        infoController.pause().resume();
        // One event adds one row to the page: 24 rows with it, 23 after the delete.
        waitFor(() -> rows(info).getCount() == 24);
        assertEquals("1998(平成10)年4月1日 就職 商社入社", row(info, 19));

        // Row 19 is the event's row, and tapping it opens the event for editing.
        click(info, 19);
        event = next(info).get();
        assertEquals("商社入社", ((EditText) event.findViewById(R.id.eventNameText)).getText().toString());
        type(event, R.id.eventNameText, "銀行入社");
        save(event, "保存しました");
        infoController.pause().resume();
        waitFor(() -> row(info, 19).endsWith("就職 銀行入社"));

        click(info, 19);
        event = next(info).get();
        // Deleting an event has its own confirmation but closes with the same 保存しました message.
        menu(event, R.id.menu_delete, "イベントを削除します", "保存しました");
        infoController.pause().resume();
        waitFor(() -> rows(info).getCount() == 23);
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void linksRegisteredPersonsAsParentsAndSpouse() throws Exception {
        signUp("taro@example.com", "佐藤");
        // Four persons with no links are stored before the tree is built, so it loads all of them.
        ActivityController<FamilyTreeActivity> treeController = Robolectric.buildActivity(FamilyTreeActivity.class);
        int me = userId("taro@example.com");
        storePerson(me, "namae", "太郎");
        storePerson(me, "namae", "一郎");
        storePerson(me, "namae", "花子", "sex", "1");
        storePerson(me, "namae", "美咲", "sex", "1");
        Activity tree = treeController.setup().get();
        Activity info = open(tree, "太郎").get();
        click(info, 2);
        Activity relation = next(info).get();
        // Rows 1 and 2 of the relation screen pick father and mother from a list of registered
        // persons by label; row 6 is tapped before row 7 picks the spouse.
        click(relation, 1);
        choose("佐藤 一郎");
        click(relation, 2);
        choose("佐藤 花子");
        click(relation, 6);
        click(relation, 7);
        choose("佐藤 美咲");
        assertEquals(List.of("父: 佐藤一郎", "母: 佐藤花子", "配偶者: 佐藤美咲"), List.of(row(relation, 1), row(relation, 2), row(relation, 7)));
        save(relation, "保存しました");

        // Back on the tree: the parents above, the wife beside.
        treeController.pause().stop().restart().start().resume();
        // Waits for the layout that puts the father above, since the reload finishes after resume.
        waitFor(() -> card(tree, "一郎").getTop() < card(tree, "太郎").getTop());
        assertEquals(card(tree, "太郎").getTop(), card(tree, "美咲").getTop());
        assertEquals(card(tree, "一郎").getTop(), card(tree, "花子").getTop());
    }

    /** The intent the person page starts on a tap of the given row. */
    private static Intent started(Activity info, int position) {
        // Consumes the next started intent, so each call returns the intent from its own tap.
        click(info, position);
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void thePersonPageLinksToMapSurnameAppIntroReferencesPremiumAndOmamori() throws Exception {
        signUp("taro@example.com", "佐藤");
        Activity info = open(registerOneself(), "太郎").get();
        // Row 12 is the birthplace row, and its tap opens maps.google.com with 東京都港区 as the query.
        Intent map = started(info, 12);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("maps.google.com", map.getData().getHost());
        assertEquals("東京都港区", map.getData().getQueryParameter("q"));

        click(info, 7);
        // Item 1 of row 7's list, with the surname app not installed, asks whether to go to its
        // store page, and the positive button opens that market link.
        item(1);
        assertEquals(info.getString(R.string.myoji_android_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(info.getString(R.string.myoji_android_confirm_goto_market), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.obdefen.myojiAndroid", shadowOf(info).getNextStartedActivity().getDataString());

        assertEquals(FamilyTreeRollActivity.class.getName(), started(info, 15).getComponent().getClassName());
        Intent references = started(info, 3);
        assertEquals(SetFragmentActivity.class.getName(), references.getComponent().getClassName());
        assertEquals(ReferenceDownloadFragment.class.getName(), references.getStringExtra("fragment"));
        // Without premium, row 4 reads プレミアム会員登録へ and opens the premium join screen.
        assertEquals("プレミアム会員登録へ", row(info, 4));
        assertEquals(JoinPremiumActivity.class.getName(), started(info, 4).getComponent().getClassName());

        // Row 21 holds the three charm buttons; button i is paired with screen i, and each starts
        // its screen with the page's surname.
        View omamori = rows(info).getAdapter().getView(21, null, rows(info));
        int[] buttons = {R.id.kamonOmamoriImageButton, R.id.myojiOmamoriImageButton, R.id.sengokuOmamoriImageButton};
        Class<?>[] screens = {KamonOmamoriActivity.class, MyojiOmamoriActivity.class, SengokuOmamoriActivity.class};
        for (int i = 0; i < 3; i++) {
            omamori.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(info).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("佐藤", intent.getStringExtra("myojiKanji"));
        }
    }

    @Test
    public void addingIsRefusedOnAnotherUsersPersonAndPastFiftyPersonsUnpaid() throws Exception {
        signUp("jiro@example.com", "田中");
        // 次郎 belongs to another user, and the signed-in 佐藤 then gets 50 persons of his own.
        storePerson(userId("jiro@example.com"), "myojiKanji", "田中", "namae", "次郎");
        signUp("taro@example.com", "佐藤");
        int me = userId("taro@example.com");
        for (int i = 0; i < 50; i++) {
            storePerson(me, "namae", "太郎" + i);
        }
        // createdUserId opens the other user's tree, where adding from a person's page is refused.
        Activity tree = Robolectric.buildActivity(FamilyTreeActivity.class, new Intent().putExtra("createdUserId", userId("jiro@example.com"))).setup().get();
        Activity info = open(tree, "次郎").get();
        click(info, 1);
        dialog("ご自分が登録した人物でない場合は追加できません");

        ActivityController<FamilyTreePersonInfoActivity> own = open(Robolectric.buildActivity(FamilyTreeActivity.class).setup().get(), "太郎0");
        info = own.get();
        click(info, 1);
        item(0);
        // With 50 persons and no premium, adding a father is refused with a message offering
        // premium, and its neutral button opens the join screen.
        press("プレミアム会員になりますと、51人以上のご登録が可能になりますので、こちらよりプレミアム会員登録をお願いいたします。", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(JoinPremiumActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // The page restored from saved state (e.g. after rotation) still knows the tree's persons.
        info = own.recreate().get();
        // The same refusal must come from the recreated page, which needs the count of 50 without
        // loading again.
        click(info, 1);
        item(0);
        press("プレミアム会員になりますと、51人以上のご登録が可能になりますので、こちらよりプレミアム会員登録をお願いいたします。", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(JoinPremiumActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    /** A rotation recreates a screen: the new instance gets the saved state, and the screen keeps its person and event. */
    @Test
    public void theRelationEditAndEventScreensSurviveRecreation() throws Exception {
        signUp("taro@example.com", "佐藤");
        int me = userId("taro@example.com");
        // 太郎 is stored with 一郎 as father and gets one event, so the relation screen has a father
        // to show and the page has an event row.
        String father = storePerson(me, "namae", "一郎");
        String taro = storePerson(me, "namae", "太郎", "fatherId", father);
        Map<String, String> job = new HashMap<>(Map.of("personId", taro, "branchNo", "1", "eventKind", "03", "eventName", "商社入社",
                "eventYear", "1998", "eventMonth", "4", "eventDay", "1", "spouseId", "", "image1", "", "comments", ""));
        job.put("privateFlg", "0");
        server.events.add(job);
        Activity info = open(Robolectric.buildActivity(FamilyTreeActivity.class).setup().get(), "太郎").get();

        click(info, 2);
        // recreate right after setup means everything the relation screen shows must come from its
        // intent and saved state.
        Activity relation = next(info).recreate().get();
        assertEquals("佐藤太郎さん", relation.getActionBar().getTitle().toString());
        assertEquals("父: 佐藤一郎", row(relation, 1));

        // Adding the mother: the sex stays fixed.
        click(info, 1);
        item(1);
        // Adding a mother opens the edit screen titled 人物追加 with the second sex button checked and
        // disabled, even after recreation.
        Activity mother = next(info).recreate().get();
        assertEquals("人物追加", mother.getActionBar().getTitle().toString());
        assertTrue(((RadioButton) mother.findViewById(R.id.sexRadio1)).isChecked());
        assertFalse(mother.findViewById(R.id.sexRadio1).isEnabled());

        // The 24 rows include the stored event at row 19.
        waitFor(() -> rows(info).getCount() == 24);
        click(info, 19);
        Activity event = next(info).recreate().get();
        assertEquals("商社入社", ((EditText) event.findViewById(R.id.eventNameText)).getText().toString());
        type(event, R.id.eventNameText, "銀行入社");
        save(event, "保存しました");
        // The edit reaches the stored event at index 0 on the server.
        assertEquals("銀行入社", server.events.get(0).get("eventName"));
    }
}
