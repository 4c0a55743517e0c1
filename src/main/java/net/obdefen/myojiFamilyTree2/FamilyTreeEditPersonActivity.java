/*
 * Provides the Android screen for adding a person to a family tree, or editing or deleting one,
 * and sends the form to the server as a multipart POST. onCreate takes its inputs from the
 * launching intent or from saved state and fills the country, prefecture and relationship
 * spinners. In edit mode it then pre-fills the form from the person map through setData; in add
 * mode it locks the sex choice when the caller gave one and notes who the new person is added to.
 * The save or delete menu item opens a confirmation dialog, whose UpdateConfirmListener starts an
 * insert or update AsyncTask; the result dialog's SavedListener then returns to the tree screen or
 * just closes. Portrait and crest images are picked through image1Listener and image3Listener and
 * land in bitmap1 or bitmap3 through onActivityResult; they are re-encoded as JPEG at upload time
 * only when imageChanged1 or imageChanged3 is set.
 */
package net.obdefen.myojiFamilyTree2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.GreToJpnDialog;
import net.obdefen.util.widget.MyProgressFragment;

public class FamilyTreeEditPersonActivity extends TemplateActivity {

	String myojiKanji = "";
	/**
	 * Set when the save item starts its checks, and cleared again in every branch of that handler
	 * before it returns.
	 */
	boolean submitButtonTapped = false;
	boolean confirmDialogTapped = false;
	/**
	 * The person record as a map from field name to value. In edit mode setData reads its fields,
	 * and the update request sends its personId and parent ids. In add mode it is the existing
	 * person the new one is attached to, and its personId goes out as selectedPersonId.
	 */
	Map selectedFamilyTreePerson = new HashMap();
	/**
	 * Compared with "0" before a crest image may be chosen, both when the button is tapped and
	 * when a picked crest comes back; any other value lets the crest through.
	 */
	String isPremium = "0";
	int selectedUserId;
	/**
	 * Zero means no tree number was passed; any other value makes both requests also send
	 * selectedUserId and treeNo.
	 */
	int treeNo = 0;
	/**
	 * Cleared when the insert response contains "abnormal", and passed on to FamilyTreeActivity by
	 * SavedListener.
	 */
	boolean normalPosition = true;
	/**
	 * Rows of country.csv, each a map with "value" from the first column and "key" from the
	 * second. Index i here matches position i in the birth-country spinner, because this list and
	 * countryStringsList are filled in the same loop.
	 */
	ArrayList<Map<String,String>> countryList = new ArrayList<Map<String,String>>();
	ArrayList<String> countryStringsList = new ArrayList<String>();
	/**
	 * Sent as "own" by the insert request; in add mode a value of "1" also makes the back button
	 * open TopActivity.
	 */
	String own;
	String sex;
	/**
	 * Parent ids for a new person, taken from the intent. A value of 0 is sent as an empty string
	 * by the insert request; the update request ignores these fields and reads the ids from
	 * selectedFamilyTreePerson instead.
	 */
	int fatherId;
	int motherId;
	int realFatherId;
	int realMotherId;
	/**
	 * Relation of the new person to selectedFamilyTreePerson, one of the keys matched in onCreate
	 * such as "father" or "child". The insert request sends it, after onPreExecute turns null into
	 * an empty string.
	 */
	String relation;
	/**
	 * True when adding a person and false when editing one. It picks the insert or update task,
	 * the menu, the title, and what SavedListener does.
	 */
	boolean newData;
	/**
	 * Holds "1" while a delete is confirmed and sent, and "0" for a save. The update request sends
	 * it, and both the update result text and SavedListener read it.
	 */
	String delFlg = "0";
	private MyProgressFragment progressDialog;
	String str;
	/**
	 * The index is the prefecture number. The empty first entry is position 0 and the 47 names
	 * take positions 1 to 47, so the spinner position is sent as a two-digit code and a saved code
	 * is parsed back into a position.
	 */
	private String[] prefectureStrings = { "","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都",
		"神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府",
		"大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県",
		"福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県" };
	/**
	 * Position 0 is empty, positions 1 to 10 hold the sons' birth order and 11 to 20 the
	 * daughters'. setData matches a saved relationship against these entries, and the save tasks
	 * send the spinner's entry when the free-text field is empty.
	 */
	private String[] relationshipStrings = { "","長男","二男","三男","四男","五男","六男","七男","八男","九男","十男","長女",
		"二女","三女","四女","五女","六女","七女","八女","九女","十女" };

