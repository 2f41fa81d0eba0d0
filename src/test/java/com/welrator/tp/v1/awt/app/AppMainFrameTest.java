/*
 * Drives the desktop window the way a user would. Before the frame is built, a config with four
 * controllers is written; each test then clicks menus and fills dialogs through Ui and waits for
 * the result. One frame and one config file are shared by every test, so each test works on its
 * own entry: "Garage" is added, "Old" renamed, "Doomed" deleted, and "Wrong" and "Living room"
 * connected. This keeps the results independent of the order JUnit picks. Each change is checked
 * both in the Remotes menu and in the file, which savedNames reads back.
 */
package com.welrator.tp.v1.awt.app;

import static com.welrator.tp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TestEnv;
import com.welrator.tp.TpProp;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.v1.TpV1Ctrl;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop program's jobs, through its window as a user drives it.
 */
public class AppMainFrameTest {
    /**
     * Set once on the event thread in start; the tests then change its state one after another.
     */
    static AppMainFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.workDir();
        TpProp config = new TpProp();
        // Pairs of name and password. Only "Living room" gets TestEnv.PASS: the connect test uses
        // "Wrong" to see a failure and "Living room" to see a success.
        String[][] ctrls = { { "Living room", TestEnv.PASS }, { "Wrong", "nope" }, { "Old", "x" }, { "Doomed", "x" } };
        TpProp[] rc = new TpProp[ctrls.length];
        for (int i = 0; i < ctrls.length; i++) {
            rc[i] = new TpProp();
            // Each controller is stored into its own TpProp, and the array goes under "remotes",
            // the same key savedNames reads back.
            TestEnv.ctrl(ctrls[i][0], ctrls[i][1]).store(rc[i]);
        }
        config.put("remotes", rc);
        // The file must exist before the frame is built, since startFillsRemotesFromConfig expects
        // the menu to be filled from it at start.
        config.store(new FileOutputStream(configFile()));
        // invokeAndWait builds the frame on the event thread and returns only once frame is set,
        // so no test sees it null.
        EventQueue.invokeAndWait(() -> {
            frame = new AppMainFrame();
            frame.setVisible(true);
        });
    }

    static File configFile() {
        return new File(FileService.Factory.getService().getConfigDir(), "config.xml");
    }

    /** The controller names as the program reads them at its next start. */
    static List<String> savedNames() throws Exception {
        TpProp config = new TpProp();
        config.load(new FileInputStream(configFile()));
        List<String> res = new ArrayList<String>();
        // Reads the file fresh each time, so only what the program has written counts; entries
        // whose load returns false are left out.
        for (TpProp p : config.getProps("remotes", new TpProp[0])) {
            TpV1Ctrl c = new TpV1Ctrl();
            if (c.load(p)) {
                res.add(c.getName());
            }
        }
        return res;
    }

    /**
     * Sets the dialog's text fields in the order components finds them, and only as many as there
     * are values. For example, fill(dlg, "Garage", "garage.local") changes the first two fields
     * and keeps "22", "admin" and "pw" from an earlier call. Runs with invokeAndWait so the text
     * is in place before the following click.
     */
    static void fill(JDialog dlg, String... values) throws Exception {
        EventQueue.invokeAndWait(() -> {
            List<JTextField> fields = Ui.components(dlg.getContentPane(), JTextField.class);
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
    }

    @Test
    public void startFillsRemotesFromConfig() {
        assertTrue(frame.isShowing());
        // Names only the two entries that no test renames or removes, since other tests may
        // already have run.
        assertTrue(Ui.names(frame.remotesMenu).containsAll(List.of("Living room", "Wrong")));
    }

    @Test
    public void addRefusesAnEmptyHostThenSaves() throws Exception {
        Ui.click(frame.getJMenuBar().getMenu(0).getPopupMenu(), "Add Controller");
        JDialog dlg = Ui.dialog("Add New Maestro Controller", false);
        // The second value, the host, is left empty so the dialog has something to refuse.
        fill(dlg, "Garage", "", "22", "admin", "pw");
        Ui.click(dlg, "OK");
        // The message box has the same title as the form, so message true is what picks the box
        // holding a JOptionPane rather than the form.
        JDialog msg = Ui.dialog("Add New Maestro Controller", true);
        Ui.click(msg, "OK");
        assertTrue(waitFor(() -> !msg.isShowing()));
        // After the refusal the form stays open with its fields filled, which is why the second
        // fill gives only the name and the host.
        assertTrue(dlg.isShowing());
        assertFalse(Ui.names(frame.remotesMenu).contains("Garage"));

        fill(dlg, "Garage", "garage.local");
        Ui.click(dlg, "OK");
        assertTrue(waitFor(() -> Ui.names(frame.remotesMenu).contains("Garage")));
        assertTrue(savedNames().contains("Garage"));
    }

    @Test
    public void modifyRenames() throws Exception {
        Ui.menu(frame.remotesMenu, "Old", "Modify");
        JDialog dlg = Ui.dialog("Modify Maestro Controller", false);
        fill(dlg, "Renamed");
        Ui.click(dlg, "OK");
        // click only queues the press, so the menu change is polled with waitFor rather than read
        // at once.
        assertTrue(waitFor(() -> Ui.names(frame.remotesMenu).contains("Renamed")));
        assertFalse(Ui.names(frame.remotesMenu).contains("Old"));
        assertTrue(savedNames().contains("Renamed"));
    }

    @Test
    public void deleteAsksThenRemoves() throws Exception {
        Ui.menu(frame.remotesMenu, "Doomed", "Delete");
        Ui.click(Ui.dialog("Delete Maestro Controller", true), "Yes");
        assertTrue(waitFor(() -> !Ui.names(frame.remotesMenu).contains("Doomed")));
        assertFalse(savedNames().contains("Doomed"));
    }

    @Test
    public void connectShowsTheStartPageOrTheFailure() throws Exception {
        Ui.menu(frame.remotesMenu, "Wrong", "Connect");
        // The progress dialog holds no JOptionPane; its first text field carries the connection
        // message.
        JDialog progress = Ui.dialog("Connecting to Wrong...", false);
        JTextField message = Ui.components(progress.getContentPane(), JTextField.class).get(0);
        assertTrue(waitFor(() -> message.getText().contains("Auth fail")));
        Ui.click(progress, "Done");
        assertTrue(waitFor(() -> !progress.isShowing()));

        Ui.menu(frame.remotesMenu, "Living room", "Connect");
        // Relies on "Living room" keeping index 0, the first place it had in the saved config.
        TpV1Ctrl ctrl = frame.remotes.get(0);
        // The remote exists only once the connection is done, so both the null check and the page
        // match are polled.
        assertTrue(waitFor(() -> ctrl.getRemote() != null
                && frame.remoteViewer.getTpPage() == ctrl.getRemote().getStartPage()));
        assertTrue(ctrl.getProto().isConnected());
        assertEquals("Maestro Controller Remote - Living room", frame.getTitle());
    }
}
