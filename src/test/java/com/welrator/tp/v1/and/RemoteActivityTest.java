/*
 * Robolectric tests that open RemoteActivity on a controller connected to TestEnv.stub(), drive
 * its RemoteView with synthetic touches, and check the commands the stub records plus the remote's
 * pages and object states. The static controller is created and added to App in the first setUp,
 * and later tests reuse it. launch connects before building the activity and lays the view out at
 * a fixed size; tap, sent, dialog and answer wrap touch dispatch and idleUntil polling.
 */
package com.welrator.tp.v1.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welrator.tp.TestEnv;
import com.welrator.tp.comp.Point;
import com.welrator.tp.v1.TpV1Ctrl;
import com.welrator.tp.v1.TpV1Remote;
import com.welrator.tp.v1.TpV1Video;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Connect and the full-screen remote, against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest extends AndroidTestBase {
    /**
     * Static so App holds one controller for the whole class; its connection state carries from
     * one test to the next, which is why the connect test disconnects first.
     */
    static TpV1Ctrl ctrl;
    List<String> commands;

    @Before
    public void setUp() throws Exception {
        App.initialize();
        // sent and the assertFalse checks test membership in this list, not the order of commands.
        commands = TestEnv.stub().getCommands();
        if (ctrl == null) {
            ctrl = ctrl("Home", TestEnv.PASS);
            App.addRemote(ctrl);
        }
    }

    /** The remote activity of the connected controller. */
    RemoteActivity launch() throws Exception {
        assertTrue(ctrl.getProto().connect());
        Intent intent = new Intent().putExtra(RemoteActivity.ARG_CTRL_UUID, ctrl.getUuid());
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        RemoteView view = (RemoteView) activity.findViewById(R.id.remote_view);
        // tap maps page points through view.transform under this fixed 800 by 480 layout.
        view.layout(0, 0, 800, 480);
        return activity;
    }

    static RemoteView view(RemoteActivity activity) {
        return (RemoteView) activity.findViewById(R.id.remote_view);
    }

    /** A tap at a page point. */
    static void tap(RemoteActivity activity, int x, int y) throws Exception {
        RemoteView view = view(activity);
        Point p = new Point();
        // Converts the page point into view coordinates, so the touch lands on whatever object is
        // at that page point.
        view.transform.transform(new Point(x, y), p);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // The real sleeps give down and up a 100 ms gap and let work started by the touch run
        // before the caller polls.
        Thread.sleep(100);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y, 0));
        Thread.sleep(100);
    }

    void sent(String command) throws Exception {
        // A missing command fails after idleUntil's 10 s, with the current command log in the
        // message.
        assertTrue(command + " in " + commands, idleUntil(() -> commands.contains(command)));
    }

    static String page(RemoteActivity activity) {
        return view(activity).getTpPage().getName();
    }

    static AlertDialog dialog(String title) throws Exception {
        assertTrue(title, idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The title goes through String.valueOf because the shadow returns a CharSequence. A
            // dialog that is hidden or has another title keeps the wait going.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(String title, int field, String text) throws Exception {
        AlertDialog d = dialog(title);
        ((EditText) d.findViewById(field)).setText(text);
        // Clicks OK, then waits until the dialog is gone, so the next tap is not taken by it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !d.isShowing());
    }

    @Test
    public void connectOpensTheRemoteAtItsStartPage() throws Exception {
        // Starts disconnected so the connect button has to make the connection. The start of
        // RemoteActivity is polled because it is started only after the connect completes.
        ctrl.getProto().disconnect();
        RemoteDetailActivity detail = Robolectric.buildActivity(RemoteDetailActivity.class,
                new Intent().putExtra("ctrlUuid", ctrl.getUuid())).setup().get();
        detail.findViewById(R.id.remote_connect).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof ConnectDialog && dlg.isShowing());
        assertTrue(idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(ctrl.getProto().isConnected());

        // Builds the activity from the captured intent, so the UUID extra is the one
        // RemoteDetailActivity sent.
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        assertEquals(ctrl.getRemote().getStartPage(), view(activity).getTpPage());
    }

    @Test
    public void touchesSendCommandsAndFlipPages() throws Exception {
        RemoteActivity activity = launch();
        sent("uievt add 3");
        TpV1Remote remote = (TpV1Remote) ctrl.getRemote();
        // With auto update off, the state can change only through the controller's event, so the
        // flip proves the round trip; with before = 0, the wait expects 1.
        remote.getRegisteredObject(3).setAutoUpdate(false);
        int before = remote.getRegisteredObject(3).getCurrentState();
        tap(activity, 110, 130);
        sent("uictrl click 3");
        assertTrue(idleUntil(() -> remote.getRegisteredObject(3).getCurrentState() == 1 - before));

        // The same point flips main.tp to second.tp and back again.
        tap(activity, 120, 425);
        assertTrue(idleUntil(() -> "second.tp".equals(page(activity))));
        tap(activity, 120, 425);
        assertTrue(idleUntil(() -> "main.tp".equals(page(activity))));
    }

    @Test
    public void dialogsAnswerTheirObjects() throws Exception {
        RemoteActivity activity = launch();
        TpV1Remote remote = (TpV1Remote) ctrl.getRemote();
        tap(activity, 310, 220);
        // The first tap on the password-flagged object asks for the password; only the tap after
        // 1234 is accepted sends uictrl click 22.
        answer("Enter Password", R.id.password_value, "1234");
        tap(activity, 310, 220);
        sent("uictrl click 22");

        tap(activity, 110, 220);
        AlertDialog states = dialog("Fan speed");
        // Item 2 reads High before it is clicked, which checks that the list shows state names in
        // index order.
        assertEquals("High", shadowOf(states).getItems()[2].toString());
        shadowOf(states).clickOnItem(2);
        sent("uictrl setstate 21");

        tap(activity, 120, 425);
        assertTrue(idleUntil(() -> "second.tp".equals(page(activity))));
        tap(activity, 120, 130);
        // 50 is answered with an Information dialog and no analog command. 20 is sent and becomes
        // object 12's analog value.
        answer("Set temperature", R.id.analog_value, "50");
        dialog("Information").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(commands.contains("uictrl analog 12"));
        tap(activity, 120, 130);
        answer("Set temperature", R.id.analog_value, "20");
        sent("uictrl analog 12");
        assertTrue(idleUntil(() -> remote.getRegisteredObject(12).getAnalogValue() == 20));
    }

    @Test
    public void anUnknownRemoteOpensAndClosesWithoutACrash() {
        Intent intent = new Intent().putExtra(RemoteActivity.ARG_CTRL_UUID, "unknown");
        // Runs the full lifecycle with a UUID App does not know; the test passes if no step
        // throws.
        Robolectric.buildActivity(RemoteActivity.class, intent).setup().pause().stop().destroy();
    }

    @Test
    public void reconnectsAfterTheControllerDropsTheConnection() throws Exception {
        launch();
        // After the stub drops the link, the activity must show a ConnectDialog titled
        // Reconnecting..., then be connected again with that dialog closed.
        TestEnv.stub().dropConnections();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConnectDialog
                && "Reconnecting...".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()))));
        assertTrue(idleUntil(() -> ctrl.getProto().isConnected() && !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void videoGetsFramesThroughTheAndroidCodec() throws Exception {
        RemoteActivity activity = launch();
        tap(activity, 120, 425);
        assertTrue(idleUntil(() -> "second.tp".equals(page(activity))));
        TpV1Video video = (TpV1Video) ((TpV1Remote) ctrl.getRemote()).getRegisteredObject(14);
        assertTrue(idleUntil(() -> {
            // Each poll draws the view once into an off-screen bitmap before looking for a decoded
            // frame.
            view(activity).draw(new android.graphics.Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
            return decoded(video) != null;
        }));
        assertEquals(160, decoded(video).getWidth());
    }

    /** The bitmap that the Android video render last decoded. */
    static Bitmap decoded(TpV1Video video) {
        // Returns null until the video has a render context. The frame is read from the context's
        // private img field by reflection; a missing field becomes an AssertionError, so the test
        // fails instead of waiting.
        Object ctx = video.getRenderContext();
        if (ctx == null) {
            return null;
        }
        try {
            Field img = ctx.getClass().getDeclaredField("img");
            img.setAccessible(true);
            return (Bitmap) img.get(ctx);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
