package com.welrator.tp.ssh;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper that synchronizes every call on a shared lock.
 */
public class SyncOutputStream extends OutputStream {
	
	/*========================================================================
	    Instance Fields of SyncOutputStream
	========================================================================*/
	
	/*
	 * The real outputstream.
	 */
	protected OutputStream out;
	
	/*
	 * The lock to synchronize on when any write method is called.
	 */
	protected Object lock;
	
	/*========================================================================
	    Constructors of SyncOutputStream
	========================================================================*/

	/*
	 * Creates an instance of SyncOutputStream.
	 */
	public SyncOutputStream(OutputStream out, Object lock) {
		// Every wrapper given the same lock object is serialized against every other one.
		this.out = out;
		this.lock = lock;
	}
	
	/*========================================================================
	    Public methods of OutputStream
	========================================================================*/
	
	/*
	 * @see same method in {@link OutputStream}
	 */
	@Override
	public void write(byte[] b) throws IOException {
		// The whole array is written in one lock hold, so its bytes stay contiguous against other
		// writers.
		synchronized (lock) {
			out.write(b);
		}
	}

	/*
	 * @see same method in {@link OutputStream}
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		synchronized (lock) {
			out.write(b, off, len);
		}
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (lock) {
			out.write(b);
		}
	}

	@Override
	public void flush() throws IOException {
		// Flush takes the same lock, so it never runs in the middle of another thread's write.
		synchronized (lock) {
			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		// Close waits for any write in progress on another thread before closing the real stream.
		synchronized (lock) {
			out.close();
		}
	}
	
}
