/*
 * Wraps the SQLite file sqliteUser.db, which holds a single history table of named records with an
 * ID, product ID, image name and creation time. One shared helper is handed out by getInstance.
 * getOmamoriHistory reads the newest 100 rows as maps, and insertOmamoriHistory adds one row
 * inside a transaction.
 */
package net.obdefen.myojiFamilyTree2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteUserData extends SQLiteOpenHelper {

    private static SqliteUserData instance = null;

    AssetManager as = null;
    final static String omamoriHistoryTable = "omamoriHistory";

    private static final int DATABASE_VERSION = 1;

    /**
     * HISTORYID is filled in by SQLite, so inserts leave it out; CREATEDDATE is stored as an
     * integer and read back as a long.
     */
    static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + omamoriHistoryTable + " (" +
            "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT, " +
            "NAMAE TEXT, " +
            "OMAMORIID INTEGER, " +
            "PRODUCTID TEXT, " +
            "IMAGENAME TEXT, " +
            "CREATEDDATE INTEGER " +
            "); ";

    private SqliteUserData(Context c, AssetManager a) {
        super(c, "sqliteUser.db", null, DATABASE_VERSION);
        this.as = a;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Left empty: with DATABASE_VERSION at 1, an existing file is never migrated, and changing the
     * schema means adding upgrade steps here along with the version bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * SqliteUserDataのインスタンスを返す
     */
    public synchronized static SqliteUserData getInstance(Context c, AssetManager a) {
        // Only the first call's context and AssetManager are used; later calls get the same
        // instance and their arguments are ignored.
        if (instance == null) {
            instance = new SqliteUserData(c, a);
        }
        return instance;
    }

    public List getOmamoriHistory() {
        List omamoriHistoryArray = new ArrayList<Map<String, Object>>();

        SQLiteDatabase sdb = getReadableDatabase();

        // Rows come back newest first by CREATEDDATE and are capped at 100, so the 101st-oldest
        // and earlier entries are never returned; an empty table yields an empty list.
        Cursor cursor = sdb.rawQuery("SELECT HISTORYID,NAMAE,OMAMORIID,PRODUCTID,IMAGENAME,CREATEDDATE FROM " + omamoriHistoryTable + " order by CREATEDDATE DESC LIMIT 100", new String[0]);

        while (cursor.moveToNext()) {
            Map<String, Object> history = new HashMap<String, Object>();
            // Column indexes follow the SELECT order, and each row becomes a map with camel-case
            // keys that callers read by name.
            history.put("historyId", cursor.getInt(0));
            history.put("namae", cursor.getString(1));
            history.put("omamoriId", cursor.getInt(2));
            history.put("productId", cursor.getString(3));
            history.put("imageName", cursor.getString(4));
            history.put("createdDate", cursor.getLong(5));
            omamoriHistoryArray.add(history);
        }
        cursor.close();
        // Closes the helper's shared database after each read, so the next call to either method
        // reopens it.
        close();

        return omamoriHistoryArray;
    }

    public boolean insertOmamoriHistory(String name, int omamoriId, String productId, String imageName, long createdDate) {

        boolean rc = false;

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("NAMAE", name);
        values.put("OMAMORIID", omamoriId);
        values.put("PRODUCTID", productId);
        values.put("IMAGENAME", imageName);
        values.put("CREATEDDATE", createdDate);
        // insert returns -1 on failure, so rc is true only when a row was written.
        rc = db.insert(omamoriHistoryTable, null, values) != -1;

        db.setTransactionSuccessful();
        db.endTransaction();

        return rc;
    }
}
