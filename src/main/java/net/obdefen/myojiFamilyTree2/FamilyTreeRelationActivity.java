/*
 * Lets the signed-in user set a family-tree person's father, mother, real father, real mother and
 * spouses, then posts the choices to the server. onCreate takes the person, the male and female
 * pick lists and the spouse records from the intent extras or the saved bundle, and loads every
 * person's name fields from the local file familyTreePersons.json. It then fills the id fields and
 * spouseArray that the list adapter, the row-click dialogs and the save task all read and write.
 * Tapping a row opens a picker that overwrites one id and redraws the list. The save menu item
 * opens a confirm dialog; its OK runs SaveListener's background post, and the OK on the success
 * dialog closes the screen through SavedListener.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter, the click listeners and the save task are inner classes that share the fields below
 * directly, so a value changed in a dialog is what the next redraw shows and what the next save
 * posts.
 */
public class FamilyTreeRelationActivity extends TemplateActivity {
	private AdView adView;
	/**
	 * One entry per spouse row, with the row at list position p reading index p-7; entries are ids
	 * taken from the spouse records or parsed ints, and 0 marks a row set to none.
	 */
	ArrayList spouseArray;
	/**
	 * Number of spouse rows; getCount returns 7 plus this value, so it must grow whenever a spouse
	 * row is to be shown. Nothing in this class decreases it.
	 */
	int spouseCount;
	/**
	 * Each element is a map with one entry, person id as key and display name as value; dialogs
	 * list the names and map a picked index back to the key.
	 */
	ArrayList familyTreePersonMenCombo;
	ArrayList familyTreePersonWomenCombo;
	ArrayList familyTreeSpouse;
	/**
	 * The person being edited. The keys read here are personId, sex, the four parent-id keys, and
	 * the name keys used for the title.
	 */
	HashMap personMap = new HashMap();
	/**
	 * Spouse records count for this screen only when their createdUserId equals this value.
	 */
	int loginUserId = 0;
	/**
	 * When nonzero, the save also posts selectedUserId and treeNo; when zero, neither is sent.
	 */
	int treeNo = 0;
	int selectedUserId;
	/**
	 * Each parent id holds 0 for none; rows 1 to 4 show a name only for a nonzero id that matches
	 * a loaded person.
	 */
	int fatherId = 0;
	int motherId = 0;
	int realFatherId = 0;
	int realMotherId = 0;
	/**
	 * True while a save is being confirmed or posted, so the save menu item is ignored meanwhile.
	 */
	boolean submitButtonTapped = false;
	ArrayList selectedFamilyTreePersonEvent = new ArrayList();

	/**
	 * Holds the cookies handed to the HTTP client on every save, so the post carries the same
	 * session as other requests that use this store.
	 */
	private SerializableCookieStore store = new SerializableCookieStore();
	private MyProgressFragment progressDialog;

	ArrayList unlinkPersons;
	/**
	 * Every person's field map read from familyTreePersons.json, searched by personId to turn ids
	 * into names for the rows.
	 */
	ArrayList familyTreePersons;


