/*
 * Checks the video stream classes on small inputs. AVFramerMjpeg must cut a multipart MJPEG stream
 * into whole JPEG frames even when bytes arrive three at a time. Buffer-backed streams must stop
 * working once closed. A file protocol must close its stream along with itself, and must stay
 * unconnected after a failed connect. Frames are read by calling readFrame until it returns
 * something, up to 100 calls.
 */
package com.welrator.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welrator.video.std.AVFramerMjpeg;
import com.welrator.video.std.BufferImageInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.net.URL;

import org.junit.Test;

public class MjpegTest {

    /** A stream that hands out at most 3 bytes a read, so markers split across reads. */
    static class Trickle extends FilterInputStream implements AVProtocolStream {
        Trickle(byte[] data) {
            super(new ByteArrayInputStream(data));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A JPEG marker is two bytes, so with reads of at most 3 a marker such as FF D8 can
            // start at the end of one read and finish in the next.
            return super.read(b, off, Math.min(3, len));
        }

        @Override
        public int available() {
            // Reports nothing ready, so a reader cannot size its reads by available().
            return 0;
        }

        public InputStream getStream() { return this; }
        /**
         * The rest of AVProtocolStream gets fixed answers: always connected, no URL, and connect
         * and close do nothing.
         */
        public String getMimeType() { return "multipart/x-mixed-replace"; }
        public URL getUrl() { return null; }
        public void connect() { }
        public boolean isConnected() { return true; }
        public void close() { }
    }

    /**
     * Reads in to its end and returns every byte; used to compare a frame's raw buffer with the
     * bytes written.
     */
    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Test
    public void framesAreCutAtTheJpegMarkers() throws Exception {
        // The lone FF before 3 is not followed by D9, so it must not end the frame; only the final
        // FF D9 does.
        byte[] first = { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, 3, (byte) 0xFF, (byte) 0xD9 };
        byte[] second = { (byte) 0xFF, (byte) 0xD8, 9, (byte) 0xFF, (byte) 0xD9 };
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("US-ASCII"));
        stream.write(first);
        // The part between frames carries no Content-Type header, so the second frame has to be
        // found without one.
        stream.write("\r\n--frame\r\n\r\n".getBytes("US-ASCII"));
        stream.write(second);
        // The stream is 37 header bytes, then 8, 13 and 5, which makes 63 in all, so 21 reads of 3
        // empty it. The 100-call bounds leave room for readFrame to return null while a frame is
        // incomplete.
        AVFramer framer = new AVFramerMjpeg(new Trickle(stream.toByteArray()));

        AVFrame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            frame = framer.readFrame();
        }
        assertEquals("jpeg", frame.type);
        // The frame holds exactly the bytes from FF D8 to FF D9, with no part header and no
        // trailing CRLF.
        assertArrayEquals(first, bytes(new BufferInputStream(frame.raw)));
        frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            frame = framer.readFrame();
        }
        assertArrayEquals(second, bytes(new BufferInputStream(frame.raw)));
        // After the last frame the stream is at its end, and the framer then gives null.
        assertNull(framer.readFrame());
    }

    @Test
    public void streamsAreReleasedOnCloseAndAFailedConnectStaysUnconnected() throws Exception {
        // A buffer holding two bytes; with true passed alongside it, the closed stream must throw
        // on available.
        Buffer buffer = BufferPool.allocateDefault().append(new byte[] { 1, 2 }, 0, 2);
        BufferInputStream in = new BufferInputStream(buffer, true);
        assertArrayEquals(new byte[] { 1, 2 }, bytes(in));
        in.close();
        try {
            in.available();
            fail("open after close");
        } catch (IOException expected) {
        }
        BufferImageInputStream image = new BufferImageInputStream(BufferPool.allocateDefault().append(new byte[] { 1 }, 0, 1), true);
        // The second read goes past the single byte, to the end of the data, before close.
        image.read();
        image.read();
        image.close();
        // After close the image stream must report -1, the ImageInputStream value for an unknown
        // length.
        assertEquals(-1, image.length());

        // createTempFile leaves an empty file, so the first connect has something to open.
        File file = File.createTempFile("video", ".bin");
        AVProtocol proto = AVFactory.createProtocol(file.toURI().toURL());
        proto.connect();
        InputStream stream = ((AVProtocolStream) proto).getStream();
        // Closing the protocol must also close the stream it handed out, so a read then throws.
        proto.close();
        try {
            stream.read();
            fail("stream left open");
        } catch (IOException expected) {
        }

        // With the file deleted, connect must throw and leave isConnected false.
        file.delete();
        proto = AVFactory.createProtocol(file.toURI().toURL());
        try {
            proto.connect();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(proto.isConnected());
    }
}
