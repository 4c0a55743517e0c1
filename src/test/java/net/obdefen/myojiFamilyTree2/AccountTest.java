/*
 * Drives the app's account features end to end under Robolectric against the server that AppTest
 * starts: the menu, app links, the tutorial's surname dialog, about, basic-info registration,
 * login, logout, purchase restore, my page, unregistering and premium purchases. Small helpers
 * build TopActivity, pick options-menu items, click views or alert buttons, type text and follow
 * web-view links; most of them idle the main looper afterwards so posted work has run before the
 * asserts. Most tests first call signUp to put an account on the server and in the preferences.
 * They then check alert messages, the fragment in R.id.container, started intents, the stored
 * preferences and the server's maps.
 */
package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;

import net.obdefen.util.string.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 2-7: the top screen and its menu, tutorial, about, basic info, settings, my page, unregister, premium. */
@Config(qualifiers = "w320dp-h800dp")
public class AccountTest extends AppTest {

    /**
     * Runs only the tasks already queued on the main looper. Unlike waitFor it does not poll for
     * background threads, so it suits steps that finish on the main thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TopActivity top() {
        // setup drives the activity through create, start, resume and visible; the idle then runs
        // the work it posted while starting.
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        idle();
        return top;
    }

    private static Fragment shown(FragmentActivity activity) {
        // The fragment now in the container view, or null if there is none; tests compare its
        // class to tell which screen is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the options menu as the action bar builds it and picks the item. */
    private static void menu(FragmentActivity activity, int id) {
        // A fresh RoboMenu is filled through onCreatePanelMenu, so only items the activity really
        // adds can be found. The assert fails the test on a missing id instead of passing a null
        // item on.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null until some alert has been shown; otherwise it returns the message of the
        // latest alert, turned into a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void waitForMessage(String text) {
        // message() is read twice per check, and the null test covers the rounds before any alert
        // exists.
        waitFor(() -> message() != null && message().startsWith(text));
    }

    private static void dialogButton(int which) {
        // which is a DialogInterface.BUTTON_ constant, and the latest alert must have that button,
        // or the click has nothing to act on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * parent must be a Dialog or an Activity; any other object fails the cast to Activity.
     */
    private static void click(Object parent, int id) {
        (parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id)).performClick();
        idle();
    }

