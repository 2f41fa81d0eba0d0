package com.welrator.tp.v1;

import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;

/**
 * The PressRelease Button Object sends a press command when it is pressed
 * and a release command when it is released.
 * If autoUpdate is set, the currentState of the Object is set to <code>1</code> at
 * the press event and to <code>0</code> at the release event.
 *
 * @see TpV1Object
 */
public class TpV1PressReleaseButton extends TpV1Button {
    @Override
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button but) {
        // The state is mirrored locally only with autoUpdate on; the press command is sent either
        // way.
        if (isAutoUpdate()) {
            setCurrentStateSafe(1);
        }

        TpV1Proto p = getProto();

        if ((p != null) && p.isConnected()) {
            try {
                p.cmdUiCtrlPress(getPeerId());
            } catch (IOException ioe) {
                // The errors are logged through TpV1Page's logger.
                TpV1Page.log.debug("Protocol Error: " + ioe);
            }
        }

        return true;
    }

    @Override
    protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but) {
        if (isAutoUpdate()) {
            setCurrentStateSafe(0);
        }

        TpV1Proto p = getProto();

        if ((p != null) && p.isConnected()) {
            try {
                // The release command is sent independently of whether the press command
                // succeeded.
                p.cmdUiCtrlRelease(getPeerId());
            } catch (IOException ioe) {
                TpV1Page.log.debug("Protocol Error: " + ioe);
            }
        }

        return true;
    }
}
