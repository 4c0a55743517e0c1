/*
 * Shows a family timeline. A worker thread downloads one JSON row per person, each with a dated
 * "events" list, and moves startDate back to the start of the decade holding the earliest event. A
 * handler message then builds three custom views on the main thread: a ruler of year or month
 * ticks, a name column with ages, and a timeline of event labels and lifespan bars. These sit
 * inside scroll views that follow each other's scroll position. The views redraw from shared
 * fields (timelineList, startDate, drawScale, personScale, viewDensity and the measured width and
 * height), which a pinch on the timeline and the row-size seek bar change before asking for a new
 * layout. Tapping a name loads that person and the family lists over HTTP and opens the detail
 * screen, while non-premium users also get a randomly chosen banner.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obdefen.util.gesture.PinchGestureDetector;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.BothScrollView;
import net.obdefen.util.widget.MyProgressFragment;
import net.obdefen.util.widget.ObservableHorizontalScrollView;
import net.obdefen.util.widget.ObservableScrollView;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 家族年表表示画面Activity
 *
 */
@SuppressWarnings("deprecation")
public class FamilyTreeTimelineActivity extends TemplateActivity implements Runnable {

	/**
	 * Replaced in onCreate by a new AdView built in code and placed into the same parent as the
	 * one from the layout.
	 */
	private AdView adView;
	/**
	 * Only the value "0" is tested: it makes the search menu show the premium prompt instead of
	 * opening search. It comes from the extras or the saved state and is passed on to the detail
	 * screen.
	 */
	String isPremium="0";

	// プログレス表示用Fragment
	private MyProgressFragment progressDialog;

	// 年表データ
	private ArrayList timelineList;

	// クッキーを保持するためのフィールド
	private SerializableCookieStore store = new SerializableCookieStore();
	/**
	 * Left edge of the timeline: January 1 of the decade holding the earliest event, found in
	 * run(). Every x position is a distance from this date, and the views expect it to be set
	 * whenever timelineList has rows.
	 */
	Calendar startDate;

	/**
	 * Zoom kept between gestures. One year spans 2*scale*100 dp, so the default 0.05 gives 10 dp
	 * per year. Each pinch starts from this value.
	 */
	float scale = 0.05f;// 倍率
	/**
	 * Zoom used while drawing. A pinch sets it to scale times the finger ratio, and onTouch copies
	 * it back to scale when a finger lifts.
	 */
	float drawScale = 0.05f;// 描画用倍率
	/**
	 * Pixels per dp from the display metrics. Positions are worked out in dp and multiplied by
	 * this before layout or drawing.
	 */
	float viewDensity = 1f;
	/**
	 * Pixel width the timeline and ruler measure to; set in the handler and again on every
	 * accepted pinch step.
	 */
	float timelineViewWidth;
	/**
	 * Pixel height shared by the timeline and name views: rows times row height in dp times
	 * viewDensity.
	 */
	float timelineViewHeight;

	int offsetX = 0;
	int offsetY = 0;

	/**
	 * Created as a field while the activity is built, so its messages are handled on the main
	 * thread. run() sends one message when the download ends, and the views built here must be
	 * touched on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// With no rows, no views are added and only the progress dialog is closed below.
			if (timelineList != null && timelineList.size() != 0) {

				// TimelineView作成
				final BothScrollView timelineScrollView = (BothScrollView) findViewById(R.id.timelineScrollView);
				SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
				Calendar nowDate = Calendar.getInstance();
				// Only whole calendar years count here, e.g. 124 years between the start year and
				// the current year.
				int difyear = nowDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
				// Continuing the example at scale 0.05: 124*2*0.05*100+50 = 1290 dp, the 50 dp
				// leaving room past the newest year. At density 2 this becomes 2580 px.
				timelineViewWidth = (difyear * 2f) * scale * (100f) + 50f;
				timelineViewWidth = timelineViewWidth * viewDensity;
				// Row height is seek bar progress + 10 dp, the same value stored into personScale
				// below; 12 rows at progress 20 give 360 dp.
				timelineViewHeight = timelineList.size() * (seekBar.getProgress() + 10);
				timelineViewHeight = timelineViewHeight * viewDensity;
				// A short timeline is widened to the scroll view so it fills the visible area;
				// both widths are in pixels here.
				if (timelineViewWidth < timelineScrollView.getWidth()) {
					timelineViewWidth = timelineScrollView.getWidth();
				}
				// グリッドView作成
				final ObservableHorizontalScrollView gridScrollView = (ObservableHorizontalScrollView) findViewById(R.id.gridScrollView);
				// Each view is added once; run() sends only one message per launch, so each scroll
				// view holds a single child.
				gridView = new GridView(FamilyTreeTimelineActivity.this);
				gridScrollView.addView(gridView);

				// Row height in dp, read by all three views and by the hit test when a name is
				// tapped.
				personScale = seekBar.getProgress()+10;
				final ObservableScrollView nameScrollView = (ObservableScrollView) findViewById(R.id.nameScrollView);
				// 名前リストView作成
				nameView = new NameView(FamilyTreeTimelineActivity.this);
				nameScrollView.addView(nameView);

				timelineView = new TimelineView(FamilyTreeTimelineActivity.this);
				timelineScrollView.addView(timelineView);
				// Scrolling the timeline moves the ruler sideways and the name column up or down.
				// The listeners set in onCreate carry scrolling the other way.
				timelineScrollView.setOnScrollViewListener(new BothScrollView.ScrollViewListener() {

					@Override
					public void onScrollChanged(int x, int y, int oldx, int oldy) {
						gridScrollView.setScrollX(timelineScrollView.getScrollX());
						nameScrollView.setScrollY(timelineScrollView.getScrollY());

					}
				});

			}

			// プログレスバーを消す
			final Handler mHandler = new Handler();
			// The dialog stays up two more seconds. A separate thread sleeps, then posts the
			// cancel to mHandler, which was created on the main thread here.
			Runnable runnable = new Runnable() {
				public void run() {

					try {
						Thread.sleep(2*1000);
					} catch (InterruptedException e) {
					}

					mHandler.post(new Runnable() {
						public void run() {

							if(progressDialog!=null){
								progressDialog.cancel();
							}
						}
					});

				}

			};
			Thread thread = new Thread(runnable);
			thread.start();
		}
	};

	/**
	 * These stay null until the handler runs. The seek bar listener uses them, and its catch
	 * absorbs the failure if it fires first.
	 */
	View timelineView;
	View gridView;
	View nameView;
	/**
	 * Row height in dp, progress + 10, so at least 10 while the progress is not negative.
	 */
	float personScale;//図形の大きさ
	/**
	 * Opens the page in an outside app; the two flags start it as a separate task from this
	 * activity.
	 */
	View.OnClickListener familyTreeAMListener = new View.OnClickListener() {
		public void onClick(View view) {

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://familytree.example/familyTree/applicationManage/"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);

		}
	};


	/**
	 * User whose tree is shown. It is sent with treeNo in the timeline request and passed to the
	 * tree and detail screens.
	 */
	int selectedUserId;
	/**
	 * Zero means no tree number, and run() then calls the timeline URL without query parameters.
	 */
	int treeNo=0;

