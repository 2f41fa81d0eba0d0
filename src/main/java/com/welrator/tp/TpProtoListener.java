/*
 * Callbacks a TpProto sends to listeners when it connects or disconnects.
 */
package com.welrator.tp;

public interface TpProtoListener {
    public void onConnectProto(TpProto source);
    public void onDisconnectProto(TpProto source, int disconnectCode);
}
