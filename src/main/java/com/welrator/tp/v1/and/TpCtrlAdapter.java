/*
 * List adapter over a list of controls that gives each control a numeric id tied to its uuid, so
 * hasStableIds can report true. Ids come from a static counter shared by all adapters, so no two
 * mappings in the process get the same number. synchronize runs in the constructor and on every
 * notifyDataSetChanged: it gives new uuids an id and drops the ids of uuids no longer in the list.
 * Subclasses supply only getView.
 */
package com.welrator.tp.v1.and;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welrator.tp.v1.TpV1Ctrl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TpCtrlAdapter extends BaseAdapter {

    private static long nextId = 1;
    
    private Map<String, Long> uuid2id = new HashMap<String, Long>();
    private List<TpV1Ctrl> ctrls;

    protected TpCtrlAdapter(List<TpV1Ctrl> ctrls) {
        this.ctrls = ctrls;
        synchronize();
    }

    /**
     * Synchronized because the counter is static and shared by every adapter instance.
     */
    private static synchronized long getNextId() {
        return nextId++;
    }
    
    /**
     * Controls that share a uuid also share one id. The removal pass scans the list once per
     * mapped uuid.
     */
    public void synchronize() {

        // Iterate over and generate id's
        for (TpV1Ctrl ctrl : ctrls) {
            String uuid = ctrl.getUuid();
            if (!uuid2id.containsKey(uuid)) {
                uuid2id.put(uuid, getNextId());
            }
        }
        
        // Iterate over uuid2id and delete id's without item
        Iterator<Map.Entry<String, Long>> iter = uuid2id.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Long> entry = iter.next();
            if (getItemByUuid(entry.getKey()) == null) iter.remove(); 
        }
    }

    public TpV1Ctrl getItemByUuid(String uuid) {
        for (TpV1Ctrl ctrl : ctrls) {
            if (uuid.equals(ctrl.getUuid())) return ctrl;
        }
        return null;
    }
    
    @Override
    public int getCount() {
        return ctrls.size();
    }

    @Override
    public Object getItem(int position) {
        return ctrls.get(position);
    }

    /**
     * A position outside the list returns 0. A control missing from the map means the list changed
     * without notifyDataSetChanged, and that throws.
     */
    @Override
    public long getItemId(int position) {
        long result = 0;
        if (position >=0 && position < ctrls.size()) {
             TpV1Ctrl ctrl = ctrls.get(position);
             String uuid = ctrl.getUuid();
             Long id2 = uuid2id.get(uuid);
             if (id2 != null) {
                 result = id2;
             } else {
                 // This should never happen...
                 throw new IllegalStateException("BUG: Adapter Is Not Synchronized!");
             }
        }
        return result;
    }
    
    @Override
    public void notifyDataSetChanged() {
        synchronize();
        super.notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public abstract View getView(int i, View view, ViewGroup viewGroup);
}
