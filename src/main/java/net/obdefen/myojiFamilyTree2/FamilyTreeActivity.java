/*
 * Loads one user's family tree from the server and lays it out as person cards joined by lines.
 * load fetches the persons and the spouse pairs on a background thread. It then either sends an
 * empty own tree to registering oneself or calls drawTree, and it runs on create and again on
 * restart so changes made on other screens show up. drawTree gives each person a row and a column,
 * turns those into pixel positions and puts a LineView under the cards. Tapping a card goes
 * through openPerson, which fetches that person, writes the whole list to a private file and opens
 * the person page.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.GestureTransformableFrameLayout;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * 家系図画面: the persons of one user's tree as cards that can be dragged and pinched, parents
 * above their children and spouses side by side. Tapping a card opens the person page.
 */
public class FamilyTreeActivity extends TemplateActivity {

    /**
     * Sizes in dp; drawTree multiplies them by the screen density, so at density 2 a card is 128
     * by 256 px with gaps of 48 and 96 px.
     */
    static final int CARD_WIDTH = 64;
    static final int CARD_HEIGHT = 128;
    static final int GAP_X = 24;
    static final int GAP_Y = 48;
    /**
     * Each of these keys may hold a parent's id, and drawTree uses all four for rows and for
     * lines, so a person whose fatherId and realFatherId differ is drawn below both and gets a
     * line from each.
     */
    static final String[] PARENT_KEYS = {"fatherId", "motherId", "realFatherId", "realMotherId"};

    /**
     * Filled from the intent extras; ownerId combines them to choose whose tree is fetched.
     */
    int selectedUserId = 0;
    int treeNo = 0;
    int createdUserId = 0;
    /**
     * When true, drawTree marks the person with the highest id as new.
     */
    boolean newData = false;
    /**
     * Id of the card to center after drawing; an empty value leaves the tree where it is placed.
     */
    String personId = "";

