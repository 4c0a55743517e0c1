/*
 * Shows the app settings screen as a list of titled rows and routes each tap to another fragment,
 * a login or logout dialog, or a restore of store purchases. A login hashes the password, sends it
 * to the server off the main thread, and on a success reply stores the email and hash in shared
 * preferences. Later checks read those same keys, and an empty string there means logged out. The
 * restore row creates a BillingManager whose UpdateListener callbacks set the application's
 * premium flags, post each purchase to the server and report the outcome. Creation arguments can
 * open the login dialog at once and choose what follows a login, and the action bar title is
 * swapped on entry and put back on detach.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

/**
 * The fragment is also the list's click listener, and onItemClick dispatches by row position. The
 * order in which change() adds rows therefore fixes which action each position triggers.
 */
public class PreferenceFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key read in onCreate. When its value is true, change() opens the login dialog as
     * soon as the view is built, without waiting for a tap.
     */
    private static final String ARG_PARAM1 = "showLogin";
    /**
     * Argument key read in onCreate. When its value is true, a successful login from the
     * auto-opened dialog leads on to JoinPremiumFragment instead of TopFragment.
     */
    private static final String ARG_PARAM2 = "isPremium";
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    private OnFragmentInteractionListener mListener;

    ListView listView;
    String text;
    String email;
    String hashedPassword;

    /**
     * Prefills the email box of each login dialog. A successful login sets it to the entered
     * address and logout clears it to empty.
     */
    String prefsEmail = "";
    String oldregId = "";
    String appName = "myojiFamilyTree2Android";
    /**
     * Holds the title the action bar had before this screen replaced it. It is saved in
     * onActivityCreated, put back in onDetach, and stays empty if the bar had no title.
     */
    String actionBarTitle = "";
    boolean showLogin;
    boolean isPremium;

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Created only when the restore row is tapped and released in onDestroy. Each tap of that row
     * builds a new manager and a new listener.
     */
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    /**
     * Shared by the login tasks and the restore flow. Each flow assigns a new dialog here and
     * dismisses whichever dialog is current when it finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * Product IDs matched against Purchase.getSku() in UpdateListener. The month, year and
     * three-year IDs set the application's isPremium flag, and the super month ID sets
     * isSuperPremium instead.
     */
    static final String SKU_PREMIUM_YEAR = "00202";
    static final String SKU_PREMIUM_MONTH = "00200";
    static final String SKU_PREMIUM_SUPER_MONTH = "00204";
    static final String SKU_PREMIUM_3YEAR = "00203";

    static final int RC_REQUEST = 10001;

    /**
     * Set to true by UpdateListener once the billing client reports that its setup has finished.
     */
    boolean isBillingManagerActive = false;

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("hoge");
        }
    };

    public PreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each flag is read only if its key is present, so a missing key leaves the field at its
        // false default.
        if (getArguments() != null) {
            if(getArguments().containsKey(ARG_PARAM1)) {
                showLogin = getArguments().getBoolean(ARG_PARAM1);
            }
            if(getArguments().containsKey(ARG_PARAM2)) {
                isPremium = getArguments().getBoolean(ARG_PARAM2);
            }
        }
        // Turns off every StrictMode thread check for the current thread. Blocking work such as
        // network access on the main thread is then no longer flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.preference, container, false);
        listView = (ListView) rootView.findViewById(R.id.preferenceListView);
        // change() uses listView, so it must run after the lookup above.
        change();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Puts back the title saved in onActivityCreated, undoing the settings title set there.
        getActivity().getActionBar().setTitle(actionBarTitle);
    }

    @Override
    public void onDestroy() {
        // The manager is null unless the restore row was tapped during this fragment's life.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure while casting the application or sending the screen hit is only printed, so
        // the screen still starts.
        try {
            // Get tracker.
            Tracker t = ((MyojiFamilyTree2Application)getActivity().getApplication()).getTracker();

            // Set screen name.
            t.setScreenName("Preference");

            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ActionBar actionbar = getActivity().getActionBar();
            // The old title is kept only when one is set. Otherwise actionBarTitle stays empty and
            // onDetach later sets an empty title.
            if(actionbar.getTitle() != null) {
                actionBarTitle = actionbar.getTitle().toString();
            }
            actionbar.setTitle("アプリ設定");
        } catch (Exception ex) {
            // A missing action bar throws on first use and lands here. The exception is printed
            // and the title stays unchanged.
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or by earlier fragments before inflating, so the same
        // items are not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the row list, binds it to listView, opens the login dialog if showLogin was passed,
     * then appends the restore and version rows. The final positions 0 to 7 are basic info, login,
     * logout, my page, premium, unregister, restore and version, which match the cases in
     * onItemClick.
     */
    private void change() {
        SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        sp.getString("oldregId", "");

        // Each map is one row, and its title and caption keys are the ones FROM maps onto the
        // row's two TextViews.
        List<Map<String, String>> menu = new ArrayList<Map<String, String>>();
        Map<String, String> item;

        item = new HashMap<String, String>();
        item.put("title", "基本情報設定");
        item.put("caption", "みんなの家系図アプリの基本情報設定をします");
        menu.add(item);

        item = new HashMap<String, String>();
        item.put("title", "ログイン");
        item.put("caption", "ログイン情報を設定します");
        menu.add(item);

        item = new HashMap<String, String>();
        item.put("title", "ログアウト");
        item.put("caption", "ログアウトします(情報は削除されません)");
        menu.add(item);

        item = new HashMap<String, String>();
        item.put("title", "マイページ");
        item.put("caption", "登録情報を変更します");
        menu.add(item);

        item = new HashMap<String, String>();
        item.put("title", "プレミアム登録");
        item.put("caption", "プレミアム会員の登録をします");
        menu.add(item);

        item = new HashMap<String, String>();
        item.put("title", "退会");
        item.put("caption", "名字由来net・家系図の退会手続きをします");
        menu.add(item);
        // FROM and TO pair each map key with a view id in preference_list. So title fills
        // preferenceTitle and caption fills preferenceCaption.
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity().getApplicationContext(),
                menu,
                R.layout.preference_list,
                FROM,
                TO
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Opens the login dialog straight away when the fragment was created with showLogin true.
        // The flow matches the one in onItemClick, except that on success isPremium picks the next
        // step.
        if(showLogin) {
            final Dialog loginDialog = new Dialog(getActivity());
            loginDialog.setContentView(R.layout.login_dialog);
            loginDialog.setTitle("ログイン");

            ((TextView)loginDialog.findViewById(R.id.emailText)).setText(prefsEmail);

            View loginButton = loginDialog.findViewById(R.id.loginButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button stops a second login from starting while this task
                    // runs. Each failure path below enables it again.
                    v.setEnabled(false);
                    final String email = ((TextView)loginDialog.findViewById(R.id.emailText)).getText().toString();
                    final String password = ((TextView) loginDialog.findViewById(R.id.passwordText)).getText().toString();
                    // onPreExecute runs on the main thread before doInBackground, so the password
                    // is hashed before the request is sent. onPostExecute runs back on the main
                    // thread, where dialogs and preferences can be touched.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage("ログインしています。しばらくお待ちください。");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            try {
                                // This assigns the task's own hashedPassword field declared below,
                                // which shadows the fragment's field of the same name. If hashing
                                // throws, the value stays empty.
                                hashedPassword = StringUtil.encryptionPassword(password);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }

                        // result stays empty if doInBackground throws. onPostExecute treats that
                        // the same as null or any reply other than success.
                        String result = "";
                        String hashedPassword = "";

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Runs on a pool thread. Any exception is swallowed, so result
                                // keeps its empty starting value.
                                result = doLogin(email, hashedPassword);
                            } catch (Exception ex) {

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Only the exact reply success counts as a login. For example,
                                // "success" stores the email and hash and closes the dialog, while
                                // "fail", an empty reply or null shows the wrong-credentials alert
                                // and enables the button again.
                                if (result != null && result.equals("success")) {
                                    //ログイン成功
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                                    editor.putString(getText(R.string.email).toString(), email);
                                    editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                                    // commit() writes synchronously, so the stored credentials are
                                    // in place before the alert below can be acted on.
                                    editor.commit();
                                    prefsEmail = email;

                                    // isPremium decides the follow-up. When false, OK goes to
                                    // TopFragment through LoginOkListener; when true, the next
                                    // button goes to JoinPremiumFragment through
                                    // JoinPremiumListener.
                                    if (!isPremium) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("ログイン完了")
                                                .setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。")
                                                .setPositiveButton("OK", new LoginOkListener())
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("ログイン完了")
                                                .setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。引き続きプレミアム会費支払いを行います。")
                                                .setPositiveButton("次へ", new JoinPremiumListener())
                                                .show();
                                    }
                                    // The dialog closes only on success. On failure it stays open
                                    // so the user can correct the input and retry.
                                    loginDialog.dismiss();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("ログインできませんでした")
                                            .setMessage("メールアドレスまたはパスワードが違います。")
                                            .setPositiveButton("OK", null)
                                            .show();
                                    loginDialog.findViewById(R.id.loginButton).setEnabled(true);
                                }
                            } catch (Exception ex) {
                                // An exception here, such as one from getActivity() returning null
                                // after the fragment detached, is printed and the button enabled
                                // again.
                                ex.printStackTrace();
                                loginDialog.findViewById(R.id.loginButton).setEnabled(true);
                            }
                        }
                    };
                    // Runs on the shared thread pool instead of the default serial executor, so it
                    // does not wait behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            });
            // Cancel only closes the dialog and stores nothing.
            loginDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                }
            });

            loginDialog.show();
        }
        // The caption falls back to empty if the package info lookup fails.
        String ver = "";
        try {
            ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These two rows are appended last, at indices 6 and 7. onItemClick handles them as the
        // restore action and, through its default branch, the version row.
        item = new HashMap<String, String>();
        item.put("title", "購入情報の復元");
        item.put("caption", "購入情報の再反映をします");
        menu.add(item);

        item = new HashMap<String, String>();
        item.put("title", "バージョン");
        item.put("caption", ver);
        menu.add(item);
    }

    /**
     * Dispatches by row position, in the order set up in change(). Rows that need a login read the
     * email and hash keys from shared preferences, where an empty string marks the logged-out
     * state.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        FragmentTransaction ft;
        switch (position) {
            case 0:
                ft = getFragmentManager().beginTransaction();
                UserRegistSelectFragment ursf = new UserRegistSelectFragment();
                ft.replace(R.id.container, ursf, "UserRegistSelectFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case 1:
                // Counts as logged in only when both the email and the hash are non-empty, and in
                // that case the dialog is refused. For example, a stored email with an empty hash
                // falls through and opens the login dialog.
                if(sp.getString(getText(R.string.email).toString(), "").length() != 0 && sp.getString(getText(R.string.hashedPassword).toString(), "").length() != 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("ログイン")
                            .setMessage("すでにログインされています。別のユーザーIDをお使いになる際は、まずログアウトしてください。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return;
                }

                // Same login flow as in change(), but success always continues with
                // LoginOkListener, whatever isPremium is.
                final Dialog loginDialog = new Dialog(getActivity());
                loginDialog.setContentView(R.layout.login_dialog);
                loginDialog.setTitle("ログイン");

                ((TextView)loginDialog.findViewById(R.id.emailText)).setText(prefsEmail);

                View loginButton = loginDialog.findViewById(R.id.loginButton);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        final String email = ((TextView)loginDialog.findViewById(R.id.emailText)).getText().toString();
                        final String password = ((TextView)loginDialog.findViewById(R.id.passwordText)).getText().toString();
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage("ログインしています。しばらくお待ちください。");
                                progressDialog.setIndeterminate(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.show();
                                try {
                                    hashedPassword = StringUtil.encryptionPassword(password);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                            }

                            String result = "";
                            String hashedPassword = "";

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    result = doLogin(email, hashedPassword);
                                } catch (Exception ex) {

                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                try {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (result != null && result.equals("success")) {
                                        //ログイン成功
                                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                                        editor.putString(getText(R.string.email).toString(), email);
                                        editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                                        editor.commit();
                                        prefsEmail = email;
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("ログイン完了")
                                                .setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。")
                                                .setPositiveButton("OK", new LoginOkListener())
                                                .show();
                                        loginDialog.dismiss();
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("ログインできませんでした")
                                                .setMessage("メールアドレスまたはパスワードが違います。")
                                                .setPositiveButton("OK", null)
                                                .show();
                                        loginDialog.findViewById(R.id.loginButton).setEnabled(true);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    loginDialog.findViewById(R.id.loginButton).setEnabled(true);
                                }
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                });
                loginDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginDialog.dismiss();
                    }
                });

                loginDialog.show();
                break;
            case 2:
                // Counts as not logged in only when both values are empty. If either one is set,
                // the logout dialog opens.
                if(sp.getString(getText(R.string.email).toString(), "").length() == 0 && sp.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("エラー")
                            .setMessage("ログインされていません。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return;
                }

                final Dialog logoutDialog = new Dialog(getActivity());
                logoutDialog.setContentView(R.layout.logout_dialog);
                logoutDialog.setTitle("ログアウト");

                View logoutButton = logoutDialog.findViewById(R.id.logoutButton);
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout goes ahead only when the confirmation checkbox is ticked.
                        // Otherwise a notice explains what to do first and the logout dialog stays
                        // open.
                        if(((CheckBox)logoutDialog.findViewById(R.id.checkBox)).isChecked()) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                            // Writes empty strings instead of removing the keys. The checks in
                            // onItemClick default a missing key to empty, so both states read as
                            // logged out.
                            editor.putString(getText(R.string.email).toString(), "");
                            editor.putString(getText(R.string.hashedPassword).toString(), "");
                            editor.commit();
                            prefsEmail = "";
                            // Pressing OK on this alert starts TopActivity through
                            // PrefDelOkListener.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("")
                                    .setMessage("ログアウトしました")
                                    .setPositiveButton("OK", new PrefDelOkListener())
                                    .show();
                            logoutDialog.dismiss();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お知らせ")
                                    .setMessage("ログアウトされるときは、マイページでメールアドレスとパスワードを設定してから「確認しました」にチェックを入れてください")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                });
                logoutDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutDialog.dismiss();
                    }
                });
                logoutDialog.show();
                break;
            case 3:
                ft = getFragmentManager().beginTransaction();
                UserMyPageFragment umpf = new UserMyPageFragment();
                ft.replace(R.id.container, umpf, "UserMyPageFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case 4:
                // Both branches open JoinPremiumFragment in the same way, so the login state does
                // not change where this row leads.
                if(sp.getString(getText(R.string.email).toString(), "").length() == 0 && sp.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                    ft = getFragmentManager().beginTransaction();
                    JoinPremiumFragment jpf = new JoinPremiumFragment();
                    ft.replace(R.id.container, jpf, "JoinPremiumFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    ft = getFragmentManager().beginTransaction();
                    JoinPremiumFragment jpf = new JoinPremiumFragment();
                    ft.replace(R.id.container, jpf, "JoinPremiumFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
                break;
            case 5:
                ft = getFragmentManager().beginTransaction();
                UserUnregistFragment uuf = new UserUnregistFragment();
                ft.replace(R.id.container, uuf, "UserUnregistFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case 6:
                // Restore requires a stored login, because UpdateListener sends the stored email
                // and hash with each purchase.
                if(sp.getString(getText(R.string.email).toString(), "").length() == 0 && sp.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ログインされていません。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return;
                }
                // This dialog stays up until UpdateListener.onPurchasesUpdated dismisses it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("問い合わせ中。しばらくお待ちください。");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                mUpdateListener = new UpdateListener();
                // Creating the manager is the whole restore step here. Results arrive later
                // through the callbacks on mUpdateListener.
                mBillingManager = new BillingManager(getActivity(), mUpdateListener);

                break;
            // Position 7, the version row, and any other position do nothing.
            default:
                break;
        }

    }

    //ログイン処理
    public String doLogin(String email, String hashedPassword) {
        // Builds the endpoint from the https and serverUrl string resources, posts the email and
        // hash as name-value pairs through NetworkUtil, and returns the reply that getData()
        // yields. Any exception gives null, which the login tasks treat as a failed login.
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userLogin.htm";
        try {
            ArrayList<NameValuePair> getParams = new ArrayList<NameValuePair>();
            getParams.add(new BasicNameValuePair("email", email));
            getParams.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            NetworkUtil nu = new NetworkUtil();
            nu.doPostHttp(url, getParams);
            return nu.getData();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parallel arrays: FROM[i] names the map key whose value the adapter places in the view with
     * id TO[i].
     */
    private static final String[] FROM = { "title", "caption" };
    private static final int[] TO = { R.id.preferenceTitle, R.id.preferenceCaption };

    /**
     * Receives billing callbacks for the restore flow started from onItemClick. It updates the
     * application's premium flags, reports each purchase to the server and shows the user the
     * outcome.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Closes the progress dialog shown when the restore row was tapped.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty list skips the loop and goes straight to the message below.
            for (Purchase purchase : purchases) {

                // A SKU not listed here changes no flag but is still sent to the server below.
                switch (purchase.getSku()) {
                    case PreferenceFragment.SKU_PREMIUM_MONTH:
                        ((MyojiFamilyTree2Application)getActivity().getApplication()).isPremium = "1";
                        break;
                    case PreferenceFragment.SKU_PREMIUM_YEAR:
                        ((MyojiFamilyTree2Application)getActivity().getApplication()).isPremium = "1";
                        break;
                    case PreferenceFragment.SKU_PREMIUM_3YEAR:
                        ((MyojiFamilyTree2Application)getActivity().getApplication()).isPremium = "1";
                        break;
                    case PreferenceFragment.SKU_PREMIUM_SUPER_MONTH:
                        ((MyojiFamilyTree2Application)getActivity().getApplication()).isSuperPremium = "1";
                        break;
                    default:
                        break;
                }
                // Credentials are read for each purchase from the same keys the login flow writes.
                SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                final String email = sp.getString(getText(R.string.email).toString(), "");
                final String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");
                //購入済みを登録
                String orderId = purchase.getOrderId();
                String productId = purchase.getSku();
                long purchaseTime = purchase.getPurchaseTime();
                // The purchase's original JSON and its signature are sent with the order fields as
                // signedData and signature.
                String signedData = purchase.getOriginalJson();
                String signature = purchase.getSignature();

                // One task per purchase, each run on the thread pool, so several purchases are
                // posted at once and may finish in any order.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    String result = "";

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/purchaseFamilyTree2GooglePlay.htm";
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpPost httpPost = new HttpPost(url);

                            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                            pairs.add(new BasicNameValuePair("email", email));
                            pairs.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                            pairs.add(new BasicNameValuePair("orderId", orderId));
                            pairs.add(new BasicNameValuePair("productId", productId));
                            pairs.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                            pairs.add(new BasicNameValuePair("signedData", signedData));
                            pairs.add(new BasicNameValuePair("signature", signature));

                            try {
                                // Form-encodes the pairs as UTF-8. If that throws, the post goes
                                // out with no body.
                                httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            HttpResponse httpResult = httpClient.execute(httpPost);
                            HttpEntity entity = httpResult.getEntity();
                            // Any network or read failure is swallowed, leaving result empty.
                            result = EntityUtils.toString(entity, "UTF-8");
                        } catch (Exception ex) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (result != null && result.length() != 0) {
                            if (result.equals("success")) {
                            } else if (result.equals("fail")) {
                            }

                        } else {
                        }
                    }

                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


            // The message depends only on the application's isPremium flag after the loop. For
            // example, a restore that finds only the super month SKU shows the not-restored text
            // unless isPremium was already 1.
            if (((MyojiFamilyTree2Application) getActivity().getApplication()).isPremium.equals("1")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("復元")
                        .setMessage("購入情報を復元しました")
                        .setNeutralButton("OK", null)
                        .show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("復元")
                        .setMessage("購入情報を復元できませんでした。すでに復元済みの場合、アプリを再起動すると機能がご利用いただけるようになります。")
                        .setNeutralButton("OK", null)
                        .show();
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

    }

    /**
     * Positive-button handler for the post-login alert shown when isPremium was passed. It moves
     * to JoinPremiumFragment and adds the change to the back stack, so Back returns here.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                JoinPremiumFragment jpf = new JoinPremiumFragment();
                ft.replace(R.id.container, jpf, "JoinPremiumFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * Positive-button handler after a login. It replaces the container with TopFragment and adds
     * the change to the back stack, so Back returns here.
     */
    public class LoginOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                TopFragment topFragment = new TopFragment();
                ft.replace(R.id.container, topFragment, "TopFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * On the positive button, clears the stored email and hash the same way the logout button
     * does, then shows the same logged-out alert.
     */
    public class PrefDelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
                editor.putString(getText(R.string.email).toString(), "");
                editor.putString(getText(R.string.hashedPassword).toString(), "");
                editor.commit();
                prefsEmail = "";
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage("ログアウトしました")
                        .setPositiveButton("OK", new PreferenceFragment.PrefDelOkListener())
                        .show();
            }
        }
    }

    /**
     * Starts TopActivity when OK is pressed on the logged-out alert. Nothing here finishes the
     * current activity.
     */
    public class PrefDelOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent branch = new Intent(getActivity(), TopActivity.class);
                startActivity(branch);
            }
        }
    }

    /**
     * Callback type for a host. mListener holds an instance of it and is set to null in onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
