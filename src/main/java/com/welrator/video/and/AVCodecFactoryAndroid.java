/*
 * Offers AVCodecAndroid on hosts where the BitmapFactory class can be loaded. Only the JPEG and
 * PNG names below, matched ignoring case, are accepted as sources, and android.graphics.Bitmap is
 * the only accepted target.
 */
package com.welrator.video.and;

import com.welrator.video.AVCodec;
import com.welrator.video.AVCodecFactory;

public class AVCodecFactoryAndroid implements AVCodecFactory {
    /**
     * List of supported image formats.
     */
    private static final String[] readers = {
            "jpeg", "jpg", "image/jpeg", "image/jpg",
            "png", "image/png"
            };
    
    /**
     * Default no-args constructor.
     */
    public AVCodecFactoryAndroid() {
    }

    @Override
    public boolean initialize() {
        Class clazz;
        try {
            // Throwable is caught because a missing class can appear as ClassNotFoundException or
            // as a linkage Error.
            clazz = Class.forName("android.graphics.BitmapFactory");
        } catch (Throwable e) {
            clazz = null;
        }
        return clazz != null;
    }

    @Override
    public boolean isSupported(String srcFormat, String dstFormat) {
        boolean result = false;
        // Example: ("image/PNG", "android.graphics.Bitmap") gives true, and ("gif",
        // "android.graphics.Bitmap") gives false.
        if ("android.graphics.Bitmap".equalsIgnoreCase(dstFormat)) {
            for (int i = 0; i < readers.length; i++) {
                if (readers[i].equalsIgnoreCase(srcFormat)) {
                    return true;
                }
            }
        }
        return result;
    }

    @Override
    public AVCodec createCodec(String srcFormat, String dstFormat) {
        // Each supported call gets a new codec. Unsupported pairs give null, so callers must
        // check.
        return isSupported(srcFormat, dstFormat) ? new AVCodecAndroid() : null;
    }

}
