/*
 * Async event that requests one of three dialogs and carries the TpAsync callback that receives
 * the dialog's result.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpAsync;
import com.welrator.tp.TpObject;
import com.welrator.tp.ev.TpAsyncEvent;

public class TpV1DialogEvent extends TpAsyncEvent {
    public enum  ID {
        MultiStateDialog,
        AnalogDialog,
        PasswordDialog
    }

    protected ID enumId;

    public TpV1DialogEvent(ID id, TpAsync async, TpObject sender) {
        // The ordinal becomes the numeric id, so reordering ID changes the ids sent.
        super(id.ordinal(), async, sender);
        enumId = id;
    }

    public ID getId() {
        return enumId;
    }
}
