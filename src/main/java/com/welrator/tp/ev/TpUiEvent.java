/*
 * Event of type TpUi reporting that the source object was shown or hidden.
 */
package com.welrator.tp.ev;

import com.welrator.tp.TpObject;

public class TpUiEvent extends TpEvent {
    protected ID id;

    public static enum ID {
        Shown,
        Hidden
    }

    public TpUiEvent(ID id, TpObject source) {
        super(Type.TpUi);
        this.id = id;
        setSender(source);
    }

    public ID getId() {
        return id;
    }
}