	/**
	 * The fetch thread starts before the buttons, seek bar and scroll listeners are set. The
	 * handler's message can only be handled after onCreate returns to the main loop, so the
	 * listeners are in place by then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.familytree_timeline);
		final ActionBar actionBar=getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));

		// The extras are read only on a fresh start. After recreation the same four values come
		// from the saved state here, since the fetch below starts before onRestoreInstanceState.
		if(savedInstanceState==null||savedInstanceState.isEmpty()){
			// The launching intent must carry an extras bundle; each value keeps its field default
			// when its key is absent.
			if(getIntent().getExtras().get("loginUserId")!=null){
				loginUserId = getIntent().getExtras().getInt("loginUserId");
			}
			if(getIntent().getExtras().containsKey("treeNo")){
				treeNo = getIntent().getExtras().getInt("treeNo");
			}
			if(getIntent().getExtras().containsKey("selectedUserId")){
				selectedUserId = getIntent().getExtras().getInt("selectedUserId");
			}

			if(getIntent().getExtras().get("isPremium")!=null){
				isPremium = getIntent().getExtras().getString("isPremium");
			}
		}else{
			isPremium = savedInstanceState.getString("isPremium");
			loginUserId = savedInstanceState.getInt("loginUserId");
			selectedUserId = savedInstanceState.getInt("selectedUserId");
			treeNo = savedInstanceState.getInt("treeNo");
		}

		// Density is read before the fetch starts so every later size can use it.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		viewDensity = dm.density;

		// Login state comes from shared preferences: the stored email and hashed password.
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// 端末内に保存されているメールアドレスとパスワードを取得する
		String email = prefs.getString(getText(R.string.email).toString(), "");
		String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
		// Both must be empty to block the screen; if either is present, the fetch goes ahead.
		if(email.length()==0&&hashedPassword.length()==0){

			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage("「家系図・遠縁検索」の利用には、基本情報設定が必要です。\n"
					+ "IDをお持ちの方は「ログイン」からログインをお願いします。"
					+ "はじめての方は「基本情報設定」から設定をお願いします。")
					.setPositiveButton("ログイン", new NoLoginListener())
					.setNeutralButton("基本情報設定", new NoLoginListener())
					.setNegativeButton("キャンセル", new NoLoginListener());

			dialog.show();


			// Returning here skips the fetch, the listeners, the banner and the ad; the dialog
			// buttons lead to other screens.
			return;
		}
		// Shown before the thread starts; the handler closes it after the data arrives or the
		// request fails.
		progressDialog = MyProgressFragment.newInstance("データ取得中…");
		progressDialog.show(getFragmentManager(), "Tag");
		// run() executes on this plain thread and reports back only through handler.
		Thread thread = new Thread(this);
		thread.start();

		Button todayButton = (Button) findViewById(R.id.todayButton);
		todayButton.setOnClickListener(todayListener);

		Button howToUseButton = (Button) findViewById(R.id.howToUseButton);

		howToUseButton.setOnClickListener(howToUseListener);



		// シークバーのスライダが動いた時に呼ばれる
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);



		// Uses the application's premium flag, not this activity's isPremium field.
		if(((MyojiFamilyTree2Application)this.getApplication()).isPremium.equals("0")){
			getButtonLink();
		}


		// 広告の表示
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// The layout's ad view is swapped for one built in code so the ad unit and size can be
		// set. addView without an index puts the new view after the parent's other children.
		ViewGroup viewGroup = (ViewGroup) adView.getParent();
		viewGroup.removeView(adView);

		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);

		viewGroup.addView(adView);
		adView.loadAd(adRequest);

		getActionBar().setTitle("家族年表");

		final BothScrollView timelineScrollView = (BothScrollView) findViewById(R.id.timelineScrollView);

		final ObservableHorizontalScrollView gridScrollView = (ObservableHorizontalScrollView) findViewById(R.id.gridScrollView);
		// Dragging the ruler sideways scrolls the timeline to the same x.
		gridScrollView.setOnScrollViewListener(new ObservableHorizontalScrollView.HorizontalScrollViewListener() {

			@Override
			public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {

				timelineScrollView.setScrollX(scrollView.getScrollX());

			}
		});

		final ObservableScrollView nameScrollView = (ObservableScrollView) findViewById(R.id.nameScrollView);
		// Scrolling the names scrolls the timeline to the same y, so bars stay level with their
		// labels.
		nameScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				timelineScrollView.setScrollY(scrollView.getScrollY());

			}
		});


	}

	/**
	 * Saves the four values that onCreate reads back after recreation. isPremium is skipped when
	 * null, and getString then returns null for it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// ユーザーIDを渡す
		if(isPremium!=null){
			outState.putString("isPremium", isPremium);
		}
		outState.putInt("loginUserId", loginUserId);
		outState.putInt("selectedUserId", selectedUserId);
		outState.putInt("treeNo", treeNo);



		super.onSaveInstanceState(outState);
	}

	/**
	 * On recreation this runs after onCreate, so it rewrites values that onCreate has already read
	 * from the same bundle.
	 */
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		isPremium = savedInstanceState.getString("isPremium");
		loginUserId = savedInstanceState.getInt("loginUserId");
		selectedUserId = savedInstanceState.getInt("selectedUserId");
		treeNo = savedInstanceState.getInt("treeNo");

	}

	@Override
	public void onResume(){
		super.onResume();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_timeline, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_search) {

			// Non-premium users get a dialog that leads to the premium join screen; everyone else
			// opens search with their login id.
			if(isPremium.equals("0")){

				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle("遠縁検索")
				.setMessage("プレミアム会員になりますと、遠縁検索が利用できます。こちらよりプレミアム会員登録をお願いいたします。")
				.setPositiveButton("プレミアム会員登録", new JoinPremiumListener())
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {


					}
				});

				dialog.show();

			}else{
				Intent intent = new Intent(this, FamilyTreeSearchActivity.class);
				intent.putExtra("loginUserId", loginUserId);
				startActivity(intent);
			}

			return true;

		} else if (item.getItemId() == R.id.menu_familytree) {

			Intent intent = new Intent(this, FamilyTreeActivity.class);
			intent.putExtra("selectedUserId", selectedUserId);
			intent.putExtra("treeNo", treeNo);

			startActivity(intent);

			return true;

		} else {

			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Runs on the worker thread started in onCreate. It fills timelineList and startDate, then
	 * signals the handler, also after any caught failure.
	 */
	@Override
	public void run() {

		try {
			String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/timelineJSON.htm";
			

			// Parameters are added only for a real tree number, and selectedUserId goes out only
			// together with it.
			if(treeNo!=0){
				
				serverUrl += ("?treeNo=" + treeNo);
				serverUrl += ("&selectedUserId="+selectedUserId);
			
			}

			HttpGet httpGet = new HttpGet(serverUrl);

			// Cookies from earlier requests are loaded into this client and the updated store is
			// kept after the call, so the requests in this class share one session.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// クッキーを保持するための設定
			httpClient.setCookieStore(store.cookieStore);
			HttpResponse response = httpClient.execute(httpGet);
			// クッキーを保持するための設定
			store.cookieStore = httpClient.getCookieStore();

			// 接続失敗
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// A non-200 status jumps to the catch before timelineList is replaced, so a failed
				// first load leaves it null and the handler builds nothing.
				throw new Exception("");
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");

			// Reset only after a 200 response. An empty body, or a body of exactly
			// {"result":"fail"}, leaves the list empty.
			timelineList = new ArrayList();
			// Otherwise the body must be a top-level JSON array, with one object per person row.
			if (content != null && content.length() != 0 && !content.equals("{\"result\":\"fail\"}")) {

				JSONArray jsonArray = new JSONArray(content);

				for (int i = 0; i < jsonArray.length(); i++) {
					Map map = new HashMap();
					Iterator it = jsonArray.getJSONObject(i).keys();

					while (it.hasNext()) {
						String key = it.next().toString();

						// JSON nulls become empty strings, so later toString calls on map values
						// do not meet null.
						if (jsonArray.getJSONObject(i).get(key).equals(JSONObject.NULL)) {
							map.put(key, "");
						} else {
							// "events" is the only nested value. It becomes a list of string maps,
							// one per event, in server order. Every other value is stored as a
							// string, so sex arrives as text such as "0".
							if(key.equals("events")){

								JSONArray eventArray = jsonArray.getJSONObject(i).getJSONArray(key);
								ArrayList eventList = new ArrayList();
								for(int j=0;j<eventArray.length();j++){

									Map eventMap = new HashMap();
									Iterator eventIt = eventArray.getJSONObject(j).keys();

									while(eventIt.hasNext()){
										String eventKey = eventIt.next().toString();
										eventMap.put(eventKey, eventArray.getJSONObject(j).get(eventKey).equals(JSONObject.NULL) ? "" : eventArray.getJSONObject(j).getString(eventKey));
									}
									eventList.add(eventMap);
								}
								map.put(key, eventList);

							}else{
								map.put(key, jsonArray.getJSONObject(i).getString(key));
							}
						}
					}
					timelineList.add(map);
				}

				// Starts at the current time, so when no event is earlier, the start stays at now.
				startDate = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				for ( Iterator iterator = timelineList.iterator(); iterator.hasNext(); ) {
					Map map = (Map)iterator.next();
					if(map==null){
						return;
					}
					// A row without an "events" key throws here, and the outer catch ends the scan
					// with startDate as far as it got.
					for ( Iterator eventIt = ((List)map.get("events")).iterator(); eventIt.hasNext(); ) {

						try {
							Map eventMap = (Map)eventIt.next();
							Calendar eventCalendar = new GregorianCalendar();
							// "today" stands for the current moment; any other value must be
							// yyyy-MM-dd.
							if(eventMap.get("startdate").toString().equals("today")){

								eventCalendar = Calendar.getInstance();

							}else{

								eventCalendar.setTime(sdf.parse(eventMap.get("startdate").toString()));

							}

							// Only events on or before the current start can move it earlier.
							if(startDate.compareTo(eventCalendar)>=0){

								int year = eventCalendar.get(Calendar.YEAR);

								// Integer division drops the last digit of the year: 1987 gives
								// 198, so the string parsed is January 1 of 1980.
								Date startYear = sdf.parse((year/10)+"0-01-01");

								//表示開始日をイベント日の年を10年単位で切り捨てた年の1月1日とする
								if(year>1){
									startDate.setTime(startYear);
								}
							}
						} catch (ParseException e) {
							// A bad date skips only that event; the scan goes on with the next
							// one.
							e.printStackTrace();
						}

					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent after success and after any caught exception alike, so the progress dialog is
		// closed either way.
		handler.sendEmptyMessage(0);
	}

	/**
	 * 月の差を取得
	 * @param date1 開始日
	 * @param date2 終了日
	 * @return 期間の月の値
	 */
	public static int differenceMonth(Date date1, Date date2){

		DateTime dt1 = new DateTime(date1);
		DateTime dt2 = new DateTime(date2);
		Period p = new Period(dt1,dt2);
		// Period splits the span into years, months, weeks and days, so getMonths returns only the
		// month part (-11 to 11), not the total. A span of 1 year and 2 months returns 2, and
		// swapping the two dates returns -2.
		return p.getMonths();

	}
	/**
	 * Dialog button handler that opens the premium join screen.
	 */
	public class JoinPremiumListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			Intent intent = new Intent(FamilyTreeTimelineActivity.this, JoinPremiumActivity.class);
			startActivity(intent);

		}

	}

	/**
	 * Filled by getFamilyTreePersons and getFamilyTreeSpouse when a name is tapped, and sent to
	 * the detail screen as extras.
	 */
	ArrayList familyTreePersonMenCombo = new ArrayList();
	ArrayList familyTreePersonWomenCombo = new ArrayList();
	ArrayList familyTreeLink = new ArrayList();
	ArrayList familyTreePersons = new ArrayList();
	ArrayList familyTreeSpouse = new ArrayList();
	/**
	 * Called on the name-tap worker thread. It loads every person created by userId from the
	 * "list" array of a JSON object. Failures are printed and leave the lists as they were at that
	 * point.
	 */
	public void getFamilyTreePersons(int userId) {

		try{

			String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreePersons3JSON.htm?";

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("createdUserId", Integer.toString(userId)));
			String parameter = URLEncodedUtils.format(paramList, HTTP.UTF_8);

			HttpGet httpGet = new HttpGet(serverUrl + parameter);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.setCookieStore(store.cookieStore);
			HttpResponse response = httpClient.execute(httpGet);
			// クッキーを保持するための設定
			store.cookieStore = httpClient.getCookieStore();
			// 接続失敗
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}

			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");

			// Cleared only after a 200 response, so a failed request keeps the previous lists.
			familyTreePersons = new ArrayList();
			familyTreePersonMenCombo = new ArrayList();
			familyTreePersonWomenCombo = new ArrayList();
			if (content != null && content.length() != 0 && !content.equals("{\"result\":\"fail\"}")) {

				// Unlike the timeline, this response wraps its rows in an object under "list".
				JSONArray jsonArray = new JSONObject(content).getJSONArray("list");

				for (int i = 0; i < jsonArray.length(); i++) {

					Map map = new HashMap();
					Iterator it = jsonArray.getJSONObject(i).keys();

					while (it.hasNext()) {
						String key = it.next().toString();
						map.put(key, jsonArray.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : jsonArray.getJSONObject(i).getString(key));

					}
					familyTreePersons.add(map);
				}

				if (familyTreePersons.size() == 0) {
					return;
				} else {

					// The pickers are built only for the login user's own tree; for any other user
					// they stay empty.
					if (loginUserId == userId) {

						for (Iterator iterator = familyTreePersons.iterator(); iterator.hasNext();) {
							Map map = (Map) iterator.next();

							// "0" goes to the men list. Any other value, including an empty one
							// from a JSON null, goes to the women list.
							if (map.get("sex").toString().equals("0")) {
								Map familyTreePersonMenMap = new HashMap();
								// Each entry is a one-key map from the personId to the myojiKanji
								// value, a space, then the namae value.
								familyTreePersonMenMap.put(map.get("personId").toString(), map.get("myojiKanji").toString() + " " + map.get("namae").toString());
								familyTreePersonMenCombo.add(familyTreePersonMenMap);
							} else {

								Map familyTreePersonWomenMap = new HashMap();
								familyTreePersonWomenMap.put(map.get("personId").toString(), map.get("myojiKanji").toString() + " " + map.get("namae").toString());
								familyTreePersonWomenCombo.add(familyTreePersonWomenMap);

							}

						}

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*
	 * 配偶者取得
	 */
	public void getFamilyTreeSpouse(int userId) {

		// Same pattern for the spouse rows of userId, but every failure is dropped silently.
		// familyTreeSpouse is reset only after a 200 response.
		try {

			String serverUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreeSpouseJSON.htm?";

			List<NameValuePair> spouseParamList = new ArrayList<NameValuePair>();
			spouseParamList.add(new BasicNameValuePair("createdUserId", Integer.toString(userId)));
			// エンコードする
			String spouseParameter = URLEncodedUtils.format(spouseParamList, HTTP.UTF_8);

			HttpGet spouseHttpGet = new HttpGet(serverUrl + spouseParameter);

			DefaultHttpClient spouseHttpClient = new DefaultHttpClient();
			spouseHttpClient.setCookieStore(store.cookieStore);
			HttpResponse spouseResponse = spouseHttpClient.execute(spouseHttpGet);
			// クッキーを保持するための設定
			store.cookieStore = spouseHttpClient.getCookieStore();

			// 接続失敗
			if (spouseResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}

			familyTreeSpouse = new ArrayList();
			HttpEntity spouseEntity = spouseResponse.getEntity();
			String spouseContent = EntityUtils.toString(spouseEntity, "UTF-8");

			if (spouseContent != null && spouseContent.length() != 0 && !spouseContent.equals("{\"result\":\"fail\"}")) {

				JSONArray jsonArray = new JSONObject(spouseContent).getJSONArray("list");

				for (int i = 0; i < jsonArray.length(); i++) {
					Map map = new HashMap();
					Iterator it = jsonArray.getJSONObject(i).keys();

					while (it.hasNext()) {
						String key = it.next().toString();
						map.put(key, jsonArray.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : jsonArray.getJSONObject(i).getString(key));

					}

					familyTreeSpouse.add(map);
				}

			}
		} catch (Exception e) {}
	}


	/**
	 * Routes the three buttons of the not-logged-in dialog: positive to the login settings
	 * fragment, neutral to the registration choice fragment, negative back to TopActivity.
	 */
	public class NoLoginListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Any other button value does nothing.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				// ログイン画面へ
				Intent i1 = new Intent(FamilyTreeTimelineActivity.this, SetFragmentActivity.class);
				i1.putExtra("fragment", net.obdefen.myojiFamilyTree2.PreferenceFragment.class.getName());
				startActivity(i1);

				break;

			case DialogInterface.BUTTON_NEUTRAL:

				// 基本情報設定へ
				Intent i2 = new Intent(FamilyTreeTimelineActivity.this, SetFragmentActivity.class);
				i2.putExtra("fragment", net.obdefen.myojiFamilyTree2.UserRegistSelectFragment.class.getName());
				startActivity(i2);

				break;


			case DialogInterface.BUTTON_NEGATIVE:

				Intent intent = new Intent(FamilyTreeTimelineActivity.this, TopActivity.class);
				startActivity(intent);

				break;
			}

		}
	}
	/**
	 * Index of the banner picked in onPostExecute, kept as a field so the click listener reads the
	 * same entry.
	 */
	int rand;

	/**
	 * Loads up to three banner definitions from an HTML page off the main thread, then shows one
	 * of them at random on the banner button. This client does not use the shared cookie store.
	 */
	void getButtonLink(){

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {

				try{
					String serverUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/android/myojiFamilyTree2/bannerLink.html";


					HttpGet get = new HttpGet(serverUrl);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(get);
					// 接続失敗
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}

					HttpEntity entity = response.getEntity();
					String content = EntityUtils.toString(entity, "UTF-8");

					Document document = Jsoup.parse(content);

					// Each div's id names a slot (image, url or analytics label for banners 1 to
					// 3) and its text is the value. Divs with other ids are ignored, and when an
					// id repeats, the last one wins.
					Elements elements = document.select("div");

					if(elements.size()!=0){
						for (Element element : elements) {

							if (element.id().equals("bannerFamilyTree1image")) {
								bannerFamilyTree1image = element.text();
							} else if(element.id().equals("bannerFamilyTree1analytics")){
								bannerFamilyTree1analytics = element.text();
							} else if (element.id().equals("bannerFamilyTree1url")) {
								bannerFamilyTree1url = element.text();
							} else if (element.id().equals("bannerFamilyTree2image")) {
								bannerFamilyTree2image = element.text();
							}else if(element.id().equals("bannerFamilyTree2analytics")){
								bannerFamilyTree2analytics = element.text();
							}else if (element.id().equals("bannerFamilyTree2url")) {
								bannerFamilyTree2url = element.text();
							}else if (element.id().equals("bannerFamilyTree3image")) {
								bannerFamilyTree3image = element.text();
							}else if(element.id().equals("bannerFamilyTree3analytics")){
								bannerFamilyTree3analytics = element.text();
							}else if (element.id().equals("bannerFamilyTree3url")) {
								bannerFamilyTree3url = element.text();
							}

						}
					}

				}catch(Exception e){}
				// Any failure leaves the fields null, so onPostExecute finds no banner and the
				// button is left as laid out.
				return null;
			}

			@Override
			protected void onPreExecute() {


			}

			String result;
			String bannerFamilyTree1image;
			String bannerFamilyTree1url;
			String bannerFamilyTree1analytics;
			String bannerFamilyTree2image;
			String bannerFamilyTree2url;
			String bannerFamilyTree2analytics;
			String bannerFamilyTree3image;
			String bannerFamilyTree3url;
			String bannerFamilyTree3analytics;


			@Override
			protected void onPostExecute(Void param) {

				try{
					// The tracker is fetched up front, and the click listener captures it.
					Tracker tracker = ((MyojiFamilyTree2Application)getApplication()).getTracker();

					// バナーリストを作成
					final List bannerList = new ArrayList();

					// バナーリスト作成
					if(bannerFamilyTree1image!=null && bannerFamilyTree1image.length()!=0){

						// A banner counts only when its image is non-empty; its url and analytics
						// label may still be null.
						final Map map = new HashMap();

						map.put("image", bannerFamilyTree1image);
						map.put("url", bannerFamilyTree1url);
						map.put("analytics", bannerFamilyTree1analytics);
						bannerList.add(map);

					}

					if(bannerFamilyTree2image!=null && bannerFamilyTree2image.length()!=0){

						final Map map = new HashMap();

						map.put("image", bannerFamilyTree2image);
						map.put("url", bannerFamilyTree2url);
						map.put("analytics", bannerFamilyTree2analytics);
						bannerList.add(map);

					}

					if(bannerFamilyTree3image!=null && bannerFamilyTree3image.length()!=0){

						final Map map = new HashMap();

						map.put("image", bannerFamilyTree3image);
						map.put("url", bannerFamilyTree3url);
						map.put("analytics", bannerFamilyTree3analytics);
						bannerList.add(map);

					}

					if(!bannerList.isEmpty()){

						// Math.random lies in [0,1), so the index falls in 0..size-1; with three
						// banners, 0.72 becomes 2.
						rand = (int)(Math.random()*bannerList.size());


						final ImageButton fambtn = (ImageButton) findViewById(R.id.familyTreeBannerButton);
						fambtn.setVisibility(View.VISIBLE);
						if(((Map)bannerList.get(rand)).get("image")!=null&&((String)((Map)bannerList.get(rand)).get("image")).length()!=0){

							// GIFs go through Glide; any other image goes through getImageAsync,
							// which decodes a single bitmap.
							if(((String)((Map)bannerList.get(rand)).get("image")).endsWith(".gif")){
								Glide.with(FamilyTreeTimelineActivity.this)
								.load(((String)((Map)bannerList.get(rand)).get("image")))
								.into(fambtn);
							}else{

								getImageAsync((String)((Map)bannerList.get(rand)).get("image"), fambtn);

							}
						}


						// Without a url, the banner is shown but has no click action.
						if(((Map)bannerList.get(rand)).get("url")!=null&&((String)((Map)bannerList.get(rand)).get("url")).length()!=0){

							fambtn.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {


									// A tap is reported as a Tap event in category
									// bannerFamilyTree only when an analytics label is present.
									if(((Map)bannerList.get(rand)).get("analytics")!=null&&((String)((Map)bannerList.get(rand)).get("analytics")).length()!=0){
										
										tracker.send(new HitBuilders.EventBuilder()
										.setCategory("bannerFamilyTree")
										.setAction("Tap")
										.setLabel(((String)((Map)bannerList.get(rand)).get("analytics")))
										.build());
									}

									// Two url patterns open screens inside the app, after hiding
									// the soft keyboard; any other url is opened with ACTION_VIEW.
									if(((String)((Map)bannerList.get(rand)).get("url")).contains("referenceDownload.htm")){

										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

										Intent intent = new Intent(FamilyTreeTimelineActivity.this, net.obdefen.myojiFamilyTree2.SetFragmentActivity.class);
										intent.putExtra("fragment", net.obdefen.myojiFamilyTree2.ReferenceDownloadFragment.class.getName());
										startActivity(intent);

									}else if(((String)((Map)bannerList.get(rand)).get("url")).contains("familyTreeRollIntro.htm")){

										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

										Intent intent = new Intent(FamilyTreeTimelineActivity.this, net.obdefen.myojiFamilyTree2.FamilyTreeRollActivity.class);
										startActivity(intent);

									}else{
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String)((Map)bannerList.get(rand)).get("url")));
										startActivity(i);
									}

								}
							});
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	/**
	 * Downloads imageUrl on the thread pool and decodes it into a bitmap. Any error yields null,
	 * which clears the button image while still making the button visible.
	 */
	public void getImageAsync(String imageUrl, final ImageButton imageButton) {

		new AsyncTask<String, Integer, Bitmap>() {

			String result;

			@Override
			protected Bitmap doInBackground(String... param) {

				try {

					URL url = new URL(imageUrl);

					try (InputStream stream = url.openStream()) {
						return BitmapFactory.decodeStream(stream);
					}

				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPreExecute() {


			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {


				try{

					// Runs on the main thread; a null bitmap simply shows no image.
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * 年表をViewの組み合わせで描画
	 */
	void drawTimelineView(FrameLayout timelineView) {
		// Lays out the timeline as child views of a FrameLayout, using the same positions as
		// TimelineView.onDraw. An exception, such as a row without a dated event, stops the layout
		// at that row.
		try {
			// Clearing first lets the method run again without stacking copies.
			timelineView.removeAllViews();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			int timelineCount = 0;
			for ( Iterator iterator = timelineList.iterator(); iterator.hasNext(); ) {
				Map map = (Map) iterator.next();
				timelineCount++;

				String name = map.get("title").toString();
				String sex = map.get("sex").toString();

				List eventList = (List) map.get("events");
				// イベント間が近すぎる場合に表示しない
				int preLeft = -51;
				Calendar prePerson = null;
				Calendar endPerson = null;
				Calendar eventCalendar = null;
				int eventCount = 0;
				for ( Iterator eventIt = eventList.iterator(); eventIt.hasNext(); ) {
					Map eventMap = (Map)eventIt.next();
					eventCount++;

					// The first event with a real date starts the lifespan bar; "today" events are
					// skipped for this.
					if(prePerson==null&&!eventMap.get("startdate").toString().equals("today")){
						prePerson = new GregorianCalendar();
						prePerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
					}

					// The last event in the list ends the bar; when it is "today", the bar runs to
					// now.
					if(eventCount==eventList.size()){
						if(eventMap.get("startdate").toString().equals("today")){
							endPerson =  Calendar.getInstance();
						}else{
							endPerson = new GregorianCalendar();
							endPerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
						}
					}

					if(eventMap.get("startdate").toString().equals("today")){
						eventCalendar = Calendar.getInstance();
					}else{
						eventCalendar = new GregorianCalendar();
						eventCalendar.setTime(sdf.parse(eventMap.get("startdate").toString()));
					}
					// Label positions use whole calendar years only, so all events in one year
					// share the same x.
					int dif = eventCalendar.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
					int difDate= (int) ((eventCalendar.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

					// A label is placed only when it lies more than 50 dp past the previous shown
					// label. With a 1980 start at drawScale 0.05 (10 dp per year), a label for
					// 1980 sits at 0; one for 1985 at 50 is hidden, and one for 1986 at 60 is
					// shown.
					int left = (int) (dif*2*drawScale*(100f));

					// イベント名がない場合は除外
					if(preLeft+50<left && eventMap.get("title").toString().trim().length()!=0){

						String eventName = eventMap.get("title").toString();

						TextView eventText = new TextView(this);
						eventText.setTextColor(Color.BLACK);
						eventText.setTextSize(12f);
						eventText.setText(eventName);

						// The width is an estimate: 1.2 times 12 dp per character.
						FrameLayout.LayoutParams eventParams = new FrameLayout.LayoutParams((int) (eventName.length()*12*1.2*viewDensity), (int) (viewDensity*12f*1.2));
						eventParams.gravity = Gravity.TOP | Gravity.LEFT;
						// Label top: row top plus 6 dp, raised by half the 12 dp text size.
						eventParams.setMargins((int) (left*viewDensity), (int) (((timelineCount-1)*personScale+6)*viewDensity-viewDensity*12f/2f), 0, 0);
						timelineView.addView(eventText, eventParams);

						preLeft = left;
					}

				}
				Paint paint2 = new Paint();
				paint2.setStyle(Paint.Style.FILL);
				if(sex.equals("0")){
					paint2.setARGB(255, 181, 186, 255);
				}else{
					paint2.setARGB(255, 255, 186, 189);
				}

				int difYear1 = prePerson.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
				int difDate1= (int) ((prePerson.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

				// Bars use days/365 for fractional years, unlike labels. 18442 days after
				// startDate is 50.53 years, and at 0.05 that gives x = 505 dp.
				int left1 = (int) (((difDate1/365.0)*2.0)*drawScale*(100.0));

				int difYear2 = endPerson.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
				int difDate2= (int) ((endPerson.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

				int left2 = (int) (((difDate2/365.0)*2.0)*drawScale*(100.0));

				// 生存期間のバー
				View barView = new View(this);
				barView.setBackgroundColor(Color.argb(255, 255, 186, 189));
				if(sex.equals("0")){
					barView.setBackgroundColor(Color.argb(255, 181, 186, 255));
				}
				// The bar spans from start to end; it sits 15 dp below the row top and is half a
				// row tall.
				float barWidth = left2 - left1;
				FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams((int) (barWidth*viewDensity), (int) (personScale/2f*viewDensity));
				barParams.gravity = Gravity.TOP | Gravity.LEFT;
				barParams.setMargins((int) (left1*viewDensity), (int) (((timelineCount-1)*personScale+15)*viewDensity), 0, 0);
				barView.setLayoutParams(barParams);
				barView.setTag("line");
				timelineView.addView(barView);

			}
			// 本日の日付描画処理
			Date toDay = new Date();
			// The today marker uses the same days/365 formula at the committed scale and runs the
			// full view height.
			int dif = (int) ((toDay.getTime() - startDate.getTimeInMillis())/(24*60*60*1000));
			int left = (int) (((dif/365.0)*2.0)*scale*(100.0));

			View nowLine = new View(this);
			nowLine.setBackgroundResource(R.drawable.timeline_now_line);
			FrameLayout.LayoutParams nowParams = new FrameLayout.LayoutParams((int) (2*viewDensity), (int) timelineViewHeight);
			nowParams.gravity = Gravity.TOP | Gravity.LEFT;
			nowParams.setMargins((int) (left*viewDensity), 0, 0, 0);
			nowLine.setLayoutParams(nowParams);
			nowLine.setTag("line");
			timelineView.addView(nowLine);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 目盛りをViewの組み合わせで描画
	 */
	void drawGridView(FrameLayout gridView) {
		// Builds the ruler as child views, with tick spacing and labels chosen by drawScale band,
		// like GridView.onDraw.
		try {
			gridView.removeAllViews();
			gridView.setBackgroundColor(Color.parseColor("#EEEEEE"));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			// A copy, so stepping through dates leaves startDate itself unchanged.
			Calendar calendar = (Calendar) startDate.clone();
			int right = 0;

			// Stops once a tick reaches the view width in dp. right is set from the current date
			// before each step, so the last tick lands at or past the edge.
			while(right<timelineViewWidth/viewDensity){

				int newDif = calendar.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
				int newMonthDif= differenceMonth(calendar.getTime(), startDate.getTime());
				int difDate= (int) ((calendar.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

				// 倍率に応じて目盛りの間隔と表示を変える
				if(drawScale<0.03){

					// Below 0.03 there is a tick every 5 years, 20 dp apart at 0.02. Year offsets
					// from startDate that are multiples of 50 get a thick line and a full date.
					right = (int) (newDif*2*drawScale*(100f));

					if(newDif%50==0){
						View thickLine = new View(this);
						thickLine.setBackgroundResource(R.drawable.timeline_grid_thick_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*2f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*10f), 0, 0);
						thickLine.setLayoutParams(lineParams);
						thickLine.setTag("line");
						gridView.addView(thickLine);

						TextView dateText = new TextView(this);
						dateText.setTextColor(Color.BLACK);
						dateText.setTextSize(12f);
						dateText.setText(sdf.format(calendar.getTime()));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(dateText, textParams);
					}else{
						View line = new View(this);
						line.setBackgroundResource(R.drawable.timeline_grid_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*1f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*20f), 0, 0);
						line.setLayoutParams(lineParams);
						line.setTag("line");
						gridView.addView(line);
					}
					calendar.add(Calendar.YEAR, 5);

				}else if(drawScale>=0.03 && drawScale<0.07){

					// From 0.03 to 0.07 the ticks stay 5 years apart (50 dp at 0.05), and thin
					// ticks also get the year.
					right = (int) (newDif*2*drawScale*(100f));

					if(newDif%50==0){
						View thickLine = new View(this);
						thickLine.setBackgroundResource(R.drawable.timeline_grid_thick_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*2f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*10f), 0, 0);
						thickLine.setLayoutParams(lineParams);
						thickLine.setTag("line");
						gridView.addView(thickLine);

						TextView dateText = new TextView(this);
						dateText.setTextColor(Color.BLACK);
						dateText.setTextSize(12f);
						dateText.setText(sdf.format(calendar.getTime()));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(dateText, textParams);
					}else{
						View line = new View(this);
						line.setBackgroundResource(R.drawable.timeline_grid_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*1f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*20f), 0, 0);
						line.setLayoutParams(lineParams);
						line.setTag("line");
						gridView.addView(line);

						TextView yearText = new TextView(this);
						yearText.setTextColor(Color.BLACK);
						yearText.setTextSize(12f);
						yearText.setText(""+calendar.get(Calendar.YEAR));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*21f), 0, 0);
						gridView.addView(yearText, textParams);
					}
					calendar.add(Calendar.YEAR, 5);

				}else if(drawScale>=0.07 && drawScale<0.17){

					// From 0.07 to 0.17 there is a tick each year, thick with a date every 5 years
					// from startDate.
					right = (int) (newDif*2*drawScale*(100f));

					if(newDif%5==0){
						View thickLine = new View(this);
						thickLine.setBackgroundResource(R.drawable.timeline_grid_thick_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*2f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*10f), 0, 0);
						thickLine.setLayoutParams(lineParams);
						thickLine.setTag("line");
						gridView.addView(thickLine);

						TextView dateText = new TextView(this);
						dateText.setTextColor(Color.BLACK);
						dateText.setTextSize(12f);
						dateText.setText(sdf.format(calendar.getTime()));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(dateText, textParams);
					}else{
						View line = new View(this);
						line.setBackgroundResource(R.drawable.timeline_grid_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*1f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*20f), 0, 0);
						line.setLayoutParams(lineParams);
						line.setTag("line");
						gridView.addView(line);
					}
					calendar.add(Calendar.YEAR, 1);

				}else if(drawScale>=0.17 && drawScale<0.6){

					// From 0.17 to 0.6, the yearly ticks also carry the year number.
					right = (int) (newDif*2*drawScale*(100f));

					if(newDif%5==0){
						View thickLine = new View(this);
						thickLine.setBackgroundResource(R.drawable.timeline_grid_thick_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*2f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*10f), 0, 0);
						thickLine.setLayoutParams(lineParams);
						thickLine.setTag("line");
						gridView.addView(thickLine);

						TextView dateText = new TextView(this);
						dateText.setTextColor(Color.BLACK);
						dateText.setTextSize(12f);
						dateText.setText(sdf.format(calendar.getTime()));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(dateText, textParams);
					}else{
						View line = new View(this);
						line.setBackgroundResource(R.drawable.timeline_grid_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*1f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*20f), 0, 0);
						line.setLayoutParams(lineParams);
						line.setTag("line");
						gridView.addView(line);

						TextView yearText = new TextView(this);
						yearText.setTextColor(Color.BLACK);
						yearText.setTextSize(12f);
						yearText.setText(""+calendar.get(Calendar.YEAR));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(yearText, textParams);
					}
					calendar.add(Calendar.YEAR, 1);

				}else if(drawScale>=0.6 && drawScale<0.9){

					// From 0.6 up there is a tick each month; the month part from differenceMonth
					// is added to the year offset as twelfths of a year.
					right = (int) ((newDif*2+newMonthDif/12f*2f)*drawScale*(100f));

					// A thick line and a full date appear where the month part is a multiple of
					// 12; thin ticks show the month number 1 to 12.
					if(newMonthDif%12==0){
						View thickLine = new View(this);
						thickLine.setBackgroundResource(R.drawable.timeline_grid_thick_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*2f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*10f), 0, 0);
						thickLine.setLayoutParams(lineParams);
						thickLine.setTag("line");
						gridView.addView(thickLine);

						TextView dateText = new TextView(this);
						dateText.setTextColor(Color.BLACK);
						dateText.setTextSize(12f);
						dateText.setText(sdf.format(calendar.getTime()));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(dateText, textParams);
					}else{
						View line = new View(this);
						line.setBackgroundResource(R.drawable.timeline_grid_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*1f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*20f), 0, 0);
						line.setLayoutParams(lineParams);
						line.setTag("line");
						gridView.addView(line);

						TextView monthText = new TextView(this);
						monthText.setTextColor(Color.BLACK);
						monthText.setTextSize(12f);
						monthText.setText(""+(calendar.get(Calendar.MONTH)+1));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*21f), 0, 0);
						gridView.addView(monthText, textParams);
					}
					calendar.add(Calendar.MONTH, 1);

				}else if(drawScale>=0.9){

					// At 0.9 and above the step is still one month, but the thick-line test uses
					// the day count from startDate, and thin ticks show month/day.
					right = (int) ((newDif*2+newMonthDif/12f*2f)*drawScale*(100f));

					if(difDate%12==0){
						View thickLine = new View(this);
						thickLine.setBackgroundResource(R.drawable.timeline_grid_thick_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*2f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*10f), 0, 0);
						thickLine.setLayoutParams(lineParams);
						thickLine.setTag("line");
						gridView.addView(thickLine);

						TextView dateText = new TextView(this);
						dateText.setTextColor(Color.BLACK);
						dateText.setTextSize(12f);
						dateText.setText(sdf.format(calendar.getTime()));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*1f), 0, 0);
						gridView.addView(dateText, textParams);
					}else{
						View line = new View(this);
						line.setBackgroundResource(R.drawable.timeline_grid_line);
						FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (viewDensity*1f), (int) (viewDensity*60f));
						lineParams.gravity = Gravity.TOP | Gravity.LEFT;
						lineParams.setMargins((int) (right*viewDensity), (int) (viewDensity*20f), 0, 0);
						line.setLayoutParams(lineParams);
						line.setTag("line");
						gridView.addView(line);

						TextView dayText = new TextView(this);
						dayText.setTextColor(Color.BLACK);
						dayText.setTextSize(12f);
						dayText.setText((calendar.get(Calendar.MONTH)+1)+"/"+(calendar.get(Calendar.DATE)));
						FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (viewDensity*80f), (int) (viewDensity*12f*1.2));
						textParams.gravity = Gravity.TOP | Gravity.LEFT;
						textParams.setMargins((int) ((right+2)*viewDensity), (int) (viewDensity*15f), 0, 0);
						gridView.addView(dayText, textParams);
					}
					calendar.add(Calendar.MONTH, 1);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 名前リストをViewの組み合わせで描画
	 */
	void drawNameView(FrameLayout nameView) {
		// Lays out one name label per row as child views; the text is the title, plus the age in
		// years when it is under 150.
		try {
			nameView.removeAllViews();

			int timelineCount = 0;
			for ( Iterator iterator = timelineList.iterator(); iterator.hasNext(); ) {
				Map map = (Map) iterator.next();
				timelineCount++;

				String name = "";

				List eventList = (List) map.get("events");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// 命日
				Calendar endPerson = null;
				// 誕生日
				Calendar prePerson = null;
				int eventCount = 0;
				for ( Iterator eventIt = eventList.iterator(); eventIt.hasNext(); ) {
					Map eventMap = (Map)eventIt.next();
					eventCount++;

					if(prePerson==null&&!eventMap.get("startdate").toString().equals("today")){
						prePerson = new GregorianCalendar();
						prePerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
					}
					if(eventCount==eventList.size()){
						if(eventMap.get("startdate").toString().equals("today")){
							endPerson =  Calendar.getInstance();
						}else{
							endPerson = new GregorianCalendar();
							endPerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
						}
					}
				}

				// 年齢計算
				int age = endPerson.get(Calendar.YEAR)-prePerson.get(Calendar.YEAR);
				// The age is the year difference, minus one if the end day falls before the
				// birthday in its year. Born in late June 1950, with the last event on March 1
				// 2024, gives 74 and then 73.
				if(endPerson.get(Calendar.MONTH)<prePerson.get(Calendar.MONTH)||(endPerson.get(Calendar.MONTH)==prePerson.get(Calendar.MONTH)&&endPerson.get(Calendar.DAY_OF_MONTH)<prePerson.get(Calendar.DAY_OF_MONTH))){
					age--;
				}

				// 名前
				if(map.get("title")!=null){
					// Without a title, the label is only the age.
					name = map.get("title").toString();
				}

				// 年齢が150歳未満の場合のみ年齢を表示
				if(age<150){
					// Larger spans get no age suffix.
					name = name + "("+age+"歳)";
				}

				// Fits the text to the 80 dp column, then caps it at 20 dp in pixels.
				int textSize = getTextSize(80*viewDensity, name);

				if(textSize>viewDensity*20){
					textSize = (int) (viewDensity*20);
				}

				TextView nameText = new TextView(this);
				nameText.setTextColor(Color.BLACK);
				// textSize is in pixels, while setTextSize takes sp, hence the division by
				// density.
				nameText.setTextSize(textSize/viewDensity);
				nameText.setText(name);

				FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(nameView.getWidth(), (int) (textSize*1.2));
				nameParams.gravity = Gravity.TOP | Gravity.LEFT;
				// The label's top sits a quarter row below the row top.
				nameParams.setMargins(0, (int) ((personScale/4+(timelineCount-1)*personScale)*viewDensity), 0, 0);
				nameView.addView(nameText, nameParams);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 指定幅に収まる文字サイズを取得
	 */
	int getTextSize(float width, String text) {
		// Finds the largest whole pixel size at which the text measures under width, trying sizes
		// 1, 2, 3 and upward. It returns 1 for null or empty text, can return 0 when even size 1
		// is too wide, and is capped one pixel below the row height in pixels.
		int fontSize = 1;

		if (text != null && text.length() != 0) {
			boolean loop = true;

			int baseFontSize = 1;
			while (loop) {
				Paint tempPaint = new Paint();
				tempPaint.setTextSize(baseFontSize);

				float measureText = tempPaint.measureText(text);

				if (measureText < width) {
					baseFontSize++;
				} else {
					baseFontSize--;
					loop = false;
				}
			}

			fontSize = baseFontSize;
			// With personScale 30 at density 2, the cap is 59.
			if(fontSize>personScale*viewDensity){
				fontSize = (int) (personScale*viewDensity-1);
			}
		}
		return fontSize;

	}

	/**
	 * タイムラインView
	 *
	 */
	public class TimelineView extends View implements View.OnTouchListener {

		/**
		 * Receives every touch on this view through onTouch.
		 */
		private PinchGestureDetector pinchGestureDetector = new PinchGestureDetector(new ScaleListener());

		/**
		 * タイムラインView
		 * @param context
		 */
		public TimelineView(Context context) {
			super(context);

			// The view listens to its own touches so pinch gestures reach the detector.
			setOnTouchListener(this);

		}


		/**
		 * 描画
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// Paints the same layout as drawTimelineView directly: labels, a lifespan bar per row
			// (blue for sex "0", pink otherwise) and a red line for today. An exception, such as a
			// row with no dated event, stops the drawing at that row.
			try {

				canvas.drawColor(Color.WHITE);


				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				int timelineCount = 0;
				for ( Iterator iterator = timelineList.iterator(); iterator.hasNext(); ) {
					Map map = (Map) iterator.next();
					timelineCount++;

					String name = map.get("title").toString();
					final String sex = map.get("sex").toString();

					List eventList = (List) map.get("events");
					// イベント間が近すぎる場合に表示しない
					int preLeft = -51;
					Calendar prePerson = null;
					Calendar endPerson = null;
					Calendar eventCalendar = null;
					int eventCount = 0;
					for ( Iterator eventIt = eventList.iterator(); eventIt.hasNext(); ) {
						Map eventMap = (Map)eventIt.next();
						eventCount++;

						if(prePerson==null&&!eventMap.get("startdate").toString().equals("today")){
							prePerson = new GregorianCalendar();
							prePerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
						}

						if(eventCount==eventList.size()){
							if(eventMap.get("startdate").toString().equals("today")){
								endPerson =  Calendar.getInstance();
							}else{
								endPerson = new GregorianCalendar();
								endPerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
						}

						if(eventMap.get("startdate").toString().equals("today")){
							eventCalendar = Calendar.getInstance();
						}else{
							eventCalendar = new GregorianCalendar();
							eventCalendar.setTime(sdf.parse(eventMap.get("startdate").toString()));
						}
						int dif = eventCalendar.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
						int difDate= (int) ((eventCalendar.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

						int left = (int) (dif*2f*drawScale*(100f));

						// preLeft starts at -51 so the first label, at x 0, is drawn; each later
						// one needs more than 50 dp from the last label drawn.
						if(preLeft+50<left){

							// イベント名がない場合は除外
							if(eventMap.get("title").toString().trim().length()==0){
								// Empty titles are skipped without updating preLeft, so they do
								// not hide the next label.
								continue;
							}

							String eventName = eventMap.get("title").toString();

							Paint paint = new Paint();
							paint.setARGB(255, 0, 0, 0);
							paint.setTextSize(12*viewDensity);

							paint.setColor(Color.BLACK);
							paint.setAntiAlias(true);

							// drawText takes a baseline: row top plus 6 dp plus half the 12 dp
							// text size.
							canvas.drawText(eventName, (left) * viewDensity, ((timelineCount-1)*personScale+6)*viewDensity+12*viewDensity/2f, paint);

							preLeft = left;

						}

					}
					Paint paint2 = new Paint();
					paint2.setStyle(Paint.Style.FILL);
					if(sex.equals("0")){
						paint2.setARGB(255, 181, 186, 255);
					}else{
						paint2.setARGB(255, 255, 186, 189);
					}

					int difYear1 = prePerson.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
					int difDate1= (int) ((prePerson.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

					int left1 = (int) (((difDate1/365.0)*2.0)*drawScale*(100.0));

					int difYear2 = endPerson.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
					int difDate2= (int) ((endPerson.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

					int left2 = (int) (((difDate2/365.0)*2.0)*drawScale*(100.0));

					// The bar starts 15 dp below the row top and is half a row tall; with
					// personScale 30 it covers dp 15 to 30 of its row.
					canvas.drawRect(left1*viewDensity, (personScale*(timelineCount-1)+15)*viewDensity, (left2)*viewDensity, ((timelineCount-1)*personScale+15+personScale/2f)*viewDensity, paint2);


				}
				// 本日の日付描画処理
				Date toDay = new Date();
				// The today line uses the committed scale and spans the canvas height.
				int dif = (int) ((toDay.getTime() - startDate.getTimeInMillis())/(24*60*60*1000));
				int left = (int) (((dif/365.0)*2.0)*scale*(100.0));

				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.RED);
				paint.setStrokeWidth(2*viewDensity);
				canvas.drawLine(left*viewDensity, 0, left*viewDensity, canvas.getHeight(), paint);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		/**
		 * タイムラインViewサイズ決定
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


			// Forces the size computed in the activity regardless of the parent's specs, so the
			// scroll view can move over it in both directions.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) timelineViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) timelineViewHeight, MeasureSpec.EXACTLY));
		}


		/**
		 * Returns true, so this view takes every touch it is given.
		 */
		public boolean onTouch(View view, MotionEvent event) {
			pinchGestureDetector.onTouchEvent(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_POINTER_UP:
				// When one finger of a multi-touch gesture lifts, the current zoom becomes the
				// base for the next pinch.
				scale = drawScale;


				break;
			}
			return true;
		}


		// ピンチ操作による拡大縮小リスナー
		private class ScaleListener implements PinchGestureDetector.PinchGestureListener {
			@Override
			public void onPinchGestureListener(PinchGestureDetector pinchGestureDetector) {
				// Ratio of the detector's current finger distance to its previous one; a value
				// above 1 zooms in.
				float scaleChange = pinchGestureDetector.getDistance() / pinchGestureDetector.getPreDistance();


				// A zoom past 0.4 is ignored, and drawScale keeps its last value; there is no
				// lower limit.
				if (scale * scaleChange > 0.4) {
					return;
				}

				// With scale 0.05 and fingers twice as far apart, this gives 0.1, which switches
				// the ruler to yearly ticks.
				drawScale = scale * scaleChange;

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				Calendar nowDate = Calendar.getInstance();
				int difyear = nowDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);

				BothScrollView timelineScrollView = (BothScrollView) FamilyTreeTimelineActivity.this.findViewById(R.id.timelineScrollView);
				// タイムライン幅
				SeekBar seekBar = (SeekBar) FamilyTreeTimelineActivity.this.findViewById(R.id.seekBar);
				// The width and height are recomputed as in the handler, with this pinch's drawScale.
				timelineViewWidth = ((difyear * 2) * drawScale * (100f) + 50f) * viewDensity;
				timelineViewHeight = timelineList.size() * (seekBar.getProgress() + 10) * viewDensity;
				if (timelineViewWidth < timelineScrollView.getWidth()) {
					timelineViewWidth = timelineScrollView.getWidth();
				}

				// Both views are measured again with the new width and redrawn; the name column is
				// left alone because zoom changes only the width.
				timelineView.requestLayout();
				gridView.requestLayout();
				timelineView.invalidate();
				gridView.invalidate();



			}
		}

	}


	/**
	 * Ruler along the top, drawn on a canvas with the same drawScale bands as drawGridView; the
	 * activity's scroll listeners keep it aligned with the timeline.
	 */
	public class GridView extends View{

		public GridView(Context context) {

			super(context);

		}

		@Override
		protected void onDraw(Canvas canvas) {


			try {

				canvas.drawColor(Color.parseColor("#EEEEEE"));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				// A stepped copy; startDate itself stays put.
				Calendar calendar = (Calendar) startDate.clone();
				int right = 0;

				Paint dayPaint = new Paint();
				dayPaint.setStyle(Paint.Style.STROKE);
				dayPaint.setColor(Color.DKGRAY);
				dayPaint.setStrokeWidth(2*viewDensity);

				Paint borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(Color.DKGRAY);
				borderPaint.setStrokeWidth(1*viewDensity);

				Paint linePaint = new Paint();
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setColor(Color.GRAY);
				linePaint.setStrokeWidth(1);

				Paint fontPaint = new Paint();
				fontPaint.setARGB(255, 0, 0, 0);
				fontPaint.setTextSize(12*viewDensity);

				fontPaint.setColor(Color.BLACK);
				fontPaint.setAntiAlias(true);

				// Draws ticks until right reaches the view width; right is set before the date
				// advances, so the last tick may fall past the edge.
				while(right<getWidth()){

					int newDif = calendar.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
					// Month part only, from differenceMonth; it is used only in the two monthly
					// bands.
					int newMonthDif= differenceMonth(calendar.getTime(), startDate.getTime());
					int difDate= (int) ((calendar.getTimeInMillis()-startDate.getTimeInMillis())/(24*60*60*1000));

					// 倍率に応じて目盛りの間隔と表示を変える
					if(drawScale<0.03){

						right = (int) (newDif*2*drawScale*(100f));

						// Thick lines run from 10 to 60 dp with the date at the top; thin lines
						// start at 20 dp.
						if(newDif%50==0){
							canvas.drawLine(right*viewDensity, 10*viewDensity, right*viewDensity, 60*viewDensity, dayPaint);
							canvas.drawText(sdf.format(calendar.getTime()), (right+2)*viewDensity, 11*viewDensity, fontPaint);
						}else{
							canvas.drawLine(right*viewDensity, 20*viewDensity, right*viewDensity, 60*viewDensity, borderPaint);
						}
						calendar.add(Calendar.YEAR, 5);

					}else if(drawScale>=0.03 && drawScale<0.07){

						right = (int) (newDif*2*drawScale*(100f));

						if(newDif%50==0){
							canvas.drawLine(right*viewDensity, 10*viewDensity, right*viewDensity, 60*viewDensity, dayPaint);
							canvas.drawText(sdf.format(calendar.getTime()), (right+2)*viewDensity, 11*viewDensity, fontPaint);
						}else{
							canvas.drawLine(right*viewDensity, 20*viewDensity, right*viewDensity, 60*viewDensity, borderPaint);
							canvas.drawText(""+calendar.get(Calendar.YEAR), (right+2)*viewDensity, 31*viewDensity, fontPaint);
						}
						calendar.add(Calendar.YEAR, 5);

					}else if(drawScale>=0.07 && drawScale<0.17){

						right = (int) (newDif*2*drawScale*(100f));

						if(newDif%5==0){
							canvas.drawLine(right*viewDensity, 10*viewDensity, right*viewDensity, 60*viewDensity, dayPaint);
							canvas.drawText(sdf.format(calendar.getTime()), (right+2)*viewDensity, 11*viewDensity, fontPaint);
						}else{
							canvas.drawLine(right*viewDensity, 20*viewDensity, right*viewDensity, 60*viewDensity, borderPaint);
						}
						calendar.add(Calendar.YEAR, 1);

					}else if(drawScale>=0.17 && drawScale<0.6){

						right = (int) (newDif*2*drawScale*(100f));

						if(newDif%5==0){
							canvas.drawLine(right*viewDensity, 10*viewDensity, right*viewDensity, 60*viewDensity, dayPaint);
							canvas.drawText(sdf.format(calendar.getTime()), (right+2)*viewDensity, 11*viewDensity, fontPaint);
						}else{
							canvas.drawLine(right*viewDensity, 20*viewDensity, right*viewDensity, 60*viewDensity, borderPaint);
							canvas.drawText(""+calendar.get(Calendar.YEAR), (right+2)*viewDensity, 31*viewDensity, fontPaint);

						}
						calendar.add(Calendar.YEAR, 1);

					}else if(drawScale>=0.6 && drawScale<0.9){

						right = (int) ((newDif*2+newMonthDif/12f*2f)*drawScale*(100f));

						if(newMonthDif%12==0){
							canvas.drawLine(right*viewDensity, 10*viewDensity, right*viewDensity, 60*viewDensity, dayPaint);
							canvas.drawText(sdf.format(calendar.getTime()), (right+2)*viewDensity, 11*viewDensity, fontPaint);
						}else{
							canvas.drawLine(right*viewDensity, 20*viewDensity, right*viewDensity, 60*viewDensity, borderPaint);
							canvas.drawText(""+(calendar.get(Calendar.MONTH)+1), (right+2)*viewDensity, 31*viewDensity, fontPaint);

						}
						calendar.add(Calendar.MONTH, 1);

					}else if(drawScale>=0.9){

						right = (int) ((newDif*2+newMonthDif/12f*2f)*drawScale*(100f));

						if(difDate%12==0){
							canvas.drawLine(right*viewDensity, 10*viewDensity, right*viewDensity, 60*viewDensity, dayPaint);
							canvas.drawText(sdf.format(calendar.getTime()), (right+2)*viewDensity, 11*viewDensity, fontPaint);
						}else{
							canvas.drawLine(right*viewDensity, 20*viewDensity, right*viewDensity, 60*viewDensity, borderPaint);
							canvas.drawText((calendar.get(Calendar.MONTH)+1)+"/"+(calendar.get(Calendar.DATE)), right+2, 25, fontPaint);

						}
						calendar.add(Calendar.MONTH, 1);

					}



				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}


		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// The width follows the timeline so both scroll the same distance; the height is fixed
			// at 60 dp.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) timelineViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (60f*viewDensity), MeasureSpec.EXACTLY));
		}
	}
	/**
	 * Name column: draws each row's title and age, and opens the detail screen for the row that is
	 * tapped.
	 */
	public class NameView extends View{

		public NameView(Context context) {

			super(context);

		}



		@Override
		protected void onDraw(Canvas canvas) {

			try {
				// Applies the same age and text size rules as drawNameView. Text is drawn at row
				// top plus a quarter row, with textSize added because drawText takes the baseline.
				canvas.drawColor(Color.WHITE);

				int timelineCount = 0;
				for ( Iterator iterator = timelineList.iterator(); iterator.hasNext(); ) {
					Map map = (Map) iterator.next();
					timelineCount++;

					String name = "";

					final List eventList = (List) map.get("events");
					// 誕生日
					Calendar prePerson = null;
					// 命日
					Calendar endPerson = null;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					int eventCount = 0;
					for ( Iterator eventIt = eventList.iterator(); eventIt.hasNext(); ) {
						Map eventMap = (Map)eventIt.next();
						eventCount++;

						if(prePerson==null&&!eventMap.get("startdate").toString().equals("today")){
							prePerson = new GregorianCalendar();
							prePerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
						}
						if(eventCount==eventList.size()){
							if(eventMap.get("startdate").toString().equals("today")){
								endPerson =  Calendar.getInstance();
							}else{
								endPerson = new GregorianCalendar();
								endPerson.setTime(sdf.parse(eventMap.get("startdate").toString()));
							}
						}
					}

					// 年齢
					int age =0;

					// 年齢計算
					
					age = endPerson.get(Calendar.YEAR)-prePerson.get(Calendar.YEAR);
					
					// The same example holds: late June 1950 to March 1 2024 gives 73.
					if(endPerson.get(Calendar.MONTH)<prePerson.get(Calendar.MONTH)||(endPerson.get(Calendar.MONTH)==prePerson.get(Calendar.MONTH)&&endPerson.get(Calendar.DAY_OF_MONTH)<prePerson.get(Calendar.DAY_OF_MONTH))){
						age--;
					}
					
					// 名前
					if(map.get("title")!=null){
						name = map.get("title").toString();
					}
					
					// 年齢が150歳未満の場合のみ年齢を表示
					if(age<150){
						name = name + "("+age+"歳)";
					}

					int textSize = getTextSize(80*viewDensity, name);

					
					if(textSize>viewDensity*20){
						textSize = (int) (viewDensity*20);
					}

					Paint paint = new Paint();
					paint.setARGB(255, 0, 0, 0);
					paint.setTextSize(textSize);

					paint.setColor(Color.BLACK);
					paint.setAntiAlias(true);

					// Baseline: the text size, plus a quarter row, plus the rows above.
					canvas.drawText(name, 0, textSize + (personScale/4+(timelineCount-1)*personScale)*viewDensity, paint);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The same search as the activity's getTextSize, held in this view.
		 */
		int getTextSize(float width, String text) {
			int fontSize = 1;

			if (text != null && text.length() != 0) {
				boolean loop = true;

				int baseFontSize = 1;
				while (loop) {
					Paint tempPaint = new Paint();
					tempPaint.setTextSize(baseFontSize);

					float measureText = tempPaint.measureText(text);

					if (measureText < width) {
						baseFontSize++;
					} else {
						baseFontSize--;
						loop = false;
					}
				}

				fontSize = baseFontSize;
				if(fontSize>personScale*viewDensity){
					fontSize = (int) (personScale*viewDensity-1);
				}
			}
			return fontSize;

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// Fixed at 80 dp wide, the width getTextSize fits names into; the height matches the
			// timeline rows.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (80f*viewDensity), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) timelineViewHeight, MeasureSpec.EXACTLY));
		}
		// 家系図画面（詳細）へ
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only the lift of a touch counts; the row index is y divided by the row height in
				// pixels.
				final int touchY = (int) event.getY();

				// 画面外のEventを表示しない
				if ((touchY / (personScale*viewDensity)) < 0 || ((touchY) / (personScale*viewDensity)) >= timelineList.size()) {
					// Touches below the last row are ignored. With personScale 30 at density 2,
					// each row is 60 px, so y 130 picks index 2, the third row.
					return false;
				}

				final Map m = (Map) timelineList.get((int) ((touchY) / (personScale*viewDensity)));

				// Shows the progress dialog, then on a worker thread loads the person and the two
				// family lists in turn, and opens the detail screen back on the main thread.
				new AsyncTask<Void, Void, Void>() {
					HashMap personMap;

					@Override
					protected Void doInBackground(Void... param) {
						try {

							List<NameValuePair> paramList = new ArrayList<NameValuePair>();

							// The row's "id" carries a "familyTimeline-" prefix, which is stripped
							// to get the personId for the request.
							paramList.add(new BasicNameValuePair("personId", m.get("id").toString().replace("familyTimeline-", "")));

							String params = URLEncodedUtils.format(paramList, "UTF-8");

							HttpClient client = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreePersonJSON.htm?" + params);

							DefaultHttpClient httpClient = new DefaultHttpClient();
							// クッキーを保持するための設定
							httpClient.setCookieStore(store.cookieStore);
							HttpResponse response = httpClient.execute(httpGet);
							// クッキーを保持するための設定
							store.cookieStore = httpClient.getCookieStore();

							// 接続失敗
							if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
								throw new Exception("");
							}

							HttpEntity httpEntity = response.getEntity();
							String content = EntityUtils.toString(httpEntity, "UTF-8");

							// The person is kept only for a non-empty body other than the fail
							// marker, with JSON nulls turned into empty strings.
							if (content != null && content.length() != 0 && !content.equals("{\"result\":\"fail\"}")) {

								JSONObject object = new JSONObject(content);
								HashMap map = new HashMap();
								Iterator it = object.keys();
								while (it.hasNext()) {
									String key = it.next().toString();

									map.put(key, object.get(key).equals(JSONObject.NULL) ? "" : object.getString(key));

								}
								// personMap stays null when the request fails, and the detail
								// screen is then not opened.
								personMap = map;
							}

							// 家系図リスト取得
							getFamilyTreePersons(loginUserId);

							// Both run after the person request on the same worker thread and fill
							// the activity's list fields that onPostExecute reads.
							getFamilyTreeSpouse(loginUserId);


						} catch (Exception e) {}
						return null;
					}

					@Override
					protected void onPreExecute() {

						// プログレスバー表示
						progressDialog = MyProgressFragment.newInstance("データ取得中…");
						// Stored in the shared field, which onPostExecute cancels.
						progressDialog.show(getFragmentManager(), "Tag");


					}

					@Override
					protected void onPostExecute(Void param) {

						try {
							if(progressDialog!=null){
								progressDialog.cancel();
							}
							if (personMap == null) {
								new AlertDialog.Builder(FamilyTreeTimelineActivity.this).setMessage("データを取得できませんでした。しばらくお待ちいただき、再度お試しください。").setPositiveButton("OK", null).show();
								return;
							}
							// 家系図画面（詳細）へ
							Intent intent = new Intent(FamilyTreeTimelineActivity.this, FamilyTreePersonInfoActivity.class);
							// 人物詳細情報セット
							intent.putExtra("personMap", personMap);
							// ログインユーザーID
							intent.putExtra("loginUserId", loginUserId);
							// 選択ユーザーID
							intent.putExtra("selectedUserId", selectedUserId);
							intent.putExtra("treeNo", treeNo);

							if (familyTreePersonMenCombo != null) {
								intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
							}

							if (familyTreePersonWomenCombo != null) {
								intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
							}

							if (familyTreeSpouse != null) {
								intent.putExtra("familyTreeSpouse", familyTreeSpouse);
							}

							// The person rows are written to a private file instead of the intent.
							// Gson turns the JSONArray into a reflective tree, and its "values"
							// member is the array written out.
							JSONArray jsonArray= new JSONArray(familyTreePersons);
							try {
								FileOutputStream fos = openFileOutput("familyTreePersons.json", MODE_PRIVATE);
								PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
								GsonBuilder gsonBuilder = new GsonBuilder();
								JsonElement element = gsonBuilder.create().toJsonTree(jsonArray);
								JsonObject object = element.getAsJsonObject();
								JsonElement json = object.get("values");

								writer.append(json.toString());
								writer.close();

							} catch (IOException e) {
								e.printStackTrace();
							}

							if (unlinkPersons != null) {
								intent.putExtra("unlinkPersons", unlinkPersons);
							}


							intent.putExtra("isPremium", isPremium);


							// Any exception before this line drops the tap without a message.
							startActivity(intent);
						} catch (Exception e) {}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// Returning true for every event keeps this view receiving the rest of the gesture, so
			// ACTION_UP arrives.
			return true;
		}

	}

	/**
	 * Scrolls the timeline to its right end. scrollTo is limited to the largest offset, where the
	 * current year lies, and the scroll listener moves the ruler along.
	 */
	View.OnClickListener todayListener = new View.OnClickListener() {
		public void onClick(View view) {

			BothScrollView timelineScrollView = (BothScrollView) findViewById(R.id.timelineScrollView);
			timelineScrollView.scrollTo((int) timelineViewWidth, 0);

		}
	};



	/**
	 * Only passed on to the detail screen; nothing here adds to it.
	 */
	ArrayList unlinkPersons=new ArrayList();
	/**
	 * シークバーのスライダが動いた時に呼ばれるリスナー
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Sets the row height to 10 dp plus progress, so progress 20 gives 30 dp rows and 12 rows
		// span 360 dp. The catch covers moves made before the views or data exist.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			try {

				personScale = seekBar.getProgress()+10;
				// The width and the ruler do not depend on row height, so only the timeline and
				// name views are measured again.
				timelineViewHeight = timelineList.size() * personScale * viewDensity;

				// The rows change height, so both views are measured again and redrawn.
				timelineView.requestLayout();
				nameView.requestLayout();
				timelineView.invalidate();
				nameView.invalidate();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 使い方表示用ダイアログ
	 */
	View.OnClickListener howToUseListener = new View.OnClickListener() {
		// Shows fixed usage notes in a dialog with a single close button.
		public void onClick(View view) {

			StringBuilder builder = new StringBuilder();

			builder.append("1.画面左にある名前をタップすると、その人物の詳細を表示することができます。\n");
			builder.append("\n");
			builder.append("2.たくさんの人物を一度に表示したい場合は「表示サイズ」を変更してください。\n");
			builder.append("\n");
			builder.append("3.「今日を表示」を選択すると、年表が本日時点に移動します。\n");
			builder.append("\n");
			builder.append("4.生年月日・没年月日を入れていない場合、バーが全面に表示されますので、できるだけ入力するようにしましょう。\n");
			builder.append("\n");
			builder.append("5.日にちの近いイベントは年表のサイズ幅によって表示されない場合がございます。\n");

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(FamilyTreeTimelineActivity.this)
			.setTitle("家族年表の使い方")
			.setMessage(builder.toString())
			.setNeutralButton("閉じる", null);

			alertDialog.show();

		}

	};


}
