/*
 * Robolectric tests for RemoteDetailActivity: editing and saving a controller, deleting it along
 * with its local storage, and backing out of a running connect. Controllers go in through add,
 * because App reads config.xml only once per process. savedNames then reads config.xml back from
 * FileService's config dir to see what a restart would load. open passes the controller's UUID as
 * the ctrlUuid extra.
 */
package com.welrator.tp.v1.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.welrator.tp.TestEnv;
import com.welrator.tp.TpProp;
import com.welrator.tp.TpProto;
import com.welrator.tp.TpProtoListener;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.v1.TpV1Ctrl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteDetailActivityTest extends AndroidTestBase {

    static RemoteDetailActivity open(TpV1Ctrl ctrl) {
        Intent intent = new Intent().putExtra("ctrlUuid", ctrl.getUuid());
        return Robolectric.buildActivity(RemoteDetailActivity.class, intent).setup().get();
    }

    static void type(RemoteDetailActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds the controller to the running app (App reads config.xml once per process). */
    static TpV1Ctrl add(String name) throws Exception {
        App.initialize();
        // The password x does not matter here, because these controllers are never connected.
        TpV1Ctrl ctrl = ctrl(name, "x");
        App.addRemote(ctrl);
        return ctrl;
    }

    /** The controller names as App reads them at its next start. */
    static List<String> savedNames() throws Exception {
        TpProp config = new TpProp();
        // Reads the file on disk, so a name found here was saved and not only changed in memory.
        config.load(new FileInputStream(new File(FileService.Factory.getService().getConfigDir(), "config.xml")));
        List<String> res = new ArrayList<String>();
        for (TpProp p : config.getProps("remotes", new TpProp[0])) {
            // A remote without a name adds null to the list instead of being skipped.
            res.add(p.getString("name", null));
        }
        return res;
    }

    @Test
    public void editSavesValidEntriesAndRefusesBadOnes() throws Exception {
        TpV1Ctrl ctrl = add("Kitchen");
        RemoteDetailActivity activity = open(ctrl);
        assertEquals("Kitchen", ((EditText) activity.findViewById(R.id.remote_name)).getText().toString());

        type(activity, R.id.remote_name, "Pantry");
        // A port of abc makes Save show an alert and leave App's controller as it was, so the name
        // Pantry typed beside it is not applied either.
        type(activity, R.id.remote_port, "abc");
        activity.findViewById(R.id.remote_save).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Port must be a positive number!", shadowOf(alert).getMessage().toString());
        assertEquals("Kitchen", App.getRemote(ctrl.getUuid()).getName());

        // With a valid port, both fields are applied together and written to config.xml.
        type(activity, R.id.remote_port, "2200");
        activity.findViewById(R.id.remote_save).performClick();
        assertEquals("Pantry", App.getRemote(ctrl.getUuid()).getName());
        assertEquals(2200, App.getRemote(ctrl.getUuid()).getPort());
        assertTrue(savedNames().contains("Pantry"));

        // Up goes back to the list
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheControllerAndItsStorage() throws Exception {
        add("Kept");
        TpV1Ctrl doomed = add("Doomed");
        // Gives the controller a storage dir with a pages subfolder, so delete must remove a tree
        // that has content.
        File storage = new File(FileService.Factory.getService().getStorageDir(), "doomed");
        assertTrue(new File(storage, "pages").mkdirs());
        doomed.setLocalStorageDir(storage);
        RemoteDetailActivity activity = open(doomed);
        activity.findViewById(R.id.remote_delete).performClick();
        // Delete drops the controller from App, removes its storage dir, and rewrites config.xml
        // without it but with the other controller; it then finishes the activity.
        assertNull(App.getRemote(doomed.getUuid()));
        assertFalse(storage.exists());
        assertTrue(savedNames().contains("Kept"));
        assertFalse(savedNames().contains("Doomed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnConnectingOpensNoRemote() throws Exception {
        App.initialize();
        TpV1Ctrl ctrl = ctrl("Hall", TestEnv.PASS);
        App.addRemote(ctrl);
        // A one-element array lets the anonymous listener set a flag that idleUntil polls.
        final boolean[] dropped = new boolean[1];
        ctrl.getProto().addProtoListener(new TpProtoListener() {
            public void onConnectProto(TpProto source) {
            }

            public void onDisconnectProto(TpProto source, int disconnectCode) {
                dropped[0] = true;
            }
        });
        RemoteDetailActivity activity = open(ctrl);
        activity.findViewById(R.id.remote_connect).performClick();
        // Backs out of the connect dialog while the connect is running; the asserts then require
        // that no RemoteActivity is started and the detail screen stays open.
        ShadowDialog.getLatestDialog().onBackPressed();
        // the running connect ends, and the controller is left again
        assertTrue(idleUntil(() -> dropped[0]));
        assertFalse(ctrl.getProto().isConnected());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
