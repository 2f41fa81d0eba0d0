/*
 * Decodes a frame's raw Buffer through a single ImageReader that is reused on every call. Each
 * call gives the reader new input with setInput.
 */
package com.welrator.video.std;

import com.welrator.video.AVCodec;
import com.welrator.video.AVFrame;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

public class AVCodecImageIO implements AVCodec {
    protected ImageReader imageReader;
    
    public AVCodecImageIO(ImageReader imageReader) {
        this.imageReader = imageReader;
    }

    @Override
    public boolean codec(AVFrame src, AVFrame dst) throws IOException {
        BufferImageInputStream bin = new BufferImageInputStream(src.raw);
        imageReader.setInput(bin);
        boolean result = false;
        try {
            // Index 0 reads the first image. An IOException still propagates after the stream is
            // closed.
            BufferedImage img = imageReader.read(0);
            if (img != null) {
                dst.encoded = img;
                return true;
            }
            else {
                dst.encoded = null;
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // The one-argument stream constructor does not dispose the buffer, so src keeps
            // ownership of its raw data.
            bin.close();
        }
        return result;
    }

}
