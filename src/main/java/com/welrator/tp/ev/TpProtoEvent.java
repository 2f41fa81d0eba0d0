/*
 * Event of type TpProto reporting that a protocol object connected or disconnected; only the
 * three-argument constructor sets a sender.
 */
package com.welrator.tp.ev;

import com.welrator.tp.TpObject;
import com.welrator.tp.TpProto;

public class TpProtoEvent extends TpEvent {
    protected ID id;
    protected TpProto proto;

    public static enum ID {
        Connected,
        Disconnected
    }

    public TpProtoEvent(ID id, TpObject source, TpProto proto) {
        super(Type.TpProto);
        this.id = id;
        this.proto = proto;
        setSender(source);
    }

    /**
     * Leaves the sender unset.
     */
    public TpProtoEvent(ID id, TpProto proto) {
        super(Type.TpProto);
        this.id = id;
        this.proto = proto;
    }

    public ID getId() {
        return id;
    }

    public TpProto getProto() {
        return proto;
    }
}
