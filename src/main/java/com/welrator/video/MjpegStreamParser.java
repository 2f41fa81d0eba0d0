/*
 * Splits a motion-JPEG byte stream into separate JPEG images by scanning for the start-of-image
 * marker FF D8 and the end-of-image marker FF D9. Input is read into a 1024-byte array. Bytes from
 * one marker through the other are appended to a pooled Buffer chain, which is returned as a
 * "jpeg" AVFrame. The last two bytes seen, the SOI flag and the partial frame are kept between
 * parseFrame calls, so a marker split across reads or calls is still found.
 */
package com.welrator.video;

import java.io.IOException;
import java.io.InputStream;

public class MjpegStreamParser {

    private byte[] buffer = new byte[1024];
    private int bufBeg = 0;
    private int bufEnd = 0;

    private boolean SOI = false;

    private Buffer frame = null;
    private Buffer frameCur = null;

    private byte state1 = 0;
    private byte state2 = 0;

    private InputStream in;
    private BufferPool pool;

    public MjpegStreamParser(InputStream in, BufferPool pool) {
        this.in = in;
        this.pool = pool;
    }

    public MjpegStreamParser(InputStream in) {
        this(in, BufferPool.getDefault());
    }

    /**
     * Moves any unread bytes to the front of the array. It then asks for at least min bytes even
     * when available() reports fewer, capped to the free space left. It returns the number of
     * bytes read, or -1 at end of stream.
     */
    private int readBuffer(int min) throws IOException {
        int len;
        len = bufEnd - bufBeg;
        if (len > 0) {
            System.arraycopy(buffer, bufBeg, buffer, 0, len);
            bufEnd -= bufBeg;
            bufBeg = 0;
        } else {
            bufBeg = 0;
            bufEnd = 0;
        }
        int avail = in.available();
        if (avail < min)
            avail = min;
        len = buffer.length - bufEnd;
        if (avail > len)
            avail = len;
        len = in.read(buffer, bufEnd, avail);
        if (len < 0) {
            len = -1;
        } else {
            bufEnd += len;
        }
        return len;
    }

    public AVFrame parseFrame() throws IOException {
        int readed;
        AVFrame frame = null;

        while (true) {
            // Check for data available in buff
            if (bufBeg == bufEnd) {
                // parseFrame returns null when this read yields no bytes, including at end of
                // stream. Any partial frame stays in this.frame.
                readed = readBuffer(256);
                if (readed <= 0)
                    return frame;
            }

            if (SOI) {
                while (bufBeg < bufEnd) {
                    state1 = state2;
                    state2 = buffer[bufBeg++];
                    frameCur = frameCur.append(state2);
                    // A second FF D8 inside a frame discards the bytes collected so far and starts
                    // a new frame that holds just the marker.
                    if (state1 == (byte) 0xff) {
                        if (state2 == (byte) 0xd8) {
                            System.out.println("SOI: ERR-AGAIN");
                            this.frame.dispose();
                            frameCur = this.frame = pool.allocate();
                            frameCur = frameCur.append((byte) 0xff);
                            frameCur = frameCur.append((byte) 0xd8);
                        } else if (state2 == (byte) 0xd9) {
                            System.out.println("EOI! Return Frame!");
                            // Any bytes after FF D9 stay in the array for the next call, which
                            // resumes in scanning mode.
                            Buffer res = this.frame;
                            this.frame = null;
                            SOI = false;
                            return new AVFrame("jpeg", res);
                        }
                    }
                }
            } else {
                while (bufBeg < bufEnd) {
                    state1 = state2;
                    state2 = buffer[bufBeg++];
                    if (state1 == (byte) 0xff && state2 == (byte) 0xd8) {
                        System.out.println("SOI");
                        SOI = true;
                        frameCur = this.frame = pool.allocate();
                        frameCur = frameCur.append((byte) 0xff);
                        frameCur = frameCur.append((byte) 0xd8);
                        // The break leaves the remaining bytes for the frame-collecting loop on
                        // the next pass of the outer loop.
                        break;
                    }
                }
            }
        }

    }


}