	/**
	 * Builds the form. On a fresh start getIntent().getExtras() is used without a null check, so
	 * the activity must be started with extras. The three spinners get their adapters before
	 * setData runs, because setData selects positions in them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.familytree_edit_person);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));

		// onRestoreInstanceState runs after onCreate. On recreation, the fields that onCreate reads
		// below are therefore taken from the saved bundle here.
		if(savedInstanceState != null && !savedInstanceState.isEmpty()) {
			str = "";
			selectedFamilyTreePerson = (HashMap)savedInstanceState.getSerializable("selectedFamilyTreePerson");
			sex = savedInstanceState.getString("sex");
			relation = savedInstanceState.getString("relation");
			newData = savedInstanceState.getBoolean("newData");
		}else {
			if(getIntent().getExtras().get("selectedFamilyTreePerson") != null) {
				selectedFamilyTreePerson = (Map)getIntent().getExtras().get("selectedFamilyTreePerson");
			}

			isPremium = getIntent().getExtras().getString("isPremium");

			// Each optional extra is copied only when present, so a missing one leaves its field
			// at the default of 0, null or false.
			if(getIntent().getExtras().get("loginUserId") != null) {
				loginUserId = getIntent().getExtras().getInt("loginUserId");
			}

			if(getIntent().getExtras().containsKey("treeNo")) {
				treeNo = getIntent().getExtras().getInt("treeNo");
			}

			if(getIntent().getExtras().containsKey("selectedUserId")) {
				selectedUserId = getIntent().getExtras().getInt("selectedUserId");
			}

			if(getIntent().getExtras().get("own") != null) {
				own = getIntent().getExtras().getString("own");
			}

			if(getIntent().getExtras().get("sex") != null) {
				sex = getIntent().getExtras().getString("sex");
			}

			if(getIntent().getExtras().get("fatherId") != null) {
				fatherId = getIntent().getExtras().getInt("fatherId");
			}

			if(getIntent().getExtras().get("motherId") != null) {
				motherId = getIntent().getExtras().getInt("motherId");
			}

			if(getIntent().getExtras().get("realFatherId") != null) {
				realFatherId = getIntent().getExtras().getInt("realFatherId");
			}

			if(getIntent().getExtras().get("realMotherId") != null) {
				realMotherId = getIntent().getExtras().getInt("realMotherId");
			}

			if(getIntent().getExtras().get("relation") != null) {
				relation = getIntent().getExtras().getString("relation");
			}

			if(getIntent().getExtras().get("newData") != null) {
				newData = getIntent().getExtras().getBoolean("newData");
			}
		}

		RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
		RadioButton sexRadio1 = (RadioButton)findViewById(R.id.sexRadio1);
		CheckBox delete1CheckBox = (CheckBox)findViewById(R.id.delete1CheckBox);
		CheckBox delete3CheckBox = (CheckBox)findViewById(R.id.delete3CheckBox);

		BufferedReader reader = null;
		InputStream is = null;
		try {
			is = this.getResources().getAssets().open("country.csv");
			reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = reader.readLine()) != null) {
				String[] values = line.split(",");
				Map<String,String> map = new HashMap<String,String>();
				map.put("value", values[0]);
				map.put("key", values[1]);
				countryList.add(map);
				countryStringsList.add(values[1]);
			}
		} catch (Exception e) {
		} finally {
			// Both streams are closed only when the reader was created; if opening the asset
			// failed, nothing is closed.
			if (reader != null) {
				try {
					is.close();
					reader.close();
				} catch (IOException e) {

				}
			}
		}

		// Each spinner shows its list in order, so a selected position is an index into
		// countryList, prefectureStrings or relationshipStrings.
		var birthCountrySpinner = (Spinner)findViewById(R.id.birthCountrySpinner);
		var countryStringsArray = countryStringsList.toArray(new String[0]);

		var birthCountryAdaptar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryStringsArray);
		birthCountryAdaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		birthCountrySpinner.setAdapter(birthCountryAdaptar);

		var birthPrefectureSpinner = (Spinner)findViewById(R.id.birthPrefectureSpinner);
		ArrayAdapter<String> birthPrefectureAdaptar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, prefectureStrings);
		birthPrefectureAdaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		birthPrefectureSpinner.setAdapter(birthPrefectureAdaptar);

		var relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);
		ArrayAdapter<String> relationshipAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, relationshipStrings);
		relationshipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		relationshipSpinner.setAdapter(relationshipAdapter);

		// Edit mode fills the form from the person map. Add mode hides the two image-delete boxes
		// and, when sex came in as "0" or "1", checks that radio and disables both radios so the
		// caller's choice stays. With no sex given, both radios stay free.
		if(newData == false) {
			this.setData();
		}else {
			delete1CheckBox.setVisibility(View.INVISIBLE);
			delete3CheckBox.setVisibility(View.INVISIBLE);

			if(sex != null && sex.equals("0")) {
				sexRadio0.setChecked(true);
				sexRadio0.setEnabled(false);
				sexRadio1.setEnabled(false);
			}else if(sex != null && sex.equals("1")) {
				sexRadio1.setChecked(true);
				sexRadio0.setEnabled(false);
				sexRadio1.setEnabled(false);
			}else {
				sexRadio0.setEnabled(true);
				sexRadio1.setEnabled(true);
			}
		}

		// In add mode with a known person, a note names who the new person is added to. For
		// example myojiKanji "X", namae "Y" and relation "mother" give "XYさんの母親を追加". A relation
		// matching none of the branches adds no label between the two parts.
		if(newData == true && selectedFamilyTreePerson != null && selectedFamilyTreePerson.size() != 0 && selectedFamilyTreePerson.get("personId") != null) {
			//追加のメッセージ
			String str = ""+selectedFamilyTreePerson.get("myojiKanji").toString();
			str = str + selectedFamilyTreePerson.get("namae").toString();
			str = str + "さんの";
			if(relation.equals("father")) {
				str = str + "父親";
			}else if(relation.equals("realFather")) {
				str = str + "実父";
			}else if(relation.equals("mother")) {
				str = str + "母親";
			}else if(relation.equals("realMother")) {
				str = str + "実母";
			}else if(relation.equals("sibling")) {
				str = str + "兄弟姉妹";
			}else if(relation.equals("child")) {
				str = str + "子";
			}else if(relation.equals("spouse")) {
				str = str + "配偶者";
			}
			str = str + "を追加";

			var memoTextView = (TextView)findViewById(R.id.memoTextView);
			memoTextView.setVisibility(View.VISIBLE);
			memoTextView.setText(str);
		}

		var image1Button = (Button)findViewById(R.id.image1Button);
		// The listener fields are declared further down, but instance field initializers run
		// before onCreate, so both are set by this point.
		image1Button.setOnClickListener(image1Listener);

		var image3Button = (Button)findViewById(R.id.image3Button);
		image3Button.setOnClickListener(image3Listener);

		var birthJpnYearButton = findViewById(R.id.birthJpnYearButton);
		// Opens the Japanese-era date dialog preloaded with the current birth fields. Only the OK
		// handler set here writes the year, month and day back, then dismisses the dialog.
		birthJpnYearButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GreToJpnDialog dialog = new GreToJpnDialog(FamilyTreeEditPersonActivity.this);
				dialog.setTitle("和暦入力");
				var birthYearText = (EditText)findViewById(R.id.birthYearText);
				var birthMonthText = (EditText)findViewById(R.id.birthMonthText);
				var birthDayText = (EditText) findViewById(R.id.birthDayText);
				dialog.show();
				dialog.setDate(birthYearText.getText().toString(),birthMonthText.getText().toString(),birthDayText.getText().toString());
				dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					birthYearText.setText(dialog.getYear());
					birthMonthText.setText(dialog.getMonth());
					birthDayText.setText(dialog.getDay());
					dialog.dismiss();
				}
				});
			}
		});

		var deathJpnYearButton = findViewById(R.id.deathJpnYearButton);
		// Same flow as the birth button, applied to the death year, month and day fields.
		deathJpnYearButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GreToJpnDialog dialog = new GreToJpnDialog(FamilyTreeEditPersonActivity.this);
				dialog.setTitle("和暦入力");
				var deathYearText = (EditText)findViewById(R.id.deathYearText);
				var deathMonthText = (EditText)findViewById(R.id.deathMonthText);
				var deathDayText = (EditText) findViewById(R.id.deathDayText);
				dialog.show();
				dialog.setDate(deathYearText.getText().toString(),deathMonthText.getText().toString(),deathDayText.getText().toString());
				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						deathYearText.setText(dialog.getYear());
						deathMonthText.setText(dialog.getMonth());
						deathDayText.setText(dialog.getDay());
						dialog.dismiss();
					}
				});
			}
		});

		var actionBar = getActionBar();
		// The title follows newData, the same flag that picks the menu and the request.
		if(newData) {
			actionBar.setTitle("人物追加");
		}else {
			actionBar.setTitle("人物編集");
		}
	}

	/**
	 * Stores the fields that the save paths and SavedListener need. A null person map and null
	 * strings are left out, and onRestoreInstanceState then reads those keys back as null.
	 * isPremium, the chosen bitmaps and the image flags are not put in the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(selectedFamilyTreePerson != null) savedInstanceState.putSerializable("selectedFamilyTreePerson", (HashMap)selectedFamilyTreePerson);
		savedInstanceState.putInt("loginUserId", loginUserId);
		savedInstanceState.putInt("selectedUserId", selectedUserId);
		savedInstanceState.putInt("treeNo", treeNo);
		if(own != null) savedInstanceState.putString("own", own);
		if(sex != null) savedInstanceState.putString("sex", sex);
		savedInstanceState.putInt("fatherId", fatherId);
		savedInstanceState.putInt("motherId", motherId);
		savedInstanceState.putInt("realFatherId", realFatherId);
		savedInstanceState.putInt("realMotherId", realMotherId);
		if(relation != null) savedInstanceState.putString("relation", relation);
		savedInstanceState.putBoolean("newData", newData);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Runs after onCreate on recreation and overwrites the fields from the bundle, including the
	 * four that onCreate already read from it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selectedFamilyTreePerson = (HashMap)savedInstanceState.getSerializable("selectedFamilyTreePerson");
		loginUserId = savedInstanceState.getInt("loginUserId");
		selectedUserId = savedInstanceState.getInt("selectedUserId");
		treeNo = savedInstanceState.getInt("treeNo");
		own = savedInstanceState.getString("own");
		sex = savedInstanceState.getString("sex");
		fatherId = savedInstanceState.getInt("fatherId");
		motherId = savedInstanceState.getInt("motherId");
		realFatherId = savedInstanceState.getInt("realFatherId");
		realMotherId = savedInstanceState.getInt("realMotherId");
		relation = savedInstanceState.getString("relation");
		newData = savedInstanceState.getBoolean("newData");
	}

	/**
	 * Copies the person map into the form using each value's string form. A missing key or an
	 * unparsable number throws; the catch logs it, and every field after that point stays as the
	 * layout left it. The progress dialog is cancelled after the try, so it closes on success and
	 * on failure alike.
	 */
	void setData() {
		progressDialog = MyProgressFragment.newInstance("データ取得中…");
		progressDialog.show(getFragmentManager(), "Tag");
		try {
			String namae;
			var myojiKanjiText = (EditText)findViewById(R.id.myojiKanjiText);
			String myojiKanji = selectedFamilyTreePerson.get("myojiKanji").toString();
			// "不明" is shown as an empty field. Saving with the field still empty sends "不明" again,
			// so the value survives an edit round trip.
			if(myojiKanji.equals("不明")){
				myojiKanjiText.setText("");
			}else {
				myojiKanjiText.setText(myojiKanji);
			}

			var oldMyojiKanjiText = (EditText)findViewById(R.id.oldMyojiKanjiText);
			oldMyojiKanjiText.setText(selectedFamilyTreePerson.get("oldMyojiKanji").toString());
			var namaeText = (EditText)findViewById(R.id.namaeText);
			namae = selectedFamilyTreePerson.get("namae").toString();
			namaeText.setText(namae);

			var birthYearText = (EditText)findViewById(R.id.birthYearText);
			var sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
			// The group is cleared first, and any "sex" other than "0" selects the second radio.
			sexRadioGroup.clearCheck();
			var sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
			var sexRadio1 = (RadioButton)findViewById(R.id.sexRadio1);
			var sex = selectedFamilyTreePerson.get("sex").toString();
			if(sex.equals("0")){
				sexRadio0.setChecked(true);
			}else {
				sexRadio1.setChecked(true);
			}

			String imagePath = "";
			// A non-empty image1 name is loaded from the uploadImages folder, with a URL built
			// from the http and serverUrl string resources plus the file name. Otherwise the
			// noimage drawable is shown with a maximum height of 30 pixels. Errors while setting
			// the URL view are ignored.
			if(selectedFamilyTreePerson.get("image1") != null && selectedFamilyTreePerson.get("image1").toString().length() != 0) {
				try {
					imagePath = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/";
					imagePath = imagePath + selectedFamilyTreePerson.get("image1").toString();
					final UrlImageView imageView = (UrlImageView)findViewById(R.id.imageView1);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageUrl(imagePath);
				} catch (Exception e) {

				}
			}else {
				var imageView1 = (ImageView)findViewById(R.id.imageView1);
				imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView1.setMaxHeight(30);
				imageView1.setImageResource(R.drawable.noimage);
			}

			// Same handling for the crest image in imageView3.
			if(selectedFamilyTreePerson.get("image3") != null && selectedFamilyTreePerson.get("image3").toString().length() != 0) {
				try {
					imagePath = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/";
					imagePath = imagePath + selectedFamilyTreePerson.get("image3").toString();
					final UrlImageView imageView = (UrlImageView)findViewById(R.id.imageView3);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageUrl(imagePath);
				} catch (Exception e) {

				}
			}else {
			    var imageView3 = (ImageView)findViewById(R.id.imageView3);
				imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView3.setMaxHeight (30);
				imageView3.setImageResource(R.drawable.noimage);
			}

			// A birth year of 1, or a month or day of 0, leaves that field empty. For example
			// birthYear 1, birthMonth 5 and birthDay 0 fill only the month field, with 5.
			var birthYearValue = Integer.parseInt(selectedFamilyTreePerson.get("birthYear").toString());
			if(birthYearValue != 1) birthYearText.setText(selectedFamilyTreePerson.get("birthYear").toString());
			var birthMonth = Integer.parseInt(selectedFamilyTreePerson.get("birthMonth").toString());
			if(birthMonth != 0) {
				var birthMonthText = (EditText)findViewById(R.id.birthMonthText);
				birthMonthText.setText(selectedFamilyTreePerson.get("birthMonth").toString());
			}
			var birthDay = Integer.parseInt(selectedFamilyTreePerson.get("birthDay").toString());
			if(birthDay != 0){
				var birthDayText = (EditText)findViewById(R.id.birthDayText);
				birthDayText.setText(selectedFamilyTreePerson.get("birthDay").toString());
			}

			// Death values are copied as they are, with no empty-value check; one variable is
			// reused for the month and day fields in turn.
			var deathYearText = (EditText)findViewById(R.id.deathYearText);
			deathYearText.setText(selectedFamilyTreePerson.get("deathYear").toString());
			deathYearText = (EditText)findViewById(R.id.deathMonthText);
			deathYearText.setText(selectedFamilyTreePerson.get("deathMonth").toString());
			deathYearText = (EditText)findViewById(R.id.deathDayText);
			deathYearText.setText(selectedFamilyTreePerson.get("deathDay").toString());

			var birthAddressText = (EditText)findViewById(R.id.birthAddressText);
			birthAddressText.setText(selectedFamilyTreePerson.get("birthAddress").toString());

			var privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
			// Only a value of "1" checks a box; any other value leaves it as the layout set it.
			if(selectedFamilyTreePerson.get("privateFlg").toString().equals("1"))privateCheckBox.setChecked(true);

			var adoptedCheckBox = (CheckBox)findViewById(R.id.adoptedCheckBox);
			if(selectedFamilyTreePerson.get("adoptedFlg").toString().equals("1"))adoptedCheckBox.setChecked(true);

			var jobText = (EditText)findViewById(R.id.jobText);
			// job is the only text key checked for null here; the other keys read in this method
			// must be present.
			if(selectedFamilyTreePerson.get("job") != null)jobText.setText(selectedFamilyTreePerson.get("job").toString());

			var commentsText = (EditText)findViewById(R.id.commentsText);
			commentsText.setText(selectedFamilyTreePerson.get("comments").toString());

			var birthCountrySpinner = (Spinner)findViewById(R.id.birthCountrySpinner);
			// Linear search for the row whose "value" equals birthCountry. With no match the
			// spinner keeps its current position.
			for(var i = 0; i < countryList.size(); i++) {
				if(countryList.get(i).get("value").equals(selectedFamilyTreePerson.get("birthCountry").toString())) {
					birthCountrySpinner.setSelection(i);
					break;
				}
			}

			var birthPrefectureSpinner = (Spinner)findViewById(R.id.birthPrefectureSpinner);
			var value = selectedFamilyTreePerson.get("birthPrefecture").toString();
			// The stored code is parsed straight into a spinner position: "13" selects 東京都 and
			// "01" selects 北海道.
			birthPrefectureSpinner.setSelection(Integer.parseInt(value));

			//続柄
			var relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);
			var relationship = selectedFamilyTreePerson.get("relationship").toString();
			// A non-empty relationship is matched against positions 1 to 20 and selected when
			// found, so "長女" selects position 11. Text that matches none leaves the spinner on
			// position 0 and goes into the free-text field instead.
			if(relationship.length() != 0) {
				for(var i = 1; i < relationshipStrings.length; i++) {
					if(relationship.equals(relationshipStrings[i])){
						relationshipSpinner.setSelection(i);
						break;
					}
				}
				if(relationshipSpinner.getSelectedItemPosition() == 0) {
					var relationshipText = (EditText)findViewById(R.id.relationshipText);
					relationshipText.setText(relationship);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(progressDialog != null) {
			progressDialog.cancel();
		}
	}

	/**
	 * In add mode with own equal to "1", back opens TopActivity and closes this screen; otherwise
	 * it takes the normal back path. If own is null in add mode, the comparison throws, the catch
	 * logs it and the press has no effect.
	 */
	@Override
	public void onBackPressed() {
		try {
			if(newData == true && own.equals("1")) {
				Intent intent = new Intent(this, TopActivity.class);
				startActivity(intent);
				finish();
			}else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Add mode inflates the insert menu and edit mode the update menu. onOptionsItemSelected
     * handles menu_save and menu_delete from whichever menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        if(newData==true){
			inflater.inflate(R.menu.menu_insert, menu);
		}else {
			inflater.inflate(R.menu.menu_update, menu);
		}
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() )
        {
			case R.id.menu_save:
				if(submitButtonTapped) {
					//連続でタップされるのを防ぐため
	                break;
				}
				submitButtonTapped = true;

				var myojiKanjiText = (EditText)findViewById(R.id.myojiKanjiText);
				String myojiKanji = myojiKanjiText.getText().toString();

	            var namaeText = (EditText)findViewById(R.id.namaeText);
				String namae = namaeText.getText().toString();

				var birthYearText = (EditText)findViewById(R.id.birthYearText);
				String birthYear = birthYearText.getText().toString();
				var birthMonthText = (EditText)findViewById(R.id.birthMonthText);
				String birthMonth = birthMonthText.getText().toString();
				var birthDayText = (EditText)findViewById(R.id.birthDayText);
				String birthDay = birthDayText.getText().toString();

				var deathYearText = (EditText)findViewById(R.id.deathYearText);
				String deathYear = deathYearText.getText().toString();
				var deathMonthText = (EditText)findViewById(R.id.deathMonthText);
				String deathMonth = deathMonthText.getText().toString();
				var deathDayText = (EditText)findViewById(R.id.deathDayText);
				String deathDay = deathDayText.getText().toString();

				var unknownCheckBox = (CheckBox)findViewById(R.id.unknownCheckBox);
				var privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);

				// Each date part may be empty or must pass StringUtil.isNumber; an empty part
				// skips that check. Birth parts are checked before death parts, and the first
				// group that fails shows the error and sends nothing.
				if((!StringUtil.isNumber(birthYear) && birthYear.length() != 0) || (!StringUtil.isNumber(birthMonth) && birthMonth.length() != 0) || (!StringUtil.isNumber(birthDay) && birthDay.length() != 0)) {
					new AlertDialog.Builder(this)
					.setTitle("エラー")
					.setMessage("日付は半角数字で入力してください")
					.setNeutralButton("OK", null)
					.show();
					submitButtonTapped = false;
				}else if((!StringUtil.isNumber(deathYear) && deathYear.length() != 0) || (!StringUtil.isNumber(deathMonth) && deathMonth.length() != 0) || (!StringUtil.isNumber(deathDay) && deathDay.length() != 0)) {
					new AlertDialog.Builder(this)
					.setTitle("エラー")
					.setMessage("日付は半角数字で入力してください")
					.setNeutralButton("OK", null)
					.show();
					submitButtonTapped = false;
				}else{
					// Reset to "0" because a cancelled delete dialog leaves "1" behind, and the
					// confirmation listener reads delFlg after OK.
					delFlg = "0";
					new AlertDialog.Builder(this)
					.setTitle("入力内容を確定")
					.setMessage("この内容で保存します"+"")
					.setPositiveButton("OK", new UpdateConfirmListener())
					.setNegativeButton("キャンセル", null)
					.show();
					// The flag is cleared as soon as the dialog is shown; the request itself
					// starts only from the dialog's OK button.
					submitButtonTapped = false;
				}
				break;
			case R.id.menu_delete:
				// Delete uses the same confirmation listener; the "1" tells the update request,
				// its result message and SavedListener that this is a deletion.
				delFlg = "1";
				new AlertDialog.Builder(this)
				.setTitle("削除")
				.setMessage("人物を削除します")
				.setPositiveButton("OK", new UpdateConfirmListener())
				.setNegativeButton("キャンセル", null)
				.show();
				break;
        }
        // The menu click is still handed to the parent class, whichever item was chosen.
        return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the OK of the save or delete confirmation. It starts the insert task in add mode, or
	 * the update task in edit mode, on the thread pool; the cancel button has no listener here.
	 */
	public class UpdateConfirmListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Handler handler = new Handler();
			if(which == DialogInterface.BUTTON_POSITIVE) {
				if(newData) {
					// The task's field initializers run when it is built on the main thread, so
					// the text values are taken from the views before any background work starts.
					AsyncTask<Void, Void, Void>  insertPersonTask = new AsyncTask<Void, Void, Void>() {

						String result = "";
						EditText myojiKanjiText = (EditText)findViewById(R.id.myojiKanjiText);
						String myojiKanji = myojiKanjiText.getText().toString();
						EditText oldMyojiKanjiText = (EditText)findViewById(R.id.oldMyojiKanjiText);
						String oldMyojiKanji = oldMyojiKanjiText.getText().toString();
						EditText namaeText = (EditText)findViewById(R.id.namaeText);
						String namae = namaeText.getText().toString();
						RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
						RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
						String sex;
						EditText birthYearText = (EditText)findViewById(R.id.birthYearText);
						String birthYear = birthYearText.getText().toString();
						EditText birthMonthText = (EditText)findViewById(R.id.birthMonthText);
						String birthMonth = birthMonthText.getText().toString();
						EditText birthDayText = (EditText)findViewById(R.id.birthDayText);
						String birthDay = birthDayText.getText().toString();
						EditText deathYearText = (EditText)findViewById(R.id.deathYearText);
						String deathYear = deathYearText.getText().toString();
						EditText deathMonthText = (EditText)findViewById(R.id.deathMonthText);
						String deathMonth = deathMonthText.getText().toString();
						EditText deathDayText = (EditText)findViewById(R.id.deathDayText);
						String deathDay = deathDayText.getText().toString();
						Spinner birthCountrySpinner = (Spinner)findViewById(R.id.birthCountrySpinner);
						int birthCountrySpinnerPosition = birthCountrySpinner.getSelectedItemPosition();
						Spinner birthPrefectureSpinner = (Spinner)findViewById(R.id.birthPrefectureSpinner);
						int birthPrefectureSpinnerPosition = birthPrefectureSpinner.getSelectedItemPosition();
						EditText birthAddressText = (EditText)findViewById(R.id.birthAddressText);
						String birthAddress = birthAddressText.getText().toString();
						CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
						CheckBox adoptedCheckBox = (CheckBox)findViewById(R.id.adoptedCheckBox);
						EditText jobText = (EditText)findViewById(R.id.jobText);
						String job = jobText.getText().toString();
						EditText commentsText = (EditText)findViewById(R.id.commentsText);
						String comments = commentsText.getText().toString();
						CheckBox unknownCheckBox = (CheckBox)findViewById(R.id.unknownCheckBox);
						EditText relationshipText = (EditText)findViewById(R.id.relationshipText);
						String relationship = relationshipText.getText().toString();
						Spinner relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);
						@Override
						protected void onPreExecute() {
							//データ保存中表示
							progressDialog = MyProgressFragment.newInstance("データ保存中…");
							progressDialog.show(getFragmentManager(), "Tag");
							// Defaults are applied on the main thread before the request. An empty
							// surname becomes "不明" and a null relation becomes "". An empty
							// free-text relationship takes the spinner's entry: position 3 gives
							// "三男" and position 0 gives "".
							if(myojiKanji.length() == 0) myojiKanji = "不明";
							if(relation == null) relation = "";
							if(relationship.length() == 0) relationship = relationshipStrings[relationshipSpinner.getSelectedItemPosition()];
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// The URL is the http and serverUrl string resources plus the
								// insert path. The cookie store held in
								// SerializableCookieStore.cookieStore is attached to this client,
								// and the ClientName header is set on the request.
								String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/insertPerson.htm";
								DefaultHttpClient httpClient = new DefaultHttpClient();
								HttpPost httpPost = new HttpPost(url);
								String userAgent = "myojiAndroid";
								httpPost.setHeader("ClientName", userAgent);
								httpClient.setCookieStore(SerializableCookieStore.cookieStore);
								MultipartEntityBuilder entity = MultipartEntityBuilder.create();
								entity.addPart("myojiKanji", new StringBody(myojiKanji, Charset.forName("UTF-8")));
								entity.addPart("oldMyojiKanji", new StringBody(oldMyojiKanji, Charset.forName("UTF-8")));
								entity.addPart("namae", new StringBody(namae, Charset.forName("UTF-8")));
								if(sexRadio0.isChecked()) {
									entity.addPart("sex", new StringBody("0", Charset.forName("UTF-8")));
								}else {
									entity.addPart("sex", new StringBody("1", Charset.forName("UTF-8")));
								}
								Bitmap b = null;
								File file = null;
								File file1 = null;
								// The portrait is scaled to 240 pixels wide, with the height kept
								// in proportion by integer division, so 480x360 becomes 240x180.
								// It is written as JPEG at quality 60 to a temp file in the app's
								// files folder and attached as inputFile1. file1 keeps this file
								// because file is reused for the crest.
								if(imageChanged1) {
									int imageMaxWidth = 240;
									b = Bitmap.createScaledBitmap(bitmap1, imageMaxWidth, bitmap1.getHeight() * imageMaxWidth / bitmap1.getWidth(), false);
									file = File.createTempFile("temp", ".jpg", getFilesDir());
									file1 = file;
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									b.compress(Bitmap.CompressFormat.JPEG, 60, stream);
									OutputStream out = new FileOutputStream(file);
									out.write(stream.toByteArray(), 0, stream.toByteArray().length);
									FileBody fileBody = new FileBody(file);
									entity.addPart("inputFile1", fileBody);
									out.close();
								}

								// The crest is scaled to 200 pixels wide and drawn over a white
								// ARGB bitmap before JPEG encoding. JPEG holds no transparency, so
								// transparent pixels come out white; the result is attached as
								// inputFile3.
								if(imageChanged3) {
									int imageMaxWidth = 200;
									b = Bitmap.createScaledBitmap(bitmap3, imageMaxWidth, bitmap3.getHeight() * imageMaxWidth / bitmap3.getWidth(), false);
									file = File.createTempFile("temp", ".jpg", getFilesDir());
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									Bitmap resizeBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
									Canvas cv = new Canvas(resizeBitmap);
									int white = Color.parseColor("#ffffff");
									cv.drawColor(white);
									cv.drawBitmap(b, 0, 0, null);
									resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
									OutputStream out = new FileOutputStream(file);
									out.write(stream.toByteArray(), 0, stream.toByteArray().length);
									out.close();
									FileBody fileBody = new FileBody(file);
									entity.addPart("inputFile3", fileBody);
								}

								entity.addPart("birthYear", new StringBody(birthYear, Charset.forName("UTF-8")));
								entity.addPart("birthMonth", new StringBody(birthMonth, Charset.forName("UTF-8")));
								entity.addPart("birthDay", new StringBody(birthDay, Charset.forName("UTF-8")));
								// The era parts are always sent empty; only the Western year,
								// month and day carry the date.
								entity.addPart("birthEraJpn", new StringBody("", Charset.forName("UTF-8")));
								entity.addPart("birthYearJpn", new StringBody("", Charset.forName("UTF-8")));
								entity.addPart("deathYear", new StringBody(deathYear, Charset.forName("UTF-8")));
								entity.addPart("deathMonth", new StringBody(deathMonth, Charset.forName("UTF-8")));
								entity.addPart("deathDay", new StringBody(deathDay, Charset.forName("UTF-8")));
								entity.addPart("deathEraJpn", new StringBody("", Charset.forName("UTF-8")));
								entity.addPart("deathYearJpn", new StringBody("", Charset.forName("UTF-8")));
								// The spinner position indexes countryList directly, and the
								// "value" column is what is sent.
								Map<String,String> country = countryList.get(birthCountrySpinnerPosition);
								entity.addPart("birthCountry", new StringBody(country.get("value"), Charset.forName("UTF-8")));
								// The position is padded to two digits: 0 sends "00", 5 sends "05"
								// and 47 sends "47".
								entity.addPart("birthPrefecture", new StringBody(String.format("%1$02d", birthPrefectureSpinnerPosition), Charset.forName("UTF-8")));
								entity.addPart("birthAddress", new StringBody(birthAddress, Charset.forName("UTF-8")));
								// private and adopted are sent only when checked; an unchecked box
								// adds no part at all.
								if(privateCheckBox.isChecked()) {
									entity.addPart("private", new StringBody("1", Charset.forName("UTF-8")));
								}
								if(adoptedCheckBox.isChecked()) {
									entity.addPart("adopted", new StringBody("1", Charset.forName("UTF-8")));
								}
								entity.addPart("job", new StringBody(job, Charset.forName("UTF-8")));
								entity.addPart("comments", new StringBody(comments, Charset.forName("UTF-8")));
								entity.addPart("own", new StringBody(own, Charset.forName("UTF-8")));
								// A parent id of 0 from the intent is sent as an empty string
								// rather than "0".
								if(fatherId == 0) {
									entity.addPart("fatherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("fatherId", new StringBody(Integer.toString(fatherId), Charset.forName("UTF-8")));
								}
								if(motherId == 0) {
									entity.addPart("motherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("motherId", new StringBody(Integer.toString(motherId), Charset.forName("UTF-8")));
								}
								if(realFatherId == 0) {
									entity.addPart("realFatherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("realFatherId", new StringBody(Integer.toString(realFatherId), Charset.forName("UTF-8")));
								}
								if(realMotherId == 0) {
									entity.addPart("realMotherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("realMotherId", new StringBody(Integer.toString(realMotherId), Charset.forName("UTF-8")));
								}
								entity.addPart("relation", new StringBody(relation, Charset.forName("UTF-8")));
								entity.addPart("relationship", new StringBody(relationship, Charset.forName("UTF-8")));
								// The person the new one is attached to goes out as
								// selectedPersonId, or as an empty string when there is none.
								if(selectedFamilyTreePerson != null && selectedFamilyTreePerson.size() != 0 && selectedFamilyTreePerson.get("personId") != null) {
									entity.addPart("selectedPersonId", new StringBody(selectedFamilyTreePerson.get("personId").toString(), Charset.forName("UTF-8")));
								}else {
									entity.addPart("selectedPersonId", new StringBody("", Charset.forName("UTF-8")));
								}
								entity.addPart("newLogic", new StringBody("true", Charset.forName("UTF-8")));

								// Tree context is added only for a non-zero treeNo, matching the
								// update request.
								if(treeNo != 0) {
									entity.addPart("selectedUserId", new StringBody(Integer.toString(selectedUserId), Charset.forName("UTF-8")));
									entity.addPart("treeNo", new StringBody(Integer.toString(treeNo), Charset.forName("UTF-8")));
								}

								httpPost.setEntity(entity.build());
								HttpResponse response = httpClient.execute(httpPost);
								int status = response.getStatusLine().getStatusCode();
								// Only a 200 response fills result; any other status leaves it
								// empty, which onPostExecute treats as failure. The temp files are
								// deleted after the request, but an exception before that point
								// skips the deletes and is swallowed.
								if (status == 200) {
									HttpEntity data = response.getEntity();
									result = EntityUtils.toString(data, "UTF-8");
								}
								if(file1 != null) file1.delete();
								if(file != null) file.delete();
							} catch (Exception e) {
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void success) {
							// Failure means an empty body or exactly {"result":"fail"}. When an
							// image was part of the save, the message adds a note on the accepted
							// image formats.
							if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")){
								String message = "";
								if(imageChanged1 || imageChanged3){
									message = "画像はjpgまたはpng形式のみ使用できます。";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeEditPersonActivity.this);
								builder.setMessage("保存できませんでした。しばらくお待ちいただき、再度お試しください。"+message)
								.setNeutralButton("OK", null)
								.show();
							}else {
								// Any success body that contains "abnormal" clears normalPosition
								// before the saved dialog is shown.
								if(result.contains("abnormal")) normalPosition = false;
								AlertDialog.Builder builderDel = new AlertDialog.Builder(FamilyTreeEditPersonActivity.this);
								builderDel.setMessage("保存しました")
								.setNeutralButton("OK", new SavedListener())
								.show();
							}
							//ダイアログを閉じる
							try {
								// The progress dialog is closed after the result dialog is shown,
								// and any error while closing it is ignored.
								if(progressDialog != null) {
									progressDialog.cancel();
								}
							} catch (Exception e) {
							}
						}
					};
					// Runs on the shared thread pool rather than the default serial executor.
					insertPersonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else {
					// Same snapshot pattern as the insert task, plus the two image-delete boxes;
					// relation, own and the intent parent ids are not used.
					AsyncTask<Void, Void, Void>  updatePersonTask = new AsyncTask<Void, Void, Void>() {

						String result = "";
						EditText myojiKanjiText = (EditText)findViewById(R.id.myojiKanjiText);
						String myojiKanji = myojiKanjiText.getText().toString();
						EditText oldMyojiKanjiText = (EditText)findViewById(R.id.oldMyojiKanjiText);
						String oldMyojiKanji = oldMyojiKanjiText.getText().toString();
						EditText namaeText = (EditText)findViewById(R.id.namaeText);
						String namae = namaeText.getText().toString();
						RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
						RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
						String sex;
						EditText birthYearText = (EditText)findViewById(R.id.birthYearText);
						String birthYear = birthYearText.getText().toString();
						EditText birthMonthText = (EditText)findViewById(R.id.birthMonthText);
						String birthMonth = birthMonthText.getText().toString();
						EditText birthDayText = (EditText)findViewById(R.id.birthDayText);
						String birthDay = birthDayText.getText().toString();
						EditText deathYearText = (EditText)findViewById(R.id.deathYearText);
						String deathYear = deathYearText.getText().toString();
						EditText deathMonthText = (EditText)findViewById(R.id.deathMonthText);
						String deathMonth = deathMonthText.getText().toString();
						EditText deathDayText = (EditText)findViewById(R.id.deathDayText);
						String deathDay = deathDayText.getText().toString();
						Spinner birthCountrySpinner = (Spinner)findViewById(R.id.birthCountrySpinner);
						int birthCountrySpinnerPosition = birthCountrySpinner.getSelectedItemPosition();
						Spinner birthPrefectureSpinner = (Spinner)findViewById(R.id.birthPrefectureSpinner);
						int birthPrefectureSpinnerPosition = birthPrefectureSpinner.getSelectedItemPosition();
						EditText birthAddressText = (EditText)findViewById(R.id.birthAddressText);
						String birthAddress = birthAddressText.getText().toString();
						CheckBox delete1CheckBox = (CheckBox)findViewById(R.id.delete1CheckBox);
						CheckBox delete3CheckBox = (CheckBox)findViewById(R.id.delete3CheckBox);
						CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
						CheckBox adoptedCheckBox = (CheckBox)findViewById(R.id.adoptedCheckBox);
						EditText jobText = (EditText)findViewById(R.id.jobText);
						String job = jobText.getText().toString();
						EditText commentsText = (EditText)findViewById(R.id.commentsText);
						String comments = commentsText.getText().toString();
						EditText relationshipText = (EditText)findViewById(R.id.relationshipText);
						String relationship = relationshipText.getText().toString();
						Spinner relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);
						@Override
						protected void onPreExecute() {
							//データ保存中表示
							progressDialog = MyProgressFragment.newInstance("データ保存中…");
							progressDialog.show(getFragmentManager(), "Tag");
							// Same defaults as the insert task, except relation, which the update
							// request does not send.
							if(myojiKanji.length() == 0) myojiKanji = "不明";
							if(relationship.length() == 0) relationship = relationshipStrings[relationshipSpinner.getSelectedItemPosition()];
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Same client setup as the insert task, posting to the update
								// path.
								String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/updatePerson.htm";
								DefaultHttpClient httpClient = new DefaultHttpClient();
								HttpPost httpPost = new HttpPost(url);
								String userAgent = "myojiAndroid";
								httpPost.setHeader("ClientName", userAgent);
								httpClient.setCookieStore(SerializableCookieStore.cookieStore);
								MultipartEntityBuilder entity = MultipartEntityBuilder.create();
								entity.addPart("myojiKanji", new StringBody(myojiKanji, Charset.forName("UTF-8")));
								entity.addPart("oldMyojiKanji", new StringBody(oldMyojiKanji, Charset.forName("UTF-8")));
								entity.addPart("namae", new StringBody(namae, Charset.forName("UTF-8")));
								if(sexRadio0.isChecked()) {
									entity.addPart("sex", new StringBody("0", Charset.forName("UTF-8")));
								}else {
									entity.addPart("sex", new StringBody("1", Charset.forName("UTF-8")));
								}
								Bitmap b = null;
								File file = null;
								File file1 = null;
								// Same scaling and encoding as on insert, attached as
								// inputFileUpdate1.
								if(imageChanged1) {
									int imageMaxWidth = 240;
									b = Bitmap.createScaledBitmap(bitmap1, imageMaxWidth, bitmap1.getHeight() * imageMaxWidth / bitmap1.getWidth(), false);
									file = File.createTempFile("temp", ".jpg", getFilesDir());
									file1 = file;
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									b.compress(Bitmap.CompressFormat.JPEG, 60, stream);
									OutputStream out = new FileOutputStream(file);
									out.write(stream.toByteArray(), 0, stream.toByteArray().length);
									FileBody fileBody = new FileBody(file);
									entity.addPart("inputFileUpdate1", fileBody);
									out.close();
								}
								// The delete flag is sent whether or not a new portrait is also
								// attached.
								if(delete1CheckBox.isChecked()) {
									entity.addPart("image1Delete", new StringBody("1", Charset.forName("UTF-8")));
								}

								// Same white-backed 200-pixel crest encoding as on insert,
								// attached as inputFileUpdate3.
								if(imageChanged3) {
									int imageMaxWidth = 200;
									b = Bitmap.createScaledBitmap(bitmap3, imageMaxWidth, bitmap3.getHeight() * imageMaxWidth / bitmap3.getWidth(), false);
									file = File.createTempFile("temp", ".jpg", getFilesDir());
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									Bitmap resizeBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
									Canvas cv = new Canvas(resizeBitmap);
									int white = Color.parseColor("#ffffff");
									cv.drawColor(white);
									cv.drawBitmap(b, 0, 0, null);
									resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
									OutputStream out = new FileOutputStream(file);
									out.write(stream.toByteArray(), 0, stream.toByteArray().length);
									out.close();
									FileBody fileBody = new FileBody(file);
									entity.addPart("inputFileUpdate3", fileBody);
								}
								if(delete3CheckBox.isChecked()) {
									entity.addPart("image3Delete", new StringBody("1", Charset.forName("UTF-8")));
								}

								entity.addPart("birthYear", new StringBody(birthYear, Charset.forName("UTF-8")));
								entity.addPart("birthMonth", new StringBody(birthMonth, Charset.forName("UTF-8")));
								entity.addPart("birthDay", new StringBody(birthDay, Charset.forName("UTF-8")));
								entity.addPart("birthEraJpn", new StringBody("", Charset.forName("UTF-8")));
								entity.addPart("birthYearJpn", new StringBody("", Charset.forName("UTF-8")));
								entity.addPart("deathYear", new StringBody(deathYear, Charset.forName("UTF-8")));
								entity.addPart("deathMonth", new StringBody(deathMonth, Charset.forName("UTF-8")));
								entity.addPart("deathDay", new StringBody(deathDay, Charset.forName("UTF-8")));
								entity.addPart("deathEraJpn", new StringBody("", Charset.forName("UTF-8")));
								entity.addPart("deathYearJpn", new StringBody("", Charset.forName("UTF-8")));
								Map<String,String> country = countryList.get(birthCountrySpinnerPosition);
								entity.addPart("birthCountry", new StringBody(country.get("value"), Charset.forName("UTF-8")));
								entity.addPart("birthPrefecture", new StringBody(String.format("%1$02d", birthPrefectureSpinnerPosition), Charset.forName("UTF-8")));
								entity.addPart("birthAddress", new StringBody(birthAddress, Charset.forName("UTF-8")));
								if(privateCheckBox.isChecked()) {
									entity.addPart("private", new StringBody("1", Charset.forName("UTF-8")));
								}
								if(adoptedCheckBox.isChecked()) {
									entity.addPart("adopted", new StringBody("1", Charset.forName("UTF-8")));
								}
								entity.addPart("job", new StringBody(job, Charset.forName("UTF-8")));
								entity.addPart("comments", new StringBody(comments, Charset.forName("UTF-8")));
								// delFlg turns this request into a deletion when it is "1".
								// personId must be in the map, or the toString call throws and
								// nothing is sent.
								entity.addPart("delFlg", new StringBody(delFlg, Charset.forName("UTF-8")));
								entity.addPart("personId", new StringBody(selectedFamilyTreePerson.get("personId").toString(), Charset.forName("UTF-8")));

								// Parent ids come from the person map, and a missing key is sent
								// as an empty string.
								if(selectedFamilyTreePerson.get("fatherId") == null) {
									entity.addPart("fatherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("fatherId", new StringBody(selectedFamilyTreePerson.get("fatherId").toString(), Charset.forName("UTF-8")));
								}
								if(selectedFamilyTreePerson.get("motherId") == null) {
									entity.addPart("motherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("motherId", new StringBody(selectedFamilyTreePerson.get("motherId").toString(), Charset.forName("UTF-8")));
								}
								if(selectedFamilyTreePerson.get("realFatherId") == null) {
									entity.addPart("realFatherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("realFatherId", new StringBody(selectedFamilyTreePerson.get("realFatherId").toString(), Charset.forName("UTF-8")));
								}
								if(selectedFamilyTreePerson.get("realMotherId") == null) {
									entity.addPart("realMotherId", new StringBody("", Charset.forName("UTF-8")));
								}else {
									entity.addPart("realMotherId", new StringBody(selectedFamilyTreePerson.get("realMotherId").toString(), Charset.forName("UTF-8")));
								}
								entity.addPart("relationship", new StringBody(relationship, Charset.forName("UTF-8")));

								if(treeNo != 0) {
									entity.addPart("selectedUserId", new StringBody(Integer.toString(selectedUserId), Charset.forName("UTF-8")));
									entity.addPart("treeNo", new StringBody(Integer.toString(treeNo), Charset.forName("UTF-8")));
								}

								httpPost.setEntity(entity.build());
								HttpResponse response = httpClient.execute(httpPost);
								int status = response.getStatusLine().getStatusCode();
								if (status == 200) {
									HttpEntity data = response.getEntity();
									result = EntityUtils.toString(data, "UTF-8");
								}
								if(file1 != null) file1.delete();
								if(file != null) file.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void success) {
							// Same failure test as the insert task; on success the text depends on
							// whether delFlg marked a deletion.
							if(result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")){
								String message = "";
								if(imageChanged1 || imageChanged3){
									message = "画像はjpgまたはpng形式のみ使用できます。";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(FamilyTreeEditPersonActivity.this);
								builder.setMessage("データを更新できませんでした。しばらくお待ちいただき、再度お試しください。"+message)
								.setNeutralButton("OK", null)
								.show();
							}else {
								String message = "";
								if(delFlg.equals("1")){
									message = "人物を削除しました";
								}else{
									message = "人物を保存しました";
								}
								AlertDialog.Builder builderDel = new AlertDialog.Builder(FamilyTreeEditPersonActivity.this);
								builderDel.setMessage(message)
								.setNeutralButton("OK", new SavedListener())
								.show();
							}
							//ダイアログを閉じる
							try {
								if(progressDialog != null) {
									progressDialog.cancel();
								}
							} catch (Exception e) {
							}
						}
					};
					// Like the insert task, runs on the shared thread pool.
					updatePersonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				// Cleared as soon as a task is started, not when it finishes.
				confirmDialogTapped = false;
			}
		}
	}

	/**
	 * Handles the OK of the result dialog. After a delete or an insert it opens FamilyTreeActivity
	 * with the tree context and normalPosition; after a plain update it only closes this screen.
	 */
	public class SavedListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_NEUTRAL) {
				if(delFlg.equals("1") || newData == true) {
					Intent intent = new Intent(FamilyTreeEditPersonActivity.this, FamilyTreeActivity.class);
					// CLEAR_TOP brings an existing FamilyTreeActivity to the front and removes the
					// activities above it in its task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("loginUserId", loginUserId);
					intent.putExtra("selectedUserId", selectedUserId);
					intent.putExtra("treeNo", treeNo);
					intent.putExtra("newData", newData);
					intent.putExtra("normalPosition", normalPosition);
					startActivity(intent);
				}
				// Runs for every neutral press, so this screen closes after each successful save
				// or delete.
				finish();
			}
		}
	}

	/**
	 * Opens JoinPremiumActivity from the premium prompt's neutral button; the cancel button has no
	 * listener.
	 */
	public class JoinPremiumListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_NEUTRAL) {
				Intent intent = new Intent(FamilyTreeEditPersonActivity.this, JoinPremiumActivity.class);
				startActivity(intent);
				return;
			}
		}
	}

	/**
	 * Used both for the storage permission request and for the gallery pick; the crest search uses
	 * request code 2.
	 */
	static final int REQUEST_CODE = 1;
	/**
	 * 1 for the portrait, 3 for the crest. It is set when a picker is launched, read in
	 * onActivityResult, and keeps its last value afterwards.
	 */
	int selectedImage;
	Bitmap bitmap1 = null;
	OnClickListener image1Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without storage permission, the user is sent to the app's settings page when Android
			// says a rationale should be shown; otherwise the permission is requested. Either way
			// the picker is not opened on this tap, only on a later one once the permission is
			// held.
			if(ActivityCompat.checkSelfPermission(FamilyTreeEditPersonActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if(ActivityCompat.shouldShowRequestPermissionRationale(FamilyTreeEditPersonActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
					.setTitle("お知らせ")
					.setMessage("ストレージへのアクセスを許可してください")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:"+getPackageName()));
							startActivity(intent);
						}
					})
					.show();
				}else {
					// ストレージのアクセス許可
					ActivityCompat.requestPermissions(FamilyTreeEditPersonActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
				}
				return;
			}
			//画像選択画面を生成
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE);
			// Setting selectedImage after launching is enough, because the result is delivered
			// later on the main thread.
			selectedImage = 1;
		}
	};

	Bitmap bitmap3 = null;
	/**
	 * Each flag is set once a new bitmap has been put on screen. It makes the save tasks upload
	 * that image and adds the format note to the failure message.
	 */
	boolean imageChanged1 = false;
	boolean imageChanged3 = false;
	private SerializableCookieStore store = new SerializableCookieStore();
	OnClickListener image3Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without premium, the prompt to join replaces the crest source choice.
			if(isPremium.equals("0")) {
				new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
				.setMessage("プレミアム会員になりますと、家紋を載せることができます。こちらよりプレミアム会員登録をお願いいたします。")
				.setNeutralButton("プレミアム会員登録", new JoinPremiumListener())
				.setNegativeButton("キャンセル", null)
				.show();
				return;
			}
			// The crest can come from the gallery, through the same permission flow as the
			// portrait, or from the crest search screen, whose result arrives with request code 2.
			new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
			.setTitle("家紋を選択")
			.setMessage("家紋をどこから選びますか？")
			.setPositiveButton("カメラロールから", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(ActivityCompat.checkSelfPermission(FamilyTreeEditPersonActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						if(ActivityCompat.shouldShowRequestPermissionRationale(FamilyTreeEditPersonActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
							.setTitle("お知らせ")
							.setMessage("ストレージへのアクセスを許可してください")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.parse("package:"+getPackageName()));
									startActivity(intent);
								}
							})
							.show();
						}else {
							// ストレージのアクセス許可
							ActivityCompat.requestPermissions(FamilyTreeEditPersonActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
						}
						return;
					}
					//画像選択画面を生成
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CODE);
					selectedImage = 3;
				}
			})
			.setNeutralButton("家紋検索機能から", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        Intent intent = new Intent(FamilyTreeEditPersonActivity.this, OmamoriKamonSearchActivity.class);
	        		startActivityForResult(intent, 2);
	        		selectedImage = 3;

				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
	};

	/**
	 * Any result other than RESULT_OK, including a cancelled pick, returns at once and keeps the
	 * previous image. The slot is chosen by selectedImage, and for the crest the source is chosen
	 * by requestCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		if(resultCode != RESULT_OK) return;
   		if(selectedImage == 1) {
	   		try {
	   		 InputStream inputStream = getContentResolver().openInputStream(resultIntent.getData());
	   		bitmap1 = BitmapFactory.decodeStream(inputStream);
	   		 inputStream.close();

	   		String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
	   		// The orientation is read from the first row of a content query on the picked URI. A
	   		// null or empty cursor throws, and the catch below logs it and keeps the previous
	   		// image.
	   		Cursor cursor = getContentResolver().query(resultIntent.getData(), filePathColumn, null, null, null);
	   		cursor.moveToFirst();
	   		var imageView = (ImageView) findViewById(R.id.imageView1);
	   		// The orientation column of the query is read as an int and applied as a rotation in
	   		// degrees.
	   		int rotateAngle = cursor.getInt(0);
	   		cursor.close();
	   		Matrix matrix = new Matrix();
	   		matrix.postRotate(rotateAngle);
	   		var imageMaxWidth = 240;
	   		// Scaling happens before rotation, so the width of 240 applies to the unrotated image.
	   		// A 4000x3000 photo at 90 degrees becomes 240x180, then 180x240 on screen; the upload
	   		// scales it again to 240 wide, giving 240x320.
	   		bitmap1 = Bitmap.createScaledBitmap(bitmap1, imageMaxWidth, bitmap1.getHeight() * imageMaxWidth / bitmap1.getWidth(), false);
	   		bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);

	   		imageView.setImageBitmap(bitmap1);
	   		imageChanged1 = true;
	   		} catch (FileNotFoundException e) {
	   			e.printStackTrace();
	   		} catch (Exception e) {
	   			e.printStackTrace();
	   		}
   		}else if(selectedImage == 3){
   			// The premium check is repeated here, so a returned crest is not used without it.
   			if(isPremium.equals("0")) {
				new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
				.setMessage("家紋登録はプレミアム会員のみご利用いただけます。こちらよりプレミアム会員登録をお願いいたします。")
				.setNeutralButton("プレミアム会員登録", new JoinPremiumListener())
				.setNegativeButton("キャンセル", null)
				.show();
				return;
   			}
   			try {
   				if(requestCode == REQUEST_CODE) {
    		 		 InputStream inputStream = getContentResolver().openInputStream(resultIntent.getData());
     		  		bitmap3 = BitmapFactory.decodeStream(inputStream);
     		  		 inputStream.close();

     		  		String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
     		  		Cursor cursor = getContentResolver().query(resultIntent.getData(), filePathColumn, null, null, null);
     		  		cursor.moveToFirst();
     		  		var imageView = (ImageView) findViewById(R.id.imageView3);
     		  		int rotateAngle = cursor.getInt(0);
     		  		cursor.close();
     		  		Matrix matrix = new Matrix();
     		  		matrix.postRotate(rotateAngle);
     		  		// The gallery crest is kept 240 wide here and scaled again to 200 wide at
     		  		// upload, so 240x180 becomes 200x150.
     		  		var imageMaxWidth = 240;
     		  		bitmap3 = Bitmap.createScaledBitmap(bitmap3, imageMaxWidth, bitmap3.getHeight() * imageMaxWidth / bitmap3.getWidth(), false);
     			    bitmap3 = Bitmap.createBitmap(bitmap3, 0, 0, bitmap3.getWidth(), bitmap3.getHeight(), matrix, true);
     			    imageView.setImageBitmap(bitmap3);
     		  		imageChanged3 = true;
   				}else if(requestCode == 2) {
    		  		Bundle extras = resultIntent.getExtras();
    		  		// The search result carries an image URL in the "image" extra. That URL is
    		  		// decoded directly into bitmap3, with no scaling or rotation, on a worker
    		  		// thread, since the main thread may not use the network; the crest is shown
    		  		// on the main thread after that.
    		  		String imagePath = extras.getString("image");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// A thrown error is only logged, and leaves both the view and
							// imageChanged3 as they were.
							try {
								URL url;
								url = new URL(imagePath);
								bitmap3 = BitmapFactory.decodeStream(url.openStream());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										var imageView3 = (ImageView)findViewById(R.id.imageView3);
										imageView3.setImageBitmap(bitmap3);
										imageChanged3 = true;
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
    		  	}
   			} catch (FileNotFoundException e) {
   				e.printStackTrace();
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
   		}
			// Reached only after the portrait branch, the gallery-crest branch or the start of the
			// crest download; the download finishes later on its own thread.
			return;
	}
}
