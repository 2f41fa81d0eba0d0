/*
 * Button that sends a single click command to the peer on press and does nothing on release.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;

public class TpV1MacroButton extends TpV1Button {
    protected static final Logger log = Logger.getLogger(TpV1MacroButton.class);
    @Override
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button but) {
        // Neither handler calls super, so the base button's press and release handling never runs;
        // protocol errors are only logged.
        TpV1Proto p = getProto();
        if(p != null && p.isConnected()) {
            try {
                p.cmdUiCtrlClick(getPeerId(), 0, false);
            } catch (IOException ioe) {
                log.debug("Protocol Error: "+ioe);
            }
        }
        return true;
    }

    @Override
    protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but) {
        return true;
    }
}
