/*
 * Adapts the standard file service to Android: it reports itself usable only when the Android
 * Environment class loads and a storage directory exists, and takes its work directory from
 * external storage.
 */
package com.welrator.tp.comp.and;

import android.os.Environment;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.std.FileServiceStd;

import java.io.File;

public class FileServiceAndroid extends FileServiceStd {
	private static final Logger log = Logger
			.getLogger(FileServiceAndroid.class);

	/* (non-Javadoc)
	 * @see com.welrator.tp.comp.std.FileServiceStd#initialize()
	 */
	public boolean initialize() {
		boolean res = false;
        // Any Throwable, such as the class failing to load off Android, is swallowed and leaves
        // the result false.
        try {
			Class<?> cls = Class.forName("android.os.Environment");
            if (cls != null) {
                File test = getStorageDir();
                if (test != null && test.isDirectory()) {
                    res = true;
                }
            }
        } catch (Throwable th) {
        }
        return res;
	}

	/**
	 * @see #getWorkDir
	 */
    public synchronized File getWorkDir() {
        return Environment.getExternalStorageDirectory();
	}

}
