/*
 * Checks how TpV1Ctrl is persisted and validated. A controller stored into a TpProp, written to
 * text and loaded back keeps its fields, uuid, hash and user properties, including empty strings,
 * nulls inside arrays and markup characters. load returns false when the name, the host or a
 * positive port is missing, and checkEntries returns the messages that the controller dialog
 * shows.
 */
package com.welrator.tp.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TpProp;

import org.junit.Test;

public class TpV1CtrlTest {

    @Test
    public void storeAndLoadRoundTripThroughXml() throws Exception {
        TpV1Ctrl ctrl = new TpV1Ctrl();
        ctrl.setName("Home");
        ctrl.setHost("ctrl.local");
        ctrl.setPort(2222);
        ctrl.setUser("admin");
        // The characters <, > and & must survive the text form unchanged.
        ctrl.setPass("p<a>ss&");
        ctrl.setLocalStorageHash(-42L);
        ctrl.getUsrProp().put("k", "v");
        ctrl.getUsrProp().put("empty", "");
        ctrl.getUsrProp().put("strings", new String[] {"", null});
        ctrl.getUsrProp().put("props", new TpProp[] {null, new TpProp()});

        TpProp prop = new TpProp();
        ctrl.store(prop);
        TpProp read = new TpProp();
        // Going through storeToString and loadFromString tests the serialized text, not just the
        // in-memory map.
        read.loadFromString(prop.storeToString());

        TpV1Ctrl copy = new TpV1Ctrl();
        assertTrue(copy.load(read));
        assertEquals("Home", copy.getName());
        assertEquals("ctrl.local", copy.getHost());
        assertEquals(2222, copy.getPort());
        assertEquals("p<a>ss&", copy.getPass());
        // The uuid is never set by the test but must carry over, so the copy identifies the same
        // controller.
        assertEquals(ctrl.getUuid(), copy.getUuid());
        assertEquals(-42L, copy.getLocalStorageHash());
        // The local storage dir is not restored by load, so the copy's dir is null.
        assertNull(copy.getLocalStorageDir());
        assertEquals("v", copy.getUsrProp().getString("k", null));
        assertEquals("", copy.getUsrProp().getString("empty", null));
        assertArrayEquals(new String[] {"", null}, copy.getUsrProp().getStrings("strings", null));
        TpProp[] props = copy.getUsrProp().getProps("props", null);
        assertEquals(2, props.length);
        // A null element inside a TpProp array stays null after loading.
        assertNull(props[0]);
    }

    @Test
    public void loadRefusesEntriesWithoutNameHostOrPort() {
        TpProp prop = new TpProp();
        prop.put("name", "x");
        prop.put("host", "h");
        // A port of 0 breaks the positive-port rule, so load returns false.
        prop.put("port", 0);
        TpV1Ctrl ctrl = new TpV1Ctrl();
        assertFalse(ctrl.load(prop));
        // the other keys are still applied
        assertEquals("h", ctrl.getHost());

        prop.put("port", 22);
        assertTrue(new TpV1Ctrl().load(prop));
        // Replacing the host with null makes load refuse the entry again.
        prop.put("host", (String) null);
        assertFalse(new TpV1Ctrl().load(prop));
    }

    @Test
    public void typedEntriesAreCheckedAgainstTheLoadRules() {
        // The name is checked first, then the host, then the port, and the first failure's message
        // is returned; null means the entries are acceptable.
        assertEquals("Name must not be empty!", TpV1Ctrl.checkEntries("", "h", "22"));
        assertEquals("Host must not be empty!", TpV1Ctrl.checkEntries("n", "", "22"));
        assertEquals("Port must be a positive number!", TpV1Ctrl.checkEntries("n", "h", "0"));
        assertEquals("Port must be a positive number!", TpV1Ctrl.checkEntries("n", "h", "22a"));
        assertNull(TpV1Ctrl.checkEntries("n", "h", "22"));
    }
}
