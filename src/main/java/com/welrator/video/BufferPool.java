/*
 * Recycles Buffer objects of one capacity. allocate takes a buffer from a free list or builds a
 * new one, and dispose pushes a whole chain back onto that list. Both methods are synchronized, so
 * one pool can be shared across threads. getDefault lazily creates a shared 4096-byte pool, using
 * double-checked locking on a volatile field.
 */
package com.welrator.video;

/**
 * Simple buffer pool to share and reuse same sized buffers
 */
public class BufferPool {

    private static volatile BufferPool defaultPool = null;

    public static BufferPool getDefault() {
        if (defaultPool == null)
            synchronized (BufferPool.class) {
                if (defaultPool == null)
                    defaultPool = new BufferPool();
            }
        return defaultPool;
    }

    public static Buffer allocateDefault() {
        return getDefault().allocate();
    }

    /**
     * Head (next buffer to allocate) of disposed buffers linked list
     */
    protected Buffer nextFree = null;

    /**
     * Number of available buffers in deposed buffers linked list
     */
    protected int freeCnt = 0;

    /**
     * Number of buffers in use - allocated only
     */
    protected int usedCnt = 0;

    /**
     * Default buffer capacity for current buffer pool
     */
    protected int capacity;

    public BufferPool(int capacity) {
        this.capacity = capacity;
    }

    public BufferPool() {
        this(4096);
    }

    /**
     * Allocate a buffer from current pool
     *
     * @return new buffer
     */
    public synchronized Buffer allocate() {
        Buffer res;
        if (nextFree != null) {
            // A recycled buffer must be reset, because dispose left its pool null and its next
            // pointing into the free list.
            res = nextFree;
            nextFree = res.next();
            res.pos = 0;
            res.next = null;
            res.pool = this;
            freeCnt--;
        } else {
            res = new Buffer(capacity, this);
        }
        usedCnt++;
        return res;
    }

    /**
     * Return buffer back to the current pool
     * @param buffer Buffer object to return to the pool
     */
    protected synchronized void dispose(Buffer buffer) {
        Buffer next;
        // Walks from the given buffer to the end of its chain and pushes each buffer onto the free
        // list. For example, a three-buffer frame adds 3 to freeCnt and takes 3 from usedCnt.
        while (buffer != null) {
            next = buffer.next();
            buffer.next = nextFree;
            buffer.pool = null;
            nextFree = buffer;
            buffer = next;
            freeCnt++;
            usedCnt--;
        }
    }

}
