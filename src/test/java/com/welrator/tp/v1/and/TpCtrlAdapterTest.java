/*
 * Checks that TpCtrlAdapter ties item ids to controller objects, not positions. After the first
 * controller is removed and a new one appended, the surviving controller keeps its id and the new
 * one gets an id not used before.
 */
package com.welrator.tp.v1.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.welrator.tp.v1.TpV1Ctrl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TpCtrlAdapterTest {

    @Test
    public void idsFollowTheControllersNotTheirPositions() {
        List<TpV1Ctrl> ctrls = new ArrayList<TpV1Ctrl>();
        ctrls.add(new TpV1Ctrl());
        ctrls.add(new TpV1Ctrl());
        // getView is stubbed to return null because only the id logic is tested.
        TpCtrlAdapter adapter = new TpCtrlAdapter(ctrls) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                return null;
            }
        };
        assertTrue(adapter.hasStableIds());
        long first = adapter.getItemId(0);
        long second = adapter.getItemId(1);
        assertNotEquals(first, second);
        // Position 2 is past the two controllers, and the adapter answers 0 there instead of
        // throwing.
        assertEquals(0, adapter.getItemId(2));

        ctrls.remove(0);
        ctrls.add(new TpV1Ctrl());
        adapter.notifyDataSetChanged();
        assertEquals(second, adapter.getItemId(0));
        long added = adapter.getItemId(1);
        // never reused
        assertNotEquals(first, added);
        assertNotEquals(second, added);
    }
}
