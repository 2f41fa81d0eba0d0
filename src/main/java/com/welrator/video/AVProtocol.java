package com.welrator.video;

import java.io.IOException;
import java.net.URL;

/**
 * Interface required to be implemented by any AV Protocol driver to allow
 * creating AVFramer instances from inside of AVFactory.
 * <p/>
 * This methods is provides common set of method required to connect/disconnect and
 * provide access to underlying stream
 */
public interface AVProtocol {

    /**
     * Connect by url assigned before
     *
     * @throws IOException if connection fails
     */
    public void connect() throws IOException;

    /**
     * Return true if protocol instance is connected
     * @return true if protocol instance is connected
     */
    public boolean isConnected();

    /**
     * Disconnect/disconnect (even if connect operation is not finished) AVProtocol instance
     *
     * if isConnected() returns true it should stop - result on isConnected() call should be false
     */
    public void close();

    /**
     * return MIME type of media stream defined with given connection or null if it's can't be defined
     *
     * @return MIME type of media stream defined with given connection or null if it's can't be defined
     */
    public String getMimeType();

    /**
     * Return URL associated with AVProtocol instance
     * @return URL associated with AVProtocol instance
     */
    public URL getUrl();
}
