/*
 * Shows one family-tree person as a single ListView whose rows are chosen purely by position:
 * action rows, person details, dated events, a death row, a row of surname-related shortcuts and a
 * banner row. onCreate reads the intent extras, the cached person list in familyTreePersons.json
 * and the country CSV asset, then builds the ad, the adapter and the row click handler. onResume
 * shows a progress dialog and starts three parallel fetches that replace personMap,
 * familyTreeSpouse and selectedFamilyTreePersonEvent and redraw the list; only the event fetch
 * closes the dialog. Editing actions pass the same ownership test before opening an editor
 * activity, and non-premium users also get banner rows loaded from an HTML page.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All screen state lives in package-private fields read by the adapter, the click handlers and the
 * AsyncTask callbacks. Several background tasks assign fields such as personMap and
 * familyTreeSpouse from worker threads, and the UI then reads them after a redraw.
 */
public class FamilyTreePersonInfoActivity extends TemplateActivity
{
	private AdView adView;

	/**
	 * The person on display, as a raw map keyed by server field names such as personId,
	 * createdUserId, sex, birthYear and deathYear. It starts empty, comes from the "personMap"
	 * extra or the saved state, and getFamilyTreePerson replaces it with fresh server values in
	 * which JSON nulls become "".
	 */
	HashMap personMap = new HashMap();

	/**
	 * Passed through unchanged to the person-event editor; this class only stores, saves and
	 * restores it.
	 */
	ArrayList familyTreePersonMenCombo;
	ArrayList familyTreePersonWomenCombo;
	/**
	 * Persons read from familyTreePersons.json in onCreate. They are used to resolve parent names
	 * in row 13 and, in PersonInsertDialogListener, for the 50-person limit on non-premium users.
	 * Row 2 writes the list back to the same file before opening the relation screen.
	 */
	ArrayList familyTreePersons = new ArrayList();
	/**
	 * Spouse pairs with husbandId and wifeId keys. PersonInsertDialogListener searches them when a
	 * child is added, to fill in the other parent.
	 */
	ArrayList familyTreeSpouse;
	/**
	 * Read from the intent and kept across saved state, but no row of the list reads it.
	 */
	ArrayList unlinkPersons;

	/**
	 * "1" marks a premium user. It unlocks event adding from personEventInsertListener and swaps
	 * row 4 for an empty layout. With "0", adding a person is refused once familyTreePersons holds
	 * 50 or more entries.
	 */
	String isPremium = "0";

	/**
	 * loginUserId is the signed-in user. selectedUserId is the owner of the tree being browsed and
	 * stays 0 when the intent has no such extra. treeNo 0 makes loginUserId count as owner in the
	 * edit checks and in the spouse query.
	 */
	int loginUserId = 0;
	int selectedUserId;

	int treeNo = 0;

	/**
	 * Index into bannerList chosen by the last getView call for a banner row. The banner click
	 * handler reads this field when tapped, so it follows the most recent pick rather than a value
	 * captured when that row was bound.
	 */
	int rand = 0;

	/**
	 * Events of the displayed person. Its size decides getCount and where every row after position
	 * 18 sits. getFamilyTreePersonEvent swaps in a new list and notifies the adapter.
	 */
	ArrayList selectedFamilyTreePersonEvent = new ArrayList();

	/**
	 * Parallel views of country.csv: countryList holds maps with "value" from the first column and
	 * "key" from the second, and countryStringsList holds the second column alone. Row 12 matches
	 * birthCountry against "value" and shows "key".
	 */
	ArrayList<Map<String, String>> countryList = new ArrayList<Map<String, String>>();
	ArrayList<String> countryStringsList = new ArrayList<String>();

	private SerializableCookieStore store = new SerializableCookieStore();
	  
