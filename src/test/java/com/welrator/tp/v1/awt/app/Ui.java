/*
 * Lets tests act on Swing windows as a user would. components walks a container tree, and dialog
 * polls the shown windows until one matches. click, menu and names build on these to press buttons
 * and read the Remotes menu. Clicks are only queued on the event thread, so a caller must wait for
 * their effect, through dialog or TestEnv.waitFor.
 */
package com.welrator.tp.v1.awt.app;

import com.welrator.tp.TestEnv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds shown windows and their components, and clicks as a user would.
 */
public class Ui {

    /** Waits for a shown dialog with the given title: a message box or another dialog. */
    public static JDialog dialog(final String title, final boolean message) throws InterruptedException {
        // A one-slot array, since the lambda cannot assign a local. If several dialogs match, the
        // last one in Window.getWindows order is kept.
        final JDialog[] found = new JDialog[1];
        if (!TestEnv.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // With message true a JOptionPane must be somewhere inside the dialog; with false
                // there must be none. This tells a message box from a form with the same title.
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
                        && message != components(w, JOptionPane.class).isEmpty()) {
                    found[0] = (JDialog) w;
                }
            }
            return found[0] != null;
        })) {
            // Reached when waitFor gives false, that is when no match turned up while it polled.
            throw new AssertionError("no dialog '" + title + "'");
        }
        return found[0];
    }

    /**
     * Depth first, each component before its own children, in getComponents order; c itself is not
     * included.
     */
    public static <T extends Component> List<T> components(Container c, Class<T> type) {
        List<T> res = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                res.add(type.cast(child));
            }
            if (child instanceof Container) {
                res.addAll(components((Container) child, type));
            }
        }
        return res;
    }

    /** Clicks the button with that text later on the event thread, so a modal dialog may open. */
    public static void click(Container c, String text) {
        // The first matching button wins. Menu items are AbstractButtons too, so this also works
        // on popup menus.
        for (AbstractButton b : components(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                // invokeLater returns at once. doClick on the event thread blocks while a modal
                // dialog it opens is shown, and the test thread must stay free to find and close
                // that dialog.
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        }
        throw new AssertionError("no button '" + text + "'");
    }

    /** Remotes > name > item. */
    public static void menu(JMenu remotes, String name, String item) {
        for (int i = 0; i < remotes.getItemCount(); i++) {
            JMenuItem m = remotes.getItem(i);
            // Only submenus count. Their items are found among the popup menu's components, and
            // the popup need not be shown.
            if (m instanceof JMenu && name.equals(m.getText())) {
                click(((JMenu) m).getPopupMenu(), item);
                return;
            }
        }
        throw new AssertionError("no remote '" + name + "'");
    }

    public static List<String> names(JMenu remotes) {
        List<String> res = new ArrayList<String>();
        for (int i = 0; i < remotes.getItemCount(); i++) {
            // One text per item, in menu order.
            res.add(remotes.getItem(i).getText());
        }
        return res;
    }
}
