/*
 * Runs command-line checks of the video package. main drives the factory pipeline: it looks up a
 * protocol for a URL, connects, picks a framer, and reads up to ten frames. It creates a codec
 * from the first frame's type to "java.awt.Image" and prints each decoded image's size. main_old
 * does the same directly with MjpegStreamParser and an ImageIO JPEG reader, and dump prints a
 * Buffer chain as hex.
 */
package com.welrator.video;

import com.welrator.video.std.BufferImageInputStream;
import com.welrator.video.std.UrlHelper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class Test {


    /**
     * Prints 32 bytes per row, each row prefixed with its starting offset as four hex digits.
     * Bytes below 16 get a leading 0, so every byte shows as two digits.
     */
    public static void dump(Buffer buf) {
        try {
            BufferInputStream bis = new BufferInputStream(buf);
            int pos = 0;
            int b;
            while (bis.available() > 0) {
                StringBuilder l = new StringBuilder();
                l.append(String.format("%04X -", pos));
                int i;
                for (i = 0; i < 32; i++) {
                    b = bis.read();
                    if (b < 0)
                        break;
                    if (b < 16) {
                        l.append(" 0");
                        l.append(Integer.toHexString(b));
                    } else {
                        l.append(' ');
                        l.append(Integer.toHexString(b));
                    }
                }
                System.out.println(l.toString());
                // Advances by the bytes actually printed, so a short last row still leaves the
                // correct count.
                pos += i;
            }
        } catch (IOException ioe) {
            System.err.println("BUG: " + ioe.getMessage());
            ioe.printStackTrace(System.err);
            System.exit(1);
        }
    }

    public static void main_old(String args[]) throws Exception {
        UrlHelper.init();

        Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("jpeg");
        if (iter == null || !iter.hasNext()) {
            System.out.println("No suitable image reader for 'jpeg' format!");
            System.exit(1);
            return;
        }
        ImageReader imageReader = iter.next();
        URL url = new URL("http://127.0.0.1:8081/");
        URLConnection con = url.openConnection();
        InputStream conIs = con.getInputStream();

        System.out.println("ContentType: " + con.getContentType());
        System.out.println("IS MarkSupp: " + conIs.markSupported());

        MjpegStreamParser parser = new MjpegStreamParser(conIs);

        // Counts attempts, not images: a null frame still uses up one of the ten tries.
        int cnt = 10;
        while (cnt-- > 0) {
            AVFrame frame = parser.parseFrame();
            if (frame != null) {
                BufferImageInputStream bin = new BufferImageInputStream(frame.raw);
                imageReader.setInput(bin);
                BufferedImage img = imageReader.read(0);
                if (img != null)
                    System.out.println("IMG[ w=" + img.getWidth() + " h=" + img.getHeight() + " ]");
                else
                    System.out.println("IMG[ null ]!");

                // The image stream is closed before frame.dispose(), which returns the raw chain
                // to the pool.
                bin.close();

                frame.dispose();
            }
        }

        if (con instanceof HttpURLConnection) {
            ((HttpURLConnection)con).disconnect();
        }

    }

    public static void main(String[] args) throws Exception {

        URL url = new URL("http://127.0.0.1:8081/");

        AVProtocol avProto = AVFactory.createProtocol(url);
        if (avProto == null) {
            System.out.println("Unable to create protocol!");
            return;
        }

        avProto.connect();

        AVFramer avFramer = AVFactory.createFramer(avProto);
        if (avFramer == null) {
            System.out.println("Unable to create framer!");
            avProto.close();
            return;
        }

        // Created lazily, because the source format is only known from the first frame's type.
        AVCodec avCodec = null;

        int cnt = 10;
        while (cnt-- > 0) {
            AVFrame frame = avFramer.readFrame();
            if (frame != null) {
                if (avCodec == null) {
                    avCodec = AVFactory.createCodec(frame.type, "java.awt.Image");
                    if (avCodec == null) {
                        System.out.println("Unable to create codec!");
                        avProto.close();
                        return;
                    }
                }
                // The same frame is passed as input and output, so the decoded image is read back
                // from its encoded field.
                if (avCodec.codec(frame, frame)) {
                    BufferedImage img = (BufferedImage)frame.getEncoded();
                    if (img != null)
                        System.out.println("IMG[ w=" + img.getWidth() + " h=" + img.getHeight() + " ]");
                    else
                        System.out.println("IMG[ null ]!");
                }
                // Disposing each frame returns its buffers to the pool before the next read.
                frame.dispose();
            }
        }

        // Closes the protocol after the ten reads; the early returns above close it themselves.
        avProto.close();
    }

}
