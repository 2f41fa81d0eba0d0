/*
 * Contract for a connection that can be opened, closed, queried and watched by listeners.
 */
package com.welrator.tp;

public interface TpProto {
    public boolean isConnected();

    public boolean connect(TpAsync proc);

    public boolean connect();
    public void disconnect();

    public void addProtoListener(TpProtoListener l);
    public void removeProtoListener(TpProtoListener l);

}
