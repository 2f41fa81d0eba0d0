package com.welrator.tp.ssh;

import com.welrator.tp.TpAsync;

/**
 * Subclasses decide through skipScp, from a remote file's name and size, which files are left out
 * of the copy.
 */
public abstract class TpAsyncScp extends TpAsync {

	/**
	 * Decides whether the copy of the given remote file should be skipped.
	 * @param remFileName The name of the remote file.
	 * @param remFileSize The size of the remote file.
	 * @return true if the file should be skipped.
	 */
	public abstract boolean skipScp(String remFileName, long remFileSize);
	
}
