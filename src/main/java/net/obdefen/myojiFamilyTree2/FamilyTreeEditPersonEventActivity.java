package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.GreToJpnDialog;
import net.obdefen.util.widget.MyProgressFragment;

/**
 * Keeps all form state in package-private fields that the anonymous listeners and the inner task
 * classes read and write directly.
 */
public class FamilyTreeEditPersonEventActivity extends TemplateActivity {
    String str;
    String myojiKanji = "";
    /**
     * Guards against a second tap while the checks and dialog code run; every path that sets it
     * true clears it again before returning, so it does not block later taps once a dialog is up.
     */
    boolean submitButtonTapped = false;
    boolean confirmDialogTapped = false;
    /**
     * Taken as a string extra from the intent and carried across recreation through the state
     * bundle.
     */
    String isPremium = "0";
    /**
     * The person whose event is edited; its "sex" value picks the spouse list and its "personId"
     * and "sex" values go into the request, so these keys must be present, since a missing one
     * throws in onCreate or ends in the failure dialog inside a save task.
     */
    Map selectedFamilyTreePerson;
    int loginUserId = 0;
    /**
     * selectedUserId and treeNo reach the server only when treeNo is non-zero; 0 stays the default
     * when the intent has no "treeNo" extra.
     */
    int selectedUserId;
    int treeNo = 0;
    /**
     * Event maps keyed "eventKind", "eventName", "spouseId", "eventYear", "eventMonth",
     * "eventDay", "image1", "comments" and "privateFlg"; only the element at eventIndex is read,
     * and only when newData is false.
     */
    ArrayList familyTreePersonEvent;
    /**
     * Each element is a map from spouse ID to display name; the spinner gets one row per value and
     * the save tasks map a row back by index, so each map is expected to hold exactly one entry.
     */
    ArrayList familyTreePersonMenCombo;
    ArrayList familyTreePersonWomenCombo;
    /**
     * Taken from the intent or the bundle and sent only in the update request; it stays 0 when the
     * extra is absent.
     */
    int branchNo;
    /**
     * Index into familyTreePersonEvent of the event being edited; it is not read for new data.
     */
    int eventIndex;
    /**
     * True for a new event: this selects the insert endpoint and menu_insert, hides the
     * image-delete checkbox and skips filling the form. False fills the form from the event at
     * eventIndex and saves through the update endpoint.
     */
    boolean newData;
    /**
     * Set to "1" by the delete menu item and deleteListener and to "0" by the save paths just
     * before their confirmation; the update task reads it when the user confirms, so the last
     * dialog opened decides the value.
     */
    String delFlg = "0";
    /**
     * Labels in spinner order; positions 0 to 5 pair with kind codes "01" to "06" and position 6
     * with "99", both when filling the form and when building the request.
     */
    private String[] eventStrings = {"入学", "卒業", "就職", "退職", "結婚", "離婚", "その他"};
    // 画像
    Bitmap bitmap = null;
    /**
     * Set only after a picked image was decoded, resized, rotated and shown; it makes both tasks
     * upload the bitmap and adds the image-format note to the failure message.
     */
    boolean imageChanged = false;
    /**
     * Shared by both save tasks: each task replaces it in onPreExecute and cancels the current one
     * in onPostExecute.
     */
    private MyProgressFragment progressDialog;
    /**
     * Used for the image picker intent and for the storage permission request; onActivityResult
     * checks only the result code, not this value.
     */
    static final int REQUEST_CODE = 1;
    // Cookie
    private SerializableCookieStore store = new SerializableCookieStore();

