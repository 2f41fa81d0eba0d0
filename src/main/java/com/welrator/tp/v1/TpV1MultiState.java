/*
 * Button with a keypad title that, for Keypad or TouchPoint input, asks for a new state through a
 * MultiStateDialog after the normal release handling. The dialog event carries a TpAsync callback.
 * On success with a numeric result, it sets the state locally and then sends it to the peer if
 * connected. Failures and non-numeric results change nothing.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpAsync;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;

public class TpV1MultiState extends TpV1Button {
    public static final String PROP_KEYPADTITLE = "keypadTitle";
    protected static final Logger log = Logger.getLogger(TpV1MultiState.class);

    public String getKeypadTitle() {
        return keypadTitle;
    }

    public void setKeypadTitle(String keypadTitle) {
        String oldKeypadTitle = this.keypadTitle;
        this.keypadTitle = keypadTitle;
        firePropertyChange(PROP_KEYPADTITLE, oldKeypadTitle, keypadTitle);
    }

    protected String keypadTitle;

    @Override
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button but) {
        boolean res = super.onMousePressed(pos, but);
        return res;
    }

    @Override
    protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but) {
        // The base release handling runs first, and its result is returned unchanged whether or
        // not a dialog is raised.
        boolean res = super.onMouseReleased(pos, but);
        // Keypad and TouchPoint input ask for the new state through a dialog

        if(getInputType() == InputType.Keypad || getInputType() == InputType.TouchPoint) {
            TpV1DialogEvent evt = new TpV1DialogEvent(
                    TpV1DialogEvent.ID.MultiStateDialog,
                    new TpAsync() {

                        @Override
                        protected void onSuccess(Object result) {
                            if(result instanceof Number) {
                                // intValue truncates, so a result of 2.9 becomes state 2.
                                int s = ((Number) result).intValue();
                                // The local state is set before the peer is told, so it changes
                                // even when the protocol is disconnected.
                                setCurrentState(s);
                                TpV1Proto p = getProto();
                                if(p != null && p.isConnected()) {
                                    try {
                                        p.cmdUiCtrlSetState(getPeerId(), s);
                                    } catch (IOException ioe) {
                                        log.debug("Protocol Error: "+ioe);
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onFailure(Object error) {
                            // do nothing
                        }
                    },
                    this
            );
            // The state changes only when the callback runs, not on this line.
            TpEventManager.redispatchEvent(evt, this);
        }
        return res;
    }
}
