/*
 * Checks two local stores in isolation from the network. The omamori history must come back sorted
 * by its timestamp with the newest entry first, and each row must carry the fields it was stored
 * with. The shared undo manager must return snapshots in last-in, first-out order and null once it
 * is empty.
 */
package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SqliteUserDataTest {

    @Test
    public void historyComesNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        SqliteUserData db = SqliteUserData.getInstance(context, context.getAssets());
        // Inserted out of order with timestamps 1000, 3000 and 2000, so the expected order 3000,
        // 2000, 1000 shows that sorting is by timestamp, not by insert order.
        db.insertOmamoriHistory("佐藤", 2, "00220", "old.png", 1000L);
        db.insertOmamoriHistory("鈴木", 5, "00230", "new.png", 3000L);
        db.insertOmamoriHistory("高橋", 1, "00210", "mid.png", 2000L);

        List<Map<String, Object>> history = db.getOmamoriHistory();
        assertEquals(3, history.size());
        assertEquals("new.png", history.get(0).get("imageName"));
        assertEquals("鈴木", history.get(0).get("namae"));
        assertEquals(5, history.get(0).get("omamoriId"));
        assertEquals("00230", history.get(0).get("productId"));
        assertEquals("mid.png", history.get(1).get("imageName"));
        assertEquals("old.png", history.get(2).get("imageName"));
    }

    @Test
    public void undoGivesTheLastSnapshotFirst() {
        SharedUndoManager undo = SharedUndoManager.getInstance();
        undo.addUndoList(Map.of("namae", "一郎"));
        undo.addUndoList(Map.of("namae", "二郎"));
        // A fresh getInstance() call sees the entries added through undo, so both refer to the
        // same shared instance.
        assertEquals(true, SharedUndoManager.getInstance().canUndo());
        assertEquals("二郎", undo.undo().get("namae"));
        assertEquals("一郎", undo.undo().get("namae"));
        assertEquals(false, undo.canUndo());
        // Undo on an empty list returns null rather than throwing.
        assertEquals(null, undo.undo());
    }
}
