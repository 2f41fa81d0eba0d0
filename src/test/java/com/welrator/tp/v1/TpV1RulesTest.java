package com.welrator.tp.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TpRemote;
import com.welrator.tp.xml.TpRemoteReader;

import java.io.File;

import org.junit.Test;

/**
 * The model rules that the shown remote rests on.
 */
public class TpV1RulesTest {

    @Test
    public void analogPercentIsScaledAndClampedToTheRange() {
        TpV1Analog analog = new TpV1Analog();
        analog.setMinValue(5);
        analog.setMaxValue(30);
        analog.setAnalogValue(20);
        assertEquals(60, analog.getAnalogValueAsPercent(), 1e-9);
        analog.setAnalogValue(50);
        assertEquals(100, analog.getAnalogValueAsPercent(), 1e-9);
        analog.setAnalogValueAsPercent(140);
        assertEquals(30, analog.getAnalogValue(), 1e-9);
        analog.setAnalogValueAsPercent(40);
        assertEquals(15, analog.getAnalogValue(), 1e-9);
    }

    @Test
    public void uiPasswordStaysValidForItsInterval() {
        TpV1Ctrl ctrl = new TpV1Ctrl();
        assertTrue(ctrl.isUiPasswordValid());
        ctrl.uiPassword = "1234";
        assertFalse(ctrl.isUiPasswordValid());
        ctrl.uiLastPasswordCheck = System.currentTimeMillis() - 29000;
        assertTrue(ctrl.isUiPasswordValid());
        ctrl.uiLastPasswordCheck = System.currentTimeMillis() - 32000;
        assertFalse(ctrl.isUiPasswordValid());
    }

    @Test
    public void pageFlipTargetsAreFoundByRelativeName() throws Exception {
        TpRemote remote = new TpRemoteReader().read(new File("stubs/project"));
        TpV1PageFlip flip = (TpV1PageFlip) ((TpV1Remote) remote).getRegisteredObject(6);
        assertSame(remote.getPage("pages/second.tp"), remote.getPage(flip.getFlipToPage()));
        assertEquals("second.tp", remote.getPage("Pages\\SECOND.tp").getName());
        assertNull(remote.getPage("pages/none.tp"));
        assertEquals("main.tp", remote.getStartPage().getName());
    }
}
