/*
 * Swing tests that drive TpRemoteViewer with synthetic mouse events on a remote connected to
 * TestEnv.stub(). They check recorded commands, page switches, dialogs, the clock and video.
 * connect runs once for the class: it connects, builds the frame on the event thread, and waits
 * until the viewer is 800 pixels wide so component and page coordinates match. startPage resets
 * each test to the start page. Swing calls go through EventQueue.invokeAndWait, and conditions are
 * awaited with TestEnv.waitFor.
 */
package com.welrator.tp.v1.awt;

import static com.welrator.tp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TestEnv;
import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpMouseEvent;
import com.welrator.tp.v1.TpV1Ctrl;
import com.welrator.tp.v1.TpV1MultiState;
import com.welrator.tp.v1.TpV1Object;
import com.welrator.tp.v1.TpV1Remote;
import com.welrator.tp.v1.TpV1Time;
import com.welrator.tp.v1.awt.app.Ui;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shown remote, driven with the mouse through the desktop viewer; the viewer is page-sized, so
 * page and component coordinates agree.
 */
public class TpRemoteViewerTest {
    static TpV1Ctrl ctrl;
    static TpV1Remote remote;
    static TpRemoteViewer viewer;
    static List<String> commands;

    @BeforeClass
    public static void connect() throws Exception {
        TestEnv.workDir();
        commands = TestEnv.stub().getCommands();
        ctrl = TestEnv.ctrl("viewer", TestEnv.PASS);
        assertTrue(ctrl.getProto().connect());
        remote = (TpV1Remote) ctrl.getRemote();
        EventQueue.invokeAndWait(() -> {
            viewer = new TpRemoteViewer();
            new AwtRendersRegistry();
            JFrame frame = new JFrame("viewer");
            frame.add(viewer);
            viewer.setTpRemote(remote);
            frame.pack();
            frame.setVisible(true);
        });
        // pack sizes the frame to the viewer's preferred size; waiting for width 800 ensures
        // layout is done before any click uses page coordinates.
        assertTrue(waitFor(() -> viewer.getWidth() == 800));
    }

    @Before
    public void startPage() throws Exception {
        EventQueue.invokeAndWait(() -> viewer.setTpPage(remote.getStartPage()));
    }