	/**
	 * Loads the data, sets up the ad and title, derives the starting ids and spouse rows, then
	 * installs the adapter and the click handler that edit them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.familytree_relation);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));

		// Intent extras are read only on a fresh start; on recreation the fields that onCreate uses,
		// familyTreePersons among them, are read back from the saved bundle below, because
		// onRestoreInstanceState runs only after onCreate.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			// Without a personMap extra there is nothing to edit, so the activity starts
			// TopActivity and finishes; the return keeps the rest of onCreate from running on
			// unset fields.
			if (getIntent().getExtras().get("personMap") != null || getIntent().getExtras().get("personMap") != null) {
				personMap = (HashMap)getIntent().getExtras().get("personMap");
				familyTreePersonMenCombo = (ArrayList)getIntent().getExtras().get("familyTreePersonMenCombo");
				familyTreePersonWomenCombo = (ArrayList)getIntent().getExtras().get("familyTreePersonWomenCombo");
				familyTreeSpouse = (ArrayList)getIntent().getExtras().get("familyTreeSpouse");
				loginUserId = getIntent().getExtras().getInt("loginUserId");
				// treeNo and selectedUserId are optional; when absent they keep 0, and a zero
				// treeNo leaves both out of the save.
				if (getIntent().getExtras().containsKey("treeNo")) {
					treeNo = getIntent().getExtras().getInt("treeNo");
				}
				if (getIntent().getExtras().containsKey("selectedUserId")) {
					selectedUserId = getIntent().getExtras().getInt("selectedUserId");
				}

				// Lines are joined with no separator, which still yields valid JSON text. Each
				// array element holds its fields inside a nested nameValuePairs object, and those
				// fields are copied key by key into a plain map. Values keep their JSON types,
				// which is why ids are later compared through toString and parseInt. If reading or
				// parsing throws, the trace is printed and loading goes on with whatever list was
				// built.
				StringBuilder builder = new StringBuilder();
				try {
				    FileInputStream fis = openFileInput("familyTreePersons.json");
				    BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				    String str;
				    while((str = br.readLine()) != null){
				        builder.append(str);
				    }
				    br.close();
				    JSONArray array = new JSONArray(builder.toString());
					familyTreePersons = new ArrayList();
					for(int i = 0; i < array.length(); i++ ){
				        JSONObject o = array.getJSONObject(i).getJSONObject("nameValuePairs");
						Iterator<String> iter = o.keys();
						Map tmpPerson = new HashMap();
						while (iter.hasNext()) {
				            String key = iter.next();
				            tmpPerson.put(key, o.get(key));
				        }
						familyTreePersons.add(tmpPerson);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				Intent intent = new Intent(FamilyTreeRelationActivity.this, TopActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		} else {
			// selectedUserId and treeNo are not read here; onRestoreInstanceState sets them after
			// onCreate returns.
			personMap = (HashMap)savedInstanceState.getSerializable("personMap");
			familyTreePersonMenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonMenCombo");
			familyTreePersonWomenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonWomenCombo");
			familyTreeSpouse = (ArrayList)savedInstanceState.getSerializable("familyTreeSpouse");
			familyTreePersons = (ArrayList)savedInstanceState.getSerializable("familyTreePersons");
			loginUserId = savedInstanceState.getInt("loginUserId");
		}
		// SharedPreferencesからログイン情報取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		String loginEmail = prefs.getString(getText(R.string.email).toString(), "");
		String loginPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
		if (loginEmail.length() == 0 && loginPassword.length() == 0) {
		}

		// AdMob初期化処理
		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		ViewGroup adContainer = (ViewGroup)adView.getParent();
		adContainer.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		adContainer.addView(adView);
		adView.loadAd(adRequest);

		// The title joins the myojiKanji and namae values and adds a suffix; both keys must be
		// present or toString throws.
		getActionBar().setTitle(personMap.get("myojiKanji").toString() + personMap.get("namae").toString() + "さん");

		// An id is parsed only when its key is present and non-empty, so a value of "12" gives 12,
		// while a missing or "" value leaves the field at 0, which the rows and the save treat as
		// none.
		if (personMap.get("fatherId") != null && personMap.get("fatherId").toString().length() != 0) {
			fatherId = Integer.parseInt(personMap.get("fatherId").toString());
		}
		if (personMap.get("motherId") != null && personMap.get("motherId").toString().length() != 0) {
			motherId = Integer.parseInt(personMap.get("motherId").toString());
		}
		if (personMap.get("realFatherId") != null && personMap.get("realFatherId").toString().length() != 0) {
			realFatherId = Integer.parseInt(personMap.get("realFatherId").toString());
		}
		if (personMap.get("realMotherId") != null && personMap.get("realMotherId").toString().length() != 0) {
			realMotherId = Integer.parseInt(personMap.get("realMotherId").toString());
		}
		spouseArray = new ArrayList();
		// With sex "0" the person is matched as husbandId and each wifeId is collected, otherwise
		// as wifeId with each husbandId collected. For example, two records naming this person,
		// one created by loginUserId, give one spouse id, spouseCount 1 and eight rows.
		if (personMap.get("sex").equals("0")) {
			for (int i = 0; i<familyTreeSpouse.size(); i++) {
				Map tmpMap = (Map)familyTreeSpouse.get(i);
				if (Integer.parseInt(tmpMap.get("husbandId").toString()) == Integer.parseInt(personMap.get("personId").toString())) {
					if (Integer.parseInt(tmpMap.get("createdUserId").toString()) == loginUserId) {
						spouseArray.add(tmpMap.get("wifeId"));
						spouseCount++;
					}
				}
			}
			// The loop runs from the end so removing an element does not shift the ones still to
			// be checked. Each map's single key is a person id; the person is dropped from the
			// same-sex list, which the father or mother pickers use, so they cannot be picked as
			// their own parent.
			for (int i = familyTreePersonMenCombo.size()-1; i >= 0; i--) {
				Map tmpMap = (Map)familyTreePersonMenCombo.get(i);
				Set personId = tmpMap.keySet();
				if (Integer.parseInt(personId.iterator().next().toString()) == Integer.parseInt(personMap.get("personId").toString())) {
					familyTreePersonMenCombo.remove(i);
				}
			}
		} else {
			for (int i = 0; i<familyTreeSpouse.size(); i++) {
				Map tmpMap = (Map)familyTreeSpouse.get(i);
				if (Integer.parseInt(tmpMap.get("wifeId").toString()) == Integer.parseInt(personMap.get("personId").toString())) {
					if (Integer.parseInt(tmpMap.get("createdUserId").toString()) == loginUserId) {
						spouseArray.add(tmpMap.get("husbandId"));
						spouseCount++;
					}
				}
			}
			for (int i = familyTreePersonWomenCombo.size()-1; i >= 0; i--) {
				Map tmpMap = (Map)familyTreePersonWomenCombo.get(i);
				Set personId = tmpMap.keySet();
				if (Integer.parseInt(personId.iterator().next().toString()) == Integer.parseInt(personMap.get("personId").toString())) {
					familyTreePersonWomenCombo.remove(i);
				}
			}
		}

		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ListView listView = (ListView)findViewById(R.id.listView);
		// Row layout: 0 is the parent header, 1 to 4 are father, mother, real father and real
		// mother, 5 is the marriage header, 6 is the add-spouse row, and 7 onward are spouse rows.
		listView.setAdapter(new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				// Each call inflates a fresh view; convertView is never reused.
				if (position == 0) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText("親の情報");
				} else if (position == 1) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					String fatherInfo = "父: ";
					// The name is found by a scan of familyTreePersons; with id 0 or no match the
					// row shows just its label.
					if (fatherId!= 0) {
						for (Map tmpPerson : (ArrayList<Map>)familyTreePersons) {
							if (fatherId == Integer.parseInt(tmpPerson.get("personId").toString())){
								fatherInfo += tmpPerson.get("myojiKanji");
								fatherInfo += tmpPerson.get("namae");
							}
						}
					}
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText(fatherInfo);
				} else if (position == 2) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					String motherInfo = "母: ";
					if (motherId != 0) {
						for (Map tmpPerson : (ArrayList<Map>)familyTreePersons) {
							if (motherId == Integer.parseInt(tmpPerson.get("personId").toString())){
								motherInfo += tmpPerson.get("myojiKanji");
								motherInfo += tmpPerson.get("namae");
							}
						}
					}
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText(motherInfo);
				} else if (position == 3) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					String fatherInfo = "実父: ";
					if (realFatherId != 0) {
						for (Map tmpPerson : (ArrayList<Map>)familyTreePersons) {
							if (realFatherId == Integer.parseInt(tmpPerson.get("personId").toString())){
								fatherInfo += tmpPerson.get("myojiKanji");
								fatherInfo += tmpPerson.get("namae");
							}
						}
					}
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText(fatherInfo);
				} else if (position == 4) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					String motherInfo = "実母: ";
					if (realMotherId != 0) {
						for (Map tmpPerson : (ArrayList<Map>)familyTreePersons) {
							if (realMotherId == Integer.parseInt(tmpPerson.get("personId").toString())){
								motherInfo += tmpPerson.get("myojiKanji");
								motherInfo += tmpPerson.get("namae");
							}
						}
					}
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText(motherInfo);
				} else if (position == 5) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_header, null);
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText("結婚情報");
				} else if (position == 6) {
					view = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText("結婚情報を追加");
				    tv.setTextColor(Color.RED);
				} else {
					view = layoutInflater.inflate(R.layout.familytree_person_info_list, null);
					String spouse = "配偶者: ";
					for (Map tmpPerson : (ArrayList<Map>)familyTreePersons) {
						// The size test keeps index position-7 in range: position 8 reads index 1
						// and needs at least 2 entries. A row added from row 6 but not yet picked
						// shows just its label.
						if (spouseArray.size() >= position-6 && Integer.parseInt(spouseArray.get(position-7).toString()) == Integer.parseInt(tmpPerson.get("personId").toString())){
							spouse+= tmpPerson.get("myojiKanji");
							spouse+= tmpPerson.get("namae");
						}
					}
				    TextView tv = (TextView)view.findViewById(R.id.textView);
				    tv.setText(spouse);
				}
				return view;
			}
			public long getItemId(int position) {
				return position;
			}
			public Object getItem(int position) {
				return null;
			}
			public int getCount() {
				// Seven fixed rows plus one per spouse, so adding a spouse row only needs
				// spouseCount raised and the list redrawn.
				return 7 + spouseCount ;
			}
		});
	    // Each picker lists "none" first, then the names of the matching pick list in order, so a
	    // chosen index which maps to list index which-1.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    		if (position == 1) {
	    			AlertDialog.Builder alertDlg = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
	    			ArrayList menSelection = new ArrayList();
	    			menSelection.add("なし(削除)");
	    			// Names are taken from each map's values; because each map holds one entry,
	    			// the dialog index and the list index stay aligned.
	    			for (int i = 0; i < familyTreePersonMenCombo.size(); i++) {
	    				Map tmpMap = (Map)familyTreePersonMenCombo.get(i);
	    				for (Object tmpPersonNames : tmpMap.values()) {
	    					menSelection.add(tmpPersonNames.toString());
	    				}
	    			}
	    			// setItems needs a String array, so the collected names are converted before
	    			// the dialog is built.
	    			alertDlg.setTitle("父親を選択").setItems((String[])menSelection.toArray(new String[0]), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					if (which == 0) {
	    						fatherId = 0;
	    						listView.invalidateViews();
	    					} else {
		    					// The picked map's only key is the person id, read through keySet
		    					// and parsed to an int, then stored; invalidateViews redraws the
		    					// rows so the new name appears.
		    					Map tmpPersonMap = (Map)familyTreePersonMenCombo.get(which-1);
		    					Set personInfo = tmpPersonMap.keySet();
		    					fatherId = Integer.parseInt(personInfo.toArray()[0].toString());
		    					listView.invalidateViews();
	    					}
	    				}
	    			}).setCancelable(true);
	    			AlertDialog alert = alertDlg.create();
	    			alert.show();
	        	} else if (position == 2) {
	    			AlertDialog.Builder alertDlg = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
	    			ArrayList womenSelection = new ArrayList();
	    			womenSelection.add("なし(削除)");
	    			for (int i = 0; i < familyTreePersonWomenCombo.size(); i++) {
	    				Map tmpMap = (Map)familyTreePersonWomenCombo.get(i);
	    				for (Object tmpPersonNames : tmpMap.values()) {
	    					womenSelection.add(tmpPersonNames.toString());
	    				}
	    			}
	    			alertDlg.setTitle("母親を選択").setItems((String[])womenSelection.toArray(new String[0]), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					if (which == 0) {
	    						motherId = 0;
	    						listView.invalidateViews();
	    					} else {
		    					Map tmpPersonMap = (Map)familyTreePersonWomenCombo.get(which-1);
		    					Set personInfo = tmpPersonMap.keySet();
		    					motherId = Integer.parseInt(personInfo.toArray()[0].toString());
								listView.invalidateViews();
	    					}
	    				}
	    			}).setCancelable(true);
	    			AlertDialog alert = alertDlg.create();
	    			alert.show();
	        	} else if (position == 3) {
	    			AlertDialog.Builder alertDlg = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
	    			ArrayList menSelection = new ArrayList();
	    			menSelection.add("なし(削除)");
	    			for (int i = 0; i < familyTreePersonMenCombo.size(); i++) {
	    				Map tmpMap = (Map)familyTreePersonMenCombo.get(i);
	    				for (Object tmpPersonNames : tmpMap.values()) {
	    					menSelection.add(tmpPersonNames.toString());
	    				}
	    			}
	    			alertDlg.setTitle("実父を選択").setItems((String[])menSelection.toArray(new String[0]), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					if (which == 0) {
	    						realFatherId = 0;
	    						listView.invalidateViews();
	    					} else {
	    						Map tmpPersonMap = (Map)familyTreePersonMenCombo.get(which-1);
		    					Set personInfo = tmpPersonMap.keySet();
		    					realFatherId = Integer.parseInt(personInfo.toArray()[0].toString());
								listView.invalidateViews();
	    					}
	    				}
	    			}).setCancelable(true);
	    			AlertDialog alert = alertDlg.create();
	    			alert.show();
	        	} else if (position == 4) {
	    			AlertDialog.Builder alertDlg = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
	    			ArrayList womenSelection = new ArrayList();
	    			womenSelection.add("なし(削除)");
	    			for (int i = 0; i < familyTreePersonWomenCombo.size(); i++) {
	    				Map tmpMap = (Map)familyTreePersonWomenCombo.get(i);
	    				for (Object tmpPersonNames : tmpMap.values()) {
	    					womenSelection.add(tmpPersonNames.toString());
	    				}
	    			}
	    			alertDlg.setTitle("実母を選択").setItems((String[])womenSelection.toArray(new String[0]), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					if (which == 0) {
	    						realMotherId = 0;
	    						listView.invalidateViews();
	    					} else {
	    						Map tmpPersonMap = (Map)familyTreePersonWomenCombo.get(which-1);
		    					Set personInfo = tmpPersonMap.keySet();
		    					realMotherId = Integer.parseInt(personInfo.toArray()[0].toString());
								listView.invalidateViews();
	    					}
	    				}
	    			}).setCancelable(true);
	    			AlertDialog alert = alertDlg.create();
	    			alert.show();
				} else if (position == 6) {
					spouseCount++;
					listView.invalidateViews();
	            } else {
	    			// The spouse picker offers the opposite sex's list: a person with sex "0"
	    			// picks from the women list, anyone else from the men list.
	    			if (personMap.get("sex").equals("0")) {
		    			AlertDialog.Builder alertDlg = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
		    			ArrayList womenSelection = new ArrayList();
		    			womenSelection.add("なし(削除)");
		    			for (int i = 0; i < familyTreePersonWomenCombo.size(); i++) {
		    				Map tmpMap = (Map)familyTreePersonWomenCombo.get(i);
		    				for (Object tmpPersonNames : tmpMap.values()) {
		    					womenSelection.add(tmpPersonNames.toString());
		    				}
		    			}
		    			alertDlg.setTitle("配偶者を選択").setItems((String[])womenSelection.toArray(new String[0]), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					if (which == 0) {
		    						// A row past the end of spouseArray gets an add and a row
		    						// inside it gets a set, so index position-7 stays aligned with
		    						// the row. If an earlier added row is still empty, a person
		    						// picked here first fills the rows above with 0. Choosing
		    						// "none" stores 0 instead of removing the slot.
		    						if (spouseArray.size() < position-6) {
		    							spouseArray.add(0);
		    						} else {
		    							spouseArray.set(position-7, 0);
		    						}
		    						listView.invalidateViews();
		    					} else {
			    					// The picked id goes to index position-7, appended with zero
			    					// padding when the row is past the end, or overwriting the
			    					// existing entry.
			    					Map tmpPersonMap = (Map)familyTreePersonWomenCombo.get(which-1);
			    					Set personInfo = tmpPersonMap.keySet();
			    					if (spouseArray.size() < position-6) {
			    						while (spouseArray.size() < position-7) spouseArray.add(0);
			    						spouseArray.add(Integer.parseInt(personInfo.toArray()[0].toString()));
			    					} else {
			    						spouseArray.set(position-7, Integer.parseInt(personInfo.toArray()[0].toString()));
			    					}
			    					listView.invalidateViews();
		    					}
		    				}
		    			}).setCancelable(true);
		    			AlertDialog alert = alertDlg.create();
		    			alert.show();
	    			} else {
		    			AlertDialog.Builder alertDlg = new AlertDialog.Builder(FamilyTreeRelationActivity.this);
		    			ArrayList menSelection = new ArrayList();
		    			menSelection.add("なし(削除)");
		    			for (int i = 0; i < familyTreePersonMenCombo.size(); i++) {
		    				Map tmpMap = (Map)familyTreePersonMenCombo.get(i);
		    				for (Object tmpPersonNames : tmpMap.values()) {
		    					menSelection.add(tmpPersonNames.toString());
		    				}
		    			}
		    			alertDlg.setTitle("配偶者を選択").setItems((String[])menSelection.toArray(new String[0]), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Same index handling as the other branch, with the men list as
		    					// the source.
		    					if (which == 0) {
		    						if (spouseArray.size() < position-6) {
		    							spouseArray.add(0);
		    						} else {
		    							spouseArray.set(position-7, 0);
		    						}
		    						listView.invalidateViews();
		    					} else {
			    					Map tmpPersonMap = (Map)familyTreePersonMenCombo.get(which-1);
			    					Set personInfo = tmpPersonMap.keySet();
			    					if (spouseArray.size() < position-6) {
			    						while (spouseArray.size() < position-7) spouseArray.add(0);
			    						spouseArray.add(Integer.parseInt(personInfo.toArray()[0].toString()));
			    					} else {
			    						spouseArray.set(position-7, Integer.parseInt(personInfo.toArray()[0].toString()));
			    					}
			    					listView.invalidateViews();
		    					}
		    				}
		    			}).setCancelable(true);
		    			AlertDialog alert = alertDlg.create();
		    			alert.show();
	    			}
	            }
	    	}
	    });
	}
	/**
	 * Runs the save when the confirm dialog's positive button is pressed; any other button does
	 * nothing here.
	 */
	public class SaveListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	    			// Filled with the response body on a 200 reply and read in onPostExecute; it
	    			// stays "" on any failure.
	    			String result = "";
     				protected void onPreExecute() {
     					// The flag blocks another save until this post has finished.
     					submitButtonTapped = true;
     					progressDialog = MyProgressFragment.newInstance("データ保存中…");
						progressDialog.show(getFragmentManager(), "Tag");
     				}
	    			// Builds the post from the current id fields and spouseArray on a worker
	    			// thread, sends it, and keeps the reply body.
	    			protected Void doInBackground(Void... params) {
		            	try {
		            		// The URL is the http and serverUrl string resources followed by the
		            		// registration path.
		            		String urlString = getText(R.string.http).toString() + getText(R.string.serverUrl) + "/familyTree/registPersonRelations.htm";
		            		DefaultHttpClient httpClient = new DefaultHttpClient();
		        			httpClient.setCookieStore(store.cookieStore);
		        			HttpPost httpPost = new HttpPost(urlString);
		        			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		        	        // Ids are sent as decimal strings, with "0" meaning none for a parent.
		        	        params2.add(new BasicNameValuePair("father", Integer.toString(fatherId)));
		        	        params2.add(new BasicNameValuePair("mother", Integer.toString(motherId)));
		        	        params2.add(new BasicNameValuePair("realFather", Integer.toString(realFatherId)));
		        	        params2.add(new BasicNameValuePair("realMother", Integer.toString(realMotherId)));
		        	        params2.add(new BasicNameValuePair("selectedPersonId",  personMap.get("personId").toString()));

	            	        // The spouse ids are joined with commas in row order, so [15, 0, 22]
	            	        // becomes "15,0,22" and an empty list gives "". Zeros from rows set to
	            	        // none are sent as they are.
	            	        String concatedSpouseString = "";
		            	    for (int i=0; i<spouseArray.size(); i++) {
		            	    	concatedSpouseString += spouseArray.get(i);
		            	        if(i != spouseArray.size() - 1) concatedSpouseString += ",";
		            	    }
		        	        params2.add(new BasicNameValuePair("spouse", concatedSpouseString));

		        	        // The selected user and tree number are sent only as a pair, and only
		        	        // when treeNo is nonzero.
		        	        if (treeNo != 0) {
		        	        	params2.add(new BasicNameValuePair("selectedUserId", Integer.toString(selectedUserId)));
		        	        	params2.add(new BasicNameValuePair("treeNo", Integer.toString(treeNo)));
		        	        }
		        	        try {
		        				httpPost.setEntity(new UrlEncodedFormEntity(params2, HTTP.UTF_8));
		        			} catch (UnsupportedEncodingException e1) {
		        				e1.printStackTrace();
		        			}
		        	        // A network or server error, or a status other than 200, leaves result
		        	        // as "". onPostExecute treats that the same as an explicit fail reply.
		        	        HttpResponse response2 = httpClient.execute(httpPost);
		        	        if (response2.getStatusLine().getStatusCode() == 200) {
		            			HttpEntity entity = response2.getEntity();
		        				result = EntityUtils.toString(entity, "UTF-8");
		        	        }
		        	        // Releases the connections of this one-off client.
		        	        httpClient.getConnectionManager().shutdown();
		            	} catch (Exception e) {
		            	}
						return null;
	    			}
	    			// The parameter named result is the unused Void, so this.result is needed to
	    			// reach the reply string.
	    			protected void onPostExecute(Void result) {
	    				submitButtonTapped = false;
		            	// An empty reply or exactly {"result":"fail"} reports failure; any other
		            	// non-empty body counts as saved and offers an OK that closes the screen.
		            	if (this.result == null || this.result.length() == 0 || this.result.equals("{\"result\":\"fail\"}")) {
		    				new AlertDialog.Builder(FamilyTreeRelationActivity.this)
						    	.setMessage("保存できませんでした")
						    	.setNeutralButton("OK", null)
						    	.show();
		            	} else {
		    				new AlertDialog.Builder(FamilyTreeRelationActivity.this)
						    	.setMessage("保存しました")
						    	.setNeutralButton("OK", new SavedListener())
						    	.show();
		            	}
						try {
							// The progress dialog is cancelled after the outcome dialog is shown,
							// and any exception from cancelling is ignored.
							if (progressDialog != null) {
								progressDialog.cancel();
							}
						} catch (Exception e) {
						}

		            }
	    		};
			    //実行
			    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	/**
	 * Finishes the activity when the neutral OK on the success dialog is pressed.
	 */
	public class SavedListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				finish();
			}
		}
	}
	/**
	 * Only the intent-derived fields and familyTreePersons are saved. Edited parent and spouse ids,
	 * spouseArray and spouseCount are not, so they are rebuilt from personMap and familyTreeSpouse
	 * after recreation.
	 */
	public void onSaveInstanceState(Bundle outState) {
		// Fields that are null are left out of the bundle instead of being stored as null.
		if (personMap != null) {
			outState.putSerializable("personMap", personMap);
		}
		if (familyTreePersonMenCombo != null) {
			outState.putSerializable("familyTreePersonMenCombo", familyTreePersonMenCombo);
		}
		if (familyTreePersonWomenCombo != null) {
			outState.putSerializable("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
		}
		if (familyTreeSpouse != null) {
			outState.putSerializable("familyTreeSpouse", familyTreeSpouse);
		}
		if (familyTreePersons != null) {
			outState.putSerializable("familyTreePersons", familyTreePersons);
		}
		// The ints are always written, so on restore an id that was never set reads back as 0.
		outState.putInt("loginUserId", loginUserId);
		outState.putInt("selectedUserId", selectedUserId);
		outState.putInt("treeNo", treeNo);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate, so it replaces the pick lists and person map onCreate already used; the
	 * lists saved were the ones onCreate had trimmed. It is the only place selectedUserId and
	 * treeNo come back after recreation.
	 */
	@SuppressWarnings("unchecked")
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		personMap = (HashMap)savedInstanceState.getSerializable("personMap");
		familyTreePersonMenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonMenCombo");
		familyTreePersonWomenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonWomenCombo");
		familyTreeSpouse = (ArrayList)savedInstanceState.getSerializable("familyTreeSpouse");
		loginUserId = savedInstanceState.getInt("loginUserId");
		selectedUserId = savedInstanceState.getInt("selectedUserId");
		treeNo = savedInstanceState.getInt("treeNo");
	}

	/**
	 * Inflates the menu that holds the save item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_insert, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			// The flag is cleared straight after show(), because show() does not block, so a
			// cancelled dialog does not block the next save. While a confirmed save is posting,
			// SaveListener's task holds the flag.
			if (!submitButtonTapped) {
				submitButtonTapped = true;
				// The confirm dialog's OK hands over to SaveListener; its cancel button only
				// closes the dialog.
				new AlertDialog.Builder(this)
					.setTitle("入力内容を確定")
					.setMessage("この内容で保存します")
					.setPositiveButton("OK", new SaveListener())
					.setNegativeButton("キャンセル", null)
					.show();
				submitButtonTapped = false;
			}
			break;
		}
		// The superclass result is returned for every item, the save item included.
		return super.onOptionsItemSelected(item);
	}
}
