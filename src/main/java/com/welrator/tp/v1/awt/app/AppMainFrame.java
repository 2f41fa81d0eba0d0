/*
 * Desktop Swing window that manages a list of remote controllers. It loads them from config.xml in
 * the FileService config directory, lists each one under the Remotes menu with Connect, Modify and
 * Delete actions, and shows the connected one in a TpRemoteViewer. Every add, edit, delete or
 * successful connect ends in saveConfig, which writes all remotes back under the "remotes" key.
 * Connecting runs on a worker thread that reports through a modal ProgressDialog and hands UI
 * changes back to the event thread. exitApp disconnects every remote before the process ends.
 */
package com.welrator.tp.v1.awt.app;

import com.welrator.tp.TpAsync;
import com.welrator.tp.TpProp;
import com.welrator.tp.TpProto;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.v1.TpV1Ctrl;
import com.welrator.tp.v1.awt.AwtRendersRegistry;
import com.welrator.tp.v1.awt.TpRemoteViewer;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class AppMainFrame extends JFrame {

    /**
     * Matched case-insensitively against the installed look-and-feel names in main; if none
     * matches, the names found are printed instead.
     */
    private static final String DEFAULT_LAF = "Metal";

    protected static Logger log = Logger.getLogger(AppMainFrame.class);

    /**
     * Static, so it is shared by all instances and filled lazily by getConfig; its null check is
     * what makes the file load and the rebuild of remotes run only once.
     */
    private static TpProp config = null;

    protected JMenu remotesMenu = new JMenu();
    /**
     * The order of this list is the order of the Remotes submenus and of the array that saveConfig
     * writes.
     */
    protected ArrayList<TpV1Ctrl> remotes = new ArrayList<TpV1Ctrl>();
    protected TpRemoteViewer remoteViewer = new TpRemoteViewer();

    public AppMainFrame() {
        // Desktop specific renderers
        new AwtRendersRegistry();
        // The title-bar close does nothing by itself; the window listener below routes it to
        // exitApp so remotes are disconnected before exit.
        setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent windowEvent) {
                exitApp();
            }
        });
        initComponents();
    }

    private void initComponents() {
        setTitle("Maestro Controller Remote");

        setMinimumSize(new Dimension(640, 480));

        // File Menu
        JMenu fileMenu = new JMenu();
        fileMenu.setText("File");
        fileMenu.setMnemonic('f');
        fileMenu.add(new ActionAddCtrl());
        fileMenu.addSeparator();
        fileMenu.add(new AbstractAction("Exit") {

            @Override
            public void actionPerformed(ActionEvent e) {
                exitApp();
            }
        });

        // View Menu
        JMenu viewMenu = new JMenu();
        viewMenu.setText("View");
        viewMenu.setMnemonic('v');

        // Maestro Controllers Menu
        remotesMenu.setText("Remotes");
        remotesMenu.setMnemonic('r');

        // Add all menus to the main menu
        JMenuBar mainMenu = new JMenuBar();
        mainMenu.add(fileMenu);
        mainMenu.add(viewMenu);
        mainMenu.add(remotesMenu);

        // Set Main Menu for this Frame
        setJMenuBar(mainMenu);

        // need to load configuration in order to load the remotes
        // configuration, then populate the RemotesMenu
        getConfig();
        // getConfig already rebuilds the menu on its first load; this call covers the case where
        // config was already loaded and that branch was skipped.
        populateRemotesMenu();

        // Main View
        this.add(remoteViewer);

        // Sizes the frame to the viewer's preferred size, but never below the 640x480 minimum set
        // above.
        pack();
    }

    /**
     * Disconnects each remote in list order, then disposes and exits; since System.exit ends the
     * process, any further cleanup has to go before it.
     */
    protected void exitApp() {
        Iterator<TpV1Ctrl> iter = remotes.iterator();
        while (iter.hasNext()) {
            TpV1Ctrl ctrl = iter.next();
            ctrl.getProto().disconnect();
        }
        setVisible(false);
        dispose();
        System.exit(0);
    }

    /**
     * Rebuilds from scratch, because removeAll drops the old submenus, so calling it after any
     * change keeps the menu in step with remotes; an empty list leaves the menu empty and
     * disabled.
     */
    private void populateRemotesMenu() {
        remotesMenu.removeAll();
        Iterator<TpV1Ctrl> iter = remotes.iterator();
        while (iter.hasNext()) {
            TpV1Ctrl ctrl = iter.next();
            JMenu ctrlMenu = new JMenu(ctrl.getName());
            ctrlMenu.add(new ActionConnectCtrl(ctrl));
            ctrlMenu.add(new ActionEditCtrl(ctrl));
            ctrlMenu.addSeparator();
            ctrlMenu.add(new ActionDelCtrl(ctrl));
            remotesMenu.add(ctrlMenu);
        }
        // enable/disable menu
        remotesMenu.setEnabled(!remotes.isEmpty());
    }

    /* ====  Configuration support  === */
    public synchronized TpProp getConfig() {
        // When the file is missing or unreadable, config stays an empty TpProp; if the "remotes"
        // lookup then yields null, the remotes list is left as it is.
        if (config == null) {
            config = new TpProp();
            try {
                FileService fs = FileService.Factory.getService();
                File configFile = new File(fs.getConfigDir(), "config.xml");
                if (configFile.canRead()) {
                    FileInputStream in = new FileInputStream(configFile);
                    try {
                        config.load(in);
                    } finally {
                        in.close();
                    }
                }
                // resolve all resources from the config file
                TpProp[] rc = config.getProps("remotes", null);
                if (rc != null) {
                    remotes.clear();
                    for (int i = 0; i < rc.length; i++) {
                        TpV1Ctrl c = new TpV1Ctrl();
                        // Entries whose load returns false are dropped without notice, so with 3
                        // stored entries and 1 failing, 2 remotes remain and the next saveConfig
                        // writes only those 2.
                        if (c.load(rc[i])) {
                            remotes.add(c);
                        }
                    }
                }
            } catch (Throwable th) {
                // Any failure, including a partly parsed file, is logged and startup continues.
                // The file is kept as config.xml.bad, so the next save does not overwrite it.
                log.error("Unable to load config file! " + th.getMessage());
                // The path is built again because configFile from the try block is out of scope
                // here.
                File configFile = new File(FileService.Factory.getService().getConfigDir(), "config.xml");
                configFile.renameTo(new File(configFile.getPath() + ".bad"));
            }
            // Populate remotes menu
            populateRemotesMenu();
        }
        return config;
    }

    /**
     * Synchronized with getConfig because the connect worker thread calls this while the event
     * thread may call it too.
     */
    public synchronized void saveConfig() {
        TpProp c = getConfig(); // need to make sure it's loaded and initialized
        // The whole array is rebuilt each time, so deleted remotes drop out of the file; an empty
        // list stores a zero-length array.
        TpProp[] rc = new TpProp[remotes.size()];
        for (int i = 0; i < remotes.size(); i++) {
            rc[i] = new TpProp();
            remotes.get(i).store(rc[i]);
        }
        c.put("remotes", rc);
        try {
            FileService fs = FileService.Factory.getService();
            File configFile = new File(fs.getConfigDir(), "config.xml");
            // FileOutputStream truncates the existing config.xml before store writes it; a failure
            // is only logged.
            FileOutputStream out = new FileOutputStream(configFile);
            try {
                // config and c are the same object, since getConfig returns the static field.
                config.store(out);
            } finally {
                out.close();
            }
        } catch (Throwable th) {
            log.error("Unable to store config file! " + th.getMessage());
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        try {
            StringBuilder sb = new StringBuilder("Available Look-And-Fell's:");
            UIManager.LookAndFeelInfo selected = null;
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if (DEFAULT_LAF.equalsIgnoreCase(info.getName())) {
                    selected = info;
                }
                sb.append(" ").append(info.getName());
            }
            if (selected != null) {
                // A failure here is printed to stderr, and startup goes on with the default
                // look-and-feel.
                UIManager.setLookAndFeel(selected.getClassName());
            } else {
                System.out.println(sb.toString());
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace(System.err);
        } catch (InstantiationException ex) {
            ex.printStackTrace(System.err);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace(System.err);
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace(System.err);
        }

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // The frame is created on the event dispatch thread, as Swing requires.
                new AppMainFrame().setVisible(true);
            }
        });

    }

    /* ======== Remote Controller Actions Support  ====== */
    private class ActionConnectCtrl extends AbstractAction implements Runnable {

        /**
         * Set on the event thread before the worker starts; Thread.start makes the value visible
         * to the worker's run.
         */
        TpAsync tpAsync = null;
        TpV1Ctrl ctrl;

        ActionConnectCtrl(TpV1Ctrl ctrl) {
            super("Connect");
            // here is ok, constructor is run within EDT
            this.ctrl = ctrl;
            putValue(Action.SHORT_DESCRIPTION, "Connect To Maestro Controller.");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }

        public void actionPerformed(ActionEvent e) {
            // here is ok, action is run within EDT
            TpProto proto = ctrl.getProto();
            if (proto.isConnected()) {
                // already connected, just switch
                setTitle("Maestro Controller Remote - " + ctrl.getName());
                remoteViewer.setTpRemote(ctrl.getRemote());
            } else {
                // Start asynchronous communication
                ProgressDialog dlg = new ProgressDialog(AppMainFrame.this, true);
                dlg.setTitle("Connecting to " + ctrl.getName() + "...");
                dlg.setLocationRelativeTo(AppMainFrame.this);
                tpAsync = dlg.getTpAsync();
                // The worker starts before the modal setVisible because that call blocks here
                // until the dialog hides; it hides itself on success, and on failure it waits for
                // Done.
                new Thread(this).start();
                // Show the dialog
                dlg.setVisible(true);
            }
        }

        public void run() {
            // Runs outside the EDT: visual components must only be
            // touched through EventQueue.invokeLater
            log.debug("Connect to " + ctrl.getName());
            // Blocks this worker thread, with progress and the outcome reported through tpAsync.
            boolean connected = ctrl.getProto().connect(tpAsync);
            if (!connected) {
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        setTitle("Maestro Controller Remote");
                        remoteViewer.setTpRemote(null);
                    }
                });
            } else {
                // connection successful
                // persist connection (remember)
                saveConfig();
                // The save runs on the worker thread before the title and viewer update is queued
                // on the event thread.
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        setTitle("Maestro Controller Remote - " + ctrl.getName());
                        remoteViewer.setTpRemote(ctrl.getRemote());
                    }
                });
            }
        }
    }

    private class ActionEditCtrl extends AbstractAction {

        TpV1Ctrl ctrl;

        ActionEditCtrl(TpV1Ctrl ctrl) {
            super("Modify");
            // here is ok, constructor is run within EDT
            this.ctrl = ctrl;
            putValue(Action.SHORT_DESCRIPTION, "Modify Maestro Controller.");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
        }

        public void actionPerformed(ActionEvent e) {
            // here is ok, action is run within EDT
            TpCtrlDialog dlg = new TpCtrlDialog(AppMainFrame.this, true);
            dlg.setTitle("Modify Maestro Controller");
            dlg.setLocationRelativeTo(AppMainFrame.this);
            dlg.setTpCtrl(ctrl);
            // Show the dialog
            dlg.setVisible(true);
            if (dlg.isOkButtonPressed()) {
                // repopulate menu
                populateRemotesMenu();
                saveConfig();
            }
        }
    }

    private class ActionDelCtrl extends AbstractAction {

        TpV1Ctrl ctrl;

        ActionDelCtrl(TpV1Ctrl ctrl) {
            super("Delete");
            this.ctrl = ctrl;
            // here is ok, constructor is run within EDT
            putValue(Action.SHORT_DESCRIPTION, "Delete Maestro Controller.");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        }

        public void actionPerformed(ActionEvent e) {
            // here is ok, action is run within EDT
            // ask for a confirmation
            int res = JOptionPane.showConfirmDialog(AppMainFrame.this,
                    "Do you want to delete Maestro Controller definition?",
                    "Delete Maestro Controller",
                    JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION) {
                // Removal relies on equality. A deleted controller is disconnected and no longer
                // shown.
                remotes.remove(ctrl);
                ctrl.getProto().disconnect();
                // The viewer is cleared only if it is showing this controller's remote, so another
                // connected remote stays on screen.
                if (ctrl.getRemote() != null && remoteViewer.getTpRemote() == ctrl.getRemote()) {
                    remoteViewer.setTpRemote(null);
                }
                populateRemotesMenu();
                saveConfig();
            }
        }
    }

    private class ActionAddCtrl extends AbstractAction {

        ActionAddCtrl() {
            super("Add Controller");
            // here is ok, constructor is run within EDT
            putValue(Action.SHORT_DESCRIPTION, "Add New Maestro Controller.");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        }

        public void actionPerformed(ActionEvent e) {
            // here is ok, action is run within EDT
            // Create New Controller
            TpCtrlDialog dlg = new TpCtrlDialog(AppMainFrame.this, true);
            dlg.setTitle("Add New Maestro Controller");
            dlg.setLocationRelativeTo(AppMainFrame.this);
            // The fresh controller joins remotes only when OK is pressed; cancelling discards it.
            TpV1Ctrl newCtrl = new TpV1Ctrl();
            // default port is 22
            newCtrl.setPort(22);
            // Set this controller for edit
            dlg.setTpCtrl(newCtrl);
            // Show the dialog
            dlg.setVisible(true);
            if (dlg.isOkButtonPressed()) {
                // if OK pressed add it to collection
                // commit changes
                remotes.add(newCtrl);
                // repopulate menu
                populateRemotesMenu();
                saveConfig();

                /* ====== TEST SERIALIZATION to XML and Back from XML to Object === */
                TpProp prop = new TpProp();
                // Round-trips the new controller through an XML string and prints it to stdout; an
                // IOException in either direction is logged as fatal.
                newCtrl.store(prop);
                try {
                    String s = prop.storeToString();
                    System.out.println("XML: " + s);
                    TpProp test = new TpProp();
                    test.loadFromString(s);
                } catch (IOException ioe) {
                    log.fatal("BUG!", ioe);
                }

            }
        }
    }

}
