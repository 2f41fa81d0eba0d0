package com.welrator.video.std;

import com.welrator.video.AVProtocolStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AVProtocolUrlConnection implements AVProtocolStream {
	
    /**
     * Url of referenced resource.
     */
    protected URL avUrl;
    /**
     * Current connection to resource.
     */
    protected URLConnection connection = null;
    /**
     * Input stream for connection.
     */
    protected InputStream in = null;

    public AVProtocolUrlConnection(URL avUrl) {
        this.avUrl = avUrl;
    }

    @Override
    public InputStream getStream() throws IOException {
        // Throws IllegalStateException until connect has run, and again after close.
        URLConnection conn = connection;
        if (conn == null) {
            throw new IllegalStateException("Protocol is not connected!");
        }
        return in;
    }
    
    @Override
    public URL getUrl() {
        return avUrl;
    }

    @Override
    public void connect() throws IOException {
        // Repeated calls do nothing while connected.
        if (connection == null) {
            // Installs the shared Authenticator once, so that credentials in the URL can answer
            // authentication challenges.
            UrlHelper.init();
            URLConnection conn = avUrl.openConnection();
            // This bounds only the connect phase, at 5000 ms.
            conn.setConnectTimeout(5000);
            // Set only once the stream is open, so a failed open leaves it unconnected.
            in = conn.getInputStream();
            connection = conn;
        }
    }

    @Override
    public String getMimeType() {
        URLConnection conn = connection;
        if (conn == null) {
            throw new IllegalStateException("Protocol is not connected!");
        }
        return conn.getContentType();
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void close() {
        URLConnection conn = connection;
        // After this, isConnected is false and getStream throws. The stream is closed; only HTTP
        // connections get an explicit disconnect.
        connection = null;
        InputStream stream = in;
        in = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ioe) {
                // nothing left to release
            }
        }
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection)conn).disconnect();
        }
    }

}