	/**
	 * Indexed directly by the numeric birthPrefecture value. Index 0 is an empty name, so
	 * prefecture 0 adds nothing to the place text, and 1 to 47 pick a prefecture name. With 48
	 * entries, any value above 47 throws.
	 */
	private String[] prefectureStrings = {"", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県",
			"栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
			"岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県",
			"岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};
	
	/**
	 * Banner entries, each a map with "image", "url" and "analytics". getButtonLink's
	 * onPostExecute appends up to three per call. The banner row draws one of them at random and
	 * stays empty while the list is empty.
	 */
	final List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();

	/**
	 * Opens the event editor for an existing event. The clicked view's id is used as the index
	 * into selectedFamilyTreePersonEvent, so that view's id has to equal its event position.
	 */
	View.OnClickListener eventEditListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Ownership test shared by every editing path: the person may be changed when treeNo
			// is 0 and createdUserId equals loginUserId, or when createdUserId equals
			// selectedUserId. Example: createdUserId "12" with treeNo 0 and loginUserId 12 passes,
			// treeNo 5 with selectedUserId 12 also passes, and loginUserId 12 with selectedUserId
			// 0 rejects createdUserId "7".
			if ((treeNo == 0 &&
					Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
					Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
				
				int id = v.getId();
						
				Map familyTreePersonEvent2 = (Map) (selectedFamilyTreePersonEvent.get(id));
				Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonEventActivity.class);
				intent.putExtra("selectedFamilyTreePerson", personMap);
				
				intent.putExtra("isPremium", isPremium);
				intent.putExtra("loginUserId", loginUserId);
				intent.putExtra("selectedUserId", selectedUserId);
				intent.putExtra("treeNo", treeNo);
				intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
				intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);

				// The whole event list goes with the edit request together with the event's
				// branchNo and its index. The editor therefore gets both the selected event and
				// its neighbours.
				intent.putExtra("familyTreePersonEvent", selectedFamilyTreePersonEvent);
				intent.putExtra("branchNo", Integer.parseInt(familyTreePersonEvent2.get("branchNo").toString()));
				intent.putExtra("eventIndex", id);
				
				startActivityForResult(intent, 0);
			}
		}};
					
	/**
	 * Does the same as row 6 of the list click handler: it opens the person editor after the
	 * ownership test and fails silently when the test rejects the user.
	 */
	View.OnClickListener personEditListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if ((treeNo == 0 &&
					Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
					Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
				Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonActivity.class);
				intent.putExtra("selectedFamilyTreePerson", personMap);
				
				intent.putExtra("isPremium", isPremium);
				intent.putExtra("loginUserId", loginUserId);
				intent.putExtra("selectedUserId", selectedUserId);
				intent.putExtra("treeNo", treeNo);

				startActivity(intent);
			}
		}
	};

	View.OnClickListener personInsertListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if ((treeNo == 0 &&
					Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
					Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
				// Offers five choices, so PersonInsertDialogListener only sees which values 0 to 4
				// from here. The dialog opened from list row 1 adds the two birth-parent choices,
				// 5 and 6.
				CharSequence[] cs = { "父親を追加", "母親を追加", "兄弟姉妹を追加", "配偶者を追加", "子を追加" };

				FamilyTreePersonInfoActivity.PersonInsertDialogListener personInsertDialogListener = 
						new FamilyTreePersonInfoActivity.PersonInsertDialogListener();
				AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this);
				builder.setTitle("新規人物追加").setItems(cs, personInsertDialogListener).setCancelable(true);

				AlertDialog personInsertDialog = builder.create();
				personInsertDialog.show();
			}
		}
	};
	
	View.OnClickListener myTreeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the user's own tree only when the displayed person was created by someone
			// other than the signed-in user.
			if (Integer.parseInt(personMap.get("createdUserId").toString())  != loginUserId) {
				Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeActivity.class);
			    startActivity(intent);
			}
		}
	};
	
	View.OnClickListener personEventInsertListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if ((treeNo == 0 &&
					Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
					Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {

				// Only premium users reach the event editor this way. Others get a dialog whose
				// neutral button goes through JoinPremiumListener to the premium signup screen.
				if (isPremium.equals("1")) {
					Intent intent = new Intent(FamilyTreePersonInfoActivity.this,
							FamilyTreeEditPersonEventActivity.class);
					intent.putExtra("selectedFamilyTreePerson", personMap);

					intent.putExtra("isPremium", isPremium);
					intent.putExtra("loginUserId", loginUserId);
					intent.putExtra("selectedUserId", selectedUserId);
					intent.putExtra("treeNo", treeNo);
					intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
					intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);

					startActivityForResult(intent, 0);
				} else {
					new AlertDialog.Builder(FamilyTreePersonInfoActivity.this).setMessage(
							"イベント追加はプレミアム会員のみご利用いただけます。こちらよりプレミアム会員登録をお願いいたします。")
							.setNeutralButton("プレミアム会員登録", new JoinPremiumListener())
							.setNegativeButton("キャンセル", null).show();
				}
			}
		}
	};
	
	/**
	 * Opens the premium signup screen on a view click. JoinPremiumListener does the same for
	 * dialog buttons.
	 */
	View.OnClickListener joinPremiumListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(FamilyTreePersonInfoActivity.this, JoinPremiumActivity.class);
		    startActivity(intent);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.familytree_person_info);
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.familytree_header_background));

		// Intent extras are read only on a fresh start. On a restart the fields are refilled by
		// onRestoreInstanceState, which Android calls after onCreate. Until then personMap is the
		// empty initial map, which is harmless here because the adapter reads it only when rows
		// are drawn.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			// Without a "personMap" extra the activity opens the top screen and returns before the
			// cache, ads, adapter and listener are set up.
			if (getIntent().getExtras().get("personMap") == null &&
					getIntent().getExtras().get("personMap") == null) {
				Intent intent = new Intent(FamilyTreePersonInfoActivity.this, TopActivity.class);
			    startActivity(intent);
			    return;
			}
	
			personMap = (HashMap) getIntent().getExtras().get("personMap");
			familyTreePersonMenCombo = (ArrayList) getIntent().getExtras().get("familyTreePersonMenCombo");
			familyTreePersonWomenCombo = (ArrayList) getIntent().getExtras().get("familyTreePersonWomenCombo");
			familyTreeSpouse = (ArrayList) getIntent().getExtras().get("familyTreeSpouse");
		}
			
			// Loads the cached person list written when a row is tapped at position 2, on a fresh
			// start and on a restart alike. Each entry is expected to be an object with a
			// "nameValuePairs" map, which matches the Gson form of a JSONObject. Any read or parse
			// failure leaves familyTreePersons empty or partly filled.
			StringBuilder builder = new StringBuilder();
			// try-with-resources closes the reader and the stream even when parsing fails. The
			// lines are joined without separators, which makes no difference to the JSON text.
			try (FileInputStream fis = openFileInput("familyTreePersons.json");
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
		 		JSONArray rootArray = new JSONArray(builder.toString());
		 		familyTreePersons = new ArrayList();
		 		for (int i = 0; i < rootArray.length(); ++i) {
			 		JSONObject jsonObject = rootArray.getJSONObject(i).getJSONObject("nameValuePairs");
		 		
			 		Iterator<String> iterator = jsonObject.keys();
					Map pMap = new HashMap();
					while (iterator.hasNext()) {
						String key = iterator.next();
						// Values keep the types JSONObject.get returns, such as String or Integer,
						// not just strings. Later code therefore always converts them with
						// toString before comparing or parsing.
						pMap.put(key, jsonObject.get(key));
					}

					familyTreePersons.add(pMap);
		 		}
			} catch (Exception e) {
				e.printStackTrace();
			}

		// Second fresh-start block. It runs after the cache load, so on restart these fields also
		// wait for onRestoreInstanceState.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			unlinkPersons = (ArrayList) getIntent().getExtras().get("unlinkPersons");

			isPremium = getIntent().getExtras().getString("isPremium");
			loginUserId = getIntent().getExtras().getInt("loginUserId");

			if (getIntent().getExtras().containsKey("treeNo")) {
				treeNo = getIntent().getExtras().getInt("treeNo");
			}
			if (getIntent().getExtras().containsKey("selectedUserId")) {
				selectedUserId = getIntent().getExtras().getInt("selectedUserId");
			}
		}
		
		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		String email = pref.getString(getText(R.string.email).toString(), "");
		if (email.length() == 0) {
			String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
			if (hashedPassword.length() != 0) {
			}
		}

		// Read country master //
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		try {
			// Each line of the asset is split on commas and needs at least two fields. A shorter
			// line throws ArrayIndexOutOfBoundsException, which the empty catch swallows, so
			// reading stops there and the countries already added stay in both lists.
			inputStream = getResources().getAssets().open("country.csv");
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));


			String line;
			while((line = bufferedReader.readLine()) != null){
				String[] row = line.split(",");
				Map country= new HashMap();
				country.put("value", row[0]);
				country.put("key", row[1]);
				countryList.add(country);

				countryStringsList.add(row[1]);
			}
		} catch(Exception e) 
		{

		}
		finally
		{
			// The streams are closed only when the reader was created. A failed open therefore
			// leaves nothing to close.
			if(bufferedReader != null)
			{
				try
				{
					inputStream.close();
					bufferedReader.close();
				} catch (IOException e)
				{
				}	
			}
		}
		///////////////////////
		
		adView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// The AdView from the layout is taken out and a new one built in code is added to the same
		// parent. addView without an index appends it, so the new ad ends up after the parent's
		// other children.
		ViewGroup parentViewGroup = (ViewGroup) adView.getParent();
		parentViewGroup.removeView(adView);

		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);

		parentViewGroup.addView(adView);

		adView.loadAd(adRequest);

		getActionBar().setTitle("人物詳細");

		final LayoutInflater layoutInflater = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ListView listView = (ListView) findViewById(R.id.listView);
		// Row layout for n = selectedFamilyTreePersonEvent.size(): fixed rows 0 to 18, events at
		// 19 to 18+n, death at n+19, a blank header at n+20, shortcuts at n+21 and the banner at
		// n+22, which falls into the final else. Example with n = 2: events at 19 and 20, death
		// 21, blank 22, shortcuts 23, banner 24, and getCount returns 25.
		listView.setAdapter(new BaseAdapter() 
		{
			/*
			0 操作
			1 新規人物追加
			2 登録済みの人とつなげる
			3 家系調査に役立つ文献
			4 プレミアム会員登録へ
			5 人物情報
			6 人物編集
			7 人物画像と名前
			8 性別
			9 生年月日
			10 没年月日
			11 続柄
			12 出生地
			13 その他
			14 備考
			////////////
			15　巻物家系図について
			////////////
			16 イベント
			17 イベントを追加
			18 生年月日
			////////////
			19〜	人物のイベント情報
			*/
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// A fresh view is inflated for every call and convertView is ignored. Each branch
				// below must therefore set up its row completely, and rows never share leftover
				// state.
				View categoryView;
	
					if (position == 0) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("操作");
					}
					else if (position == 1) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("新規人物追加");
				    	textView.setTextColor(Color.RED);
					} 
					else if (position == 2) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("登録済みの人とつなげる");
				    	textView.setTextColor(Color.RED);
					} 
					else if (position == 3) {
						categoryView = layoutInflater.inflate(R.layout.familytree_reference_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("家系調査に役立つ文献");
					}
					else if (position == 4) {
						// Premium users get the empty layout in place of the signup link, so the
						// row stays in the count but shows nothing. Tapping it still reaches the
						// row-4 click branch.
						if (isPremium.equals("1")) {
							categoryView = layoutInflater.inflate(R.layout.familytree_person_info_none, null);
						} else {
							categoryView = layoutInflater.inflate(R.layout.familytree_premium_list, null);
		
					    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
					    	textView.setText("プレミアム会員登録へ");
						}
					}
					else if (position == 5) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("人物情報");
					}			
					else if (position == 6) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("人物編集");
				    	textView.setTextColor(Color.RED);
					}
					else if (position == 7) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
						// The image URL is the R.string.http prefix, the server address, the fixed
						// upload path and the stored file name. The image view is made visible
						// only when image1 is non-empty.
						if (personMap.get("image1") != null && 
								personMap.get("image1").toString().length() != 0) {
					    	String imageName1 = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/" + personMap.get("image1").toString();
							UrlImageView imageView1 = (UrlImageView) categoryView.findViewById(R.id.imageView);
							imageView1.setImageUrl(imageName1);
							imageView1.setVisibility(View.VISIBLE);
						}
						TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						// Shown as surname, a space and given name. A non-empty oldMyojiKanji
						// replaces the text with the previous surname in brackets, e.g. "A(B) C"
						// for surname A, old surname B and given name C.
						textView.setText(personMap.get("myojiKanji") + " " + personMap.get("namae"));
						if (personMap.get("oldMyojiKanji") != null && 
								personMap.get("oldMyojiKanji").toString().length() != 0) {
							textView.setText(personMap.get("myojiKanji") + "(" + personMap.get("oldMyojiKanji") + ") " + personMap.get("namae"));
						}
					}			
					else if (position == 8) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						// The sex field is the string "0" or "1". Anything else, including a
						// missing key, is shown as unknown.
						if (personMap.get("sex") != null && personMap.get("sex").toString().equals("0")) {
							textView.setText("性別：男性");
						}
						else if (personMap.get("sex") != null && personMap.get("sex").toString().equals("1")) {
							textView.setText("性別：女性");
						} else {
							textView.setText("性別：不明");
						}
					}			
					else if (position == 9) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						String birth = "";
						// && binds tighter than ||, so an unknown birth is either year 1 with
						// month 1 and day 1, or year 1 with month 0 and day 0. Any other
						// combination goes on to date formatting.
						if (personMap.get("birthYear").toString().equals("1") && 
								personMap.get("birthMonth").toString().equals("1") && 
								personMap.get("birthDay").toString().equals("1") ||
							personMap.get("birthYear").toString().equals("1") && 
							personMap.get("birthMonth").toString().equals("0") && 
							personMap.get("birthDay").toString().equals("0")) {
							textView.setText("生年月日：不明");
						} else {
							String jpnDate = greToJpn(Integer.parseInt(personMap.get("birthYear").toString()), 
							Integer.parseInt(personMap.get("birthMonth").toString()), 
							Integer.parseInt(personMap.get("birthDay").toString()));
							
							Calendar calStart = new GregorianCalendar();
							// Calendar months are 0-based, so the stored 1-based month is
							// decreased by one. The time-of-day fields keep the current clock
							// values, and both ends of the age calculation get the same treatment.
							calStart.set(Integer.parseInt(personMap.get("birthYear").toString()),
									Integer.parseInt(personMap.get("birthMonth").toString()) - 1,
									Integer.parseInt(personMap.get("birthDay").toString()));
						    Calendar calEnd = Calendar.getInstance();
						    
							// With a death year, the age is counted up to the death date instead
							// of today. A missing month or day stays 0, and the lenient Calendar
							// turns month index -1 and day 0 into a date in the previous year. A
							// death year with no month or day therefore ends the span slightly
							// before that year.
							if (personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0) {
								
							    int deathMonth = 0;
								if (personMap.get("deathMonth") != null && personMap.get("deathMonth").toString().length() != 0) {
									deathMonth = Integer.parseInt(personMap.get("deathMonth").toString());
								}
							    int deathDay = 0;
								if (personMap.get("deathDay") != null && personMap.get("deathDay").toString().length() != 0) {
									deathDay = Integer.parseInt(personMap.get("deathDay").toString());
								}

							    calEnd.set(Integer.parseInt(personMap.get("deathYear").toString()), 
							    		deathMonth - 1, deathDay);
							}

						    // Completed years: the year difference, minus one if the end date's
						    // month and day come before the birth month and day. Example: born
						    // 1950-06-15 and measured on 2020-03-01 gives 70, and March before
						    // June lowers it to 69.
						    int age = calEnd.get(Calendar.YEAR) - calStart.get(Calendar.YEAR);
						    if(calEnd.get(Calendar.MONTH) < calStart.get(Calendar.MONTH)||
						       (calEnd.get(Calendar.MONTH) == calStart.get(Calendar.MONTH) && 
						        calEnd.get(Calendar.DAY_OF_MONTH) < calStart.get(Calendar.DAY_OF_MONTH))){
						        age--;
						    }
						    
						    birth = "生年月日：";
							// Year 1 marks an unknown year, so only month and day are added after
							// the label. A month or day of 0 is left out, and year 1990, month 5,
							// day 0 gives "1990(平成2)年5月".
							if (!personMap.get("birthYear").toString().equals("1")) {
								birth = "生年月日：" + personMap.get("birthYear") + "(" + jpnDate + ")年";
							}
							if (personMap.get("birthMonth").toString().equals("0")) {
							} else {
								birth = birth + personMap.get("birthMonth") + "月";
							}
							if (personMap.get("birthDay").toString().equals("0")) {
							} else {
								birth = birth + personMap.get("birthDay") + "日";
							}
							
							// The age is appended only when the birth year is known, the death
							// year is set or all three death fields are empty, and the age is
							// below 150. A death month or day without a death year therefore
							// suppresses the age.
							if (!personMap.get("birthYear").toString().equals("1") &&
									((personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0) ||
									(personMap.get("deathYear") == null || personMap.get("deathYear").toString().length() == 0) &&
									(personMap.get("deathMonth") == null || personMap.get("deathMonth").toString().length() == 0) &&
									(personMap.get("deathDay") == null || personMap.get("deathDay").toString().length() == 0)) &&
									age < 150) {
								birth = birth + " (" + age + "歳)";
							}
						    
							textView.setText(birth);
						}
					}			
					else if (position == 10) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						String death = "";
						// The death row is filled when any of the three death fields is non-empty.
						// Missing or zero parts are given 1 only for the era conversion and are
						// left out of the text.
						if ((personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0) ||
								(personMap.get("deathMonth") != null && personMap.get("deathMonth").toString().length() != 0) ||
								(personMap.get("deathDay") != null && personMap.get("deathDay").toString().length() != 0)) {
							int deathYear = 1;
							if (personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0 &&
									Integer.parseInt(personMap.get("deathYear").toString()) != 0) {
								deathYear = Integer.parseInt(personMap.get("deathYear").toString());
							}
							int deathMonth = 1;
							if (personMap.get("deathMonth") != null && personMap.get("deathMonth").toString().length() != 0 &&
									Integer.parseInt(personMap.get("deathMonth").toString()) != 0) {
								deathMonth = Integer.parseInt(personMap.get("deathMonth").toString());
							}
							int deathDay = 1;
							if (personMap.get("deathDay") != null && personMap.get("deathDay").toString().length() != 0 &&
									Integer.parseInt(personMap.get("deathDay").toString()) != 0) {
								deathDay = Integer.parseInt(personMap.get("deathDay").toString());
							}

							String jpnDate = greToJpn(deathYear, deathMonth, deathDay);
							death = "没年月日：";
							if (personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0 &&
									!personMap.get("deathYear").toString().equals("0")) {
								death = "没年月日：" + personMap.get("deathYear") + "(" + jpnDate + ")年";
							}
							if (personMap.get("deathMonth") != null && personMap.get("deathMonth").toString().length() != 0 &&
									!personMap.get("deathMonth").toString().equals("0")) {
								death = death + personMap.get("deathMonth") + "月";
							}
							if (personMap.get("deathDay") != null && personMap.get("deathDay").toString().length() != 0 &&
									!personMap.get("deathDay").toString().equals("0")) {
								death = death + personMap.get("deathDay") + "日";
							}

							textView.setText(death);
						} else {
							textView.setText("没年月日：―");
						}
					}			
					else if (position == 11) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("続柄：" + personMap.get("relationship").toString());
					}			
					else if (position == 12) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	
				    	String birthCountry = "";
						// A linear scan over all countries. The last entry whose "value" equals
						// birthCountry wins, and an unmatched code leaves the country name empty
						// while prefecture and address are still shown.
						for (int i = 0; i < countryList.size(); ++i) {
							Map country = countryList.get(i);
							
							if (country.get("value").toString().equals(personMap.get("birthCountry"))) {
								birthCountry = country.get("key").toString();
							}
						}
						// The place is the country name, a space, the prefecture name taken from
						// the array by birthPrefecture, and the free-text address. A non-numeric
						// birthPrefecture makes parseInt throw here.
						textView.setText("出生地：" + birthCountry + " " +
								prefectureStrings[Integer.parseInt(personMap.get("birthPrefecture").toString())] + 
								personMap.get("birthAddress"));
					}			
					else if (position == 13) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	
				    	String others = "その他：";
				    	Map person = null;
				    	
						// Each related person is looked up in the cached familyTreePersons list by
						// personId. The list is read from familyTreePersons.json in onCreate and
						// stays empty if that file could not be read.
						if (personMap.get("fatherId") != null && 
								personMap.get("fatherId").toString().length() != 0) {
							
							// A candidate counts as the father when its personId equals this
							// person's fatherId, and it must also carry a non-null fatherId key of
							// its own. Each match appends the label, surname, given name and a
							// full-width space. The mother and birth-parent loops below work the
							// same way with their own keys.
							if (familyTreePersons != null) {
								for (int i = 0; i < familyTreePersons.size(); i++) {
									person = (Map) familyTreePersons.get(i);
									
									if (person.get("fatherId") != null && 
											Integer.parseInt(personMap.get("fatherId").toString()) == 
											Integer.parseInt(person.get("personId").toString())) {
										others = others + "父:";		
										others = others + person.get("myojiKanji");
										others = others + person.get("namae");
										others = others + "　";
									}
								}
							}
						}
						if (personMap.get("motherId") != null && 
								personMap.get("motherId").toString().length() != 0) {
							
							if (familyTreePersons != null) {
								for (int i = 0; i < familyTreePersons.size(); i++) {
									person = (Map) familyTreePersons.get(i);
									
									if (person.get("motherId") != null && 
											Integer.parseInt(personMap.get("motherId").toString()) == 
											Integer.parseInt(person.get("personId").toString())) {
										others = others + "母:";		
										others = others + person.get("myojiKanji");
										others = others + person.get("namae");
										others = others + "　";
									}
								}
							}
						}
						if (personMap.get("realFatherId") != null && 
								personMap.get("realFatherId").toString().length() != 0) {
							
							if (familyTreePersons != null) {
								for (int i = 0; i < familyTreePersons.size(); i++) {
									person = (Map) familyTreePersons.get(i);
									
									if (person.get("realFatherId") != null && 
											Integer.parseInt(personMap.get("realFatherId").toString()) == 
											Integer.parseInt(person.get("personId").toString())) {
										others = others + "実父:";		
										others = others + person.get("myojiKanji");
										others = others + person.get("namae");
										others = others + "　";
									}
								}
							}
						}
						if (personMap.get("realMotherId") != null && 
								personMap.get("realMotherId").toString().length() != 0) {
							
							if (familyTreePersons != null) {
								for (int i = 0; i < familyTreePersons.size(); i++) {
									person = (Map) familyTreePersons.get(i);
									
									if (person.get("realMotherId") != null && 
											Integer.parseInt(personMap.get("realMotherId").toString()) == 
											Integer.parseInt(person.get("personId").toString())) {
										others = others + "実母:";		
										others = others + person.get("myojiKanji");
										others = others + person.get("namae");
										others = others + "　";
									}
								}
							}
						}
						// adoptedFlg "1" appends the adoption marker after any parent names. The
						// job, when present, starts on a new line.
						if (personMap.get("adoptedFlg") != null && 
								personMap.get("adoptedFlg").toString().equals("1")) {
							others = others + "養子";
						}

						if (personMap.get("job") != null && 
								personMap.get("job").toString().length() != 0) {
							others = others + "\n" + "職業：";
							others = others + personMap.get("job").toString();
						}
						
				    	textView.setText(others);
					}
					else if (position == 14) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	// Remarks are read with toString, so personMap must carry a comments key,
				    	// even as "".
				    	textView.setText("備考：" + personMap.get("comments").toString());
					}
					else if (position == 15) {
						categoryView = layoutInflater.inflate(R.layout.familytree_roll_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("巻物家系図について");
					} 
					else if (position == 16) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);

				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("イベント");
					}			
					else if (position == 17) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						textView.setText("イベント追加");	
					}
					else if (position == 18) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
	
				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						String birth = "";
						if (personMap.get("birthYear").toString().equals("1") && 
								personMap.get("birthMonth").toString().equals("1") && 
								personMap.get("birthDay").toString().equals("1") ||
							personMap.get("birthYear").toString().equals("1") && 
							personMap.get("birthMonth").toString().equals("0") && 
							personMap.get("birthDay").toString().equals("0")) {
							textView.setText("生年月日：不明");
						} else {
							String jpnDate = greToJpn(Integer.parseInt(personMap.get("birthYear").toString()), 
							Integer.parseInt(personMap.get("birthMonth").toString()), 
							Integer.parseInt(personMap.get("birthDay").toString()));
							if (!personMap.get("birthYear").toString().equals("1")) {
								birth = personMap.get("birthYear") + "(" + jpnDate + ")年";
							}
							if (personMap.get("birthMonth").toString().equals("0")) {
							} else {
								birth = birth + personMap.get("birthMonth") + "月";
							}
							if (personMap.get("birthDay").toString().equals("0")) {
							} else {
								birth = birth + personMap.get("birthDay") + "日";
							}
							
							textView.setText(birth + " 生");	
						}
					}
					else if (position == selectedFamilyTreePersonEvent.size()+18+1) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
						// The null checks are combined with || while each field's toString is
						// called unconditionally. The length test therefore needs all three death
						// keys to be present whenever any of them is non-null.
						if ((personMap.get("deathYear") != null || 
								personMap.get("deathMonth") != null || 
								personMap.get("deathDay") != null) &&
								(personMap.get("deathYear").toString().length() != 0 ||
								personMap.get("deathMonth").toString().length() != 0 ||
								personMap.get("deathDay").toString().length() != 0)) {
					    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
					    	
							int deathYear = 1;
							if (personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0 &&
									Integer.parseInt(personMap.get("deathYear").toString()) != 0) {
								deathYear = Integer.parseInt(personMap.get("deathYear").toString());
							}
							int deathMonth = 1;
							if (personMap.get("deathMonth") != null && personMap.get("deathMonth").toString().length() != 0 &&
									Integer.parseInt(personMap.get("deathMonth").toString()) != 0) {
								deathMonth = Integer.parseInt(personMap.get("deathMonth").toString());
							}
							int deathDay = 1;
							if (personMap.get("deathDay") != null && personMap.get("deathDay").toString().length() != 0 &&
									Integer.parseInt(personMap.get("deathDay").toString()) != 0) {
								deathDay = Integer.parseInt(personMap.get("deathDay").toString());
							}
							
							String jpnDate = greToJpn(deathYear, deathMonth, deathDay);
							String death = "";
							if (personMap.get("deathYear") != null && personMap.get("deathYear").toString().length() != 0 &&
									!personMap.get("deathYear").toString().equals("0")) {
								death = personMap.get("deathYear") + "(" + jpnDate + ")年";
							}
							if (personMap.get("deathMonth") != null && personMap.get("deathMonth").toString().length() != 0 &&
									!personMap.get("deathMonth").toString().equals("0")) {
								death = death + personMap.get("deathMonth") + "月";
							}
							if (personMap.get("deathDay") != null && personMap.get("deathDay").toString().length() != 0 &&
									!personMap.get("deathDay").toString().equals("0")) {
								death = death + personMap.get("deathDay") + "日";
							}

							textView.setText(death + " 死去");	
						} else {
							categoryView.setVisibility(View.GONE);
						}
					}
					else if (position > 18 && position < selectedFamilyTreePersonEvent.size()+18+1) {
						// Event rows map position 19 to list index 0, so index = position - 19.
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_list, null);

						Map familyTreePersonEvent= (Map) (selectedFamilyTreePersonEvent.get(position-18-1));
						String eventStr = "";
						
						if (familyTreePersonEvent.get("image1") != null && 
								familyTreePersonEvent.get("image1").toString().length() != 0) {
					    	String imageName1 = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/" + familyTreePersonEvent.get("image1").toString();
							UrlImageView imageView1 = (UrlImageView) categoryView.findViewById(R.id.imageView);
							imageView1.setImageUrl(imageName1);
							imageView1.setVisibility(View.VISIBLE);
						}
						
						TextView textView = (TextView) categoryView.findViewById(R.id.textView);
						// eventKind "01" to "06" picks a fixed prefix for the text. Any other code
						// leaves the prefix empty, and only the event name follows the date.
						if (familyTreePersonEvent.get("eventKind").toString().equals("01")) {
							eventStr = "入学 ";
						}
						else if (familyTreePersonEvent.get("eventKind").toString().equals("02")) {
							eventStr = "卒業 ";
						}
						else if (familyTreePersonEvent.get("eventKind").toString().equals("03")) {
							eventStr = "就職 ";
						}
						else if (familyTreePersonEvent.get("eventKind").toString().equals("04")) {
							eventStr = "退職 ";
						}
						else if (familyTreePersonEvent.get("eventKind").toString().equals("05")) {
							eventStr = "結婚 ";
						}
						else if (familyTreePersonEvent.get("eventKind").toString().equals("06")) {
							eventStr = "離婚 ";
						}
						// Year, month and day must be numeric strings, because parseInt throws on
						// anything else, an empty string included. The text always shows all three
						// parts, even when month or day is 0.
						String jpnDate = greToJpn(
								Integer.parseInt(familyTreePersonEvent.get("eventYear").toString()), 
								Integer.parseInt(familyTreePersonEvent.get("eventMonth").toString()),
								Integer.parseInt(familyTreePersonEvent.get("eventDay").toString()));
						textView.setText(familyTreePersonEvent.get("eventYear") + "(" + jpnDate + ")年" + 
								familyTreePersonEvent.get("eventMonth") + "月" + 
								familyTreePersonEvent.get("eventDay") + "日 " + 
								eventStr + familyTreePersonEvent.get("eventName"));
					}
					else if (position == selectedFamilyTreePersonEvent.size()+18+2) {
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_header, null);

				    	TextView textView = (TextView) categoryView.findViewById(R.id.textView);
				    	textView.setText("");
					}	
					else if (position == selectedFamilyTreePersonEvent.size()+18+3) {
						// Three image buttons each start their own screen and hand over only the
						// displayed surname. The same local variable is reused to wire each
						// button.
						categoryView = layoutInflater.inflate(R.layout.familytree_person_info_omamori_list, null);

						ImageButton addressSearchImageButton = (ImageButton) categoryView.findViewById(R.id.kamonOmamoriImageButton);
						addressSearchImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(FamilyTreePersonInfoActivity.this,
										KamonOmamoriActivity.class);
								intent.putExtra("myojiKanji", personMap.get("myojiKanji").toString());
								startActivity(intent);
							}
						});
						addressSearchImageButton = (ImageButton) categoryView.findViewById(R.id.myojiOmamoriImageButton);
						addressSearchImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(FamilyTreePersonInfoActivity.this,
										MyojiOmamoriActivity.class);
								intent.putExtra("myojiKanji", personMap.get("myojiKanji").toString());
								startActivity(intent);
							}
						});
						addressSearchImageButton = (ImageButton) categoryView.findViewById(R.id.sengokuOmamoriImageButton);
						addressSearchImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(FamilyTreePersonInfoActivity.this,
										SengokuOmamoriActivity.class);
								intent.putExtra("myojiKanji", personMap.get("myojiKanji").toString());
								startActivity(intent);
							}
						});
					}
					else 
					{
						// The banner row picks a random banner every time it is drawn. GIF images
						// go through Glide and other images through getImageAsync. A tap first
						// logs an Analytics event when an analytics label exists, then routes by
						// URL: referenceDownload.htm opens the reference fragment,
						// familyTreeRollIntro.htm opens the roll screen, and anything else opens
						// in an external viewer.
						categoryView = layoutInflater.inflate(R.layout.banner_list, null);
						final Tracker t = ((MyojiFamilyTree2Application) getApplication()).getTracker();

						if (!bannerList.isEmpty()) {
							// Math.random is in [0, 1), so the cast gives 0 to size-1. With three
							// banners, rand is 0, 1 or 2.
							rand = (int) (Math.random() * bannerList.size());
							final ImageButton bannerImageButton = (ImageButton) categoryView.findViewById(R.id.bannerButton);
							
							bannerImageButton.setVisibility(View.VISIBLE);
							
							if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0) {
								if (bannerList.get(rand).get("image").endsWith(".gif") == true) {
									Glide.with(FamilyTreePersonInfoActivity.this)
									.load(bannerList.get(rand).get("image"))
									.into(bannerImageButton);
								}
								else {
									getImageAsync(bannerList.get(rand).get("image"), bannerImageButton);
								}
							}
							
							if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
								bannerImageButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (bannerList.get(rand).get("analytics") != null && 
												bannerList.get(rand).get("analytics").length() != 0) {
											// Google Analyticsタグ
											t.send(new HitBuilders.EventBuilder()
											.setCategory("BannerTop")
											.setAction("Tap")
											.setLabel(bannerList.get(rand).get("analytics"))
											.build());
										}
										
										if (bannerList.get(rand).get("url").contains("referenceDownload.htm")) {
											// The soft keyboard is hidden before the in-app
											// screens are opened from the banner, but not before
											// the external viewer.
											InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
											inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
											Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
													SetFragmentActivity.class);
											intent.putExtra("fragment", ReferenceDownloadFragment.class.getName());
											startActivity(intent);
										} else if (bannerList.get(rand).get("url").contains("familyTreeRollIntro.htm")) {
											InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
											inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
											Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
													FamilyTreeRollActivity.class);
											startActivity(intent);
										} else {
											Intent i = new Intent(Intent.ACTION_VIEW,
													Uri.parse(bannerList.get(rand).get("url")));
											startActivity(i);
										}
									}
								});
							}
						}
					}

				return categoryView;
			}

			@Override
			public int getCount() {
				// 19 fixed rows, one per event, plus four trailing rows: death, blank header,
				// shortcuts and banner.
				return 19+selectedFamilyTreePersonEvent.size()+4;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				// Row 1 runs the ownership test and then offers seven insert choices. A user who
				// fails the test gets an explanatory dialog instead of a silent no-op.
				if (position == 1) {
					if ((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {

						CharSequence[] cs = { "父親を追加", "母親を追加", "兄弟姉妹を追加", "配偶者を追加", "子を追加", "実父(養子元)を追加", "実母(養子元)を追加" };

						PersonInsertDialogListener personInsertDialogListener = 
								new PersonInsertDialogListener();
						AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this);
						builder.setTitle("新規人物追加").setItems(cs, personInsertDialogListener).setCancelable(true);

						AlertDialog personInsertDialog = builder.create();
						personInsertDialog.show();
					} else {

						new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
						.setMessage("ご自分が登録した人物でない場合は追加できません")
									.setNeutralButton("OK", null).show();
					}
				}
				else if (position == 2) {

					if ((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
						
						Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
								FamilyTreeRelationActivity.class);
						intent.putExtra("personMap", personMap);
						intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
						intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
						intent.putExtra("familyTreeSpouse", familyTreeSpouse);
						
						// Before the relation screen opens, the in-memory person list is written
						// to familyTreePersons.json. new JSONArray wraps each map in a JSONObject,
						// and Gson serializes the object's fields, so each person comes out under
						// "nameValuePairs", the form onCreate reads back.
						JSONArray jsonArray = new JSONArray(familyTreePersons);
						try {
							FileOutputStream fos;
							fos = openFileOutput("familyTreePersons.json", Context.MODE_PRIVATE);

						    PrintWriter writer = new PrintWriter(
						            new OutputStreamWriter(fos,"UTF-8"));
	
						    Gson gson = new GsonBuilder().create();
						    // Gson's tree of the JSONArray is an object whose "values" field holds
						    // the element array, so only that array is written.
						    JsonElement familyTreePersonsJson = gson.toJsonTree(jsonArray).getAsJsonObject().get("values");

						    writer.append(familyTreePersonsJson.toString());
						    // Closing the PrintWriter also closes the wrapped stream and the file.
						    // A write failure only prints the stack trace, and the relation screen
						    // still opens.
						    writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						intent.putExtra("isPremium", isPremium);
						intent.putExtra("loginUserId", loginUserId);
						intent.putExtra("selectedUserId", selectedUserId);
						intent.putExtra("treeNo", treeNo);
						
					    startActivity(intent);
					} else {

						new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
						.setMessage("ご自分が登録した人物でない場合は編集できません")
									.setNeutralButton("OK", null).show();
					}
				}
				else if (position == 3) {
					// Row 3 needs no ownership test. It opens the shared fragment host with the
					// reference download fragment.
					Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
							SetFragmentActivity.class);
					intent.putExtra("fragment", ReferenceDownloadFragment.class.getName());
					startActivity(intent);
				}
				else if (position == 4) {
					Intent intent = new Intent(FamilyTreePersonInfoActivity.this, JoinPremiumActivity.class);
				    startActivity(intent);
				}
				else if (position == 6) {
					if ((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
						Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
								FamilyTreeEditPersonActivity.class);
						intent.putExtra("selectedFamilyTreePerson", personMap);
						
						intent.putExtra("isPremium", isPremium);
						intent.putExtra("loginUserId", loginUserId);
						intent.putExtra("selectedUserId", selectedUserId);
						intent.putExtra("treeNo", treeNo);

					    startActivity(intent);
					} else {

						new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
						.setMessage("ご自分が登録した人物でない場合は編集できません")
									.setNeutralButton("OK", null).show();
					}
				} 
				else if (position == 7) {
					// Tapping the name row offers editing, which uses the ownership test, or a
					// lookup of the surname in a separate app.
					CharSequence[] cs2 = { "人物編集", "名字の情報" };
					
					AlertDialog.Builder builder2 = new AlertDialog.Builder(FamilyTreePersonInfoActivity.this);
					builder2.setTitle(personMap.get("myojiKanji").toString() + " " +personMap.get("namae").toString())
							.setItems(cs2, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										if ((treeNo == 0 &&
												Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
												Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
										    Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
										    	FamilyTreeEditPersonActivity.class);
											intent.putExtra("selectedFamilyTreePerson", personMap);
											
											intent.putExtra("isPremium", isPremium);
											intent.putExtra("loginUserId", loginUserId);
											intent.putExtra("selectedUserId", selectedUserId);
											intent.putExtra("treeNo", treeNo);
										    startActivity(intent);
										} else {
			
											new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
											.setMessage("ご自分が登録した人物でない場合は編集できません")
														.setNeutralButton("OK", null).show();
										}
									} else if (which == 1) {
										String srchNam = personMap.get("myojiKanji").toString();
										PackageManager pm = getPackageManager();
										try {
									        // getApplicationInfo throws NameNotFoundException when
									        // the surname app is absent, and that leads to the
									        // store prompt. With an empty surname the package's
									        // launch intent replaces the one built above, so the
									        // flags set above are not applied.
									        pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
											Intent intent = new Intent();
									        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									        		Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									        if (srchNam == null || srchNam.length() == 0) {
									        	intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
									        } else {
												intent.setClassName("net.obdefen.myojiAndroid", 
														"net.obdefen.myojiAndroid.SearchResultActivity");
										        intent.putExtra("myojiKanji", srchNam);
										        intent.putExtra("eval", false);
									        }
										    
										    startActivity(intent);
									    } catch (PackageManager.NameNotFoundException e) {
									    	confirmMarketMyojiAndroid();
									    }
									}
								}
							}).setCancelable(true);
					AlertDialog alertDialog = builder2.create();
					alertDialog.show();
				} 
				else if (position == 12) {
					// Both fields must be present, and the search text is the prefecture name plus
					// the address, URL-encoded as the q parameter. Example: birthPrefecture "13"
					// picks index 13 of prefectureStrings, "東京都", before the address.
					if (personMap.get("birthPrefecture") != null && 
							personMap.get("birthAddress") != null) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("q", 
								prefectureStrings[Integer.parseInt(personMap.get("birthPrefecture").toString())] + 
								personMap.get("birthAddress").toString()));
				
						String pramString = URLEncodedUtils.format(params, "UTF-8");
			
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/maps?" + pramString));
						startActivity(intent);
					}
				}
				else if (position == 15) {
					Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeRollActivity.class);
				    startActivity(intent);
				}
				else if (position == 17) {
					// Row 17 asks for a new event with newData true. When this screen resumes
					// afterwards, onResume fetches the event list again.
					if ((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
						Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
								FamilyTreeEditPersonEventActivity.class);
						intent.putExtra("selectedFamilyTreePerson", personMap);
						
						intent.putExtra("isPremium", isPremium);
						intent.putExtra("loginUserId", loginUserId);
						intent.putExtra("selectedUserId", selectedUserId);
						intent.putExtra("treeNo", treeNo);
						intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
						intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
						intent.putExtra("newData", true);
	
					    startActivityForResult(intent, 0);
					} else {
						new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
						.setMessage("ご自分が登録した人物でない場合は追加できません")
									.setNeutralButton("OK", null).show();
					}
				}
				else if (position == selectedFamilyTreePersonEvent.size()+18+1) {
				}
				else if (position > 18 && selectedFamilyTreePersonEvent != null && position < selectedFamilyTreePersonEvent.size()+19) {
					if ((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId) {
						if (selectedFamilyTreePersonEvent != null && selectedFamilyTreePersonEvent.size() != 0) {
							Map familyTreePersonEvent = (Map) (selectedFamilyTreePersonEvent.get(position-19));
							Intent intent = new Intent(FamilyTreePersonInfoActivity.this, 
									FamilyTreeEditPersonEventActivity.class);
							intent.putExtra("selectedFamilyTreePerson", personMap);
							
							intent.putExtra("isPremium", isPremium);
							intent.putExtra("loginUserId", loginUserId);
							intent.putExtra("selectedUserId", selectedUserId);
							intent.putExtra("treeNo", treeNo);
							intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
							intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);

							intent.putExtra("familyTreePersonEvent", selectedFamilyTreePersonEvent);
							intent.putExtra("branchNo", Integer.parseInt(familyTreePersonEvent.get("branchNo").toString()));
							intent.putExtra("eventIndex", position-19);
							intent.putExtra("newData", false);
							startActivity(intent);
						}
					}
					else {
						new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
						.setMessage("ご自分が登録した人物でない場合は編集できません")
									.setNeutralButton("OK", null).show();
					}
				}
			}}
		);
		// The banner fetch depends on the application-wide premium flag, not on the isPremium
		// field of this activity. It runs once per onCreate, and each run adds to bannerList.
		if (((MyojiFamilyTree2Application)getApplication()).isPremium.equals("0")) {
			// バナーリンクを取得（プレミアム会員以外）
			getButtonLink();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {

		// Object fields are saved only when non-null. The three ints are always saved and come
		// back as 0 when nothing else was stored.
		if (personMap != null) {
			saveInstanceState.putSerializable("personMap", personMap);
		}

		if (familyTreePersonMenCombo != null) {
			saveInstanceState.putSerializable("familyTreePersonMenCombo", familyTreePersonMenCombo);
		}
		if (familyTreePersonWomenCombo != null) {
			saveInstanceState.putSerializable("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
		}
		if (familyTreeSpouse != null) {
			saveInstanceState.putSerializable("familyTreeSpouse", familyTreeSpouse);
		}
		if (unlinkPersons != null) {
			saveInstanceState.putSerializable("unlinkPersons", unlinkPersons);
		}

		if (isPremium != null) {
			saveInstanceState.putString("isPremium", isPremium);
		}

		saveInstanceState.putInt("loginUserId", loginUserId);
		saveInstanceState.putInt("selectedUserId", selectedUserId);
		saveInstanceState.putInt("treeNo", treeNo);

		super.onSaveInstanceState(saveInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Android calls this after onCreate on a restart, so every field read from extras on a
		// fresh start is refilled here from the bundle. Any key that was not saved comes back as
		// null.
		super.onRestoreInstanceState(savedInstanceState);

	    personMap = (HashMap) savedInstanceState.getSerializable("personMap");

	    familyTreePersonMenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonMenCombo");
	    familyTreePersonWomenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonWomenCombo");
	    familyTreeSpouse = (ArrayList) savedInstanceState.getSerializable("familyTreeSpouse");
		unlinkPersons = (ArrayList) savedInstanceState.getSerializable("unlinkPersons");
	    
	    isPremium = savedInstanceState.getString("isPremium");
	    loginUserId = savedInstanceState.getInt("loginUserId");
	    selectedUserId = savedInstanceState.getInt("selectedUserId");
	    treeNo = savedInstanceState.getInt("treeNo");
	}
	  	  
	/**
	 * Created anew on each onResume and cancelled only in the event task's onPostExecute.
	 */
	private MyProgressFragment progressDialog;

	@Override
	public void onResume() {

		super.onResume();

		// Each resume shows the progress dialog and starts three independent fetches on the thread
		// pool, whose finishing order is not fixed. Each fetch redraws the list itself, and the
		// list is scrolled back to the top at once.
		progressDialog = MyProgressFragment.newInstance("データ取得中…");
		progressDialog.show(getFragmentManager(), "Tag");

		getFamilyTreePerson();
		getFamilyTreeSpouse();
		getFamilyTreePersonEvent();

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setSelection(0);
	}
	  
	void getFamilyTreePerson() {

		new AsyncTask<Void, Void, Void>() {
			String jsonString = "";
	
			@Override
			protected void onPreExecute() {}
	
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = getText(R.string.http).toString() + 
								getText(R.string.serverUrl).toString() +
								"/familyTree/familyTreePersonJSON.htm?";
	
					List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
					// The person is looked up by the personId of the current personMap. It must
					// exist when the task starts, because toString on a missing key throws, and
					// the catch only swallows it.
					listNameValuePair.add(new BasicNameValuePair("personId", 
							personMap.get("personId").toString()));
					
					String pramString = URLEncodedUtils.format(listNameValuePair, "UTF-8");
		
					HttpGet httpGet = new HttpGet(url + pramString);
					DefaultHttpClient httpClient = new DefaultHttpClient();
		
					// One cookie store object is shared by all requests of this activity. It is
					// set on each new client and read back afterwards, so cookies set by one
					// response go with the next request.
					httpClient.setCookieStore(store.cookieStore);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					store.cookieStore = httpClient.getCookieStore();
					// A non-200 status is turned into an exception so that the empty catch skips
					// parsing. jsonString then stays "" and onPostExecute does no redraw.
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if (jsonString == null || jsonString.length() == 0 || 
							jsonString.equals("{\"result\":\"fail\"}")) {
						return null;
					}
		
					JSONObject jsonObject = new JSONObject(jsonString);
					HashMap map = new HashMap();
					String key;

	                for (@SuppressWarnings("rawtypes")
	                         Iterator i = jsonObject.keys(); i.hasNext();) {
	                        key = i.next().toString();
	                        // Every value is stored as a string, with JSON null turned into "".
	                        // Later code can then test length() and call toString without meeting
	                        // JSONObject.NULL.
	                        map.put(key, jsonObject.get(key).equals(JSONObject.NULL) ? "" : jsonObject.getString(key));
	                }

	                // personMap is replaced wholesale from the worker thread. The UI picks up the
	                // new map in the redraw that onPostExecute requests.
	                personMap = map;
				} catch (Exception e) {
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				if (jsonString == null || jsonString.length() == 0 || 
						jsonString.equals("{\"result\":\"fail\"}")) {
				} else {
					ListView listView = (ListView) findViewById(R.id.listView);
					listView.invalidateViews();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	  	  	  
	public void getFamilyTreeSpouse() {

		new AsyncTask<Void, Void, Void>() {
			String jsonString = "";
	
			@Override
			protected void onPreExecute() {}
	
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = getText(R.string.http).toString() + 
								getText(R.string.serverUrl).toString() +
								"/familyTree/familyTreeSpouseJSON.htm?";
	
					List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
					// Spouses are queried for the tree owner: the signed-in user when treeNo is 0,
					// otherwise selectedUserId.
					if (treeNo == 0) {
						listNameValuePair.add(new BasicNameValuePair("createdUserId", 
								Integer.toString(loginUserId)));
					} else {
						listNameValuePair.add(new BasicNameValuePair("createdUserId", 
								Integer.toString(selectedUserId)));
					}
					// A fresh random UUID is added as a parameter, so no two request URLs are the
					// same.
					listNameValuePair.add(new BasicNameValuePair("rand", UUID.randomUUID().toString()));
					
					String pramString = URLEncodedUtils.format(listNameValuePair, "UTF-8");
		
					HttpGet httpGet = new HttpGet(url + pramString);
					DefaultHttpClient httpClient = new DefaultHttpClient();
		
					httpClient.setCookieStore(store.cookieStore);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					store.cookieStore = httpClient.getCookieStore();
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					// The old spouse list is dropped only after a 200 response. A failed request
					// keeps the previous list, and a "fail" body leaves it empty.
					familyTreeSpouse = new ArrayList();
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if (jsonString == null || jsonString.length() == 0 || 
							jsonString.equals("{\"result\":\"fail\"}")) {
						return null;
					}
		
					JSONObject jsonObject = new JSONObject(jsonString);
		
					// The response must be an object with a "list" array of flat objects. Each
					// element becomes a string map with nulls turned into "", as in
					// getFamilyTreePerson.
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						Map familyTreeSpouse2;
						familyTreeSpouse2 = new HashMap();
		                for (@SuppressWarnings("rawtypes")
		                        Iterator j = jsonArray.getJSONObject(i).keys(); j.hasNext();) {
		                        String key = j.next().toString();
		                        familyTreeSpouse2.put(key, jsonArray.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : jsonArray
		                                .getJSONObject(i).getString(key));
		                }
	
		                familyTreeSpouse.add(familyTreeSpouse2);
					}
				} catch (Exception e) {
				}
		
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				if (jsonString == null || jsonString.length() == 0 ||
						jsonString.equals("{\"result\":\"fail\"}")) {
				} else {
					ListView listView = (ListView) findViewById(R.id.listView);
					listView.invalidateViews();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void getFamilyTreePersonEvent() {

		new AsyncTask<Void, Void, Void>() {
			String jsonString = "";
			// events starts as the same list object as the field. onPostExecute compares by
			// reference to learn whether doInBackground got far enough to make a new one.
			ArrayList events = selectedFamilyTreePersonEvent;
	
			@Override
			protected void onPreExecute() {}
	
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = getText(R.string.http).toString() + 
								getText(R.string.serverUrl).toString() +
								"/familyTree/familyTreePersonEventJSON.htm?";
	
					List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
					// The event query sends the person together with the viewer, tree owner and
					// tree number, so the server can answer per viewing context.
					listNameValuePair.add(new BasicNameValuePair("personId", 
							personMap.get("personId").toString()));
					listNameValuePair.add(new BasicNameValuePair("userId", 
							Integer.toString(loginUserId)));
					listNameValuePair.add(new BasicNameValuePair("selectedUserId", 
							Integer.toString(selectedUserId)));
					listNameValuePair.add(new BasicNameValuePair("treeNo", 
							Integer.toString(treeNo)));
					
					String pramString = URLEncodedUtils.format(listNameValuePair, "UTF-8");
		
					HttpGet httpGet = new HttpGet(url + pramString);
					DefaultHttpClient httpClient = new DefaultHttpClient();
		
					httpClient.setCookieStore(store.cookieStore);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					store.cookieStore = httpClient.getCookieStore();
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

					// The event list is reset before parsing and handed to the adapter in
					// onPostExecute. The row count in getCount therefore follows the latest
					// response, and drops to zero events on failure.
					events = new ArrayList();
					if (jsonString == null || jsonString.length() == 0 ||
							jsonString.equals("{\"result\":\"fail\"}")) {
						return null;
					}
		
					JSONObject jsonObject = new JSONObject(jsonString);
		
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						Map familyTreePersonEvent2;
						familyTreePersonEvent2 = new HashMap();
		                for (@SuppressWarnings("rawtypes")
		                        Iterator j = jsonArray.getJSONObject(i).keys(); j.hasNext();) {
		                        String key = j.next().toString();
		                        familyTreePersonEvent2.put(key, jsonArray.getJSONObject(i).get(key).equals(JSONObject.NULL) ? "" : jsonArray
		                                .getJSONObject(i).getString(key));
		                }
	
		                events.add(familyTreePersonEvent2);
					}
				} catch (Exception e) {
				}
		
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				// Any answer of the server, even a failed one, brings a new list, which changes
				// getCount, so the adapter is told. With no answer the list stays the same.
				if (events == selectedFamilyTreePersonEvent) {
				} else {
					selectedFamilyTreePersonEvent = events;
					ListView listView = (ListView) findViewById(R.id.listView);
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				}

				// The dialog closes when this task ends, whether or not the person and spouse
				// fetches have finished.
				if (progressDialog != null)
					progressDialog.cancel();
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    /**
     * Turns a Gregorian date into a Japanese era name followed by the year within that era. Before
     * Meiji only the year is used, through half-open year ranges whose lower bound is the year
     * before the era's first year, e.g. 1600 gives "慶長" + (1600 - 1595) = 慶長5. Years up to 70
     * match no range and return "".
     */
    String greToJpn(int y, int m, int d) {
        // The date is packed as yyyymmdd so that the modern era boundaries, which fall in
        // mid-year, can be compared as single integers. Example: 1990-05-03 gives 19900503.
        int ymd = y * 10000 + m * 100 + d;

        if (y > 70 && y <= 130) return "景行" + (y - 70);
        if (y > 130 && y <= 191) return "成務" + (y - 130);
        if (y > 191 && y <= 200) return "仲哀" + (y - 191);
        if (y > 200 && y <= 269) return "神功" + (y - 200);
        if (y > 269 && y <= 312) return "応神" + (y - 269);
        if (y > 312 && y <= 399) return "仁徳" + (y - 312);
        if (y > 399 && y <= 405) return "履中" + (y - 399);
        if (y > 405 && y <= 411) return "反正" + (y - 405);
        if (y > 411 && y <= 453) return "允恭" + (y - 411);
        if (y > 453 && y <= 456) return "安康" + (y - 453);
        if (y > 456 && y <= 479) return "雄略" + (y - 456);
        if (y > 479 && y <= 484) return "清寧" + (y - 479);
        if (y > 484 && y <= 487) return "顕宗" + (y - 484);
        if (y > 487 && y <= 498) return "仁賢" + (y - 487);
        if (y > 498 && y <= 506) return "武烈" + (y - 498);
        if (y > 506 && y <= 533) return "継体" + (y - 506);
        if (y > 533 && y <= 535) return "安閑" + (y - 533);
        if (y > 535 && y <= 539) return "宣化" + (y - 535);
        if (y > 539 && y <= 571) return "欽明" + (y - 539);
        if (y > 571 && y <= 585) return "敏達" + (y - 571);
        if (y > 585 && y <= 587) return "用明" + (y - 585);
        if (y > 587 && y <= 592) return "崇峻" + (y - 587);
        if (y > 592 && y <= 628) return "推古" + (y - 592);
        if (y > 628 && y <= 641) return "舒明" + (y - 628);
        if (y > 641 && y <= 644) return "皇極" + (y - 641);
        if (y > 644 && y <= 649) return "大化" + (y - 644);
        if (y > 649 && y <= 654) return "白雉" + (y - 649);
        if (y > 654 && y <= 661) return "斉明" + (y - 654);
        if (y > 661 && y <= 671) return "天智" + (y - 661);
        if (y > 671 && y <= 685) return "天武" + (y - 671);
        if (y > 685 && y <= 686) return "朱鳥" + (y - 685);
        if (y > 686 && y <= 696) return "持統" + (y - 686);
        if (y > 696 && y <= 700) return "文武" + (y - 696);
        if (y > 700 && y <= 703) return "大宝" + (y - 700);
        if (y > 703 && y <= 707) return "慶雲" + (y - 703);
        if (y > 707 && y <= 714) return "和銅" + (y - 707);
        if (y > 714 && y <= 716) return "霊亀" + (y - 714);
        if (y > 716 && y <= 723) return "養老" + (y - 716);
        if (y > 723 && y <= 728) return "神亀" + (y - 723);
        if (y > 728 && y <= 748) return "天平" + (y - 728);
        if (y > 748 && y <= 756) return "天平勝宝" + (y - 748);
        if (y > 756 && y <= 764) return "天平宝字" + (y - 756);
        if (y > 764 && y <= 766) return "天平神護" + (y - 764);
        if (y > 766 && y <= 769) return "神護景雲" + (y - 766);
        if (y > 769 && y <= 780) return "宝亀" + (y - 769);
        if (y > 780 && y <= 781) return "天応" + (y - 780);
        if (y > 781 && y <= 805) return "延暦" + (y - 781);
        if (y > 805 && y <= 809) return "大同" + (y - 805);
        if (y > 809 && y <= 823) return "弘仁" + (y - 809);
        if (y > 823 && y <= 833) return "天長" + (y - 823);
        if (y > 833 && y <= 847) return "承和" + (y - 833);
        if (y > 847 && y <= 850) return "嘉祥" + (y - 847);
        if (y > 850 && y <= 853) return "仁寿" + (y - 850);
        if (y > 853 && y <= 856) return "斉衡" + (y - 853);
        if (y > 856 && y <= 858) return "天安" + (y - 856);
        if (y > 858 && y <= 876) return "貞観" + (y - 858);
        if (y > 876 && y <= 884) return "元慶" + (y - 876);
        if (y > 884 && y <= 888) return "仁和" + (y - 884);
        if (y > 888 && y <= 897) return "寛平" + (y - 888);
        if (y > 897 && y <= 900) return "昌泰" + (y - 897);
        if (y > 900 && y <= 922) return "延喜" + (y - 900);
        if (y > 922 && y <= 930) return "延長" + (y - 922);
        if (y > 930 && y <= 937) return "承平" + (y - 930);
        if (y > 937 && y <= 946) return "天慶" + (y - 937);
        if (y > 946 && y <= 956) return "天暦" + (y - 946);
        if (y > 956 && y <= 960) return "天徳" + (y - 956);
        if (y > 960 && y <= 963) return "応和" + (y - 960);
        if (y > 963 && y <= 967) return "康保" + (y - 963);
        if (y > 967 && y <= 969) return "安和" + (y - 967);
        if (y > 969 && y <= 972) return "天禄" + (y - 969);
        if (y > 972 && y <= 975) return "天延" + (y - 972);
        if (y > 975 && y <= 977) return "貞元" + (y - 975);
        if (y > 977 && y <= 982) return "天元" + (y - 977);
        if (y > 982 && y <= 984) return "永観" + (y - 982);
        if (y > 984 && y <= 986) return "寛和" + (y - 984);
        if (y > 986 && y <= 988) return "永延" + (y - 986);
        if (y > 988 && y <= 989) return "永祚" + (y - 988);
        if (y > 989 && y <= 994) return "正暦" + (y - 989);
        if (y > 994 && y <= 998) return "長徳" + (y - 994);
        if (y > 998 && y <= 1003) return "長保" + (y - 998);
        if (y > 1003 && y <= 1011) return "寛弘" + (y - 1003);
        if (y > 1011 && y <= 1016) return "長和" + (y - 1011);
        if (y > 1016 && y <= 1020) return "寛仁" + (y - 1016);
        if (y > 1020 && y <= 1023) return "治安" + (y - 1020);
        if (y > 1023 && y <= 1027) return "万寿" + (y - 1023);
        if (y > 1027 && y <= 1036) return "長元" + (y - 1027);
        if (y > 1036 && y <= 1039) return "長暦" + (y - 1036);
        if (y > 1039 && y <= 1043) return "長久" + (y - 1039);
        if (y > 1043 && y <= 1045) return "寛徳" + (y - 1043);
        if (y > 1045 && y <= 1052) return "永承" + (y - 1045);
        if (y > 1052 && y <= 1057) return "天喜" + (y - 1052);
        if (y > 1057 && y <= 1064) return "康平" + (y - 1057);
        if (y > 1064 && y <= 1068) return "治暦" + (y - 1064);
        if (y > 1068 && y <= 1073) return "延久" + (y - 1068);
        if (y > 1073 && y <= 1076) return "承保" + (y - 1073);
        if (y > 1076 && y <= 1080) return "承暦" + (y - 1076);
        if (y > 1080 && y <= 1083) return "永保" + (y - 1080);
        if (y > 1083 && y <= 1086) return "応徳" + (y - 1083);
        if (y > 1086 && y <= 1093) return "寛治" + (y - 1086);
        if (y > 1093 && y <= 1095) return "嘉保" + (y - 1093);
        if (y > 1095 && y <= 1096) return "永長" + (y - 1095);
        if (y > 1096 && y <= 1098) return "承徳" + (y - 1096);
        if (y > 1098 && y <= 1103) return "康和" + (y - 1098);
        if (y > 1103 && y <= 1105) return "長治" + (y - 1103);
        if (y > 1105 && y <= 1107) return "嘉承" + (y - 1105);
        if (y > 1107 && y <= 1109) return "天仁" + (y - 1107);
        if (y > 1109 && y <= 1112) return "天永" + (y - 1109);
        if (y > 1112 && y <= 1117) return "永久" + (y - 1112);
        if (y > 1117 && y <= 1119) return "元永" + (y - 1117);
        if (y > 1119 && y <= 1123) return "保安" + (y - 1119);
        if (y > 1123 && y <= 1125) return "天治" + (y - 1123);
        if (y > 1125 && y <= 1130) return "大治" + (y - 1125);
        if (y > 1130 && y <= 1131) return "天承" + (y - 1130);
        if (y > 1131 && y <= 1134) return "長承" + (y - 1131);
        if (y > 1134 && y <= 1140) return "保延" + (y - 1134);
        if (y > 1140 && y <= 1141) return "永治" + (y - 1140);
        if (y > 1141 && y <= 1143) return "康治" + (y - 1141);
        if (y > 1143 && y <= 1144) return "天養" + (y - 1143);
        if (y > 1144 && y <= 1150) return "久安" + (y - 1144);
        if (y > 1150 && y <= 1153) return "仁平" + (y - 1150);
        if (y > 1153 && y <= 1155) return "久寿" + (y - 1153);
        if (y > 1155 && y <= 1158) return "保元" + (y - 1155);
        if (y > 1158 && y <= 1159) return "平治" + (y - 1158);
        if (y > 1159 && y <= 1160) return "永暦" + (y - 1159);
        if (y > 1160 && y <= 1162) return "応保" + (y - 1160);
        if (y > 1162 && y <= 1164) return "長寛" + (y - 1162);
        if (y > 1164 && y <= 1165) return "永万" + (y - 1164);
        if (y > 1165 && y <= 1168) return "仁安" + (y - 1165);
        if (y > 1168 && y <= 1170) return "嘉応" + (y - 1168);
        if (y > 1170 && y <= 1174) return "承安" + (y - 1170);
        if (y > 1174 && y <= 1176) return "安元" + (y - 1174);
        if (y > 1176 && y <= 1180) return "治承" + (y - 1176);
        if (y > 1180 && y <= 1181) return "養和" + (y - 1180);
        if (y > 1181 && y <= 1183) return "寿永" + (y - 1181);
        if (y > 1183 && y <= 1184) return "元暦" + (y - 1183);
        if (y > 1184 && y <= 1189) return "文治" + (y - 1184);
        if (y > 1189 && y <= 1198) return "建久" + (y - 1189);
        if (y > 1198 && y <= 1200) return "正治" + (y - 1198);
        if (y > 1200 && y <= 1203) return "建仁" + (y - 1200);
        if (y > 1203 && y <= 1205) return "元久" + (y - 1203);
        if (y > 1205 && y <= 1206) return "建永" + (y - 1205);
        if (y > 1206 && y <= 1210) return "承元" + (y - 1206);
        if (y > 1210 && y <= 1212) return "建暦" + (y - 1210);
        if (y > 1212 && y <= 1218) return "建保" + (y - 1212);
        if (y > 1218 && y <= 1221) return "承久" + (y - 1218);
        if (y > 1221 && y <= 1223) return "貞応" + (y - 1221);
        if (y > 1223 && y <= 1224) return "元仁" + (y - 1223);
        if (y > 1224 && y <= 1226) return "嘉禄" + (y - 1224);
        if (y > 1226 && y <= 1228) return "安貞" + (y - 1226);
        if (y > 1228 && y <= 1231) return "寛喜" + (y - 1228);
        if (y > 1231 && y <= 1232) return "貞永" + (y - 1231);
        if (y > 1232 && y <= 1233) return "天福" + (y - 1232);
        if (y > 1233 && y <= 1234) return "文暦" + (y - 1233);
        if (y > 1234 && y <= 1237) return "嘉禎" + (y - 1234);
        if (y > 1237 && y <= 1238) return "暦仁" + (y - 1237);
        if (y > 1238 && y <= 1239) return "延応" + (y - 1238);
        if (y > 1239 && y <= 1242) return "仁治" + (y - 1239);
        if (y > 1242 && y <= 1246) return "寛元" + (y - 1242);
        if (y > 1246 && y <= 1248) return "宝治" + (y - 1246);
        if (y > 1248 && y <= 1255) return "建長" + (y - 1248);
        if (y > 1255 && y <= 1256) return "康元" + (y - 1255);
        if (y > 1256 && y <= 1258) return "正嘉" + (y - 1256);
        if (y > 1258 && y <= 1259) return "正元" + (y - 1258);
        if (y > 1259 && y <= 1260) return "文応" + (y - 1259);
        if (y > 1260 && y <= 1263) return "弘長" + (y - 1260);
        if (y > 1263 && y <= 1274) return "文永" + (y - 1263);
        if (y > 1274 && y <= 1277) return "建治" + (y - 1274);
        if (y > 1277 && y <= 1287) return "弘安" + (y - 1277);
        if (y > 1287 && y <= 1292) return "正応" + (y - 1287);
        if (y > 1292 && y <= 1298) return "永仁" + (y - 1292);
        if (y > 1298 && y <= 1301) return "正安" + (y - 1298);
        if (y > 1301 && y <= 1302) return "乾元" + (y - 1301);
        if (y > 1302 && y <= 1305) return "嘉元" + (y - 1302);
        if (y > 1305 && y <= 1307) return "徳治" + (y - 1305);
        if (y > 1307 && y <= 1310) return "延慶" + (y - 1307);
        if (y > 1310 && y <= 1311) return "応長" + (y - 1310);
        if (y > 1311 && y <= 1316) return "正和" + (y - 1311);
        if (y > 1316 && y <= 1318) return "文保" + (y - 1316);
        if (y > 1318 && y <= 1320) return "元応" + (y - 1318);
        if (y > 1320 && y <= 1323) return "元亨" + (y - 1320);
        if (y > 1323 && y <= 1325) return "正中" + (y - 1323);
        if (y > 1325 && y <= 1328) return "嘉暦" + (y - 1325);
        if (y > 1328 && y <= 1330) return "元徳" + (y - 1328);
        if (y > 1330 && y <= 1333) return "元弘" + (y - 1330);
        if (y > 1333 && y <= 1335) return "建武" + (y - 1333);
        if (y > 1335 && y <= 1339) return "延元" + (y - 1335);
        if (y > 1339 && y <= 1345) return "興国" + (y - 1339);
        if (y > 1345 && y <= 1369) return "正平" + (y - 1345);
        if (y > 1369 && y <= 1371) return "建徳" + (y - 1369);
        if (y > 1371 && y <= 1374) return "文中" + (y - 1371);
        if (y > 1374 && y <= 1380) return "天授" + (y - 1374);
        if (y > 1380 && y <= 1383) return "弘和" + (y - 1380);
        if (y > 1383 && y <= 1389) return "元中" + (y - 1383);
        if (y > 1389 && y <= 1393) return "明徳" + (y - 1389);
        if (y > 1393 && y <= 1427) return "応永" + (y - 1393);
        if (y > 1427 && y <= 1428) return "正長" + (y - 1427);
        if (y > 1428 && y <= 1440) return "永享" + (y - 1428);
        if (y > 1440 && y <= 1443) return "嘉吉" + (y - 1440);
        if (y > 1443 && y <= 1448) return "文安" + (y - 1443);
        if (y > 1448 && y <= 1451) return "宝徳" + (y - 1448);
        if (y > 1451 && y <= 1454) return "享徳" + (y - 1451);
        if (y > 1454 && y <= 1456) return "康正" + (y - 1454);
        if (y > 1456 && y <= 1459) return "長禄" + (y - 1456);
        if (y > 1459 && y <= 1465) return "寛正" + (y - 1459);
        if (y > 1465 && y <= 1466) return "文正" + (y - 1465);
        if (y > 1466 && y <= 1468) return "応仁" + (y - 1466);
        if (y > 1468 && y <= 1486) return "文明" + (y - 1468);
        if (y > 1486 && y <= 1488) return "長享" + (y - 1486);
        if (y > 1488 && y <= 1491) return "延徳" + (y - 1488);
        if (y > 1491 && y <= 1500) return "明応" + (y - 1491);
        if (y > 1500 && y <= 1503) return "文亀" + (y - 1500);
        if (y > 1503 && y <= 1520) return "永正" + (y - 1503);
        if (y > 1520 && y <= 1527) return "大永" + (y - 1520);
        if (y > 1527 && y <= 1531) return "享禄" + (y - 1527);
        if (y > 1531 && y <= 1554) return "天文" + (y - 1531);
        if (y > 1554 && y <= 1557) return "弘治" + (y - 1554);
        if (y > 1557 && y <= 1569) return "永禄" + (y - 1557);
        if (y > 1569 && y <= 1572) return "元亀" + (y - 1569);
        if (y > 1572 && y <= 1591) return "天正" + (y - 1572);
        if (y > 1591 && y <= 1595) return "文禄" + (y - 1591);
        if (y > 1595 && y <= 1614) return "慶長" + (y - 1595);
        if (y > 1614 && y <= 1623) return "元和" + (y - 1614);
        if (y > 1623 && y <= 1643) return "寛永" + (y - 1623);
        if (y > 1643 && y <= 1647) return "正保" + (y - 1643);
        if (y > 1647 && y <= 1651) return "慶安" + (y - 1647);
        if (y > 1651 && y <= 1654) return "承応" + (y - 1651);
        if (y > 1654 && y <= 1657) return "明暦" + (y - 1654);
        if (y > 1657 && y <= 1660) return "万治" + (y - 1657);
        if (y > 1660 && y <= 1672) return "寛文" + (y - 1660);
        if (y > 1672 && y <= 1680) return "延宝" + (y - 1672);
        if (y > 1680 && y <= 1683) return "天和" + (y - 1680);
        if (y > 1683 && y <= 1687) return "貞享" + (y - 1683);
        if (y > 1687 && y <= 1703) return "元禄" + (y - 1687);
        if (y > 1703 && y <= 1710) return "宝永" + (y - 1703);
        if (y > 1710 && y <= 1715) return "正徳" + (y - 1710);
        if (y > 1715 && y <= 1735) return "享保" + (y - 1715);
        if (y > 1735 && y <= 1740) return "元文" + (y - 1735);
        if (y > 1740 && y <= 1743) return "寛保" + (y - 1740);
        if (y > 1743 && y <= 1747) return "延享" + (y - 1743);
        if (y > 1747 && y <= 1750) return "寛延" + (y - 1747);
        if (y > 1750 && y <= 1763) return "宝暦" + (y - 1750);
        if (y > 1763 && y <= 1771) return "明和" + (y - 1763);
        if (y > 1771 && y <= 1780) return "安永" + (y - 1771);
        if (y > 1780 && y <= 1788) return "天明" + (y - 1780);
        if (y > 1788 && y <= 1800) return "寛政" + (y - 1788);
        if (y > 1800 && y <= 1803) return "享和" + (y - 1800);
        if (y > 1803 && y <= 1817) return "文化" + (y - 1803);
        if (y > 1817 && y <= 1829) return "文政" + (y - 1817);
        if (y > 1829 && y <= 1843) return "天保" + (y - 1829);
        if (y > 1843 && y <= 1847) return "弘化" + (y - 1843);
        if (y > 1847 && y <= 1853) return "嘉永" + (y - 1847);
        if (y > 1853 && y <= 1859) return "安政" + (y - 1853);
        if (y > 1859 && y <= 1860) return "万延" + (y - 1859);
        if (y > 1860 && y <= 1863) return "文久" + (y - 1860);
        if (y > 1863 && y <= 1864) return "元治" + (y - 1863);
        if (y > 1864 && y <= 1867) return "慶應" + (y - 1864);
        // From Meiji on, the cut is by full date. 1912-07-29 gives 明治45, 1912-07-30 gives 大正1,
        // 2019-04-30 gives 平成31 and 2019-05-01 gives 令和1. A month or day of 0 packs to a smaller
        // number and falls on the earlier side.
        if (y > 1867 && ymd <= 19120729) return "明治" + (y - 1867);
        if (ymd >= 19120730 && ymd <= 19261224) return "大正" + (y - 1911);
        if (ymd >= 19261225 && ymd <= 19890107) return "昭和" + (y - 1925);
        if (ymd >= 19890108 && ymd <= 20190430) return "平成" + (y - 1988);
        if (ymd >= 20190501) return "令和" + (y - 2018);

        return "";
    }
    
	/**
	 * Handles the insert dialog. Non-premium users with 50 or more cached persons are stopped
	 * first. Every accepted choice opens the person editor with newData true, own "0", the common
	 * user and tree extras, and a sex, relation and parent ids that depend on the choice.
	 */
	public class PersonInsertDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (familyTreePersons.size() >= 50 && isPremium.equals("0")) {
	    		// プレミアム会員登録をお願いします 
				new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
				.setMessage("プレミアム会員になりますと、51人以上のご登録が可能になりますので、こちらよりプレミアム会員登録をお願いいたします。")
				.setNeutralButton("プレミアム会員登録", new JoinPremiumListener())
				.setNegativeButton("キャンセル", null).show();
				return;
			}
			
			Intent intent = new Intent(FamilyTreePersonInfoActivity.this, FamilyTreeEditPersonActivity.class);
			ArrayList cookies = new ArrayList();
			cookies.add(store);
			intent.putExtra("selectedFamilyTreePerson", personMap);
			
			intent.putExtra("isPremium", isPremium);
			intent.putExtra("loginUserId", loginUserId);
			intent.putExtra("selectedUserId", selectedUserId);
			intent.putExtra("treeNo", treeNo);
			intent.putExtra("own", "0");
			intent.putExtra("newData", true);

			switch (which) 
			{
				case 0: 
				// Father and mother can be added only while that link is empty. A stored id, even
				// one that no cached person matches, leads to the already-registered dialog.
				if (personMap.get("fatherId") != null && 
						personMap.get("fatherId").toString().length() != 0) {
					new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
					.setMessage("父親はすでに登録されています。")
							.setNeutralButton("OK", null).show();

					return;
				}

				intent.putExtra("sex", "0");
				intent.putExtra("relation", "father");
				intent.putExtra("motherId", 0);
				intent.putExtra("fatherId", 0);

				startActivity(intent);
				break;
				case 1: 
				if (personMap.get("motherId") != null && 
						personMap.get("motherId").toString().length() != 0) {
					new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
					.setMessage("母親はすでに登録されています。")
								.setNeutralButton("OK", null).show();

					return;
				}

				intent.putExtra("sex", "1");
				intent.putExtra("relation", "mother");
				intent.putExtra("motherId", 0);
				intent.putExtra("fatherId", 0);

				startActivity(intent);
				break;
				case 2: 
				// A sibling needs at least one known parent. The known parent ids are passed on,
				// and 0 stands for each missing parent.
				if ((personMap.get("fatherId") == null || 
						personMap.get("fatherId").toString().length() == 0) &&
					(personMap.get("motherId") == null || 
						personMap.get("motherId").toString().length() == 0)) {

					new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
					.setMessage("兄弟姉妹を追加するには、まず両親いずれかを追加ください。" +
									"不明の場合は「詳細不明」にチェックを入れて登録ください。" + 
									"その後、「兄弟姉妹を追加」ボタンもしくは親から子を追加してください。")
								.setNeutralButton("OK", null).show();

					return;
				} else {
					intent.putExtra("sex", "");
					intent.putExtra("relation", "sibling");
					if (personMap.get("motherId") != null && 
							personMap.get("motherId").toString().length() != 0) {
						intent.putExtra("motherId", Integer.parseInt(personMap.get("motherId").toString()));
					} else {
						intent.putExtra("motherId", 0);
					}
					if (personMap.get("fatherId") != null && 
							personMap.get("fatherId").toString().length() != 0) {
						intent.putExtra("fatherId", Integer.parseInt(personMap.get("fatherId").toString()));
					} else {
						intent.putExtra("fatherId", 0);
					}

					startActivity(intent);
				}
				break;
				case 3: 
				// The spouse gets the opposite sex: "0" gives "1", and any other value, including
				// an empty one, gives "0".
				if (personMap.get("sex").equals("0")) {
					intent.putExtra("sex", "1");
				} else {
					intent.putExtra("sex", "0");
				}
				intent.putExtra("relation", "spouse");
				intent.putExtra("motherId", 0);
				intent.putExtra("fatherId", 0);

				startActivity(intent);
				break;
				case 4: 
				intent.putExtra("sex", "");
				intent.putExtra("relation", "child");
				// For a child, the displayed person becomes the parent matching their sex. The
				// other parent comes from the last entry of familyTreeSpouse that names this
				// person and passes the ownership test, and it stays 0 when no entry matches.
				if (personMap.get("sex").equals("0")) {
					intent.putExtra("fatherId", Integer.parseInt(personMap.get("personId").toString()));
					
					int wifeId = 0;
					for (int i = 0; i < familyTreeSpouse.size(); ++i) {
						
						Map map = (Map) familyTreeSpouse.get(i);

						if (Integer.parseInt(map.get("husbandId").toString()) == 
								Integer.parseInt(personMap.get("personId").toString()) &&
							((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId)) {

							wifeId = Integer.parseInt(map.get("wifeId").toString());
						}
					}
					intent.putExtra("motherId", wifeId);
				}else{
					intent.putExtra("motherId", Integer.parseInt(personMap.get("personId").toString()));
					
					int husbandId = 0;
					for (int i = 0; i < familyTreeSpouse.size(); ++i) {
						
						Map map = (Map) familyTreeSpouse.get(i);

						if (Integer.parseInt(map.get("wifeId").toString()) == 
								Integer.parseInt(personMap.get("personId").toString()) &&
							((treeNo == 0 &&
							Integer.parseInt(personMap.get("createdUserId").toString()) == loginUserId) || 
							Integer.parseInt(personMap.get("createdUserId").toString()) == selectedUserId)) {

							husbandId = Integer.parseInt(map.get("husbandId").toString());
						}
					}
					intent.putExtra("fatherId", husbandId);
				}
				startActivity(intent);
				break;
				// Choices 5 and 6 come only from the seven-item dialog of row 1. Their extras are
				// set before the duplicate check, which returns without opening the editor if the
				// link already exists.
				case 5: 
				intent.putExtra("sex", "0");
				intent.putExtra("relation", "realFather");
				intent.putExtra("motherId", 0);
				intent.putExtra("fatherId", 0);

				if (personMap.get("realFatherId") != null && 
						personMap.get("realFatherId").toString().length() != 0) {
					new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
					.setMessage("実父はすでに登録されています。")
							.setNeutralButton("OK", null).show();

					return;
				}
				startActivity(intent);
				break;
				case 6: 
				intent.putExtra("sex", "1");
				intent.putExtra("relation", "realMother");
				intent.putExtra("motherId", 0);
				intent.putExtra("fatherId", 0);

				if (personMap.get("realMotherId") != null && 
						personMap.get("realMotherId").toString().length() != 0) {
					new AlertDialog.Builder(FamilyTreePersonInfoActivity.this)
					.setMessage("実母はすでに登録されています。")
							.setNeutralButton("OK", null).show();

					return;
				}
				startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * Reacts only to the neutral button. Both premium dialogs put the signup action there and put
	 * cancel on the negative button.
	 */
	public class JoinPremiumListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_NEUTRAL) {
				Intent intent = new Intent(FamilyTreePersonInfoActivity.this, JoinPremiumActivity.class);
			    startActivity(intent);
			}
		}
	}

	private void confirmMarketMyojiAndroid() {

	    AlertDialog.Builder builder = new AlertDialog.Builder(
	    		new ContextThemeWrapper(this, R.style.MyDialogTheme));
	    builder.setTitle(R.string.myoji_android_not_installed);
	    builder.setMessage(R.string.myoji_android_confirm_goto_market);
	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	    	@Override
	        public void onClick(DialogInterface dialog, int which) {
	    		Uri marketUrl = Uri.parse("market://details?id=net.obdefen.myojiAndroid");                

	            Intent i = new Intent(Intent.ACTION_VIEW, marketUrl);                
	            startActivity(i);                
	        }
	    });
	    builder.setNegativeButton(R.string.no, null);

	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	}
	
	/**
	 * Downloads and decodes the image on a worker thread. Any failure yields null, and
	 * setImageBitmap(null) then leaves the button without an image, though it is still made
	 * visible.
	 */
	public void getImageAsync(final String imageUrl, final ImageButton bannerImgButton) {
		new AsyncTask<String, Integer, Bitmap>() {
			String result;

			@Override
			protected void onPreExecute() {
			}

			@SuppressWarnings("resource")
			@Override
			protected Bitmap doInBackground(String... params) {
				try {
					URL url = new URL(imageUrl);
					try (InputStream in = url.openStream()) {
						return BitmapFactory.decodeStream(in);
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				try {
					bannerImgButton.setImageBitmap(result);
					bannerImgButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	  
	void getButtonLink() {

		new AsyncTask<Void, Void, Void>() {

			String result;
			String bannerPersonInfo1image;
			String bannerPersonInfo1analytics;
			String bannerPersonInfo1url;
			String bannerPersonInfo2image;
			String bannerPersonInfo2analytics;
			String bannerPersonInfo2url;
			String bannerPersonInfo3image;
			String bannerPersonInfo3analytics;
			String bannerPersonInfo3url;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// The banner page is fetched over the https prefix and without the shared
					// cookie store, unlike the data requests above.
					String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/android/myojiFamilyTree2/bannerLink.html";

					HttpGet httpGet = new HttpGet(url);
					DefaultHttpClient httpClient = new DefaultHttpClient();

					HttpResponse httpResponse = httpClient.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					
					result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

					Document doc = Jsoup.parse(result);

					// Every div element is inspected, and the nine known ids fill three slots of
					// image, analytics label and URL each. The text of the last div with a given
					// id wins, and if there are no divs all slots stay null.
					Elements contents = doc.select("div");
					if (contents.size() == 0) {
						return null;
					}
					Iterator<Element> it = contents.iterator();
					while (it.hasNext()) {
						Element content = it.next();
						if (content.id().equals("bannerPersonInfo1image")) {
							bannerPersonInfo1image = content.text();
						}
						else if (content.id().equals("bannerPersonInfo1analytics")) {
							bannerPersonInfo1analytics = content.text();
						}
						else if (content.id().equals("bannerPersonInfo1url")) {
							bannerPersonInfo1url = content.text();
						}
						else if (content.id().equals("bannerPersonInfo2image")) {
							bannerPersonInfo2image = content.text();
						}
						else if (content.id().equals("bannerPersonInfo2analytics")) {
							bannerPersonInfo2analytics = content.text();
						}
						else if (content.id().equals("bannerPersonInfo2url")) {
							bannerPersonInfo2url = content.text();
						}
						else if (content.id().equals("bannerPersonInfo3image")) {
							bannerPersonInfo3image = content.text();
						}
						else if (content.id().equals("bannerPersonInfo3analytics")) {
							bannerPersonInfo3analytics = content.text();
						}
						else if (content.id().equals("bannerPersonInfo3url")) {
							bannerPersonInfo3url = content.text();
						}
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				try {
					Tracker t = ((MyojiFamilyTree2Application)getApplication()).getTracker();

					// A slot becomes a banner only when its image text is non-empty. Its url and
					// analytics may still be null, and the banner row checks both before use.
					if (bannerPersonInfo1image != null && bannerPersonInfo1image.length() != 0) {
						Map bannerMap = new HashMap();
						bannerMap.put("image", bannerPersonInfo1image);
						bannerMap.put("url", bannerPersonInfo1url);
						bannerMap.put("analytics", bannerPersonInfo1analytics);
						bannerList.add(bannerMap);
					}
					if (bannerPersonInfo2image != null && bannerPersonInfo2image.length() != 0) {
						Map bannerMap = new HashMap();
						bannerMap.put("image", bannerPersonInfo2image);
						bannerMap.put("url", bannerPersonInfo2url);
						bannerMap.put("analytics", bannerPersonInfo2analytics);
						bannerList.add(bannerMap);
					}
					if (bannerPersonInfo3image != null && bannerPersonInfo3image.length() != 0) {
						Map bannerMap = new HashMap();
						bannerMap.put("image", bannerPersonInfo3image);
						bannerMap.put("url", bannerPersonInfo3url);
						bannerMap.put("analytics", bannerPersonInfo3analytics);
						bannerList.add(bannerMap);
					}
					
					ListView listView = (ListView) findViewById(R.id.listView);
					// The redraw lets an already visible banner row pick up the new entries.
					listView.invalidateViews();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  }
}
