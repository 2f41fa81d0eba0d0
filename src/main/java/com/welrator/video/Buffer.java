/*
 * Stores bytes in a singly linked chain of fixed-size arrays taken from a BufferPool, so the data
 * can grow without copying. Writers call append and keep the buffer it returns, because a full
 * array makes append link a new buffer, which becomes the tail. Readers walk the chain with next()
 * and getSize(). The pool field is non-null while the buffer is allocated and is cleared when it
 * goes back to the pool, which is how a second dispose is detected.
 */
package com.welrator.video;

/**
 * Simple Buffer class
 *
 * Allows to allocate growable by adding new Buffers, byte[] buffers
 *
 */
public class Buffer {


    /**
     * Next buffer to has been linked to current
     */
    protected Buffer next;

    /**
     * Current position
     */
    protected int pos;

    /**
     * Buffer
     */
    protected byte[] buffer;

    /**
     * buffer pool source current buffer is allocated from
     */
    protected BufferPool pool;

    /**
     * Protected constructor to create new buffer of specified size and link to specified pool
     * @param size buffer size
     * @param pool owning pool
     */
    protected Buffer(int size, BufferPool pool) {
        this.buffer = new byte[size];
        this.pool = pool;
    }

    /**
     * Returns this buffer and every buffer linked after it, because BufferPool.dispose walks the
     * whole next chain. Call it on the head to release a full frame.
     */
    public void dispose() {
        if (pool == null)
            throw new IllegalStateException("Buffer is already disposed!");
        pool.dispose(this);
    }

    /**
     * Return current buffer capacity (current array length)
     *
     * @return current buffer capacity (current array length)
     */
    public int getCapacity() {
        return buffer.length;
    }

    /**
     * Return current used size
     *
     * @return current used size
     */
    public int getSize() {
        return pos;
    }

    /**
     * Set current used size
     *
     * @param newPos new size
     */
    public void setSize(int newPos) {
        pos = newPos;
    }

    /**
     * Return full size used (including all linked next buffers)
     *
     * @return full size used (including all linked next buffers)
     */
    public int getFullSize() {
        // Adds up pos from this buffer to the end of the chain; buffers before this one are not
        // counted.
        int size = pos;
        for (Buffer cur = next; cur != null; cur = cur.next) {
            size += cur.pos;
        }
        return size;
    }

    /**
     * Return number of bytes available in current buffer (in array) without need create new buffer
     *
     * @return number of bytes available in current buffer (in array)
     */
    public int getAvail() {
        return buffer.length - pos;
    }

    /**
     * Return inner byte[] buffer
     *
     * @return inner byte[] buffer
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Is there buffer next to the current one?
     *
     * @return true if next buffer is not null
     */
    public boolean hasNext() {
        return next != null;
    }

    /**
     * Return next buffer or null if not exists
     *
     * @return next buffer or null
     */
    public Buffer next() {
        return next;
    }

    /**
     * Allocate new Buffer and link to the current one
     *
     * @return allocated new buffer
     */
    public Buffer allocate() {
        if (pool == null)
            throw new IllegalStateException("Buffer is disposed!");
        Buffer newb = pool.allocate();
        // Splices the new buffer in directly after this one and keeps any existing followers
        // behind it. When called on the tail, it simply extends the chain.
        newb.next = next;
        next = newb;
        return newb;
    }

    /**
     * Dispose this buffer
     *
     * @return next buffer in a chain
     */
    public Buffer disposeThis() {
        if (pool == null)
            throw new IllegalStateException("Buffer is already disposed!");
        // Detaches next first, so the pool frees only this buffer, and then hands the rest of the
        // chain back to the caller.
        Buffer next = this.next;
        this.next = null;
        pool.dispose(this);
        return next;
    }

    /**
     * Append a byte to the current buffer
     * If current array buffer is too small - new buffer will be allocated to store this byte
     *
     * @param b byte to add
     * @return buffer
     */
    public final Buffer append(byte b) {
        Buffer newb = this;
        if (pos < buffer.length) {
            buffer[pos++] = b;
        } else {
            // The current array is full, so the byte goes at index 0 of a newly linked buffer, and
            // that buffer is returned as the new tail.
            newb = this.allocate();
            newb.buffer[0] = b;
            newb.pos = 1;
        }
        return newb;
    }

    /**
     * Append content of the specified byte[] to the current buffer
     * If there no enough space in current array buffer - new buffer will be allocated to continue write
     *
     * @param data array to read data from
     * @param off  read offset
     * @param len  read length
     * @return last buffer in a chain (to which last byte has been written)
     */
    public final Buffer append(byte[] data, int off, int len) {
        Buffer buffer = this;
        // Example: with capacity 4096, pos 4000 and len 300, tocopy is 96. Those 96 bytes fill
        // this array, a new buffer is linked, and the recursive call writes the other 204 bytes
        // from off+96. That buffer is returned with pos 204.
        int tocopy = this.buffer.length - pos;
        if (tocopy > len) {
            tocopy = len;
            System.arraycopy(data, off, this.buffer, pos, tocopy);
            pos += tocopy;
        } else {
            System.arraycopy(data, off, this.buffer, pos, tocopy);
            pos += tocopy;
            Buffer newb = allocate();
            buffer = newb.append(data, off + tocopy, len - tocopy);
        }
        return buffer;
    }

}
