/*
 * A protocol that also exposes its underlying InputStream, so the media bytes can be read
 * directly.
 */
package com.welrator.video;

import java.io.IOException;
import java.io.InputStream;

public interface AVProtocolStream extends AVProtocol {

    /**
     * return real protocol InputStream
     *
     * @return real protocol InputStream
     */
    public InputStream getStream() throws IOException;

}
