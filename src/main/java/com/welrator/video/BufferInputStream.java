/*
 * Reads a Buffer chain as an InputStream without copying it. The cur and curPos pair tracks the
 * read position, and a read moves on to the next linked buffer when curPos reaches that buffer's
 * used size. mark and reset save and restore that pair and ignore the read limit. With
 * disposeOnClose set, close returns the whole chain to its pool; otherwise the caller keeps
 * ownership.
 */
package com.welrator.video;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream implementation to access Buffer contents
 */

public class BufferInputStream extends InputStream {

    /**
     * Holds the position saved by mark. While markCur is null, reset rewinds to the head of the
     * chain.
     */
    protected Buffer markCur;
    protected int markCurPos;
    /**
     * Head of the chain. close sets it to null, which is how read and available tell a closed
     * stream from one that is only exhausted.
     */
    protected Buffer buffer;
    protected boolean disposeOnClose;
    protected Buffer cur;
    protected int curPos;

    public BufferInputStream(Buffer buffer) {
        this(buffer, false);
    }

    public BufferInputStream(Buffer buffer, boolean disposeOnClose) {
        this.buffer = buffer;
        this.disposeOnClose = disposeOnClose;
        this.cur = buffer;
        this.curPos = 0;
    }


    public void close() throws IOException {
        // buffer, not cur, tells an open stream, since cur is null once all is read.
        if (buffer != null) {
            if (disposeOnClose)
                buffer.dispose();
            buffer = null;
            cur = null;
        }
    }

    public int available() throws IOException {
        if (cur == null) {
            if (buffer == null)
                throw new IOException("Stream is closed!");
            return 0;
        } else {
            // Counts the used bytes from cur to the end of the chain, minus those already read in
            // cur. Example: cur holds 100 used bytes with curPos 40 and one following buffer holds
            // 50, so the result is 110.
            return cur.getFullSize() - curPos;
        }
    }

    public int read() throws IOException {
        if (cur != null) {
            // The loop also steps over buffers whose used size is 0. Reaching the end leaves cur
            // null, so later calls return -1 at once.
            do {
                if (curPos < cur.getSize()) {
                    return cur.getBuffer()[curPos++] & 0xff;
                } else {
                    cur = cur.next();
                    curPos = 0;
                }
            } while (cur != null);
            return -1;
        } else {
            if (buffer == null)
                throw new IOException("Stream is closed!");
            return -1;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (cur != null) {
            int bytesToCopy;
            int res = 0;
            // Each pass of the inner loop either copies from the current buffer and breaks, or
            // moves on to the next buffer; the outer loop repeats until len is met or the chain
            // ends.
            while (len > 0) {
                do {
                    if (curPos < cur.getSize()) {
                        bytesToCopy = cur.getSize() - curPos;
                        if (bytesToCopy > len)
                            bytesToCopy = len;
                        System.arraycopy(cur.getBuffer(), curPos, b, off, bytesToCopy);
                        res += bytesToCopy;
                        len -= bytesToCopy;
                        off += bytesToCopy;
                        curPos += bytesToCopy;
                        break;
                    } else {
                        cur = cur.next();
                        curPos = 0;
                    }
                } while (cur != null);
                if (cur == null)
                    break;
            }
            // Returns -1 only when nothing was copied for a positive len. A zero len gives 0, and
            // a short read at the end gives the count actually copied.
            return (res > 0 || len == 0) ? res : -1;
        } else {
            if (buffer == null)
                throw new IOException("Stream is closed!");
            return -1;
        }
    }

    /**
     * Moves through the chain like read but copies nothing. It returns 0 rather than throwing once
     * the stream is closed or exhausted.
     */
    public long skip(long n) throws IOException {
        if (cur != null) {
            int bytesToSkip;
            long res = 0;
            while (n > 0) {
                do {
                    if (curPos < cur.getSize()) {
                        bytesToSkip = cur.getSize() - curPos;
                        if (bytesToSkip > n)
                            bytesToSkip = (int) n;
                        res += bytesToSkip;
                        n -= bytesToSkip;
                        curPos += bytesToSkip;
                        break;
                    } else {
                        cur = cur.next();
                        curPos = 0;
                    }
                } while (cur != null);
                if (cur == null)
                    break;
            }
            return res;
        } else {
            return 0;
        }
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readlimit) {
        markCur = cur;
        markCurPos = curPos;
        // At the end cur is null, so the mark goes to the end of the last buffer.
        if (cur == null && buffer != null) {
            for (markCur = buffer; markCur.next() != null; markCur = markCur.next());
            markCurPos = markCur.getSize();
        }
    }

    /**
     * Without an earlier mark, this rewinds to the start of the chain.
     */
    public void reset() throws IOException {
        if (markCur != null) {
            cur = markCur;
            curPos = markCurPos;
        } else {
            cur = buffer;
            curPos = 0;
        }
    }

}