    static void mouse(int id, int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> viewer.dispatchEvent(new MouseEvent(viewer, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
        // The 100 ms pause after each event gives the viewer's handling time to reach the
        // controller before the next event.
        Thread.sleep(100);
    }

    static void click(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    static void sent(String... expected) throws InterruptedException {
        for (String e : expected) {
            // Each command is awaited in turn, and their order in the log is not checked.
            assertTrue(e + " in " + commands, waitFor(() -> commands.contains(e)));
        }
    }

    static String page() {
        return viewer.getTpPage().getName();
    }

    @Test
    public void objectsSendTheirCommandsAndEventsChangeThem() throws Exception {
        sent("uievt add 3");
        TpV1Object toggle = remote.getRegisteredObject(3);
        toggle.setAutoUpdate(false);
        int before = toggle.getCurrentState();
        click(110, 130);
        sent("uictrl click 3");
        // changed by the controller's event alone
        assertTrue(waitFor(() -> toggle.getCurrentState() == 1 - before));

        click(310, 130);
        sent("uictrl press 4", "uictrl release 4");
        click(600, 140);
        sent("uictrl clickon 23");
        // A vertical drag from y 300 to 150 at x 470, ended by a release, is expected to produce
        // uictrl analog 5.
        mouse(MouseEvent.MOUSE_PRESSED, 470, 300);
        mouse(MouseEvent.MOUSE_DRAGGED, 470, 150);
        mouse(MouseEvent.MOUSE_RELEASED, 470, 150);
        sent("uictrl analog 5");

        // a right click with no key held carries no modifier
        List<Long> modifiers = new java.util.concurrent.CopyOnWriteArrayList<Long>();
        // Every mouse event's modifiers go into a copy-on-write list, because they may be added
        // off the test thread.
        TpEventListener listener = event -> modifiers.add(((TpMouseEvent) event).getModifiers());
        viewer.getTpPage().addEventListener(listener, TpEvent.Type.Mouse);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            EventQueue.invokeAndWait(() -> viewer.dispatchEvent(new MouseEvent(viewer, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON3_DOWN_MASK, 700, 300, 1, false, MouseEvent.BUTTON3)));
        }
        assertTrue(waitFor(() -> modifiers.size() >= 2));
        // OR-ing the first two values checks that both are 0 in a single assertion.
        assertEquals(0L, (long) modifiers.get(0) | modifiers.get(1));
        viewer.getTpPage().removeEventListener(listener);

        click(340, 425);
        assertTrue(waitFor(() -> "more.tp".equals(page())));
        // Moving to more.tp unregisters object 3 and registers 31, so event registration follows
        // the page shown.
        sent("uievt del 3", "uievt add 31");
        click(110, 50);
        click(310, 50);
        click(80, 140);
        click(220, 220);
        click(360, 140);
        click(500, 140);
        click(640, 140);
        sent("uictrl click 31", "uictrl click 32", "uictrl clickon 33", "uictrl clickoff 34", "uictrl clickon 35",
                "uictrl analog 36", "uictrl pushinc 37", "uictrl releaseinc 37");
    }

    @Test
    public void pageFlipsSwitchPages() throws Exception {
        click(120, 425);
        assertTrue(waitFor(() -> "second.tp".equals(page())));
        click(120, 425);
        assertTrue(waitFor(() -> "main.tp".equals(page())));
    }

    static JDialog answer(String title, String text) throws Exception {
        JDialog dlg = Ui.dialog(title, true);
        // Fills the dialog's first text field on the event thread, then clicks OK and waits until
        // the dialog has closed.
        EventQueue.invokeAndWait(() -> Ui.components(dlg.getContentPane(), JTextField.class).get(0).setText(text));
        Ui.click(dlg, "OK");
        assertTrue(waitFor(() -> !dlg.isShowing()));
        return dlg;
    }

    @Test
    public void dialogsAskAndTheirAnswersAct() throws Exception {
        // password-flagged toggle: acts only after the controller's UI password
        click(310, 220);
        answer("Enter Password", "wrong");
        click(310, 220);
        answer("Enter Password", "1234");
        // Neither the wrong nor the right password sends anything; only the click after the
        // accepted password sends uictrl click 22.
        assertFalse(commands.contains("uictrl click 22"));
        click(310, 220);
        sent("uictrl click 22");

        // multi-state: offers its state names and sends the index picked, also of a repeated name
        TpV1MultiState fan = (TpV1MultiState) remote.getRegisteredObject(21);
        // Renaming state 1 to High leaves two states named High. Picking index 2 and then 1 shows
        // that the index, not the name, decides the state.
        fan.getState(1).setName("High");
        click(110, 220);
        JDialog states = Ui.dialog("Fan speed", true);
        JList<?> list = Ui.components(states.getContentPane(), JList.class).get(0);
        assertEquals(3, list.getModel().getSize());
        assertEquals("High", list.getModel().getElementAt(2));
        EventQueue.invokeAndWait(() -> list.setSelectedIndex(2));
        Ui.click(states, "OK");
        sent("uictrl setstate 21");
        assertTrue(waitFor(() -> fan.getCurrentState() == 2));
        click(110, 220);
        JDialog again = Ui.dialog("Fan speed", true);
        EventQueue.invokeAndWait(() -> Ui.components(again.getContentPane(), JList.class).get(0).setSelectedIndex(1));
        Ui.click(again, "OK");
        assertTrue(waitFor(() -> fan.getCurrentState() == 1));

        // keypad analog: 50 is refused, 20 is taken
        click(120, 425);
        assertTrue(waitFor(() -> "second.tp".equals(page())));
        click(120, 130);
        answer("Set temperature", "50");
        Ui.click(Ui.dialog("Information", true), "OK");
        assertFalse(commands.contains("uictrl analog 12"));
        click(120, 130);
        answer("Set temperature", "20");
        sent("uictrl analog 12");
        assertTrue(waitFor(() -> remote.getRegisteredObject(12).getAnalogValue() == 20));
    }

    @Test
    public void clockShowsTheControllersTime() throws Exception {
        // the stand-in's clock runs two hours ahead
        assertTrue(waitFor(() -> Math.abs(ctrl.getCtrlTime().getUnixMillis()
                - new TimeAbs(Calendar.getInstance()).getUnixMillis() - 7200000) < 5000));
        TpV1Time clock = (TpV1Time) remote.getRegisteredObject(26);
        click(120, 425);
        // The clock's date must come within 3 s of the controller's time, not the local time,
        // after the page flip.
        assertTrue(waitFor(() -> clock.getDate() != null
                && Math.abs(clock.getDate().getUnixMillis() - new TimeAbs(ctrl.getCtrlTime()).getUnixMillis()) < 3000));
    }

    @Test
    public void videoShowsTheCameraFrames() throws Exception {
        click(120, 425);
        assertTrue(waitFor(() -> "second.tp".equals(page())));
        // the video object is black until the camera's coloured frames arrive
        BufferedImage img = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
        assertTrue(waitFor(() -> {
            try {
                // Paints on the event thread into an off-screen image. Pixel 600,120 must turn
                // non-black, and a paint failure is rethrown out of the wait.
                EventQueue.invokeAndWait(() -> viewer.paint(img.createGraphics()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return (img.getRGB(600, 120) & 0xffffff) != 0;
        }));
    }}
