/*
 * Runs a person search against a web server and lists the matching people, opening one in the
 * family tree screen when a row is tapped. A search dialog is shown on start and again on every
 * tap of the search button; its fields go to doSearch on a background thread, the JSON reply goes
 * through parseJSON into row maps, and those rows fill the list. Non-premium users also get a link
 * banner: getButtonLink fetches an HTML page of banner settings, picks one entry at random, loads
 * its image, and routes taps by URL. A replacement ad view is built in onCreate and follows the
 * activity's pause, resume and destroy.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.HttpResponse;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FamilyTreeSearchActivity extends TemplateActivity {

    /**
     * Result list; each search that finds rows gets a fresh adapter and item click listener.
     */
    ListView listView;
    private SimpleAdapter adapter;
    /**
     * Row map keys, paired by position with the view ids in to; personId and createdUserId sit in
     * hidden-purpose columns col3 and col4 so the item click can read them back from the row view.
     */
    private String[] from = {"col1", "col2", "personId", "createdUserId"};
    private int[] to = {R.id.col1, R.id.col2, R.id.col3, R.id.col4};
    private MyProgressFragment progressDialog;
    /**
     * Index of the chosen banner, set once the banner list is known and read again at tap time by
     * the banner's click listener.
     */
    int rand;
    /**
     * Spinner labels; index 0 is the empty entry meaning no prefecture, and a nonzero index is
     * also the number sent to the server, so the order must not change.
     */
    final String[] prefectureStrings = {"", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県",
            "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県",
            "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県",
            "宮崎県", "鹿児島県", "沖縄県"};
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familytree_search);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));

        // Only a fresh start reads loginUserId from the launching intent; after recreation the
        // value comes back through onRestoreInstanceState instead.
        if ((savedInstanceState == null || savedInstanceState.isEmpty())
                && getIntent().getExtras().get("loginUserId") != null) {
            loginUserId = getIntent().getExtras().getInt("loginUserId");
        }

        listView = (ListView) findViewById(R.id.list);

        //起動時に検索ダイアログ表示
        showSearchDialog();

        ((Button) findViewById(R.id.searchButton)).setOnClickListener(searchListener);

        // Banners are fetched only when the application's premium flag is the string "0".
        if (((MyojiFamilyTree2Application) getApplication()).isPremium.equals("0")) {
            getButtonLink();
        }

        adView = (AdView) findViewById(R.id.adView);
        // ここに広告情報を指定
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view from the layout is taken out and a new one built in code with its unit id
        // and size, then appended to the same parent before loading.
        ViewGroup parent = (ViewGroup)adView.getParent();
        parent.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        parent.addView(adView);
        // 広告を読み込み
        adView.loadAd(adRequest);

        getActionBar().setTitle("遠縁検索");
    }

    /**
     * Keeps loginUserId across recreation so the timeline menu item can still pass it on.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("loginUserId", loginUserId);
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loginUserId = savedInstanceState.getInt("loginUserId");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.menu_timeline) {
            // The timeline screen gets both the premium flag and loginUserId as extras.
            Intent intent = new Intent(FamilyTreeSearchActivity.this, FamilyTreeTimelineActivity.class);
            intent.putExtra("isPremium", ((MyojiFamilyTree2Application) getApplication()).isPremium);
            intent.putExtra("loginUserId", loginUserId);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pause, resume and destroy are forwarded to the ad view so it stops and frees its work with
     * the activity; the null check covers a destroy before onCreate built it.
     */
    @Override
    protected void onPause() {
        // それぞれ同じメソッドをコールする
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // それぞれ同じメソッドをコールする
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // それぞれ同じメソッドをコールする
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Reopens the search dialog from the screen's search button; each tap builds a new dialog.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSearchDialog();
        }
    };

    /**
     * Each call builds a new dialog with its own spinner and listeners, so no input survives from
     * an earlier search.
     */
    public void showSearchDialog() {
        //ダイアログの初期設定
        final Dialog searchDialog = new Dialog(this);
        searchDialog.setContentView(R.layout.familytree_search_dialog);
        searchDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchDialog.setTitle("遠縁検索");

        //都道府県スピナー
        Spinner prefectureSpinner = (Spinner) searchDialog.findViewById(R.id.prefectureSpinner);
        ArrayAdapter<String> prefectureAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, prefectureStrings);
        prefectureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(prefectureAdapter);

        // searchResults is shared by the background step that fills it and onPostExecute that
        // reads it.
        searchDialog.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            List<Map<String, String>> searchResults;

            public void onClick(View v) {
                String myojiKanji = ((TextView) searchDialog.findViewById(R.id.myojiKanjiText)).getText().toString();
                String oldMyojiKanji = ((TextView) searchDialog.findViewById(R.id.oldMyojiKanjiText)).getText().toString();
                String namae = ((TextView) searchDialog.findViewById(R.id.namaeText)).getText().toString();
                String birthYear = ((TextView) searchDialog.findViewById(R.id.birthYearText)).getText().toString();
                String birthMonth = ((TextView) searchDialog.findViewById(R.id.birthMonthText)).getText().toString();
                String birthDay = ((TextView) searchDialog.findViewById(R.id.birthDayText)).getText().toString();
                String deathYear = ((TextView) searchDialog.findViewById(R.id.deathYearText)).getText().toString();
                String deathMonth = ((TextView) searchDialog.findViewById(R.id.deathMonthText)).getText().toString();
                String deathDay = ((TextView) searchDialog.findViewById(R.id.deathDayText)).getText().toString();

                Spinner prefectureSpinner = (Spinner) searchDialog.findViewById(R.id.prefectureSpinner);
                // Position 0 is the empty spinner entry, treated the same as an empty text field.
                int prefecturePosition = prefectureSpinner.getSelectedItemPosition();

                // With every field empty and no prefecture, only an alert is shown and no request
                // is made.
                if (myojiKanji.length() == 0 && oldMyojiKanji.length() == 0 && namae.length() == 0 &&
                        birthYear.length() == 0 && birthMonth.length() == 0 && birthDay.length() == 0 &&
                        deathYear.length() == 0 && deathMonth.length() == 0 && deathDay.length() == 0 &&
                        prefecturePosition == 0) {
                    new AlertDialog.Builder(FamilyTreeSearchActivity.this).setTitle("遠縁検索")
                            .setMessage("検索条件を入力してください").setNeutralButton("OK", null).show();
                    return;
                }

                // The dialog stays open while the request runs and is dismissed only in
                // onPostExecute.
                new AsyncTask<Void, Void, Void>() {

                    // Starts as an empty string; doSearch replaces it with the body or with null
                    // on any failure.
                    String result = "";

                    @Override
                    protected void onPreExecute() {
                        // プログレスダイアログ表示
                        progressDialog = MyProgressFragment.newInstance("データ取得中…");
                        progressDialog.show(getFragmentManager(), "Tag");

                        //検索条件表示
                        String searchCondition = "";
                        if (myojiKanji.length() != 0) {
                            searchCondition += " 名字：" + myojiKanji;
                        }
                        if (oldMyojiKanji.length() != 0) {
                            searchCondition += " 旧姓：" + oldMyojiKanji;
                        }
                        if (namae.length() != 0) {
                            searchCondition += " 名前：" + namae;
                        }
                        if (prefecturePosition != 0) {
                            searchCondition += " 都道府県：" + prefectureStrings[prefecturePosition];
                        }
                        // Date parts are joined even when some are empty; for example only birth
                        // year 1950 gives " 生年月日：1950//".
                        if (birthYear.length() != 0 || birthMonth.length() != 0 || birthDay.length() != 0) {
                            searchCondition += " 生年月日：" + birthYear + "/" + birthMonth + "/" + birthDay;
                        }
                        if (deathYear.length() != 0 || deathMonth.length() != 0 || deathDay.length() != 0) {
                            searchCondition += " 没年月日：" + deathYear + "/" + deathMonth + "/" + deathDay;
                        }
                        if (searchCondition.equals("検索条件：")) {
                            searchCondition += "すべて";
                        }
                        ((TextView) findViewById(R.id.searchConditionTextView)).setText(searchCondition);
                    }

                    // Network call and parsing both run off the main thread; parsing happens even
                    // when result is null, so the null check comes first in onPostExecute.
                    @Override
                    protected Void doInBackground(Void... unused) {
                        // HTTP通信でリクエスト送信
                        result = doSearch(myojiKanji, oldMyojiKanji, namae, birthYear, birthMonth, birthDay, deathYear, deathMonth, deathDay, prefecturePosition);

                        //JSONのパース
                        searchResults = parseJSON(result);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        //ダイアログ非表示
                        searchDialog.dismiss();

                        // A null result means the request failed, which takes priority over an
                        // empty list; the no-match message shows only when a reply came back with
                        // no rows.
                        if (result == null) {
                            new AlertDialog.Builder(FamilyTreeSearchActivity.this).setMessage("検索できませんでした。しばらくお待ちいただき、再度お試しください。").setNegativeButton("OK", null).show();
                        } else if (searchResults.size() == 0) {
                            new AlertDialog.Builder(FamilyTreeSearchActivity.this).setMessage("検索条件に一致する人は見つかりませんでした。").setNegativeButton("OK", null).show();
                        } else {
                            // A new adapter over the freshly parsed rows replaces whatever list
                            // was shown before.
                            adapter = new SimpleAdapter(getApplicationContext(),
                                    searchResults, R.layout.familytree_search_list,
                                    from, to);

                            //アダプタを設定します
                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView personIdTextView = (TextView) view.findViewById(R.id.col3);
                                    TextView createdUserIdTextView = (TextView) view.findViewById(R.id.col4);
                                    Intent intent = new Intent(FamilyTreeSearchActivity.this, FamilyTreeActivity.class);
                                    intent.putExtra("personId", personIdTextView.getText());
                                    // The hidden col4 text must be a decimal integer here, since
                                    // parseInt throws on anything else.
                                    intent.putExtra("createdUserId", Integer.parseInt(createdUserIdTextView.getText().toString()));
                                    startActivity(intent);
                                }
                            });
                        }

                        // The progress fragment is closed last, whatever the outcome, and any
                        // exception while closing it is ignored.
                        try {
                            // プログレスダイアログ非表示
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                        } catch (Exception e) {
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // キャンセルボタンを押したとき
        searchDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });

        //ダイアログ表示
        searchDialog.show();
    }

    /**
     * Builds a GET query from the non-empty fields and returns the body of a 200 reply, or null
     * for any other status or any exception, so callers need check only for null.
     */
    public String doSearch(String myojiKanji, String oldMyojiKanji, String namae, String birthYear, String birthMonth,
                           String birthDay, String deathYear, String deathMonth, String deathDay, int prefecturePosition) {
        // The scheme and host come from string resources; the query string is appended straight
        // after the trailing question mark.
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/familyTree/searchPersonJSON.htm?";
        try {
            // リクエストパラメータ生成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Each field is sent only when non-empty, so the server sees only the conditions the
            // user filled in.
            if (myojiKanji.length() != 0) {
                params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            }
            if (oldMyojiKanji.length() != 0) {
                params.add(new BasicNameValuePair("oldMyojiKanji", oldMyojiKanji));
            }
            if (namae.length() != 0) {
                params.add(new BasicNameValuePair("namae", namae));
            }
            if (birthYear.length() != 0) {
                params.add(new BasicNameValuePair("birthYear", birthYear));
            }
            if (birthMonth.length() != 0) {
                params.add(new BasicNameValuePair("birthMonth", birthMonth));
            }
            if (birthDay.length() != 0) {
                params.add(new BasicNameValuePair("birthDay", birthDay));
            }
            if (deathYear.length() != 0) {
                params.add(new BasicNameValuePair("deathYear", deathYear));
            }
            if (deathMonth.length() != 0) {
                params.add(new BasicNameValuePair("deathMonth", deathMonth));
            }
            if (deathDay.length() != 0) {
                params.add(new BasicNameValuePair("deathDay", deathDay));
            }
            if (prefecturePosition != 0) {
                // The prefecture goes as a two-digit number of its spinner position: position 1
                // becomes "01" and position 13 becomes "13".
                params.add(new BasicNameValuePair("birthPrefecture", String.format("%02d", prefecturePosition)));
            }
            // Joins the pairs with ampersands and percent-encodes them as UTF-8 so kanji input
            // survives in the URL.
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            HttpGet request = new HttpGet(url + paramString);
            request.setHeader("ClientName", "myojiAndroid");

            //タイムアウトの設定
            HttpParams httpParams = new BasicHttpParams();
            // Both connecting and waiting for data are limited to 60 seconds, after which execute
            // throws and the method returns null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            // リクエスト送信
            HttpResponse response = httpClient.execute(request);

            // レスポンスのステータスコードが200だったら成功
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                // The body is decoded as UTF-8 and returned as is; parsing is left to parseJSON.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a reply object holding an "aaData" array into one row map per element, with col1
     * holding name and birth text and col2 death text plus comments.
     */
    public List<Map<String, String>> parseJSON(String istring) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        try {
            JSONObject jsonObject = new JSONObject(istring);
            // Any failure, including a missing "aaData" key, jumps to the empty catch and returns
            // the rows built so far, which may be none.
            JSONArray jsonArray = jsonObject.getJSONArray("aaData");

            // Every element must carry personId, createdUserId, birth, myojiKanji, namae, death
            // and comments; a missing key stops the loop at that element.
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, String> item = new HashMap<String, String>();

                item.put("personId", jsonArray.getJSONObject(i).getString("personId"));
                item.put("createdUserId", jsonArray.getJSONObject(i).getString("createdUserId"));

                //氏名と生年月日
                String birth = jsonArray.getJSONObject(i).getString("birth");
                String birthAll = "";
                if (birth != null) {
                    // "1/1/1" or any "/0" part counts as unknown; for example "1950/0/12" shows
                    // 生年月日不明, while "1950/5/12" shows "1950/5/12生".
                    if (!birth.equals("1/1/1") && !birth.contains("/0")) {
                        birthAll = birth + "生";
                    } else {
                        birthAll = "生年月日不明";
                    }
                }
                item.put("col1", String.format("%s %s %s", jsonArray.getJSONObject(i).getString("myojiKanji"), jsonArray.getJSONObject(i).getString("namae"), birthAll));

                //没年月日とコメント
                if (!jsonArray.getJSONObject(i).getString("death").equals("null") && jsonArray.getJSONObject(i).getString("death").length() != 0) {
                    // A death value that is neither empty nor the text "null" is shown before the
                    // comments, as "<death>没 <comments>"; otherwise col2 is just the comments.
                    item.put("col2", String.format("%s没 %s", jsonArray.getJSONObject(i).getString("death"), jsonArray.getJSONObject(i).getString("comments")));
                } else {
                    item.put("col2", jsonArray.getJSONObject(i).getString("comments"));
                }

                list.add(item);
            }
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Fetches banner settings in the background and, on the main thread, shows one randomly chosen
     * banner with its click handling.
     */
    void getButtonLink() {
        new AsyncTask<Void, Void, Void>() {

            // Up to three banner slots, each with image, analytics label and URL, filled from the
            // fetched page; slots not found stay null.
            String result;
            String bannerFamilyTree1image;
            String bannerFamilyTree1analytics;
            String bannerFamilyTree1url;
            String bannerFamilyTree2image;
            String bannerFamilyTree2analytics;
            String bannerFamilyTree2url;
            String bannerFamilyTree3image;
            String bannerFamilyTree3analytics;
            String bannerFamilyTree3url;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // This client is built with no timeout settings, unlike doSearch; any failure
                // leaves the slots null and no banner is shown.
                try {
                    //HTTProuteを指定して、HTTPリクエストオブジェクトを生成する
                    HttpGet request = new HttpGet(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/android/familyTree/bannerLink.html");

                    //リクエスト送信して、レスポンスを受け取る
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(request);

                    if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                        result = EntityUtils.toString(response.getEntity(), "UTF-8");

                        // Every div is scanned and matched on its id; if an id repeats, the later
                        // div's text wins.
                        Document html = Jsoup.parse(result);
                        Elements topics = html.select("div");

                        if (topics.size() != 0) {
                            for (Element topic : topics) {
                                if (topic.id().equals("bannerFamilyTree1image")) {
                                    bannerFamilyTree1image = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree1analytics")) {
                                    bannerFamilyTree1analytics = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree1url")) {
                                    bannerFamilyTree1url = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree2image")) {
                                    bannerFamilyTree2image = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree2analytics")) {
                                    bannerFamilyTree2analytics = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree2url")) {
                                    bannerFamilyTree2url = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree3image")) {
                                    bannerFamilyTree3image = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree3analytics")) {
                                    bannerFamilyTree3analytics = topic.text();
                                } else if (topic.id().equals("bannerFamilyTree3url")) {
                                    bannerFamilyTree3url = topic.text();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                try {
                    Tracker t = ((MyojiFamilyTree2Application)getApplication()).getTracker();

                    List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();
                    // A slot enters the list only when its image text is non-empty; its URL and
                    // label may still be null.
                    if (bannerFamilyTree1image != null && bannerFamilyTree1image.length() != 0) {
                        Map<String, String> bannerFamilyTree1 = new HashMap<String, String>();
                        bannerFamilyTree1.put("image", bannerFamilyTree1image);
                        bannerFamilyTree1.put("url", bannerFamilyTree1url);
                        bannerFamilyTree1.put("analytics", bannerFamilyTree1analytics);
                        bannerList.add(bannerFamilyTree1);
                    }
                    if (bannerFamilyTree2image != null && bannerFamilyTree2image.length() != 0) {
                        Map<String, String> bannerFamilyTree2 = new HashMap<String, String>();
                        bannerFamilyTree2.put("image", bannerFamilyTree2image);
                        bannerFamilyTree2.put("url", bannerFamilyTree2url);
                        bannerFamilyTree2.put("analytics", bannerFamilyTree2analytics);
                        bannerList.add(bannerFamilyTree2);
                    }
                    if (bannerFamilyTree3image != null && bannerFamilyTree3image.length() != 0) {
                        Map<String, String> bannerFamilyTree3 = new HashMap<String, String>();
                        bannerFamilyTree3.put("image", bannerFamilyTree3image);
                        bannerFamilyTree3.put("url", bannerFamilyTree3url);
                        bannerFamilyTree3.put("analytics", bannerFamilyTree3analytics);
                        bannerList.add(bannerFamilyTree3);
                    }

                    if (!bannerList.isEmpty()) {
                        // Picks an index uniformly in the list size; with two banners
                        // Math.random() * 2 lies in [0, 2) and casts to 0 or 1.
                        rand = (int) (Math.random() * bannerList.size());

                        //リンクバナー
                        final ImageButton button = (ImageButton) findViewById(R.id.familyTreeBannerButton);
                        button.setVisibility(View.VISIBLE);

                        // GIF addresses are loaded through Glide, any other address through
                        // getImageAsync, which decodes a single bitmap.
                        if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0) {
                            if (bannerList.get(rand).get("image").endsWith(".gif")) {
                                Glide.with(FamilyTreeSearchActivity.this).load(bannerList.get(rand).get("image")).into(button);
                            } else {
                                getImageAsync(bannerList.get(rand).get("image"), button);
                            }
                        }
                        // Without a URL the banner shows but has no click handler.
                        if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //アクセス解析
                                    if (bannerList.get(rand).get("analytics") != null && bannerList.get(rand).get("analytics").length() != 0) {
                                        // The tap is logged only when the banner has an analytics
                                        // label, which becomes the event label.
                                        t.send(new HitBuilders.EventBuilder()
                                                .setCategory("bannerFamilyTree")
                                                .setAction("Tap")
                                                .setLabel(bannerList.get(rand).get("analytics")).build());
                                    }

                                    // URLs naming known pages open screens inside the app after
                                    // hiding the keyboard; any other URL goes to whatever app
                                    // handles ACTION_VIEW.
                                    if (bannerList.get(rand).get("url").contains("referenceDownload.htm")) {
                                        // ソフトキーボードを隠す
                                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                                v.getWindowToken(), 0);

                                        //家系図資料ダウンロードへ遷移
                                        Intent intent = new Intent(FamilyTreeSearchActivity.this, SetFragmentActivity.class);
                                        intent.putExtra("fragment",
                                                ReferenceDownloadFragment.class.getName());
                                        startActivity(intent);
                                    } else if(bannerList.get(rand).get("url").contains("familyTreeRollIntro.htm")){
                                        // ソフトキーボードを隠す
                                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                                v.getWindowToken(), 0);

                                        //ロール機能の説明画面へ遷移
                                        Intent intent = new Intent(FamilyTreeSearchActivity.this, FamilyTreeRollActivity.class);
                                        startActivity(intent);
                                    } else {
                                        //バナーリンク先へ遷移
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(rand).get("url")));
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a fixed web page in a new, separate task because of the NEW_TASK and MULTIPLE_TASK
     * flags.
     */
    View.OnClickListener familyTreeAMListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //家系図ＡＭのページを開く
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://familytree.example/familyTree/applicationManage/"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    };

    //バナー用画像取得(非同期)
    public void getImageAsync(final String imageUrl, final ImageButton imageButton) {
        // Downloads one image and decodes it off the main thread, then sets it on the button on
        // the main thread.
        new AsyncTask<String, Integer, Bitmap>() {

            String result;

            protected void onPreExecute() {
            }

            protected Bitmap doInBackground(String... unused) {
                Bitmap bmp = null;
                // The stream is closed by try-with-resources; any error leaves bmp null.
                try (InputStream stream = new URL(imageUrl).openStream()) {
                    bmp = BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                }
                return bmp;
            }

            // A failed download passes null here, so the button is set to that null bitmap and
            // still made visible.
            protected void onPostExecute(Bitmap result) {
                try {
                    //リンクバナー
                    imageButton.setImageBitmap(result);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
