/*
 * Keeps the signed-in user's premium status and id in step with the server and with store
 * purchases, and routes the options menu to screens. On creation a background task uses the stored
 * email and hashed password to fetch premium status and the user id. When that task ends it starts
 * a billing manager, whose listener sets the application-wide premium flags and posts each
 * purchase to the server. Menu items either swap a tagged fragment into the container with a
 * back-stack entry or start another activity with loginUserId. Activity results go to whichever
 * tagged fragment is visible, and Back first walks a reference web view's history.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdSize;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.obdefen.util.billing.BillingManager;

import org.json.JSONObject;

public class TemplateActivity extends FragmentActivity {

    /**
     * Stays 0 until getUserData reads "userId" from the server or setLoginUserId is called. It is
     * passed as an extra to the timeline and search activities.
     */
    int loginUserId = 0;

    //decleare billing variables
    boolean isBillingManagerActive = false;

    /**
     * Product ids compared with Purchase.getSku() in onPurchasesUpdated. They must be compile-time
     * constants to serve as switch case labels.
     */
    static final String SKU_PREMIUM_MONTH = "00201";
    static final String SKU_PREMIUM_MONTH2 = "00200";
    static final String SKU_PREMIUM_YEAR = "00202";
    static final String SKU_PREMIUM_SUPER_MONTH = "00204";
    static final String SKU_PREMIUM_3YEAR = "00203";

    /**
     * Created in onPostExecute of the start-up task, so it is null until the server lookup has
     * finished; onDestroy checks for that.
     */
    private BillingManager mBillingManager;
    private TemplateActivity.UpdateListener mUpdateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // On API 21 and later the launcher icon is the up indicator. On 14 to 20 only the home
        // button is enabled, which still delivers android.R.id.home to onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);
            actionBar.setDisplayHomeAsUpEnabled(true);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBar.setHomeButtonEnabled(true);
        }

        // Runs on the thread pool executor so the network lookup neither blocks the main thread
        // nor waits behind other tasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                    // The lookup runs only when both the email and the hashed password are stored
                    // and non-empty. Otherwise loginUserId and the premium flag keep their current
                    // values.
                    if (pref.getString(getText(R.string.email).toString(), "").length() == 0
                            || pref.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                        //nop
                    } else {
                        getUserData();
                    }
                } catch (Exception e) {
                    //nop
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The billing manager is built only after getUserData has returned, so flags set
                // from store purchases are applied after the server's answer. getUserData never
                // replaces an isPremium of "1".
                try {
                    mUpdateListener = new TemplateActivity.UpdateListener();
                    mBillingManager = new BillingManager(TemplateActivity.this, mUpdateListener);
                } catch (Exception e) {
                    //nop
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        if (null != mBillingManager) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * An inner (non-static) class, so it can reach the activity's application object, preferences
     * and string resources.
     */
    class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponseCode int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase is handled separately: a flag is set for its product, then its own
            // POST is sent. A product id that matches no case leaves both flags unchanged but is
            // still posted.
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    case SKU_PREMIUM_MONTH2:
                        ((MyojiFamilyTree2Application)getApplication()).isPremium = "1";
                        break;
                    case SKU_PREMIUM_MONTH:
                        ((MyojiFamilyTree2Application)getApplication()).isPremium = "1";
                        break;
                    case SKU_PREMIUM_YEAR:
                        ((MyojiFamilyTree2Application)getApplication()).isPremium = "1";
                        break;
                    case SKU_PREMIUM_3YEAR:
                        ((MyojiFamilyTree2Application)getApplication()).isPremium = "1";
                        break;
                    case SKU_PREMIUM_SUPER_MONTH:
                        ((MyojiFamilyTree2Application)getApplication()).isSuperPremium = "1";
                        break;
                }

                // Credentials are read again for each purchase. Missing values are sent as empty
                // strings.
                SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                //Purchase Log
                String email   = pref.getString(getText(R.string.email).toString(), "");
                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                String orderId = purchase.getOrderId();
                String productId = purchase.getSku();
                long purchaseTime = purchase.getPurchaseTime();
                // The purchase's original JSON and signature are forwarded unchanged, together
                // with the order id and purchase time.
                String signedData = purchase.getOriginalJson();
                String signature  = purchase.getSignature();

                //post order result to billing server
                new AsyncTask<Void, Void, Void>() {
                    // Written on the worker thread in doInBackground and read in onPostExecute on
                    // the main thread. AsyncTask runs those two steps in that order.
                    String result = "";
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // The address is the https scheme resource, then the server host
                            // resource, then a fixed path.
                            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/purchaseFamilyTree2GooglePlay.htm";

                            HttpClient httpClient = new DefaultHttpClient();  // クライアントオブジェクト
                            HttpPost httpPost = new HttpPost(url);
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("email", email));
                            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                            params.add(new BasicNameValuePair("orderId", orderId));
                            params.add(new BasicNameValuePair("productId", productId));
                            params.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                            params.add(new BasicNameValuePair("signedData", signedData));
                            params.add(new BasicNameValuePair("signature", signature));
                            try {
                                // Form body encoded as UTF-8. If that encoding were rejected, the
                                // stack trace is printed and the POST is sent without a body.
                                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            HttpResponse   response = httpClient.execute(httpPost);
                            HttpEntity entity = response.getEntity();
                            // Reads the whole response body. Any exception in the request leaves
                            // result as "".
                            result = EntityUtils.toString(entity, HTTP.UTF_8);

                        } catch (Exception e) {
                            //nop
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The server's answer is only compared here. No branch changes any state,
                        // so the flags set above stand whatever the reply.
                        if (result == null || result.length() == 0) {
                            //nop
                        } else if (result.equals("{\"result\":\"fail\"}")) {
                            //nop
                        } else {
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // A transaction is opened for every item, but only the fragment cases commit it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (item.getItemId()) {
            case R.id.menu_howtouse:
                // Each fragment case replaces the container, adds a back-stack entry so Back
                // returns to the previous fragment, and uses a tag that onActivityResult looks up
                // by name.
                ft.replace(R.id.container, new TutorialFragment(), "TutorialFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case android.R.id.home: //back button
                // Starts a new TopActivity instead of finishing this one.
                TemplateActivity.this.startActivity(new Intent(TemplateActivity.this, TopActivity.class));
                break;
            case R.id.menu_info:
                ft.replace(R.id.container, new AboutFragment(), "AboutFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.menu_regist:
                ft.replace(R.id.container, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.menu_mypage:
                ft.replace(R.id.container, new UserMyPageFragment(), "UserMyPageFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.menu_premium:
                ft.replace(R.id.container, new JoinPremiumFragment(), "JoinPremiumFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.menu_preferences:
                ft.replace(R.id.container, new PreferenceFragment(), "PreferenceFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.menu_familytree:
                startActivity(new Intent(this, FamilyTreeActivity.class));
                break;
            case R.id.menu_timeline:
                Intent intent = new Intent(TemplateActivity.this, FamilyTreeTimelineActivity.class);
                // Passes the application's isPremium string as it stands, either "1" or whatever
                // the server last returned.
                intent.putExtra("isPremium", ((MyojiFamilyTree2Application) getApplication()).isPremium);
                intent.putExtra("loginUserId", loginUserId);
                startActivity(intent);
                break;
            case R.id.menu_search:
                Intent intent2 = new Intent(TemplateActivity.this, FamilyTreeSearchActivity.class);
                intent2.putExtra("loginUserId", loginUserId);
                startActivity(intent2);
                break;
            case R.id.menu_inquiry:
                Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/contact_app.html"));
                // NEW_TASK together with MULTIPLE_TASK opens the contact page in a separate task.
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent3);
                break;

        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a usage log in the background and returns false at once, before the request has
     * finished.
     */
    public boolean buttonLinkClick(String buttonName) {

        new AsyncTask<Void, Void, Void>() {
            // The date is taken when the task is created and formatted without zero padding. For
            // example, Calendar month 2 (zero-based) plus 1 and day 5 give the year followed by
            // "-3-5".
            Calendar cal = Calendar.getInstance();
            String result = "";
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                //check connection status
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // Without an active, connected network no request is made and result stays "".
                if (ni != null && ni.isConnected()) {//interactive with server is ok
                    result = buttonLinkAccessUpdate(buttonName, cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // A "success" reply is recognised, but nothing further happens on either outcome.
                if (result != null) {
                    if (result.equals("success")){

                    }
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



        return false;
    }

    /**
     * Sends a GET with the app name, button name and date as query parameters. Returns the
     * response body on HTTP 200, or null on any other status or exception.
     */
    public String buttonLinkAccessUpdate(String buttonName, String accessDate) {
        String url = "http://" + getText(R.string.serverUrl).toString() + "/mapp/buttonLinkAccessUpdate.htm?";
        String result = null;
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appName", "myojiFamilyTree2"));
            params.add(new BasicNameValuePair("buttonName", buttonName));
            params.add(new BasicNameValuePair("accessDate", accessDate));

            // Produces percent-encoded "appName=...&buttonName=...&accessDate=..." in UTF-8,
            // appended after the '?' already at the end of url.
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet request = new HttpGet(url + paramString);
            request.setHeader("ClientName", "myojiAndroid");

            HttpClient httpClient = new DefaultHttpClient();  // クライアントオブジェクト
            try {
                HttpResponse response = httpClient.execute(request);

                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    // Throwing on a non-200 status sends control to the outer catch, so result
                    // stays null.
                    throw new Exception("");
                }
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                // Shuts down the client's connection manager whether the request succeeded or
                // threw.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            //nop
        }
        return result; //success or null
    }

    /**
     * Forwards the result to the first visible fragment among JoinPremiumFragment,
     * UserMyPageFragment and PreferenceFragment, checked in that order. If none is visible, only
     * the superclass call has run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("JoinPremiumFragment");
        if (fragment != null) {
            if (fragment.isVisible()) {
                ((JoinPremiumFragment) fragment).onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        fragment = fm.findFragmentByTag("UserMyPageFragment");
        if (fragment != null) {
            if (fragment.isVisible()) {
                ((UserMyPageFragment) fragment).onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        fragment = fm.findFragmentByTag("PreferenceFragment");
        if (fragment != null) {
            if (fragment.isVisible()) {
                ((PreferenceFragment) fragment).onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the reference web view is on screen, Back goes back in its history first. With no
        // history left on another page, it loads the reference page instead of leaving. Only on
        // the reference page with empty history does the default Back run.
        try {
            //TODO get webview from fragment
            if (findViewById(R.id.referenceDownloadWebView) != null) {
                WebView knowledgeWebView;
                knowledgeWebView = (WebView) findViewById(R.id.referenceDownloadWebView);
                if (knowledgeWebView.canGoBack()) {
                    knowledgeWebView.goBack();
                } else {
                    if (!knowledgeWebView.getUrl().contains("referenceDownload")) {
                        knowledgeWebView.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/referenceDownload.htm");
                        // Clearing the history once the reference page has loaded makes that page
                        // the oldest entry. The next Back then finds canGoBack false and the
                        // "referenceDownload" URL, and falls through to super.onBackPressed().
                        knowledgeWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                if (view.getUrl().contains("referenceDownload")) {
                                    view.clearHistory();
                                }
                            }
                        });
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            // Any exception is printed and that Back press does nothing further.
            e.printStackTrace();
        }

    }

    /**
     * Lets other code set the id used in the timeline and search intents.
     */
    public void setLoginUserId(int i) {
        loginUserId = i;
    }

    /**
     * Performs blocking network I/O and is called from the start-up task's doInBackground, off the
     * main thread. Credentials travel as query parameters, and every failure is caught below with
     * no change beyond what was already assigned.
     */
    public void getUserData() {
        try {
            InputStream instream = null;
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/isPremiumJSON.htm?";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));

            String paramsString = URLEncodedUtils.format(params, "UTF-8");

            URL connectURL = new URL(url + paramsString);

            HttpURLConnection http = (HttpURLConnection) connectURL.openConnection();
            http.setRequestProperty("ClientName", "myojiAndroid");
            instream = http.getInputStream();
            InputStreamReader in = new InputStreamReader(instream);
            StringBuilder out = new StringBuilder();
            char[] readChar = new char[1024];
            while (true) {
                // Reads the body in chunks of up to 1024 chars until read returns -1. The reader
                // uses the platform default charset.
                int requestSize = in.read(readChar);
                if (requestSize < 0) {
                    break;
                }
                out.append(readChar, 0, requestSize);
            }

            // Read the query result as string.
            String returnedResponse = null;
            returnedResponse = out.toString();
            // An empty body or the literal "fail" returns without touching loginUserId or the
            // premium flag.
            if (returnedResponse == null || returnedResponse.length() == 0 || returnedResponse.equals("fail")) {
                return;
            }
            // Throws if the body is not a JSON object, leaving all state unchanged. The server's
            // "isPremium" is applied only when the current value is not "1", so this call never
            // replaces a premium "1".
            JSONObject jsonResponse = new JSONObject(returnedResponse);
            // premium or not
            if (!((MyojiFamilyTree2Application)getApplication()).isPremium.equals("1"))
                ((MyojiFamilyTree2Application)getApplication()).isPremium = jsonResponse.getString("isPremium");
            // If "userId" is missing, getInt throws after isPremium may already have been updated,
            // and the preference check below is skipped. When the stored isPremiumIAB boolean is
            // true, isPremium is forced to "1" whatever the server said.
            loginUserId = jsonResponse.getInt("userId");

            //check preference file for isPremiumIAB
            if (pref.getBoolean(getText(R.string.isPremiumIAB).toString(), false)) {
                ((MyojiFamilyTree2Application) getApplication()).isPremium = "1";
            }



        } catch (Exception e) {
            //do nothing.
        }
    }

    /**
     * Converts the screen width from pixels to dp for an anchored adaptive banner. For example,
     * 1080 px at density 2.625 gives 411.43, truncated to 411 dp.
     */
    public AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
