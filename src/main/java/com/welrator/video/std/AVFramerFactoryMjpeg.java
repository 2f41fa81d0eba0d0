/*
 * Decides whether a protocol stream carries JPEG or MJPEG data and builds an AVFramerMjpeg for it.
 * Only AVProtocolStream instances qualify. The MIME type is checked first, and the URL path
 * extension is used as the fallback.
 */
package com.welrator.video.std;

import com.welrator.video.AVFramer;
import com.welrator.video.AVFramerFactory;
import com.welrator.video.AVProtocol;
import com.welrator.video.AVProtocolStream;

public class AVFramerFactoryMjpeg implements AVFramerFactory {

    public AVFramerFactoryMjpeg() {
    }
    
    @Override
    public boolean initialize() {
        // There is no class to probe, so this factory is always available.
        return true;
    }

    @Override
    public boolean isSupported(AVProtocol avProto) {
        boolean result = false;
        if (avProto instanceof AVProtocolStream) {
            // AVProtocolUrlConnection throws IllegalStateException here unless connect() has
            // already been called.
            String mime = avProto.getMimeType();
            if (mime != null) {
                // Parameters after ';' are dropped. For example, "multipart/x-mixed-replace;
                // boundary=frame" becomes "multipart/x-mixed-replace".
                int i = mime.indexOf(';');
                if (i >= 0) {
                    mime = mime.substring(0, i);
                }
                mime = mime.trim();
                if ("multipart/x-mixed-replace".equalsIgnoreCase(mime)) {
                    return true;
                }
                if ("image/jpeg".equalsIgnoreCase(mime)) {
                    return true;
                } 
                if ("image/pjpeg".equalsIgnoreCase(mime)) {
                    return true;
                } 
                if ("video/jpeg".equalsIgnoreCase(mime)) {
                    return true;
                }
            }
            // check for file ext
            String ext = avProto.getUrl().getPath();
            // This is reached when the MIME type is null or not recognised.
            if (ext != null) {
                int i = ext.lastIndexOf('.');
                if (i >= 0) {
                    // The extension runs from the last dot in the whole path. "/cam/live.MJPG"
                    // gives ".MJPG", which matches, while "/a.b/cam" gives ".b/cam", which does
                    // not.
                    ext = ext.substring(i).trim();
                    if (".jpeg".equalsIgnoreCase(ext)) {
                        result = true;
                    } else if (".jpg".equalsIgnoreCase(ext)) {
                        result = true;
                    } else if (".mjpeg".equalsIgnoreCase(ext)) {
                        result = true;
                    } else if (".mjpg".equalsIgnoreCase(ext)) {
                        result = true;
                    }
                }
            }
       }
        return result;
    }

    @Override
    public AVFramer createFramer(AVProtocol avProto) {
        // Only the type is checked here, not isSupported, so any stream protocol gets a framer.
        return avProto instanceof AVProtocolStream ? new AVFramerMjpeg((AVProtocolStream)avProto) : null;
    }
}
