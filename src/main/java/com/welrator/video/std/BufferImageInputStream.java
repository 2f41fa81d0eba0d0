/*
 * Presents a chain of Buffers linked by next() as an ImageInputStream, so ImageIO can decode
 * straight from pooled memory. The position is held as the current buffer plus the offset inside
 * it, and every read also advances the inherited streamPos. When the chain is exhausted, cur
 * becomes null. buffer keeps the head until close, which lets seek restart from the start and
 * marks the stream as open. Marks form a linked stack of saved positions.
 */
package com.welrator.video.std;

import com.welrator.video.Buffer;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * {@link javax.imageio.stream.ImageInputStream} for {@link Buffer} allows
 * to read serialized image directly from {@link Buffer}
 * without need for temporary images.
 */
public class BufferImageInputStream extends ImageInputStreamImpl {
    /**
     * Auxiliary class for storing mark. 
     */
    protected static class MarkEntry {
        /**
         * Current {@link Buffer}.
         */
        Buffer cur;
        /**
         * Position  in the current {@link Buffer}.
         */
        int curPos;
        /**
         * Position in underlying image data.
         */
        long streamPos;
        /**
         * Bit offset within current stream byte position.
         */
        int bitOffset;
        
        /**
         * Points to the mark pushed before this one, which becomes the top after reset pops.
         */
        MarkEntry next;
    }
    /**
     * {@link Buffer} to be read.
     */
    protected Buffer buffer;
    /**
     * Flag to dispose {@link Buffer} on close. 
     */
    protected boolean disposeOnClose;
    
    /**
     * Current {@link Buffer}.
     */
    protected Buffer cur;
    /**
     * Position  in the current {@link Buffer}.
     */
    protected int curPos;
    /**
     * Marks stack.
     */
    protected MarkEntry markStack = null;
    
    /**
     * Reading starts at the head. With disposeOnClose false, the caller must dispose the chain
     * itself.
     */
    public BufferImageInputStream(Buffer buffer, boolean disposeOnClose) {
        this.buffer = buffer;
        this.disposeOnClose = disposeOnClose;
        this.cur = buffer;
        this.curPos = 0;
    }
    
    /**
     * AVCodecImageIO uses this constructor, so a frame's raw data outlives decoding.
     */
    public BufferImageInputStream(Buffer buffer) {
        this(buffer, false);
    }

    @Override
    public void close() throws IOException {
        // buffer, not cur, tells an open stream, since cur is null once all is read.
        if (buffer != null) {
            if (disposeOnClose) buffer.dispose();
            buffer = null;
            cur = null;
            // Pending marks are dropped so that no buffer references remain after close.
            markStack = null;
        }
    }

    @Override
    public boolean isCached() { return true; }

    @Override
    public boolean isCachedMemory() { return true; }

    @Override
    public long length() {
        return buffer == null ? -1 : buffer.getFullSize();
    }

    @Override
    public void seek(long pos) throws IOException {
        if (buffer == null) throw new IOException("Stream is closed!");
        // Sizes are subtracted from the head onward. With buffers of 100 and 50 bytes, seek(120)
        // lands in the second buffer at offset 20.
        streamPos = pos;
        bitOffset = 0;
        cur = buffer;
        // The strict < keeps a position equal to a buffer's size at that buffer's end, and the
        // next read steps forward. Seeking past the whole chain leaves cur null, so reads then
        // report the end.
        while (cur != null && cur.getSize() < pos) {
            pos -= cur.getSize();
            cur = cur.next();
        }
        curPos = (int)pos;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        if (cur != null) {
            // The loop steps over buffers that are exhausted or empty until a byte is found or the
            // chain ends.
            while (true) {
                if (curPos < cur.getSize()) {
                    streamPos++;
                    bitOffset = 0;
                    // The mask gives 0 to 255, so a data byte 0xff is returned as 255 and not as
                    // the -1 end marker.
                    return cur.getBuffer()[curPos++] & 0xff;
                }
                else {
                    cur = cur.next();
                    curPos = 0;
                    if (cur == null) {
                        break;
                    }
                }
            }
        }
        else if (buffer == null) {
            throw new IOException("Stream is closed!");
        }
        return result;
    }

