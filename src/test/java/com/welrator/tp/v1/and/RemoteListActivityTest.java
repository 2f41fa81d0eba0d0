/*
 * Robolectric test for RemoteListActivity. config.xml is written with two controllers before the
 * activity is built, because App reads it at start. The list's rows, its item click and its Add
 * menu item are then checked against App's controller list.
 */
package com.welrator.tp.v1.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrator.tp.v1.TpV1Ctrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RemoteListActivityTest extends AndroidTestBase {

    @Test
    public void listsTheConfiguredControllersAndAddsOne() throws Exception {
        writeConfig(ctrl("Kitchen", "x"), ctrl("Cellar", "y"));
        RemoteListActivity activity = Robolectric.buildActivity(RemoteListActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is Cellar, so the list keeps the order of the controllers written to config.xml;
        // text1 shows the name and text2 the description set by ctrl.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Cellar", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Cellar controller", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        // a tap opens the controller's details
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(RemoteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(App.getRemote(0).getUuid(), detail.getStringExtra("ctrlUuid"));

        // Add creates a controller on port 22 and opens it
        assertTrue(shadow.clickMenuItem(1));
        assertEquals(3, list.getAdapter().getCount());
        TpV1Ctrl added = App.getRemote(2);
        assertEquals(22, added.getPort());
        assertEquals(added.getUuid(), shadow.getNextStartedActivity().getStringExtra("ctrlUuid"));
    }
}
