/*
 * Carries one media frame from framer to codec: a type name, a pooled raw byte chain, and any
 * object a codec stores as its encoded result.
 */
package com.welrator.video;

public class AVFrame {

    public String type = null;

    public Buffer raw = null;

    public Object encoded = null;

    public AVFrame(String type, Buffer raw) {
        this.type = type;
        this.raw = raw;
    }

    public void dispose() {
        if (raw != null) {
            raw.dispose();
            raw = null;
        }
    }

    public Buffer getRaw() {
        return raw;
    }

    public Object getEncoded() {
        return encoded;
    }

    public void setEncoded(Object encoded) {
        this.encoded = encoded;
    }

    public boolean isEncoded() {
        return encoded != null;
    }
}
