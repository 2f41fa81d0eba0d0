package com.welrator.video.std;

import com.welrator.video.AVFrame;
import com.welrator.video.AVFramer;
import com.welrator.video.AVProtocolStream;
import com.welrator.video.Buffer;
import com.welrator.video.BufferPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a byte stream into JPEG images at SOI (FF D8) and EOI (FF D9) markers. Bytes outside an
 * SOI..EOI span, such as multipart headers, are dropped.
 */
public class AVFramerMjpeg implements AVFramer {

    protected AVProtocolStream avProto;
    private BufferPool pool; 
    private InputStream in;
    
    private byte[] buffer = new byte[1024]; // current buffer
    private int bufBeg = 0; // position (inclusive) of valid data in buffer
    private int bufEnd = 0; // position (exclusive) of valid data in buffer
    private boolean SOI = false; // detected start of current frame
    private Buffer frame = null; // jpeg image
    private Buffer frameCur = null; // last buffer in jpeg image
    // state for tracking
    private byte state1 = 0;    //previous byte
    private byte state2 = 0;    //current byte
    
    public AVFramerMjpeg(AVProtocolStream avProto) {
        this.avProto = avProto;
        pool = BufferPool.getDefault();
    }
    
    /**
     * Moves data inside buffer, from protocol stream to buffer and updates bufBeg, bufEnd.
     * @param min min number of bytes to load from stream
     * @return number of bytes read from stream or -1 if end of stream reached
     * @throws IOException 
     */
    private int readBuffer(int min) throws IOException {
        // Moves unread bytes to the front so that free space is at the end.
        int len = bufEnd - bufBeg;
        if (len > 0) {
            System.arraycopy(buffer, bufBeg, buffer, 0, len);
            bufEnd -= bufBeg;
            bufBeg = 0;
        } else {
            bufEnd = bufBeg = 0;
        }
        // The stream is fetched lazily on first read, so the protocol must already be connected by
        // then.
        if (in == null) in = avProto.getStream();
        int avail = in.available();
        // Asks for at least min bytes and at most the free space. For example, with avail 0, min
        // 256 and an empty 1024-byte buffer, it requests 256 bytes. read may still return fewer.
        if (avail < min) avail = min;
        len = buffer.length - bufEnd;
        if (avail > len) avail = len;
        len = in.read(buffer, bufEnd, avail);
        if (len < 0) {
            len = -1;
        } else {
            bufEnd += len;
        }
        return len;
    }
    
    @Override
    public AVFrame readFrame()  throws IOException {
        AVFrame frame = null;
        while(true) {
            // at least one byte must be in buffer
            if (bufBeg == bufEnd) {
                int readed = readBuffer(256);
                // Zero or end of stream returns null. A partly collected image stays in this.frame
                // and scanning resumes on the next call.
                if (readed <= 0) {
                    // end of stream can cause end of frame but we do not care!
                    return frame;
                }
            }
            if (SOI) {
                while(bufBeg < bufEnd) {
                    // state1 and state2 survive buffer refills and calls, so a marker split across
                    // two reads is still found.
                    state1 = state2;
                    state2 = buffer[bufBeg++];
                    // append returns the buffer that takes the next byte, so frameCur must be
                    // reassigned.
                    frameCur = frameCur.append(state2);
                    // check if we at the end of jpeg
                    if (state1 == (byte) 0xff) {
                        // A second SOI before EOI throws away the partial image and starts a new
                        // one that holds only FF D8.
                        if (state2 == (byte) 0xd8) {
                            // start of new image
                            this.frame.dispose();
                            frameCur = this.frame = pool.allocate();
                            frameCur = frameCur.append((byte) 0xff);
                            frameCur = frameCur.append((byte) 0xd8);
                        } else if (state2 == (byte) 0xd9) {
                            // end of jpeg
                            Buffer res = this.frame;
                            this.frame = null;
                            SOI = false;
                            return new AVFrame("jpeg", res);
                        }
                    }
                }
            } else {
                while(bufBeg < bufEnd) {
                    state1 = state2;
                    state2 = buffer[bufBeg++];
                    // check if we at the begin of jpeg
                    if ((state1 == (byte) 0xff) && (state2 == (byte) 0xd8)) {
                        // start of new image
                        frameCur = this.frame = pool.allocate();
                        // After the break, the outer loop goes on in SOI mode with the rest of
                        // this buffer.
                        SOI = true;
                        frameCur = frameCur.append((byte) 0xff);
                        frameCur = frameCur.append((byte) 0xd8);
                        // nothing more to check in this buffer
                        break;
                    }
                }
            }
        }
    }

}
