/*
 * Accepts URLs whose scheme is http, https, file or jar, and wraps them in
 * AVProtocolUrlConnection. Protocols are created unconnected. connect() must run before getStream
 * or getMimeType, or those calls throw IllegalStateException.
 */
package com.welrator.video.std;

import com.welrator.video.AVProtocol;
import com.welrator.video.AVProtocolFactory;

import java.net.URL;

public class AVProtocolFactoryUrlConnection implements AVProtocolFactory {
    
    /**
     * Default no-args constructor.
     */
    public AVProtocolFactoryUrlConnection() {
    }

    @Override
    public boolean initialize() {
        try {
            // Class.forName throws instead of returning null, so a missing class reaches the catch
            // and produces false.
            if (Class.forName("java.net.URLConnection") != null
            		&& Class.forName("java.net.HttpURLConnection") != null) {
            	return true;
            }
        } catch (Throwable e) {}
        return false;
    }

    @Override
    public boolean isSupported(String protocol) {
        // A null scheme is rejected and matching ignores case.
        if (protocol != null) {
        	// very short list of recognized protocols
        	// http, file, https, jar
            if ("http".equalsIgnoreCase(protocol)) {
                return true;
            } else if ("file".equalsIgnoreCase(protocol)) {
                return true;
            } else if ("https".equalsIgnoreCase(protocol)) {
                return true;
            } else if ("jar".equalsIgnoreCase(protocol)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSupported(URL avUrl) {
        return avUrl == null ? false : isSupported(avUrl.getProtocol());
    }

    @Override
    public AVProtocol createProtocol(URL avUrl) {
        // Every supported URL gets its own new protocol instance.
        return isSupported(avUrl) ? new AVProtocolUrlConnection(avUrl) : null;
    }

}
