/*
 * Decodes a source frame's raw bytes into an Android Bitmap by letting BitmapFactory read a stream
 * over the buffer. The Bitmap, or null when decoding fails, goes into dst.encoded, and the return
 * value says which case happened.
 */
package com.welrator.video.and;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrator.video.AVCodec;
import com.welrator.video.AVFrame;
import com.welrator.video.BufferInputStream;

import java.io.IOException;

/**
 * {@link com.welrator.video.Buffer} to {@link Bitmap} converter.
 * Uses {@link BitmapFactory} to do real work.
 */
public class AVCodecAndroid implements AVCodec {
    @Override
    public boolean codec(AVFrame src, AVFrame dst) throws IOException {
        BufferInputStream bin = new BufferInputStream(src.raw);
        try {
            // decodeStream returns null when the bytes are not an image it can decode, which leads
            // to the false result.
            Bitmap img = BitmapFactory.decodeStream(bin);
            if (img != null) {
                dst.encoded = img;
                return true;
            } else {
                dst.encoded = null;
                return false;
            }
        } finally {
            // The stream is closed on both the success and the failure path.
            bin.close();
        }
    }
    
}