    @Override
    public byte readByte() throws IOException {
        // Unlike read(), running out of data throws EOFException, and the byte is returned signed.
        if (cur == null) {
            if (buffer == null) throw new IOException("Stream is closed!");
            throw new EOFException();
        } else {
            while (curPos >= this.cur.getSize()) {
                cur = cur.next();
                curPos = 0;
                if (cur == null) {
                    throw new EOFException();
                }
            }
            streamPos++;
            bitOffset = 0;
            return this.cur.getBuffer()[curPos++];
        }
    }

    @Override
    public int readUnsignedByte() throws IOException {
        if (cur == null) {
            if (buffer == null) throw new IOException("Stream is closed!");
            throw new EOFException();
        } else {
            while (curPos >= cur.getSize()) {
                cur = cur.next();
                curPos = 0;
                if (cur == null) {
                    throw new EOFException();
                }
            }
            streamPos++;
            bitOffset = 0;
            return cur.getBuffer()[curPos++] & 0xff;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int res = 0;
        if (cur != null) {
            // Any bit-level read position is discarded because byte reads start on a byte
            // boundary.
            bitOffset = 0;
            while (len > 0) {
                if (curPos < cur.getSize()) {
                    int bytesToCopy = cur.getSize() - curPos;
                    if (bytesToCopy > len) {
                        bytesToCopy = len;
                    }
                    System.arraycopy(cur.getBuffer(), curPos, b, off, bytesToCopy);
                    res += bytesToCopy;
                    len -= bytesToCopy;
                    off += bytesToCopy;
                    curPos += bytesToCopy;
                    streamPos += bytesToCopy;
                } else {
                    cur = cur.next();
                    curPos = 0;
                    if (cur == null) {
                        // A partial copy returns its count. -1 appears only when nothing was
                        // copied before the chain ran out.
                        if (res <= 0) res = -1;
                        return res;
                    }
                }
            }
        }
        else if (buffer == null) {
            throw new IOException("Stream is closed!");
        }
        else {
            res = -1;
        }
        if (res <= 0) res = -1;
        return res;
    }

    @Override
    public long skipBytes(long n) throws IOException {
        long res = 0;
        // On a closed or exhausted stream this returns 0 without throwing.
        if (cur != null) {
            bitOffset = 0;
            while (n > 0) {
                if (curPos < cur.getSize()) {
                    int bytesToSkip = cur.getSize() - curPos;
                    if (bytesToSkip > n) {
                        // The cast is safe because this branch runs only when n is smaller than an
                        // int-sized count.
                        bytesToSkip = (int)n;
                    }
                    res += bytesToSkip;
                    n -= bytesToSkip;
                    curPos += bytesToSkip;
                    streamPos += bytesToSkip;
                } else {
                    cur = cur.next();
                    curPos = 0;
                    if (cur == null) {
                        return res;
                    }
                }
            }
        }
        return res;
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return (int)skipBytes((long)n);
    }
    
    @Override
    public void mark() {
        // The buffer reference is saved together with the offsets, so reset restores the exact
        // spot even after a later seek.
        MarkEntry m = new MarkEntry();
        m.cur = cur;
        m.curPos = curPos;
        m.streamPos = streamPos;
        m.bitOffset = bitOffset;
        
        m.next = this.markStack;
        markStack = m;
    }
    
    @Override
    public void reset() throws IOException {
        MarkEntry m = markStack;
        // reset with no pending mark leaves the position unchanged.
        if (m != null) {
            markStack = m.next;
            cur = m.cur;
            curPos = m.curPos;
            streamPos = m.streamPos;
            bitOffset = m.bitOffset;
        }
    }
    
}
