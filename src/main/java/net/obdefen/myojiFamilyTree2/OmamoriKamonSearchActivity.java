/*
 * Lets the user search crests on the server by keyword and genre, page through the results, and
 * hand the chosen crest back to the calling activity. A search, next or previous click stores
 * keyword, genre and page in fields, shows a progress dialog and starts a thread on run(). run()
 * calls doGet() and leaves the body in responseText, then messages handler. On the main thread,
 * handler parses the body with parseJSON, rebuilds the rows and sets the paging buttons. Tapping a
 * row sets RESULT_OK with the crest's image URL and kamonId, then finishes.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OmamoriKamonSearchActivity extends TemplateOmamoriActivity implements Runnable {

	private AdView adView;
	
    private ProgressDialog progressDialog;
    /**
     * Written by the worker thread in run() and read by handler afterwards; it is null when
     * doGet() fails.
     */
    String responseText;
    /**
     * Current request page as a decimal string. searchListener resets it to "1", and the next and
     * previous listeners parse it and step it by one before doGet() sends it.
     */
    String page = "1";
    /**
     * The page whose list is shown; a failed request sets page back to it.
     */
    String shownPage = "1";
    /**
     * Trimmed keyword of the last search, sent as is; the initial empty value gives the query
     * "page=1&keyword=&genre=0".
     */
    String keyword = "";
    /**
     * Spinner position as a string, so "0" is the first entry of genreNames.
     */
    String genre = "0";

    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.omamori_kamon_search);
        if (savedInstanceState == null || savedInstanceState.isEmpty()){
        }

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The order of genreNames fixes the genre numbers sent to the server and the labels that
        // searchListener shows, so both must change together.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genreNames);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        EditText keywordEditText = (EditText) findViewById(R.id.keywordEditText);
        if (keyword != null) keywordEditText.setText(keyword);

        // Enter only hides the soft keyboard and consumes the key; it does not start a search,
        // which happens only through searchButton.
        keywordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of Enter is consumed; every other event returns false and
                // gets default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        InputMethodManager imm =
                                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                        return true;
                    }
                }
                return false;
            }
        });

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);

		/*
         * 広告
		 */
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdView from the layout is swapped for one built in code so that the unit id and
        // getAdSize() are set before loadAd. The new view is appended to the same parent.
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        parent.addView(adView);
        adView.loadAd(adRequest);

        ActionBar bar=getActionBar();
        bar.setTitle("家紋検索");
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, resumed after super.onResume and destroyed before
        // super.onDestroy, so it follows the activity's lifecycle.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Index 0 is a placeholder label that searchListener shows as "all". Spinner positions 0 to 7
     * become the genre values "0" to "7".
     */
    private String[] genreNames = {"家紋の種類", "植物", "動物", "自然", "建物", "家具・道具", "文字", "文様"};

    /**
     * Runs on a worker thread, so it touches no views and passes the result to the main thread
     * through handler; the message code 0 is not read.
     */
    public void run() {
        responseText = doGet();

        handler.sendEmptyMessage(0);
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity, the
     * main thread, and handleMessage may update views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            try{
                // A failed request, an empty body and the literal body "fail" all show the same
                // "not found" dialog, and the current list is kept with its page number.
                if (responseText == null || responseText.length() == 0 || responseText.equals("fail")){
                    // Rolls back the step made by the next or previous listener. For example, a
                    // failed request for page 4 while page 3 is shown resets page to "3".
                    page = shownPage;
                    AlertDialog.Builder alertDialog;
                    alertDialog = new AlertDialog.Builder(OmamoriKamonSearchActivity.this);
                    alertDialog.setTitle("家紋検索");
                    alertDialog.setMessage("この条件では見つかりませんでした。");
                    alertDialog.setNeutralButton("OK",null);

                    alertDialog.show();

                } else {
                    //データが作成されたこと、スレッドでネットワーク通信を行ってもよくなったので、それらの処理をここ（キューからメッセージを取り出した後）に書く。
                    List<Map<String, Object>> kamonList = parseJSON(responseText);
                    // shownPage moves only on this branch. A body that is not valid JSON still
                    // lands here with an empty or partial list, so it counts as a shown page.
                    shownPage = page;
                    // LayoutInflaterの取得
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
                    // Rows of the previous page are removed so that each response replaces the
                    // list instead of appending to it.
                    linearLayout.removeAllViews();

                    for (int i = 0; i < kamonList.size(); i++){
                        View inflatedView = layoutInflater.inflate(R.layout.kamon_search_result_list, null);
                        final TextView nameTextView = (TextView) inflatedView.findViewById(R.id.nameTextView);
                        final UrlImageView kamonImageView = (UrlImageView) inflatedView.findViewById(R.id.kamonImageView);
                        final Map map = kamonList.get(i);
                        nameTextView.setText(map.get("kamonName").toString());

                        // An error while setting one row's image is swallowed, so the remaining
                        // rows are still built.
                        try{
                            kamonImageView.setImageUrl("http://" + getText(R.string.serverUrl) + "/images/kamon/" + map.get("kamonId").toString() + ".png");
                        } catch (Exception ignored) {

                        }
                        // The index is copied into a final local so the click listener can look up
                        // its own row in the final kamonList.
                        final int position = i;
                        inflatedView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Map map = kamonList.get(position);
                                map.get("kamonName").toString();
                                Drawable d = kamonImageView.getDrawable();

                                Intent intent = new Intent();

                                Bundle bundle = new Bundle();
                                // The result carries the full image URL under "image" and the bare
                                // id under "kamonId", both built from the row's kamonId.
                                bundle.putString("image", "http://" + getText(R.string.serverUrl) + "/images/kamon/" + map.get("kamonId").toString() + ".png");
                                bundle.putString("kamonId", map.get("kamonId").toString());

                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }

                        });
                        linearLayout.addView(inflatedView);
                    }

                    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                    // A new page starts scrolled to its first row.
                    scrollView.scrollTo(0, 0);

                    Button nextButton = (Button) findViewById(R.id.nextButton);
                    Button previousButton = (Button) findViewById(R.id.previousButton);
                    // Plain string comparison works because page is always produced by
                    // Integer.toString and has no leading zeros.
                    if (!page.equals("1")){
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // Next is enabled only when a page holds exactly 50 rows. If the last page has
                    // exactly 50, Next stays enabled, and the following empty page shows no rows
                    // and disables Next.
                    if (kamonList.size() == 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                }

                // The dialog is dismissed on both branches; isShowing guards the case where the
                // user already cancelled it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };

    /**
     * Sends page, keyword and genre as a UTF-8 query, with a 10 s connect timeout and a 20 s
     * socket timeout. It returns the body only on HTTP 200, and null on any other status or any
     * exception. It runs on the worker thread and reads the fields set just before the thread
     * started.
     */
    public String doGet() {
        String getURL = "http://" + getText(R.string.serverUrl) + "/mapp/kamonSearchResultJSON.htm?";

        try {

            // パラメータの指定
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("keyword", keyword));
            params.add(new BasicNameValuePair("genre", genre));

            // URLエンコードされたクエリ文字列を取得
            String queryStr = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet(getURL + queryStr);
            httpGet.setHeader("ClientName", "myojiAndroid");

            // タイムアウト値の指定 (ミリ秒)
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpResponse response = httpClient.execute(httpGet);

            // A non-200 status is turned into an exception so that it joins the null-returning
            // error path; the connection manager is shut down first.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // レスポンスのエンティティ部分を取り出す
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                // Shutdown comes after EntityUtils.toString because the body must be fully read
                // before the connection is released.
                httpClient.getConnectionManager().shutdown();
                return body;

            } else {
                httpClient.getConnectionManager().shutdown();
                throw new Exception("");
            }

        } catch (Exception e) {
        }

        // エラー時
        return null;
    }

    /**
     * Expects a top-level object whose "list" array holds objects with string fields KAMONID,
     * KAMONNAME and FAMOUS, and renames them kamonId, kamonName and famous. A JSONException ends
     * the loop, and the items read so far are returned. If the third element lacks FAMOUS, two
     * items come back; if there is no "list", the result is empty.
     */
    public List<Map<String,Object>> parseJSON(String inStr) {
        List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();

        try {
            // JSONのトップレベル
            JSONObject topObject = new JSONObject(inStr);

            // JSONObjectの配列
            JSONArray jsonArray = topObject.getJSONArray("list");

            // JSONArray内のそれぞれの要素を取り出す
            for (int i = 0; i< jsonArray.length(); i++){
                Map<String,Object> item = new HashMap<String, Object>();

                item.put("kamonId",   jsonArray.getJSONObject(i).getString("KAMONID"));
                item.put("kamonName",     jsonArray.getJSONObject(i).getString("KAMONNAME"));
                item.put("famous",     jsonArray.getJSONObject(i).getString("FAMOUS"));

                list.add(item);
            }

        } catch (JSONException ignored) {
        }

        return list;
    }

    /**
     * Starts a fresh search from page 1 with the current keyword and spinner position, and shows
     * the condition line at once, before any response arrives.
     */
    View.OnClickListener searchListener = new View.OnClickListener(){
        public void onClick(View v) {
            EditText keywordEditText = (EditText) findViewById(R.id.keywordEditText);
            String keywordStr = StringUtil.trimUni(keywordEditText.getText().toString());

            Spinner spinner = (Spinner) findViewById(R.id.spinner);

            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);

            // These fields must be assigned before thread.start(), because run() reads them
            // through doGet().
            keyword = keywordStr;
            genre = Integer.toString(spinner.getSelectedItemPosition());
            page = "1";

            progressDialog = new ProgressDialog(OmamoriKamonSearchActivity.this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cancels the dialog but not the thread; handler still runs when the response
            // arrives.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Thread thread = new Thread(OmamoriKamonSearchActivity.this);
            thread.start();

            String searchStr = "【条件】キーワード：";

            if (keywordStr.length() == 0){
                searchStr += "<font color=#ff0000>なし</font> ";
            } else {
                searchStr += "<font color=#ff0000>" + keywordStr + "</font> ";
            }

            // Labels follow the order of genreNames, except that "0" is shown as "all" instead of
            // the spinner's placeholder text.
            if (genre.equals("0")){
                searchStr += "種類：<font color=#ff0000>すべて</font>";
            }
            if (genre.equals("1")){
                searchStr += "種類：<font color=#ff0000>植物</font>";
            }
            if (genre.equals("2")){
                searchStr += "種類：<font color=#ff0000>動物</font>";
            }
            if (genre.equals("3")){
                searchStr += "種類：<font color=#ff0000>自然</font>";
            }
            if (genre.equals("4")){
                searchStr += "種類：<font color=#ff0000>建物</font>";
            }
            if (genre.equals("5")){
                searchStr += "種類：<font color=#ff0000>家具・道具</font>";
            }
            if (genre.equals("6")){
                searchStr += "種類：<font color=#ff0000>文字</font>";
            }
            if (genre.equals("7")){
                searchStr += "種類：<font color=#ff0000>文様</font>";
            }

            TextView searchConditionTextView = (TextView) findViewById(R.id.searchConditionTextView);
            // Html.fromHtml turns the font tags into red spans around the keyword and the genre.
            searchConditionTextView.setText(Html.fromHtml(searchStr));
        }
    };

    View.OnClickListener nextSearchListener = new View.OnClickListener(){
        public void onClick(View v) {
            // Moves one page forward, e.g. "3" to "4". If the request fails, handler restores the
            // page that is still shown.
            page = Integer.toString(Integer.parseInt(page) + 1);

            progressDialog = new ProgressDialog(OmamoriKamonSearchActivity.this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Thread thread = new Thread(OmamoriKamonSearchActivity.this);
            thread.start();

        }
    };

    View.OnClickListener previousSearchListener = new View.OnClickListener(){
        public void onClick(View v) {
            // Moves one page back. The button is enabled only when page is not "1", so through the
            // UI this never goes below 1.
            page = Integer.toString(Integer.parseInt(page) - 1);
            progressDialog = new ProgressDialog(OmamoriKamonSearchActivity.this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Thread thread = new Thread(OmamoriKamonSearchActivity.this);
            thread.start();

        }
    };

}