    /**
     * Reads the input state first, because the spinners and the form fill below depend on
     * selectedFamilyTreePerson, the combo lists and newData; the image and era buttons are then
     * wired the same way for new and existing events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //キーボードを常に非表示にする
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.familytree_edit_person_event);

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so this line needs an
        // action-bar theme.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));
        // Intent extras are read only on a fresh start. On recreation, the fields that the code
        // below reads are taken from the saved bundle here, because onRestoreInstanceState runs
        // only after onCreate.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            // getExtras() must be non-null here; selectedFamilyTreePerson and both combo lists are
            // required extras, because the spinner code below dereferences them.
            selectedFamilyTreePerson = (Map) getIntent().getExtras().get("selectedFamilyTreePerson");
            // Left null when absent, which works only for new data; editing reads element
            // eventIndex from this list.
            if (getIntent().getExtras().get("familyTreePersonEvent") != null) {
                familyTreePersonEvent = (ArrayList) getIntent().getExtras().get("familyTreePersonEvent");
            }
            isPremium = getIntent().getExtras().getString("isPremium");
            loginUserId = getIntent().getExtras().getInt("loginUserId");
            // Optional extras: without them treeNo and selectedUserId keep 0, and a zero treeNo
            // later keeps both out of the request.
            if (getIntent().getExtras().containsKey("treeNo")) {
                treeNo = getIntent().getExtras().getInt("treeNo");
            }
            if (getIntent().getExtras().containsKey("selectedUserId")) {
                selectedUserId = getIntent().getExtras().getInt("selectedUserId");
            }
            familyTreePersonMenCombo = (ArrayList) getIntent().getExtras().get("familyTreePersonMenCombo");
            familyTreePersonWomenCombo = (ArrayList) getIntent().getExtras().get("familyTreePersonWomenCombo");
            // getInt would also give 0 for a missing key; the null check leaves the field
            // untouched in that case.
            if (getIntent().getExtras().get("branchNo") != null) {
                branchNo = getIntent().getExtras().getInt("branchNo");
            }
            if (getIntent().getExtras().get("eventIndex") != null) {
                eventIndex = getIntent().getExtras().getInt("eventIndex");
            }
            if (getIntent().getExtras().get("newData") != null) {
                newData = getIntent().getExtras().getBoolean("newData");
            }
        } else {
            str = "";
            // The cast requires the saved map to be a HashMap, which matches what
            // onSaveInstanceState stores.
            selectedFamilyTreePerson = (HashMap) savedInstanceState.getSerializable("selectedFamilyTreePerson");
            familyTreePersonEvent = (ArrayList) savedInstanceState.getSerializable("familyTreePersonEvent");
            familyTreePersonMenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonMenCombo");
            familyTreePersonWomenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonWomenCombo");
            // branchNo and the other remaining fields are not read here; onRestoreInstanceState
            // sets them after onCreate has returned.
            eventIndex = savedInstanceState.getInt("eventIndex");
            newData = savedInstanceState.getBoolean("newData");
        }

        // スピナーにAdapter設定
        Spinner spinnerKind = (Spinner) findViewById(R.id.eventKindSpinner);
        // The selected position, not the label text, is what the save tasks turn into a kind code.
        ArrayAdapter adapterEventKind = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, eventStrings);
        adapterEventKind.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKind.setAdapter(adapterEventKind);
        // 配偶者スピナー
        Spinner spinnerSpouse = (Spinner) findViewById(R.id.spouseSpinner);
        // A person whose "sex" is "0" gets the women list as spouse choices and any other value
        // gets the men list; the spouse lookup below and in the save tasks must use the same list.
        if (selectedFamilyTreePerson.get("sex").equals("0")) {
            ArrayList arrayWomenPersonList = new ArrayList();
            // The blank first row means no spouse and shifts every candidate by one, so combo
            // element i appears at spinner position i + 1.
            arrayWomenPersonList.add(" ");
            for (int i = 0; i < familyTreePersonWomenCombo.size(); i++) {
                // All values of each map are appended in order, so a map with more than one entry
                // would add extra rows and break the i + 1 pairing.
                for (Object value : ((Map<String, String>) familyTreePersonWomenCombo.get(i)).values()) {
                    arrayWomenPersonList.add(value.toString());
                }
            }
            ArrayAdapter spinnerWomenPersonAdapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, arrayWomenPersonList.toArray(new String[0]));
            spinnerWomenPersonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSpouse.setAdapter(spinnerWomenPersonAdapter);
        } else {
            ArrayList arrayMenPersonList = new ArrayList();
            arrayMenPersonList.add(" ");
            for (int i = 0; i < familyTreePersonMenCombo.size(); i++) {
                for (Object value : ((Map<String, String>) familyTreePersonMenCombo.get(i)).values()) {
                    arrayMenPersonList.add(value.toString());
                }
            }
            ArrayAdapter spinnerManPersonAdapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, arrayMenPersonList.toArray(new String[0]));
            spinnerManPersonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSpouse.setAdapter(spinnerManPersonAdapter);

        }
        // Existing event: the form is filled from its map, and every key read below must be
        // present, since toString on a missing value throws and stops onCreate.
        if (!newData) {
            // eventIndex must be a valid index into familyTreePersonEvent.
            final Map columnData = (Map) familyTreePersonEvent.get(eventIndex);
            // Maps the stored kind code to a spinner position, e.g. "05" selects position 4; a
            // code not listed leaves the spinner at position 0, which a save would then send as
            // "01".
            if (columnData.get("eventKind").toString().equals("01")) {
                spinnerKind.setSelection(0);
            } else if (columnData.get("eventKind").toString().equals("02")) {
                spinnerKind.setSelection(1);
            } else if (columnData.get("eventKind").toString().equals("03")) {
                spinnerKind.setSelection(2);
            } else if (columnData.get("eventKind").toString().equals("04")) {
                spinnerKind.setSelection(3);
            } else if (columnData.get("eventKind").toString().equals("05")) {
                spinnerKind.setSelection(4);
            } else if (columnData.get("eventKind").toString().equals("06")) {
                spinnerKind.setSelection(5);
            } else if (columnData.get("eventKind").toString().equals("99")) {
                spinnerKind.setSelection(6);
            }

            EditText eventNameText = (EditText) findViewById(R.id.eventNameText);
            eventNameText.setText(columnData.get("eventName").toString());
            // A null or empty spouseId leaves the blank row selected.
            if (columnData.get("spouseId") != null && columnData.get("spouseId").toString().length() != 0) {
                if (selectedFamilyTreePerson.get("sex").equals("0")) {
                    for (int i = 0; i < familyTreePersonWomenCombo.size(); i++) {
                        // The spouse ID is looked up among each map's keys: if element 2 holds it,
                        // the spinner moves to position 3; if several elements hold it, the last
                        // match wins, and if none does, the blank row stays.
                        if (((Map) familyTreePersonWomenCombo.get(i)).keySet().contains(columnData.get("spouseId").toString())) {
                            spinnerSpouse.setSelection(i + 1);
                        }
                    }
                } else {
                    for (int i = 0; i < familyTreePersonMenCombo.size(); i++) {
                        if (((Map) familyTreePersonMenCombo.get(i)).keySet().contains(columnData.get("spouseId").toString())) {
                            spinnerSpouse.setSelection(i + 1);
                        }
                    }
                }
            }
            // Date parts are shown as stored; saving later requires all three to be non-empty and
            // numeric.
            EditText eventYearText = (EditText) findViewById(R.id.eventYearText);
            eventYearText.setText(columnData.get("eventYear").toString());
            EditText eventMonthText = (EditText) findViewById(R.id.eventMonthText);
            eventMonthText.setText(columnData.get("eventMonth").toString());
            EditText eventDayText = (EditText) findViewById(R.id.eventDayText);
            eventDayText.setText(columnData.get("eventDay").toString());
            // 画像
            if (columnData.get("image1") != null && columnData.get("image1").toString().length() != 0) {
                try {
                    String http = getText(R.string.http).toString();
                    String serverUrl = getText(R.string.serverUrl).toString();
                    String uploadImages = "/familyTree/uploadImages/";
                    String imageUrlPart = http + serverUrl + uploadImages;
                    // For an image1 value of "a.jpg" the URL is the http and serverUrl strings
                    // followed by "/familyTree/uploadImages/a.jpg".
                    String imageUrl = imageUrlPart + columnData.get("image1").toString();
                    UrlImageView image1UrlImageView = (UrlImageView) findViewById(R.id.event1ImageView);
                    image1UrlImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Any exception while building the URL or starting the load is ignored, and
                    // the view stays as laid out.
                    image1UrlImageView.setImageUrl(imageUrl);
                } catch (Exception e) {
                }
            } else {
                // The same view id is treated as a plain ImageView here, and the placeholder is
                // limited through setMaxHeight(30).
                ImageView image1UrlImageView = (ImageView) findViewById(R.id.event1ImageView);
                image1UrlImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image1UrlImageView.setMaxHeight(30);
                image1UrlImageView.setImageResource(R.drawable.noimage);
            }
            // コメント
            EditText commentsText = (EditText) findViewById(R.id.commentsText);
            commentsText.setText(columnData.get("comments").toString());
            // 記録を非表示にする。
            CheckBox privateCheckBox = (CheckBox) findViewById(R.id.privateCheckBox);
            // Only "1" ticks the box; any other value leaves it in its layout default.
            if (columnData.get("privateFlg").toString().equals("1")) {
                privateCheckBox.setChecked(true);
            }

        }
        // The picked bitmap replaces whatever preview was loaded above, for both new and existing
        // events.
        Button image1Button = (Button) findViewById(R.id.image1Button);
        image1Button.setOnClickListener(imageListener);

        // 和暦入力
        findViewById(R.id.eventJpnYearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The era dialog is prefilled from the three date boxes and writes back to them
                // only through its OK button; the request never sends era values of its own.
                final GreToJpnDialog greToJpnDialog = new GreToJpnDialog(
                        FamilyTreeEditPersonEventActivity.this);
                greToJpnDialog.setTitle("和暦入力");
                final EditText eventYearText = (EditText) findViewById(R.id.eventYearText);
                final EditText eventMonthText = (EditText) findViewById(R.id.eventMonthText);
                final EditText eventDayText = (EditText) findViewById(R.id.eventDayText);
                greToJpnDialog.show();
                greToJpnDialog.setDate(eventYearText.getText().toString(),
                        eventMonthText.getText().toString(),
                        eventDayText.getText().toString());

                // The three EditTexts were captured as finals above so that this inner listener
                // can write the converted year, month and day back before dismissing.
                greToJpnDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventYearText.setText(greToJpnDialog.getYear());
                        eventMonthText.setText(greToJpnDialog.getMonth());
                        eventDayText.setText(greToJpnDialog.getDay());
                        greToJpnDialog.dismiss();
                    }
                });

            }
        });

        // 新規作成の場合は画像削除チェックボックスを隠す
        if (newData) {
            // INVISIBLE rather than GONE keeps the layout spacing; the insert task never reads
            // this checkbox.
            CheckBox deleteCheckBox = (CheckBox) findViewById(R.id.deleteCheckBox);
            deleteCheckBox.setVisibility(View.INVISIBLE);
        }
        getActionBar().setTitle("イベント");
    }

    /**
     * 変数を一時保存する。
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // 上の宣言で保存された値をリスナーを通して保存。
        if (selectedFamilyTreePerson != null)
            savedInstanceState.putSerializable("selectedFamilyTreePerson", (HashMap) selectedFamilyTreePerson);
        // Null fields are skipped, so the bundle holds no entry for them and
        // onRestoreInstanceState reads null back for those keys.
        if (isPremium != null)
            savedInstanceState.putString("isPremium", isPremium);
        // Primitive fields are always written, so a restore gets their last values even when the
        // intent never set them.
        savedInstanceState.putInt("loginUserId", loginUserId);
        savedInstanceState.putInt("selectedUserId", selectedUserId);
        savedInstanceState.putInt("treeNo", treeNo);
        if (familyTreePersonMenCombo != null)
            savedInstanceState.putSerializable("familyTreePersonMenCombo", familyTreePersonMenCombo);
        if (familyTreePersonWomenCombo != null)
            savedInstanceState.putSerializable("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
        // The event list saved here is read back in the recreation branch of onCreate, not in
        // onRestoreInstanceState.
        if (familyTreePersonEvent != null)
            savedInstanceState.putSerializable("familyTreePersonEvent", familyTreePersonEvent);
        savedInstanceState.putInt("branchNo", branchNo);
        savedInstanceState.putInt("eventIndex", eventIndex);
        savedInstanceState.putBoolean("newData", newData);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * 一時保存された未設定変数を代入する。
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so values assigned here do not reach the spinners or the form
        // already built; they are used by later save requests.
        super.onRestoreInstanceState(savedInstanceState);
        // 上の宣言で保存された値をリスナーを通して取り出して代入
        selectedFamilyTreePerson = (HashMap) savedInstanceState.getSerializable("selectedFamilyTreePerson");
        // Reads null when onSaveInstanceState skipped a null isPremium.
        isPremium = savedInstanceState.getString("isPremium");

        loginUserId = savedInstanceState.getInt("loginUserId");
        selectedUserId = savedInstanceState.getInt("selectedUserId");
        treeNo = savedInstanceState.getInt("treeNo");
        familyTreePersonMenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonMenCombo");
        familyTreePersonWomenCombo = (ArrayList) savedInstanceState.getSerializable("familyTreePersonWomenCombo");
        branchNo = savedInstanceState.getInt("branchNo");
        eventIndex = savedInstanceState.getInt("eventIndex");
        newData = savedInstanceState.getBoolean("newData");
    }

    /**
     * newData picks the menu resource, menu_insert for a new event and menu_update for an existing
     * one; onOptionsItemSelected handles the ids menu_save and menu_delete.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // アクションバーのメニュー要素にアイテムを追加（addではなくinflate）
        MenuInflater inflater = getMenuInflater();
        if (newData) {
            inflater.inflate(R.menu.menu_insert, menu);
        } else {
            inflater.inflate(R.menu.menu_update, menu);
        }
        return true;

    }

    /**
     * Save runs the date checks and opens the save confirmation, while delete opens its
     * confirmation without checks; in both cases the request starts only in UpdateConfirmListener
     * when the positive button is pressed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_save) {
            if (!submitButtonTapped) {
                submitButtonTapped = true;
                String eventYearText = ((EditText) findViewById(R.id.eventYearText)).getText().toString();
                String eventMonthText = ((EditText) findViewById(R.id.eventMonthText)).getText().toString();
                String eventDayText = ((EditText) findViewById(R.id.eventDayText)).getText().toString();
                // Any empty date part shows one combined message; e.g. year "2001", month "" and
                // day "5" stop here.
                if (eventYearText.length() == 0 || eventMonthText.length() == 0 || eventDayText.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("お知らせ")
                            .setMessage("日付は必須です")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else if (!StringUtil.isNumber(eventYearText) || !StringUtil.isNumber(eventMonthText) || !StringUtil.isNumber(eventDayText)) {
                    // StringUtil.isNumber is applied to each part separately, and one failing part
                    // is enough to stop the save.
                    new AlertDialog.Builder(this)
                            .setTitle("お知らせ")
                            .setMessage("日付は半角数字で入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else {
                    // delFlg is reset before a save is confirmed, so an earlier delete dialog that
                    // was cancelled cannot turn this save into a delete.
                    delFlg = "0";
                    new AlertDialog.Builder(this)
                            .setTitle("入力内容を確定")
                            .setMessage("この内容で保存します")
                            .setPositiveButton("OK", new UpdateConfirmListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    // Cleared right after show(), which returns at once; the confirmation dialog
                    // itself decides whether the save goes ahead.
                    submitButtonTapped = false;
                }
            }
        } else if (itemId == R.id.menu_delete) {
            // No submitButtonTapped guard or date checks on this path; delFlg "1" is sent only by
            // the update task, which also adds a spouseId part for it.
            delFlg = "1";
            new AlertDialog.Builder(this)
                    .setTitle("削除")
                    .setMessage("イベントを削除します")
                    .setPositiveButton("はい", new UpdateConfirmListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
        // Returns the superclass result so that other menu items keep their default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same checks as the save menu item, but one field at a time: emptiness for year, month and
     * day, then the numeric check in the same order, each with its own message, and the first
     * failing check wins.
     */
    OnClickListener editListener = new OnClickListener() {
        public void onClick(View v) {
            if (submitButtonTapped == false) {
                submitButtonTapped = true;
                String eventYearText = ((EditText) findViewById(R.id.eventYearText)).getText().toString();
                String eventMonthText = ((EditText) findViewById(R.id.eventMonthText)).getText().toString();
                String eventDayText = ((EditText) findViewById(R.id.eventDayText)).getText().toString();
                if (eventYearText.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("年は必須です")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else if (eventMonthText.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("月は必須です")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else if (eventDayText.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("日は必須です")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else if (!StringUtil.isNumber(eventYearText)) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("年月日は半角数字で入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else if (!StringUtil.isNumber(eventMonthText)) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("年月日は半角数字で入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else if (!StringUtil.isNumber(eventDayText)) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("年月日は半角数字で入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;
                } else {
                    // As in the menu path, delFlg goes back to "0" before the confirmation and the
                    // flag is cleared once the dialog is up.
                    delFlg = "0";
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("入力内容を確定")
                            .setMessage("この内容で保存します")
                            .setPositiveButton("はい", new UpdateConfirmListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    submitButtonTapped = false;
                }
            }
        }
    };

    /**
     * Sets delFlg to "1" and asks for confirmation; confirming runs the same UpdateConfirmListener
     * as saving.
     */
    OnClickListener deleteListener = new OnClickListener() {
        public void onClick(View v) {
            if (submitButtonTapped == false) {
                submitButtonTapped = true;
                delFlg = "1";
                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                        .setTitle("削除")
                        .setMessage("人物を削除します")
                        .setPositiveButton("はい", new UpdateConfirmListener())
                        .setNegativeButton("キャンセル", null)
                        .show();
                submitButtonTapped = false;
            }
        }
    };

    /**
     * Opens the system image picker when storage read permission is granted; otherwise it either
     * explains and links to the app's settings page or asks for the permission, and the user must
     * tap again afterwards to reach the picker.
     */
    OnClickListener imageListener = new OnClickListener() {
        public void onClick(View v) {
            if (ActivityCompat.checkSelfPermission(
                    FamilyTreeEditPersonEventActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, REQUEST_CODE);
            } else {
                // When shouldShowRequestPermissionRationale is true, the OK button of this dialog
                // opens the app details screen instead of asking for the permission again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        FamilyTreeEditPersonEventActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE
                )) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //アプリの詳細画面を開く
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings
                                            .ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The "package:" URI with this app's package name selects
                                    // which app's details screen opens.
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    //パーミッションの許可を求める
                    ActivityCompat.requestPermissions(
                            FamilyTreeEditPersonEventActivity.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                }
            }
        }
    };

    /**
     * Handles the picker result by decoding the chosen image, resizing it to 240 pixels wide,
     * rotating it by its stored orientation and showing it in the preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 画像の選択
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            try {
                // A RESULT_OK with a null intent throws here and lands in the catch, so nothing on
                // screen changes.
                uri = intent.getData();
                InputStream inputStream = getContentResolver().openInputStream(uri);
                // The full-size decode sits in bitmap until the resize below replaces it;
                // decodeStream returns null for data it cannot decode, and the resize step then
                // throws into the catch.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // 回転角の取得
                ContentResolver cr = getContentResolver();
                // The picked image's orientation column is read as an integer and used as the
                // rotation angle in degrees applied after resizing.
                String[] columns = {MediaStore.Images.Media.ORIENTATION};
                // The query reuses the picked URI; a null cursor or an empty result throws and
                // ends in the catch with no change to the preview.
                Cursor cursor = cr.query(intent.getData(), columns, null, null, null);
                cursor.moveToFirst();
                ImageView imageView = ((ImageView) findViewById(R.id.event1ImageView));
                int direction = cursor.getInt(0);
                cursor.close();
                Matrix matrix = new Matrix();
                // postRotate turns the image by that many degrees, and 0 leaves it as it is.
                matrix.postRotate(direction);
                // 幅240にリサイズ
                int width = 240;
                // Height keeps the aspect ratio with integer division: 1200×900 becomes 240×180
                // and 900×1200 becomes 240×320; scaling happens before rotation, so the width of
                // 240 applies to the stored, unrotated image.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), false);
                // Rotating after scaling: a 240×180 bitmap turned by 90 degrees becomes 180×240,
                // which the save task later rescales to 240×320.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
                // Reached only when every step above succeeded; any earlier failure leaves this
                // flag and the preview as they were.
                imageChanged = true;
            } catch (FileNotFoundException e) {
                // Both catches only print the stack trace, so the user sees no message.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Positive button of every save or delete confirmation: it starts the insert task when newData
     * is true and the update task otherwise; the negative buttons pass null, so cancelling does
     * nothing.
     */
    public class UpdateConfirmListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (newData) {
                    ////////////////////
                    /// 新規作成     ///
                    //////////////////////
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        // result stays "" unless a 200 response body is read, and onPostExecute
                        // treats "" as a failure.
                        String result = "";
                        Spinner eventKindSpinner = (Spinner) findViewById(R.id.eventKindSpinner);
                        // These field initializers run when the task object is created on the UI
                        // thread, so the spinner positions and texts are a snapshot of the form at
                        // confirmation time and later edits do not reach the request.
                        int eventKindPosition = eventKindSpinner.getSelectedItemPosition();
                        EditText eventNameText = (EditText) findViewById(R.id.eventNameText);
                        String eventName = eventNameText.getText().toString();
                        Spinner spouseSpinner = (Spinner) findViewById(R.id.spouseSpinner);
                        String spouse = "";
                        int spousePosition = spouseSpinner.getSelectedItemPosition();
                        EditText eventYearText = (EditText) findViewById(R.id.eventYearText);
                        String eventYear = eventYearText.getText().toString();
                        EditText eventMonthText = (EditText) findViewById(R.id.eventMonthText);
                        String eventMonth = eventMonthText.getText().toString();
                        EditText eventDayText = (EditText) findViewById(R.id.eventDayText);
                        String eventDay = eventDayText.getText().toString();
                        CheckBox privateCheckBox = (CheckBox) findViewById(R.id.privateCheckBox);
                        EditText commentsText = (EditText) findViewById(R.id.commentsText);
                        String comments = commentsText.getText().toString();

                        // Shows the progress fragment under the tag "Tag" before the background
                        // work starts.
                        protected void onPreExecute() {
                            // ProgressDialog開始
                            progressDialog = MyProgressFragment.newInstance("データ保存中…");
                            progressDialog.show(getFragmentManager(), "Tag");
                        }

                        // Builds and sends the multipart insert request; any exception is
                        // swallowed, which leaves result empty and makes onPostExecute show the
                        // failure dialog.
                        protected Void doInBackground(Void... params) {

                            try {
                                String http = getText(R.string.http).toString();
                                String serverUrl = getText(R.string.serverUrl).toString();
                                String familyTreePath = "/familyTree/insertPersonEvent.htm";
                                // URL
                                String urlString = http + serverUrl + familyTreePath;
                                // A new client is made for each request; session cookies come from
                                // the static store on SerializableCookieStore.
                                DefaultHttpClient httpClient = new DefaultHttpClient();
                                HttpPost httpPost = new HttpPost(urlString);
                                // Header
                                httpPost.setHeader("ClientName", "myojiAndroid");
                                // Cookie
                                httpClient.setCookieStore(SerializableCookieStore.cookieStore);
                                // コンテント、パラメータ設定
                                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                                // Position to kind code: 0 gives "01" and so on up to 5 giving
                                // "06"; position 6 or any other value gives "99".
                                if (eventKindPosition == 0) {
                                    entity.addPart("eventKind", new StringBody("01", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 1) {
                                    entity.addPart("eventKind", new StringBody("02", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 2) {
                                    entity.addPart("eventKind", new StringBody("03", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 3) {
                                    entity.addPart("eventKind", new StringBody("04", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 4) {
                                    entity.addPart("eventKind", new StringBody("05", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 5) {
                                    entity.addPart("eventKind", new StringBody("06", Charset.forName("UTF-8")));
                                } else {
                                    entity.addPart("eventKind", new StringBody("99", Charset.forName("UTF-8")));
                                }
                                entity.addPart("eventName", new StringBody(eventName, Charset.forName("UTF-8")));
                                // Only positions 4 and 5, the kinds under the spouse comment,
                                // carry a spouse; every other kind sends an empty spouse part.
                                if (eventKindPosition == 4 || eventKindPosition == 5) {
                                    // 結婚、離婚の場合
                                    if (spousePosition == 0) {
                                        spouse = "";
                                    } else {
                                        // Position p maps back to combo element p - 1 because of
                                        // the blank first row, e.g. position 3 reads element 2;
                                        // the loop keeps the last key, which is the only one when
                                        // each map holds one entry.
                                        if (selectedFamilyTreePerson.get("sex").toString().equals("1")) {
                                            for (Object key : ((Map) familyTreePersonMenCombo.get(spousePosition - 1)).keySet()) {
                                                spouse = key.toString();
                                            }
                                        } else {
                                            for (Object key : ((Map) familyTreePersonWomenCombo.get(spousePosition - 1)).keySet()) {
                                                spouse = key.toString();
                                            }
                                        }
                                    }
                                }
                                // spouse is "" unless a spouse-carrying kind and a non-blank
                                // spouse row were chosen.
                                entity.addPart("spouse", new StringBody(spouse));
                                entity.addPart("eventYear", new StringBody(eventYear, Charset.forName("UTF-8")));
                                entity.addPart("eventMonth", new StringBody(eventMonth, Charset.forName("UTF-8")));
                                entity.addPart("eventDay", new StringBody(eventDay, Charset.forName("UTF-8")));
                                // The era parts are always sent empty; the era dialog converts
                                // only into the three Gregorian boxes.
                                entity.addPart("eventEraJpn", new StringBody("", Charset.forName("UTF-8")));
                                entity.addPart("eventYearJpn", new StringBody("", Charset.forName("UTF-8")));
                                // 画像
                                File temp = null;
                                // The upload happens only when a new image was picked; otherwise
                                // no file part is added.
                                if (imageChanged) {
                                    // The bitmap is already 240 wide from onActivityResult unless
                                    // rotation swapped its sides; rescaling brings it back to that
                                    // width, e.g. 180×240 becomes 240×320.
                                    Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), false);
                                    // The temp file sits in the app's private files directory and
                                    // is deleted after the response has been read; FileBody reads
                                    // it when the entity is written out.
                                    temp = File.createTempFile("temp", ".jpg", getFilesDir());
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    // The JPEG at quality 60 is encoded into memory first and then
                                    // written to the temp file in one call.
                                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                                    FileOutputStream out = new FileOutputStream(temp);
                                    out.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
                                    out.close();
                                    entity.addPart("inputFileEvent1", new FileBody(temp));
                                }
                                // 記録を非表示にする。
                                if (privateCheckBox.isChecked()) {
                                    // The private part is added only when the box is checked; an
                                    // unchecked box sends nothing for it.
                                    entity.addPart("private", new StringBody("1", Charset.forName("UTF-8")));
                                }
                                entity.addPart("comments", new StringBody(comments, Charset.forName("UTF-8")));
                                entity.addPart("personId", new StringBody(selectedFamilyTreePerson.get("personId").toString(), Charset.forName("UTF-8")));
                                entity.addPart("sex", new StringBody(selectedFamilyTreePerson.get("sex").toString(), Charset.forName("UTF-8")));
                                // selectedUserId and treeNo go with the request only when treeNo
                                // is non-zero.
                                if (treeNo != 0) {
                                    entity.addPart("selectedUserId", new StringBody(Integer.toString(selectedUserId), Charset.forName("UTF-8")));
                                    entity.addPart("treeNo", new StringBody(Integer.toString(treeNo), Charset.forName("UTF-8")));
                                }
                                httpPost.setEntity(entity.build());
                                // リクエスト
                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                int status = httpResponse.getStatusLine().getStatusCode();
                                // Only a 200 status reads the body; any other status leaves result
                                // "" and ends as a failure.
                                if (status == 200) {
                                    HttpEntity responseEntity = httpResponse.getEntity();
                                    result = EntityUtils.toString(responseEntity, "UTF-8");
                                }
                                // Shuts down this request's connection manager before the temp
                                // file is removed.
                                httpClient.getConnectionManager().shutdown();
                                if (temp != null) temp.delete();
                            } catch (Exception e) {
                            }

                            // The outcome travels in the result field, not in the return value.
                            return null;
                        }

                        protected void onPostExecute(Void param) {
                            // Failure means no body, an empty body or exactly {"result":"fail"},
                            // and any other body counts as success; with a newly picked image the
                            // failure message adds a note on the allowed formats.
                            if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                                String pictureNote = "";
                                if (imageChanged) {
                                    pictureNote = "画像はjpgまたはpng形式のみ使用できます。";
                                }
                                // エラーメッセージ
                                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                                        .setMessage("保存できませんでした。しばらくお待ちいただき、再度お試しください。" + pictureNote)
                                        .setNeutralButton("OK", null)
                                        .show();
                            } else {
                                // 保存完了メッセージ
                                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                                        .setMessage("保存しました")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }
                            // プログレスダイアログを終了
                            try {
                                // Cancelling is wrapped in try so that an exception from it does
                                // not escape onPostExecute.
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                            } catch (Exception e) {
                            }
                        }
                    };
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of queueing on the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    /////////////////
                    // 編集        ///
                    //////////////////
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        // Same snapshot fields as the insert task, plus the image-delete checkbox.
                        String result = "";
                        Spinner eventKindSpinner = (Spinner) findViewById(R.id.eventKindSpinner);
                        int eventKindPosition = eventKindSpinner.getSelectedItemPosition();
                        EditText eventNameText = (EditText) findViewById(R.id.eventNameText);
                        String eventName = eventNameText.getText().toString();
                        Spinner spouseSpinner = (Spinner) findViewById(R.id.spouseSpinner);
                        String spouse = "";
                        int spousePosition = spouseSpinner.getSelectedItemPosition();
                        EditText eventYearText = (EditText) findViewById(R.id.eventYearText);
                        String eventYear = eventYearText.getText().toString();
                        EditText eventMonthText = (EditText) findViewById(R.id.eventMonthText);
                        String eventMonth = eventMonthText.getText().toString();
                        EditText eventDayText = (EditText) findViewById(R.id.eventDayText);
                        String eventDay = eventDayText.getText().toString();
                        CheckBox privateCheckBox = (CheckBox) findViewById(R.id.privateCheckBox);
                        CheckBox deleteCheckBox = (CheckBox) findViewById(R.id.deleteCheckBox);
                        EditText commentsText = (EditText) findViewById(R.id.commentsText);
                        String comments = commentsText.getText().toString();

                        protected void onPreExecute() {
                            // ProgressDialog開始
                            progressDialog = MyProgressFragment.newInstance("データ保存中…");
                            progressDialog.show(getFragmentManager(), "Tag");
                        }

                        protected Void doInBackground(Void... params) {

                            try {
                                String http = getText(R.string.http).toString();
                                String serverUrl = getText(R.string.serverUrl).toString();
                                // The update request differs from the insert in its endpoint and
                                // file part name, and it adds the image1Delete, branchNo, delFlg
                                // and spouseId parts.
                                String familyTreePath = "/familyTree/updatePersonEvent.htm";
                                // URL
                                String urlString = http + serverUrl + familyTreePath;
                                DefaultHttpClient httpClient = new DefaultHttpClient();
                                HttpPost httpPost = new HttpPost(urlString);
                                // Header
                                httpPost.setHeader("ClientName", "myojiAndroid");
                                // Cookie
                                httpClient.setCookieStore(SerializableCookieStore.cookieStore);
                                // コンテント、パラメータ設定
                                MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                                // Same position-to-code mapping as the insert task; both must stay
                                // in step with eventStrings and with the lookup in onCreate.
                                if (eventKindPosition == 0) {
                                    entity.addPart("eventKind", new StringBody("01", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 1) {
                                    entity.addPart("eventKind", new StringBody("02", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 2) {
                                    entity.addPart("eventKind", new StringBody("03", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 3) {
                                    entity.addPart("eventKind", new StringBody("04", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 4) {
                                    entity.addPart("eventKind", new StringBody("05", Charset.forName("UTF-8")));
                                } else if (eventKindPosition == 5) {
                                    entity.addPart("eventKind", new StringBody("06", Charset.forName("UTF-8")));
                                } else {
                                    entity.addPart("eventKind", new StringBody("99", Charset.forName("UTF-8")));
                                }
                                entity.addPart("eventName", new StringBody(eventName, Charset.forName("UTF-8")));
                                // Same spouse rule as the insert task; spouse is computed before
                                // delFlg is checked, so a delete request reuses it as spouseId.
                                if (eventKindPosition == 4 || eventKindPosition == 5) {
                                    // 結婚、離婚の場合
                                    if (spousePosition == 0) {
                                        spouse = "";
                                    } else {
                                        if (selectedFamilyTreePerson.get("sex").toString().equals("1")) {
                                            for (Object key : ((Map) familyTreePersonMenCombo.get(spousePosition - 1)).keySet()) {
                                                spouse = key.toString();
                                            }
                                        } else {
                                            for (Object key : ((Map) familyTreePersonWomenCombo.get(spousePosition - 1)).keySet()) {
                                                spouse = key.toString();
                                            }
                                        }
                                    }
                                }
                                entity.addPart("spouse", new StringBody(spouse, Charset.forName("UTF-8")));
                                entity.addPart("eventYear", new StringBody(eventYear, Charset.forName("UTF-8")));
                                entity.addPart("eventMonth", new StringBody(eventMonth, Charset.forName("UTF-8")));
                                entity.addPart("eventDay", new StringBody(eventDay, Charset.forName("UTF-8")));
                                entity.addPart("eventEraJpn", new StringBody("", Charset.forName("UTF-8")));
                                entity.addPart("eventYearJpn", new StringBody("", Charset.forName("UTF-8")));
                                // 画像
                                File temp = null;
                                if (imageChanged) {
                                    Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), false);
                                    temp = File.createTempFile("temp", ".jpg", getFilesDir());
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                                    FileOutputStream out = new FileOutputStream(temp);
                                    out.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
                                    out.close();
                                    // The file part name here differs from the insert request's.
                                    entity.addPart("inputFileUpdateEvent1", new FileBody(temp));
                                }
                                // A new picked image and the delete checkbox can both be sent in
                                // one request, since the code does not make them exclusive.
                                if (deleteCheckBox.isChecked()) {
                                    entity.addPart("image1Delete", new StringBody("1", Charset.forName("UTF-8")));
                                }
                                // 記録を非表示にする。
                                if (privateCheckBox.isChecked()) {
                                    entity.addPart("private", new StringBody("1", Charset.forName("UTF-8")));
                                }
                                entity.addPart("comments", new StringBody(comments, Charset.forName("UTF-8")));
                                entity.addPart("personId", new StringBody(selectedFamilyTreePerson.get("personId").toString(), Charset.forName("UTF-8")));
                                entity.addPart("sex", new StringBody(selectedFamilyTreePerson.get("sex").toString(), Charset.forName("UTF-8")));
                                // branchNo is the value from the intent or the bundle; delFlg is
                                // "1" after a delete confirmation and "0" after a save.
                                entity.addPart("branchNo", new StringBody(Integer.toString(branchNo), Charset.forName("UTF-8")));
                                entity.addPart("delFlg", new StringBody(delFlg, Charset.forName("UTF-8")));
                                // spouseId is added only on delete and equals spouse, which is
                                // empty unless the spinner shows a spouse-carrying kind with a
                                // spouse row selected.
                                if (delFlg.equals("1")) {
                                    entity.addPart("spouseId", new StringBody(spouse, Charset.forName("UTF-8")));
                                }
                                if (treeNo != 0) {
                                    entity.addPart("selectedUserId", new StringBody(Integer.toString(selectedUserId), Charset.forName("UTF-8")));
                                    entity.addPart("treeNo", new StringBody(Integer.toString(treeNo), Charset.forName("UTF-8")));
                                }
                                httpPost.setEntity(entity.build());
                                // リクエスト
                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                int status = httpResponse.getStatusLine().getStatusCode();
                                if (status == 200) {
                                    HttpEntity responseEntity = httpResponse.getEntity();
                                    result = EntityUtils.toString(responseEntity, "UTF-8");
                                }
                                httpClient.getConnectionManager().shutdown();
                                if (temp != null) temp.delete();
                            } catch (Exception e) {
                            }

                            return null;
                        }

                        protected void onPostExecute(Void param) {
                            // Same failure rule as the insert task: no body, an empty body or
                            // exactly {"result":"fail"}.
                            if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
                                String pictureNote = "";
                                if (imageChanged) {
                                    pictureNote = "画像はjpgまたはpng形式のみ使用できます。";
                                }
                                // エラーメッセージ
                                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                                        .setMessage("保存できませんでした。しばらくお待ちいただき、再度お試しください。" + pictureNote)
                                        .setNeutralButton("OK", null)
                                        .show();
                            } else {
                                // 保存完了メッセージ
                                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                                        .setMessage("保存しました")
                                        .setNeutralButton("OK", new SavedListener())
                                        .show();
                            }
                            // プログレスダイアログを終了
                            try {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                            } catch (Exception e) {
                            }
                        }
                    };
                    // Same executor as the insert task, so the update does not wait behind other
                    // AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                // Cleared as soon as either task has been started, before that task finishes.
                confirmDialogTapped = false;
            }
        }
    }

    /**
     * The neutral OK of the success dialog closes the activity; the failure dialog passes null, so
     * the form stays open for another try.
     */
    public class SavedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                FamilyTreeEditPersonEventActivity.this.finish();
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only delegates to the superclass; running save tasks are not cancelled here.
     */
    public void onDestroy() {
        super.onDestroy();
    }
}
