/*
 * Offers AVCodecImageIO wherever javax.imageio loads. Source formats are looked up in the ImageIO
 * plugin registry on each call rather than kept in a fixed list. The target must be java.awt.Image
 * or BufferedImage. The codec always yields a BufferedImage, which satisfies both names.
 */
package com.welrator.video.std;

import com.welrator.video.AVCodec;
import com.welrator.video.AVCodecFactory;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class AVCodecFactoryImageIO implements AVCodecFactory {
    
    @Override
    public boolean initialize() {
        Class clazz;
        try {
            clazz = Class.forName("javax.imageio.ImageIO");
        } catch (Throwable e) {
            clazz = null;
        }
        return clazz != null;
    }

    @Override
    public boolean isSupported(String srcFormat, String dstFormat) {
        boolean result = false;
        if ("java.awt.Image".equalsIgnoreCase(dstFormat)
		|| "java.awt.image.BufferedImage".equalsIgnoreCase(dstFormat)) {
            // Reader format names come from the installed plugins, so a plugin registered later is
            // matched by later calls.
            String[] readers = ImageIO.getReaderFormatNames();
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
        AVCodecImageIO io = null;
        if ("java.awt.Image".equalsIgnoreCase(dstFormat)
		|| "java.awt.image.BufferedImage".equalsIgnoreCase(dstFormat)) {
            // Only the first registered reader for the format is used. If no reader exists, null
            // is returned, just as for an unsupported target.
            Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName(srcFormat);
            if (iter  != null && iter.hasNext()) {
                io = new AVCodecImageIO(iter.next());
            }
        }
        return io;
    }

}