    /**
     * Sets the text directly, so no key events or focus changes happen. The id must name an
     * EditText.
     */
    private static void type(Object parent, int id, String text) {
        ((EditText) (parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id))).setText(text);
    }

    private static boolean link(Activity activity, int webViewId, String url) {
        WebView web = activity.findViewById(webViewId);
        // Calls the page's WebViewClient as if the link had been tapped. A true result means the
        // app took the URL itself instead of letting the web view load it.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
        return handled;
    }

    private static void row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.preferenceListView);
        // getChildAt indexes the visible rows, so this matches the adapter position only while the
        // row is on screen and the list sits at its top.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static TopActivity settings() {
        TopActivity top = top();
        menu(top, R.id.menu_preferences);
        // Fails early unless the settings menu item shows PreferenceFragment, so that the row
        // indexes used by later steps act on the settings list.
        assertTrue(shown(top) instanceof PreferenceFragment);
        return top;
    }

    /** The login dialog of the settings: the message it ends with. */
    private static String login(Activity activity, String email, String password) {
        // Row 1 of the settings list opens the login dialog.
        row(activity, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.emailText, email);
        type(dialog, R.id.passwordText, password);
        click(dialog, R.id.loginButton);
        // The refusal text and the success text begin differently, so one wait covers either
        // outcome and the caller checks which one it was.
        waitFor(() -> message().startsWith("メールアドレス") || message().startsWith("次回起動時"));
        return message();
    }

    private static String hash(String password) throws Exception {
        // The same hashing the app applies to a password, so tests can compare the result with the
        // preferences and the server records.
        return StringUtil.encryptionPassword(password);
    }

    private static MyojiFamilyTree2Application app() {
        return (MyojiFamilyTree2Application) RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyMenuItemOpensItsScreen() throws Exception {
        signUp("menu@example.com", "佐藤");
        TopActivity top = top();
        assertTrue(shown(top) instanceof TopFragment);
        // Each pair is a menu id and the fragment class it must place in the container. All of
        // them run on one TopActivity, so each item replaces the previous screen.
        Object[][] fragments = {{R.id.menu_howtouse, TutorialFragment.class}, {R.id.menu_info, AboutFragment.class},
                {R.id.menu_regist, UserRegistSelectFragment.class}, {R.id.menu_mypage, UserMyPageFragment.class},
                {R.id.menu_premium, JoinPremiumFragment.class}, {R.id.menu_preferences, PreferenceFragment.class}};
        for (Object[] f : fragments) {
            menu(top, (Integer) f[0]);
            assertEquals(f[1], shown(top).getClass());
        }
        // The activity items pass loginUserId, so the test waits until the start-up request has
        // filled it from the server.
        waitFor(() -> top.loginUserId != 0);
        Object[][] activities = {{R.id.menu_familytree, FamilyTreeActivity.class}, {R.id.menu_timeline, FamilyTreeTimelineActivity.class},
                {R.id.menu_search, FamilyTreeSearchActivity.class}};
        for (Object[] a : activities) {
            menu(top, (Integer) a[0]);
            Intent intent = shadowOf(top).getNextStartedActivity();
            assertEquals(((Class<?>) a[1]).getName(), intent.getComponent().getClassName());
            // Only the timeline and search intents are checked for the loginUserId extra; only the
            // timeline is also checked for isPremium.
            if (a[1] != FamilyTreeActivity.class) {
                assertEquals(userId("menu@example.com"), intent.getIntExtra("loginUserId", 0));
            }
            if (a[1] == FamilyTreeTimelineActivity.class) {
                assertEquals(app().isPremium, intent.getStringExtra("isPremium"));
            }
        }
        // The inquiry item opens a web page through a view intent rather than one of the app's
        // activities.
        menu(top, R.id.menu_inquiry);
        Intent inquiry = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, inquiry.getAction());
        assertEquals("https://www.company.example/contact_app.html", inquiry.getDataString());
        // The home button starts TopActivity again.
        top.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(TopActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAppLinkIsCountedThenOpenedOutside() throws Exception {
        signUp("apps@example.com", "佐藤");
        TopActivity top = top();
        // The app handles a store link in the top page's web view itself: it starts a view intent
        // with the same URL and reports the click to the server.
        assertTrue(link(top, R.id.appsWebView, "market://details?id=net.obdefen.myojiAndroid"));
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=net.obdefen.myojiAndroid", intent.getDataString());
        // The count is sent in the background, so the test polls. The final equality proves one
        // key counted exactly once.
        waitFor(() -> server.linkCounts.containsKey("myojiFamilyTree2/TopMyojiAndroidIcon"));
        assertEquals(Map.of("myojiFamilyTree2/TopMyojiAndroidIcon", 1), server.linkCounts);
    }

    /** The surname dialog of a tutorial page: an empty surname refused, then one sent. */
    private void surnameDialog(Activity activity, String myoji) {
        // Following the tutorial's next-page link opens the surname dialog. OK with the field
        // empty only shows the refusal message and the dialog stays open.
        link(activity, R.id.tutorialWebView, "file:///android_asset/html/tutorial/next.html");
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.okButton);
        assertEquals("家系図に表示する名字を入力してください", message());
        type(dialog, R.id.myojiText, myoji);
        click(dialog, R.id.okButton);
        // The dialog closing marks the end of the request. The surname is then read from the
        // tutorial account's server record, so this helper only fits that account.
        waitFor(() -> !dialog.isShowing());
        assertEquals(myoji, server.users.get(userId("tutorial@example.com")).get("myoji"));
    }

    @Test
    public void theTutorialAndTheHowToPageStoreAndSendTheSurname() throws Exception {
        // The account starts with an empty surname, so the stored value checked later can only
        // come from the dialog.
        signUp("tutorial@example.com", "");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals("file:///android_asset/html/tutorial/tutorial.html", shadowOf((WebView) tutorial.findViewById(R.id.tutorialWebView)).getLastLoadedUrl());
        surnameDialog(tutorial, "佐藤");
        assertEquals("佐藤", prefs().getString("myoji", ""));
        // Once the surname has been sent, the tutorial activity finishes itself.
        assertTrue(tutorial.isFinishing());

        TopActivity top = top();
        // The same dialog is reached from the how-to page inside TopActivity; there, once the
        // surname is sent, the top fragment is shown again.
        menu(top, R.id.menu_howtouse);
        assertEquals("使い方・Q&A", top.getActionBar().getTitle());
        surnameDialog(top, "鈴木");
        assertTrue(shown(top) instanceof TopFragment);
    }

    @Test
    public void aboutShowsThePageAndThePrivacyAndTermsDialogs() throws Exception {
        signUp("about@example.com", "佐藤");
        TopActivity top = top();
        menu(top, R.id.menu_info);
        assertEquals("file:///android_asset/html/about.html", shadowOf((WebView) top.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
        click(top, R.id.privacyButton);
        assertEquals("個人情報保護に関する方針", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(message().contains("【個人情報の利用目的】"));
        // The neutral button closes the privacy alert before the terms button is clicked, so the
        // latest alert is then the terms dialog.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        click(top, R.id.termsButton);
        assertEquals("利用規約", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(message().contains("6.禁止事項"));
    }

    /** The basic info form from the top screen of a new user: refusals, then the new account. */
    private TopActivity register() {
        // The caller has no account stored in the preferences, so the top screen shows the
        // registration choice first.
        TopActivity top = top();
        assertTrue(shown(top) instanceof UserRegistSelectFragment);
        link(top, R.id.userRegistWebView, "file:///android_asset/html/userRegist.html");
        assertTrue(shown(top) instanceof UserRegistFragment);
        // The form refuses in order: first the unset secret questions, then the empty nickname,
        // each shown as a message.
        click(top, R.id.registButton);
        assertEquals("秘密の質問1を選択してください", message());
        // Position 2 in each spinner; the server record later holds question3 as "2", so the
        // selected index is the value sent.
        for (int id : new int[]{R.id.question1Spinner, R.id.question2Spinner, R.id.question3Spinner}) {
            ((Spinner) top.findViewById(id)).setSelection(2);
        }
        click(top, R.id.registButton);
        assertEquals("ニックネームを入力してください", message());
        type(top, R.id.nicknameText, "たろう");
        click(top, R.id.registButton);
        waitForMessage("基本情報の設定が完了いたしました。");
        String email = prefs().getString("email", "");
        // The app makes up the account's email itself; the test can only rely on its domain part.
        assertTrue(email, email.endsWith("@user-app.example"));
        Map<String, String> user = server.users.get(userId(email));
        assertEquals("たろう", user.get("nickname"));
        assertEquals("2", user.get("question3"));
        return top;
    }

    @Test
    public void basicInfoRegistersANewAccountThenMyPageOrTheTop() throws Exception {
        TopActivity top = register();
        // The new account gets a password of its own, not the default every account starts with.
        String stored = prefs().getString("hashedPassword", "");
        assertNotEquals(hash("DEFAULT_PASSWORD"), stored);
        assertEquals(stored, server.users.get(userId(prefs().getString("email", ""))).get("hashedPassword"));
        // The completion alert's neutral button starts a new TopActivity and finishes this one.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TopActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.isFinishing());

        // Clearing the preferences makes the next top screen treat the device as new, so a second
        // account is registered. Its positive button then opens my page, which shows the new
        // email.
        prefs().edit().clear().commit();
        top = register();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(top) instanceof UserMyPageFragment);
        assertEquals(prefs().getString("email", ""), ((TextView) top.findViewById(R.id.userIdText)).getText().toString());
        // Two accounts on the server confirm that each registration created one of its own.
        assertEquals(2, server.users.size());
    }

    @Test
    public void settingsLoginRefusesAWrongPasswordAndStoresTheRightOne() throws Exception {
        signUp("login@example.com", "佐藤");
        // With the stored login removed, the settings open without a signed-in account while the
        // server account remains.
        prefs().edit().remove("email").remove("hashedPassword").commit();
        TopActivity top = settings();
        assertEquals("メールアドレスまたはパスワードが違います。", login(top, "login@example.com", "wrong"));
        // A refused login leaves the stored email empty.
        assertEquals("", prefs().getString("email", ""));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("次回起動時より、メールアドレスとパスワードの入力は必要ありません。", login(top, "login@example.com", "DEFAULT_PASSWORD"));
        assertEquals("login@example.com", prefs().getString("email", ""));
        // A successful login stores the email and the hashed password, not the plain one.
        assertEquals(hash("DEFAULT_PASSWORD"), prefs().getString("hashedPassword", ""));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(top) instanceof TopFragment);
    }

    @Test
    public void logoutNeedsTheCheckedBoxThenClearsTheLogin() throws Exception {
        signUp("logout@example.com", "佐藤");
        TopActivity top = settings();
        row(top, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the check box unticked, logout only shows a warning and keeps the stored email.
        click(dialog, R.id.logoutButton);
        assertTrue(message().startsWith("ログアウトされるときは"));
        assertEquals("logout@example.com", prefs().getString("email", ""));
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        click(dialog, R.id.logoutButton);
        assertEquals("ログアウトしました", message());
        assertEquals("", prefs().getString("email", ""));
        assertEquals("", prefs().getString("hashedPassword", ""));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TopActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoringUnpaidPurchasesSaysNothingWasRestoredAndTheVersionShows() throws Exception {
        signUp("restore@example.com", "佐藤");
        TopActivity top = settings();
        ListView list = top.findViewById(R.id.preferenceListView);
        // The settings list has eight rows; the one at index 7 shows the app version in its
        // caption.
        assertEquals(8, list.getCount());
        assertEquals("1.0", ((TextView) list.getAdapter().getView(7, null, list).findViewById(R.id.preferenceCaption)).getText().toString());
        // Row 6 restores purchases. Billing is unpaid by default in AppTest, so nothing is
        // restored and isPremium stays "0".
        row(top, 6);
        waitForMessage("購入情報を復元できませんでした。");
        assertEquals("0", app().isPremium);
    }

    @Test
    public void myPageChangesTheUserIdAndPassword() throws Exception {
        signUp("mypage@example.com", "佐藤");
        TopActivity top = settings();
        row(top, 3);
        assertEquals("mypage@example.com", ((TextView) top.findViewById(R.id.userIdText)).getText().toString());
        type(top, R.id.newEmailText, "new@example.com");
        type(top, R.id.newPasswordText, "secret1");
        // The mismatched confirmation is refused with a message; the second try, with matching
        // fields, changes both values.
        type(top, R.id.newPasswordConfirmText, "secret2");
        click(top, R.id.changeButton);
        assertEquals("パスワードと確認用パスワードが一致しません", message());
        type(top, R.id.newPasswordConfirmText, "secret1");
        click(top, R.id.changeButton);
        waitForMessage("ユーザーIDとパスワードを変更しました");
        assertEquals("new@example.com", prefs().getString("email", ""));
        assertEquals(hash("secret1"), prefs().getString("hashedPassword", ""));
        assertEquals("new@example.com", ((TextView) top.findViewById(R.id.userIdText)).getText().toString());

        // Logged out (as the settings' logout stores it), the old pair is refused and the new one taken.
        prefs().edit().putString("email", "").putString("hashedPassword", "").commit();
        top = settings();
        // After the change, the old email with the old password fails, the new email with the old
        // password fails, and only the new pair logs in.
        assertEquals("メールアドレスまたはパスワードが違います。", login(top, "mypage@example.com", "DEFAULT_PASSWORD"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("メールアドレスまたはパスワードが違います。", login(top, "new@example.com", "DEFAULT_PASSWORD"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login(top, "new@example.com", "secret1").startsWith("次回起動時"));
    }

    @Test
    public void unregisterRemovesTheAccountAndItsTree() throws Exception {
        signUp("leave@example.com", "佐藤");
        // A stored person lets the test check that unregistering removes the tree as well as the
        // account.
        storePerson(userId("leave@example.com"), "namae", "太郎");
        TopActivity top = settings();
        row(top, 5);
        assertTrue(shown(top) instanceof UserUnregistFragment);
        click(top, R.id.unregistButton);
        // The positive button confirms unregistering. The request runs in the background, so
        // waitFor waits for the activity to finish.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> top.isFinishing());
        assertEquals(TopActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.users.isEmpty());
        assertTrue(server.persons.isEmpty());
        assertEquals("", prefs().getString("email", ""));
        assertEquals("", prefs().getString("hashedPassword", ""));
    }

    @Test
    public void premiumUnpaidGrantsNothingAndAPurchaseIsRecorded() throws Exception {
        signUp("premium@example.com", "佐藤");
        JoinPremiumActivity activity = Robolectric.buildActivity(JoinPremiumActivity.class).setup().get();
        idle();
        assertTrue(shown(activity) instanceof JoinPremiumFragment);
        // Billing starts unpaid, so the month purchase does not complete: a toast appears, the
        // flag stays "0" and the server records no purchase.
        click(activity, R.id.premiumMonthButton);
        assertEquals("購入は完了しませんでした", ShadowToast.getTextOfLatestToast());
        assertEquals("0", app().isPremium);
        assertTrue(server.purchases.isEmpty());

        // From here the billing client approves purchases. isPremium changes as soon as the click
        // is handled, while the purchase record reaches the server later, hence the wait.
        BillingClient.approvePurchasesForTest(true);
        click(activity, R.id.premiumYearButton);
        assertEquals("1", app().isPremium);
        waitFor(() -> !server.purchases.isEmpty());
        // The server records the year button's product id together with the account's email.
        assertEquals("00202", server.purchases.get(0).get("productId"));
        assertEquals("premium@example.com", server.purchases.get(0).get("email"));
    }

    @Test
    public void premiumNeedsAnAccount() {
        // Without signUp no account is stored, so the premium button asks for basic info first.
        JoinPremiumActivity activity = Robolectric.buildActivity(JoinPremiumActivity.class).setup().get();
        idle();
        click(activity, R.id.premiumMonthButton);
        assertEquals("プレミアム登録の前に、アプリ設定から基本情報設定を行ってください。", message());
    }

    @Test
    public void theStartTakesTheUserIdAndPremiumFromTheServer() throws Exception {
        signUp("plain@example.com", "佐藤");
        TopActivity top = top();
        // loginUserId starts at 0 and is set once the start-up request answers; an unpaid account
        // leaves isPremium at "0".
        waitFor(() -> top.loginUserId != 0);
        assertEquals(userId("plain@example.com"), top.loginUserId);
        assertEquals("0", app().isPremium);

        // A second signUp overwrites the stored login, so the next TopActivity signs in as the
        // paid account. Waiting for its exact id keeps the test from reading the flag before that
        // answer has arrived.
        signUp("paid@example.com", "佐藤");
        server.setPremium("paid@example.com", true);
        TopActivity paid = top();
        waitFor(() -> paid.loginUserId == userId("paid@example.com"));
        assertEquals("1", app().isPremium);
    }
}
