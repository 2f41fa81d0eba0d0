/*
 * Android subclass of the shared event manager that, when constructed, registers itself through
 * setEventManager.
 */
package com.welrator.tp.v1.and;

import com.welrator.tp.ev.TpEventManager;

public class AndEventManager extends TpEventManager {

    public AndEventManager() {
        initialize();
    }

    private void initialize() {
        setEventManager(this);
    }
}
