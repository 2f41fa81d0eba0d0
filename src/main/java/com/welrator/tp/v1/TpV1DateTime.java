/*
 * Button-based widget that holds an absolute date and a running flag, and tracks whether its UI is
 * currently shown. The constructor registers a TpUi listener that sets the shown flag on Shown
 * events and clears it on Hidden events, and subclasses read that flag through isUiShown. Both
 * setters report through firePropertyChange, but only setRunning invalidates, and only when the
 * flag really changes.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpUiEvent;

public class TpV1DateTime extends TpV1Button {
    public static final String PROP_DATE = "date";
    public static final String PROP_RUNNING = "running";

    protected TimeAbs date;
    protected boolean running;
    /**
     * Transient, so Java serialization leaves it out; it stays false until the first Shown event
     * arrives.
     */
    protected transient boolean shown = false;


    public TpV1DateTime() {
        initialize();
    }

    private void initialize() {
        addEventListener(
                new TpEventListener() {

                    @Override
                    public void onEvent(TpEvent event) {
                        // The cast relies on this listener being registered for TpUi events only;
                        // other UI event ids fall through the switch with no effect.
                        TpUiEvent evt = (TpUiEvent) event;
                        switch(evt.getId()) {
                            case Shown:
                                TpV1DateTime.this.onUiShown();
                                break;
                            case Hidden:
                                TpV1DateTime.this.onUiHidden();
                                break;
                        }
                    }
                }, TpEvent.Type.TpUi
        );
    }

    public TimeAbs getDate() {
        return date;
    }

    public void setDate(TimeAbs date) {
        TimeAbs oldDate = this.date;
        this.date = date;
        firePropertyChange(PROP_DATE, oldDate, date);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        boolean oldRunning = this.running;
        this.running = running;
        if (oldRunning != running) {
            firePropertyChange(PROP_RUNNING, oldRunning, running);
            invalidate();
        }
    }

    protected boolean isUiShown() {
        return shown;
    }

    protected void onUiShown() {
        shown = true;
    }

    protected void onUiHidden() {
        shown = false;
    }
}
