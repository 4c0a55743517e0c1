/*
 * Keeps one process-wide stack of undo records, each a map of named values. Callers push with
 * addUndoList, ask canUndo, and undo pops the most recently added record, last in first out.
 */
package net.obdefen.myojiFamilyTree2;

import java.util.ArrayList;
import java.util.Map;

public class SharedUndoManager {
    private static SharedUndoManager instance = null;
    ArrayList<Map<String,Object>> undoList = new ArrayList<Map<String,Object>>();

    /**
     * コンストラクタ
     */
    private SharedUndoManager() {
        undoList = new ArrayList<Map<String,Object>>();
    }
    /**
     * Only creation is synchronized, so at most one instance is ever built.
     */
    public static synchronized SharedUndoManager getInstance()
    {
        if (instance == null) {
            instance = new SharedUndoManager();
        }
        return instance;
    }

    public boolean canUndo(){
        if(undoList.size() == 0){
            return false;
        }
        return true;
    }

    /**
     * Returns null on an empty stack; otherwise it removes and returns the last entry, so after
     * pushing A then B, undo returns B, then A, then null.
     */
    public Map<String,Object> undo(){
        if(undoList.size() == 0){
            return null;
        }
        Map<String,Object> memo = undoList.get(undoList.size()-1);
        undoList.remove(undoList.size()-1);
        return memo;
    }

    public void addUndoList(Map<String,Object> map){
        undoList.add(map);
    }

}