    /**
     * Each element is a HashMap of string values from getList; load replaces the whole list, and
     * drawTree and openPerson read it.
     */
    ArrayList familyTreePersons = new ArrayList();
    /**
     * Pairs with husbandId and wifeId entries; spousesOf searches it linearly for every person.
     */
    ArrayList familyTreeSpouse = new ArrayList();
    /**
     * Shared by load and openPerson; each shows a new one before its request and cancels it in
     * onPostExecute.
     */
    private MyProgressFragment progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familytree_activity);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));
        getActionBar().setTitle("家系図");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Keeps the inherited loginUserId when the extra is absent.
            loginUserId = extras.getInt("loginUserId", loginUserId);
            selectedUserId = extras.getInt("selectedUserId");
            treeNo = extras.getInt("treeNo");
            createdUserId = extras.getInt("createdUserId");
            newData = extras.getBoolean("newData");
            if (extras.get("personId") != null) {
                personId = extras.get("personId").toString();
            }
            // normalPosition defaults to true, so the notice appears only when a caller passes
            // false.
            if (!extras.getBoolean("normalPosition", true)) {
                new AlertDialog.Builder(this)
                        .setTitle("お知らせ")
                        .setMessage("追加した人物はまだ家系図につながっていません。人物のページの「登録済みの人とつなげる」からつなげてください。")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
        // Loading starts at once; the tree is drawn when the fetch returns.
        load();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when coming back from another screen so added or edited persons are shown;
        // drawTree clears the frame first, so trees do not pile up.
        load();
    }

    /** The user whose tree is shown. */
    int ownerId() {
        // createdUserId wins when set; otherwise a numbered tree belongs to selectedUserId and
        // tree 0 to the login user, e.g. createdUserId 0, treeNo 2, selectedUserId 15 gives 15.
        if (createdUserId != 0) {
            return createdUserId;
        }
        return treeNo != 0 ? selectedUserId : loginUserId;
    }

    /** GETs a family-tree list ({"list":[...]}) of the given user; every value as a string. */
    ArrayList getList(String path, String key, String value) throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(key, value));
        NetworkUtil nu = new NetworkUtil();
        // The URL is the http and serverUrl resources, then /familyTree/, the path, and one query
        // parameter.
        nu.doGetHttp(getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/" + path + "?", params);
        JSONObject content = new JSONObject(nu.getData());
        // A reply without a list key is taken as a single object, so the result is still a list
        // and openPerson can take element 0.
        JSONArray jsonArray = content.has("list") ? content.getJSONArray("list") : new JSONArray().put(content);
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            HashMap map = new HashMap();
            Iterator it = jsonArray.getJSONObject(i).keys();
            while (it.hasNext()) {
                String k = it.next().toString();
                // JSON null becomes an empty string, so callers can call toString on any value
                // that is present.
                map.put(k, jsonArray.getJSONObject(i).isNull(k) ? "" : jsonArray.getJSONObject(i).getString(k));
            }
            list.add(map);
        }
        return list;
    }

    void load() {
        // The thread-pool executor lets this run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressDialog = MyProgressFragment.newInstance("データ取得中…");
                progressDialog.show(getFragmentManager(), "Tag");
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // With no owner id yet, getUserData is called first, and ownerId is read again
                    // after it for both requests.
                    if (ownerId() == 0) {
                        getUserData();
                    }
                    // An exception in either request returns false; if it comes from the spouse
                    // request, familyTreePersons already holds the new list.
                    familyTreePersons = getList("familyTreePersons3JSON.htm", "createdUserId", Integer.toString(ownerId()));
                    familyTreeSpouse = getList("familyTreeSpouseJSON.htm", "createdUserId", Integer.toString(ownerId()));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                progressDialog.cancel();
                if (!loaded) {
                    new AlertDialog.Builder(FamilyTreeActivity.this)
                            .setMessage("家系図を取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null).show();
                } else if (familyTreePersons.isEmpty() && ownerId() == loginUserId) {
                    registerOwn();
                } else {
                    drawTree();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** An empty own tree starts with registering oneself. */
    void registerOwn() {
        Intent intent = new Intent(this, FamilyTreeEditPersonActivity.class);
        intent.putExtra("own", "1");
        intent.putExtra("newData", true);
        intent.putExtra("selectedFamilyTreePerson", new HashMap());
        intent.putExtra("loginUserId", loginUserId);
        intent.putExtra("treeNo", treeNo);
        intent.putExtra("selectedUserId", selectedUserId);
        intent.putExtra("isPremium", ((MyojiFamilyTree2Application) getApplication()).isPremium);
        intent.putExtra("sex", "");
        intent.putExtra("relation", "");
        intent.putExtra("fatherId", 0);
        intent.putExtra("motherId", 0);
        intent.putExtra("realFatherId", 0);
        intent.putExtra("realMotherId", 0);
        startActivity(intent);
        // finish removes this screen, so going back from registration does not return to an empty
        // tree.
        finish();
    }

    /**
     * Returns the other side of every spouse pair in which the person is husband or wife, matching
     * ids as strings; partners not among the loaded persons are left out, and a pair listed twice
     * yields the partner twice.
     */
    private List<Map> spousesOf(Map person, Map<String, Map> byId) {
        List<Map> spouses = new ArrayList<Map>();
        for (Object o : familyTreeSpouse) {
            Map pair = (Map) o;
            String id = person.get("personId").toString();
            String other = id.equals(pair.get("husbandId")) ? (String) pair.get("wifeId")
                    : id.equals(pair.get("wifeId")) ? (String) pair.get("husbandId") : null;
            if (other != null && byId.containsKey(other)) {
                spouses.add(byId.get(other));
            }
        }
        return spouses;
    }

    /**
     * Places each person one row below their lowest placed parent and on a spouse's row, orders
     * each row by the parents' places with spouses next to each other, and draws the cards and
     * the lines between them.
     */
    void drawTree() {
        // Turns the dp sizes into pixels for this screen.
        float density = getResources().getDisplayMetrics().density;
        final int w = (int) (CARD_WIDTH * density), h = (int) (CARD_HEIGHT * density);
        final int gx = (int) (GAP_X * density), gy = (int) (GAP_Y * density);

        Map<String, Map> byId = new HashMap<String, Map>();
        // The highest numeric personId; ids must parse as int or parseInt throws. With ids 3, 12
        // and 7, newest ends as 12.
        String newest = "";
        for (Object o : familyTreePersons) {
            Map p = (Map) o;
            byId.put(p.get("personId").toString(), p);
            if (newest.length() == 0 || Integer.parseInt(p.get("personId").toString()) > Integer.parseInt(newest)) {
                newest = p.get("personId").toString();
            }
        }
        // The mark is written before the maps are used as keys below; row and col hash each person
        // map by its contents, so a person map must not change while they are in use.
        if (newData && byId.containsKey(newest)) {
            byId.get(newest).put("newData", "1");
        }

        // Rows: repeated until no person moves down (a bounded number of passes).
        Map<Map, Integer> row = new HashMap<Map, Integer>();
        for (Map p : byId.values()) row.put(p, 0);
        // At most size plus one passes, each pushing a person to one below its lowest parent and
        // level with its spouses. Rows never go above byId.size(), which stops the moves even when
        // parent links form a cycle. With F at row 0, child C and C's parentless spouse S, C goes
        // to row 1 and S follows to row 1.
        for (int pass = 0; pass <= byId.size(); pass++) {
            boolean moved = false;
            for (Map p : byId.values()) {
                int r = row.get(p);
                for (String key : PARENT_KEYS) {
                    Map parent = p.get(key) == null ? null : byId.get(p.get(key).toString());
                    // A self-reference is skipped so a person is never forced below itself.
                    if (parent != null && parent != p) r = Math.max(r, row.get(parent) + 1);
                }
                for (Map s : spousesOf(p, byId)) r = Math.max(r, row.get(s));
                if (r != row.get(p) && r <= byId.size()) {
                    row.put(p, r);
                    moved = true;
                }
            }
            if (!moved) break;
        }

        // Columns, row by row: ordered by the mean column of the parents above, spouses together.
        final Map<Map, Integer> col = new HashMap<Map, Integer>();
        int width = 0, height = 0;
        // Rows are visited top down, so parents in the rows above already have columns when their
        // children are ordered.
        for (int r = 0; r <= byId.size(); r++) {
            List<Map> members = new ArrayList<Map>();
            // members keep the fetched list order, which is the tie order for persons without
            // placed parents.
            for (Object o : familyTreePersons) {
                if (row.get(o) == r) members.add((Map) o);
            }
            if (members.isEmpty()) continue;
            final Map<Map, Float> order = new HashMap<Map, Float>();
            for (int i = 0; i < members.size(); i++) {
                Map p = members.get(i);
                float sum = 0;
                int n = 0;
                for (String key : PARENT_KEYS) {
                    Map parent = p.get(key) == null ? null : byId.get(p.get(key).toString());
                    if (parent != null && col.containsKey(parent)) {
                        sum += col.get(parent);
                        n++;
                    }
                }
                // Persons without placed parents get a small negative key from their index, so
                // they come first in list order, e.g. index 2 gives -0.998; others get the mean
                // parent column, e.g. parents at columns 1 and 3 give 2.0.
                order.put(p, n == 0 ? i / 1000f - 1 : sum / n);
            }
            members.sort((a, b) -> Float.compare(order.get(a), order.get(b)));
            int c = 0;
            for (Map p : members) {
                // A spouse already placed earlier in this row is skipped, so each person gets one
                // column.
                if (col.containsKey(p)) continue;
                col.put(p, c++);
                for (Map s : spousesOf(p, byId)) {
                    // Spouses on the same row are placed right after the person; a spouse on
                    // another row keeps the column it gets there.
                    if (!col.containsKey(s) && row.get(s) == r) col.put(s, c++);
                }
            }
            // width counts the columns of the widest row and height the rows through the last
            // non-empty one; together they size the frame.
            width = Math.max(width, c);
            height = r + 1;
        }

        final List<float[]> lines = new ArrayList<float[]>();
        for (Map p : byId.values()) {
            // x is the horizontal center of the card and y its top edge: at density 2, column 1
            // gives x = 48 + 176 + 64 = 288.
            float x = gx + col.get(p) * (w + gx) + w / 2f, y = gy + row.get(p) * (h + gy);
            for (String key : PARENT_KEYS) {
                Map parent = p.get(key) == null ? null : byId.get(p.get(key).toString());
                if (parent != null && parent != p) {
                    // From the bottom center of the parent card to the top center of the child
                    // card.
                    lines.add(new float[]{gx + col.get(parent) * (w + gx) + w / 2f, gy + row.get(parent) * (h + gy) + h, x, y});
                }
            }
            for (Map s : spousesOf(p, byId)) {
                // Between the vertical middles of both cards; since both spouses are visited, the
                // line is added once from each side.
                lines.add(new float[]{x, y + h / 2f, gx + col.get(s) * (w + gx) + w / 2f, gy + row.get(s) * (h + gy) + h / 2f});
            }
        }

        GestureTransformableFrameLayout tree = new GestureTransformableFrameLayout(this);
        // The LineView is added first so the cards are drawn over the lines; it has the same pixel
        // size as the tree.
        tree.addView(new LineView(this, lines), new FrameLayout.LayoutParams(gx + width * (w + gx), gy + height * (h + gy)));
        View selected = null;
        for (final Map p : byId.values()) {
            PersonView personView = new PersonView(this, p, loginUserId, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.leftMargin = gx + col.get(p) * (w + gx);
            params.topMargin = gy + row.get(p) * (h + gy);
            tree.addView(personView, params);
            personView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPerson(p.get("personId").toString());
                }
            });
            // The card matching personId from the intent is kept for centering.
            if (p.get("personId").toString().equals(personId)) {
                selected = personView;
            }
        }
        FrameLayout familyTreeFrame = (FrameLayout) findViewById(R.id.familyTreeFrame);
        // Removes a tree from an earlier load before the new one is added.
        familyTreeFrame.removeAllViews();
        familyTreeFrame.addView(tree, new FrameLayout.LayoutParams(gx + width * (w + gx), gy + height * (h + gy)));
        if (selected != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selected.getLayoutParams();
            // Moves the tree so the selected card's center sits at the middle of the screen's
            // width and one third down: width 1080, leftMargin 400 and a 128 px card give x = 540
            // - 400 - 64 = 76.
            tree.setX(getResources().getDisplayMetrics().widthPixels / 2f - params.leftMargin - w / 2f);
            tree.setY(getResources().getDisplayMetrics().heightPixels / 3f - params.topMargin - h / 2f);
        }
    }

    /** The lines from parents to children and between spouses. */
    static class LineView extends View {
        private final List<float[]> lines;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LineView(Context context, List<float[]> lines) {
            super(context);
            this.lines = lines;
            paint.setColor(Color.DKGRAY);
            // Lines are 2 dp wide.
            paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each entry holds x1, y1, x2, y2 in the same pixel coordinates as the card margins.
            for (float[] line : lines) {
                canvas.drawLine(line[0], line[1], line[2], line[3], paint);
            }
        }
    }

    /** As the timeline's name tap: the person's details, then the person page. */
    void openPerson(final String id) {
        new AsyncTask<Void, Void, Void>() {
            HashMap personMap;

            @Override
            protected void onPreExecute() {
                progressDialog = MyProgressFragment.newInstance("データ取得中…");
                progressDialog.show(getFragmentManager(), "Tag");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Element 0 is the person; if the request throws, personMap stays null and is
                    // still passed to the person page.
                    personMap = (HashMap) getList("familyTreePersonJSON.htm", "personId", id).get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.cancel();
                ArrayList familyTreePersonMenCombo = new ArrayList();
                ArrayList familyTreePersonWomenCombo = new ArrayList();
                // Each person is wrapped as an object with a nameValuePairs entry, and the whole
                // array replaces familyTreePersons.json in private storage.
                JSONArray persons = new JSONArray();
                try {
                    for (Object o : familyTreePersons) {
                        Map map = (Map) o;
                        persons.put(new JSONObject().put("nameValuePairs", new JSONObject(map)));
                        // The men and women choice lists are filled only for the login user's own
                        // tree and stay empty otherwise; each entry maps one personId to
                        // myojiKanji and namae joined by a space, with sex 0 going to men and any
                        // other value to women.
                        if (loginUserId == ownerId()) {
                            Map combo = new HashMap();
                            combo.put(map.get("personId").toString(), map.get("myojiKanji").toString() + " " + map.get("namae").toString());
                            (map.get("sex").toString().equals("0") ? familyTreePersonMenCombo : familyTreePersonWomenCombo).add(combo);
                        }
                    }
                    // A failure in writing is only logged; the person page is opened either way.
                    FileOutputStream fos = openFileOutput("familyTreePersons.json", MODE_PRIVATE);
                    fos.write(persons.toString().getBytes("UTF-8"));
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(FamilyTreeActivity.this, FamilyTreePersonInfoActivity.class);
                intent.putExtra("personMap", personMap);
                intent.putExtra("loginUserId", loginUserId);
                intent.putExtra("selectedUserId", selectedUserId);
                intent.putExtra("treeNo", treeNo);
                intent.putExtra("familyTreePersonMenCombo", familyTreePersonMenCombo);
                intent.putExtra("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
                intent.putExtra("familyTreeSpouse", familyTreeSpouse);
                intent.putExtra("isPremium", ((MyojiFamilyTree2Application) getApplication()).isPremium);
                startActivity(intent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
