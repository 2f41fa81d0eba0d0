/*
 * Checks the model rules the shown remote relies on. The cases cover analog percent scaling and
 * clamping, how long a UI password stays valid, page lookup by relative name regardless of case
 * and separator, page parsing that skips unknown tags and fills in default state names, repaint
 * and event dispatch while a listener removes itself, and a video that is shown again while its
 * old worker ends. Most tests read the sample project under stubs/project.
 */
package com.welrator.tp.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.DrawManagerListener;
import com.welrator.tp.TestEnv;
import com.welrator.tp.TpGroup;
import com.welrator.tp.TpObject;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.xml.TpPageParser;
import com.welrator.tp.xml.TpRemoteReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The model rules that the shown remote rests on.
 */
public class TpV1RulesTest {

    @Test
    public void analogPercentIsScaledAndClampedToTheRange() {
        // The range 5 to 30 is 25 wide, so 20 maps to (20-5)/25, which is 60 percent, and 50 is
        // clamped to 100 percent.
        TpV1Analog analog = new TpV1Analog();
        analog.setMinValue(5);
        analog.setMaxValue(30);
        analog.setAnalogValue(20);
        assertEquals(60, analog.getAnalogValueAsPercent(), 1e-9);
        analog.setAnalogValue(50);
        assertEquals(100, analog.getAnalogValueAsPercent(), 1e-9);
        // In the other direction 140 percent clamps to the maximum of 30, and 40 percent gives 5 +
        // 0.4 × 25 = 15.
        analog.setAnalogValueAsPercent(140);
        assertEquals(30, analog.getAnalogValue(), 1e-9);
        analog.setAnalogValueAsPercent(40);
        assertEquals(15, analog.getAnalogValue(), 1e-9);
    }

    @Test
    public void uiPasswordStaysValidForItsInterval() {
        TpV1Ctrl ctrl = new TpV1Ctrl();
        // With no UI password set, the password always counts as valid.
        assertTrue(ctrl.isUiPasswordValid());
        ctrl.uiPassword = "1234";
        assertFalse(ctrl.isUiPasswordValid());
        // Validity runs from the last check: 29 s ago still passes and 32 s ago has expired, so
        // the interval lies between the two.
        ctrl.uiLastPasswordCheck = System.currentTimeMillis() - 29000;
        assertTrue(ctrl.isUiPasswordValid());
        ctrl.uiLastPasswordCheck = System.currentTimeMillis() - 32000;
        assertFalse(ctrl.isUiPasswordValid());
    }

    @Test
    public void pageFlipTargetsAreFoundByRelativeName() throws Exception {
        TpRemote remote = new TpRemoteReader().read(new File("stubs/project"));
        TpV1PageFlip flip = (TpV1PageFlip) ((TpV1Remote) remote).getRegisteredObject(6);
        // The flip target resolves to the very same page object as a direct lookup of
        // pages/second.tp.
        assertSame(remote.getPage("pages/second.tp"), remote.getPage(flip.getFlipToPage()));
        // Backslashes and different letter case still find second.tp.
        assertEquals("second.tp", remote.getPage("Pages\\SECOND.tp").getName());
        assertNull(remote.getPage("pages/none.tp"));
        assertEquals("main.tp", remote.getStartPage().getName());
    }

    @Test
    public void pageTagsThatAreUnknownOrLeftOutAreSkipped() throws Exception {
        // The page holds a gridColor tag and a two-state button that has no per-state entries.
        // Parsing must still give the page height and two states, with state 1 named
        // ButtonState_1.
        File page = new File(Files.createTempDirectory("page").toFile(), "bare.tp");
        Files.write(page.toPath(), ("<XStreamCanvasSeriliazable><gridColor>1</gridColor>"
                + "<width>100</width><height>50</height><canvasElements>"
                + "<com.welrator.cdinnovation.tp.buttons.MultiStateButton><peerID><id>9</id></peerID>"
                + "<x>0</x><y>0</y><width>10</width><height>10</height><frameName>None</frameName><numberOfStates>2</numberOfStates>"
                + "</com.welrator.cdinnovation.tp.buttons.MultiStateButton>"
                + "</canvasElements></XStreamCanvasSeriliazable>").getBytes("UTF-8"));
        TpV1Page parsed = (TpV1Page) new TpPageParser().parse(page);
        assertEquals(50, parsed.getSize().height);
        TpV1MultiState multi = (TpV1MultiState) parsed.children().nextElement();
        assertEquals(2, multi.getNumberOfStates());
        assertEquals("ButtonState_1", multi.getState(1).getName());
    }

    @Test
    public void aMovedObjectRepaintsBothAreasAndAListenerMayLeaveDuringAnEvent() throws Exception {
        TpV1Remote remote = (TpV1Remote) new TpRemoteReader().read(new File("stubs/project"));
        final TpObject obj = remote.getRegisteredObject(3);
        final List<Integer> xs = new ArrayList<Integer>();
        final TpGroup page = obj.getParent();
        // This listener removes itself during its own call, so it must run once only, and the
        // listener added after it must still get both notices.
        page.addDrawManagerListener(new DrawManagerListener() {
            public void invalidate(TpObject source, Rect area) {
                xs.add(-1);
                page.removeDrawManagerListener(this);
            }
        });
        page.addDrawManagerListener((source, area) -> xs.add(area.x));
        // The object's absolute x is its offset plus its bounds x.
        int oldX = obj.getOffset().x + obj.getBounds().x;
        obj.setOffset(new Point(obj.getOffset().x + 100, obj.getOffset().y));
        // The self-removing listener adds -1 once; the other listener then gets the old area and
        // the area 100 further right, so both spots are repainted.
        assertEquals(Arrays.asList(-1, oldX, oldX + 100), xs);

        final List<String> heard = new ArrayList<String>();
        obj.addEventListener(new TpEventListener() {
            public void onEvent(TpEvent event) {
                heard.add("first");
                obj.removeEventListener(this);
            }
        }, TpEvent.Type.TpUi);
        obj.addEventListener(event -> heard.add("second"), TpEvent.Type.TpUi);
        obj.dispatchEvent(new TpEvent(TpEvent.Type.TpUi) {
        });
        // Removing a listener during dispatch must not cause the next listener to be skipped.
        assertEquals(Arrays.asList("first", "second"), heard);
    }

    @Test
    public void videoShownAgainWhileItsOldWorkerEndsPlaysAgain() throws Exception {
        TestEnv.stub();
        final TpV1Video video = new TpV1Video();
        video.streamUrl = "http://127.0.0.1:8081/";
        video.streamFormat = "jpeg";
        video.streamNoZoom = Boolean.FALSE;
        video.onUiShown();
        assertTrue(TestEnv.waitFor(() -> video.getLastFrame() != null));
        // Hiding and showing again straight away can overlap with the old worker's end. After the
        // frames are cleared, a new frame must still arrive, which shows that playback restarted.
        video.onUiHidden();
        video.onUiShown();
        Thread.sleep(500);
        video.removeAllFrames();
        assertTrue(TestEnv.waitFor(() -> video.getLastFrame() != null));
        video.onUiHidden();
    }
}
