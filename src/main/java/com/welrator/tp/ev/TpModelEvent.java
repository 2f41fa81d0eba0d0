/*
 * Event of type TpModel that names which structural change, from its ID, happened to a child
 * object, with the source object set as sender.
 */
package com.welrator.tp.ev;

import com.welrator.tp.TpObject;

public class TpModelEvent extends TpEvent {
    protected ID id;
    protected TpObject child;

    public static enum ID {
        Attached,
        Detached,
        Inserted,
        Deleted,
        Modified,
        Loaded
    }

    public TpModelEvent(ID id, TpObject source, TpObject child) {
        super(Type.TpModel);
        this.id = id;
        this.child = child;
        setSender(source);
    }

    public ID getId() {
        return id;
    }

    public TpObject getChild() {
        return child;
    }
}
