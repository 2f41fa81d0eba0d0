/*
 * Provides file operations under a fixed folder in the user's home: config and storage folders are
 * created on first access, temp files go into storage, and deletes recurse. cleanDirectory,
 * deleteDirectory and forceDelete call one another to walk a tree bottom-up. extractZip unpacks an
 * archive into a folder and reports whether any file was written.
 */
package com.welrator.tp.comp.std;

import com.welrator.tp.comp.FileService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * FileService for a plain JVM: the config and storage dirs lie under a per-user work dir.
 */
public class FileServiceStd implements FileService {

	public boolean initialize() {
		// getStorageDir creates the folder if it can, so this is true only when storage exists or
		// could be made.
		File test = getStorageDir();
		return test != null && test.isDirectory();
	}

	/**
	 * The application's own folder; subclasses move it elsewhere.
	 */
	public synchronized File getWorkDir() {
		return new File(System.getProperty("user.home"), ".tpremote");
	}

	public File getConfigDir() {
		return makeDir(new File(getWorkDir(), "config"));
	}

	public File getStorageDir() {
		return makeDir(new File(getWorkDir(), "storage"));
	}

	/**
	 * Returns the folder whether or not mkdirs succeeded; callers that need it to exist test
	 * isDirectory themselves.
	 */
	private static File makeDir(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	public void cleanDirectory(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException(directory + " is not a directory");
		}
		// listFiles gives null when the folder cannot be read, which is reported as an
		// IOException.
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("Unable to list " + directory);
		}
		for (File f : files) {
			// Recursion runs through forceDelete and deleteDirectory, so subfolders are emptied
			// before they are removed; the folder itself stays.
			forceDelete(f);
		}
	}

	public File createTempDir(String prefix, String suffix) throws IOException {
		// createTempFile reserves a unique name; that file is then replaced by a folder of the
		// same name.
		File dir = File.createTempFile(prefix, suffix, getStorageDir());
		if (!dir.delete() || !dir.mkdir()) {
			throw new IOException("Unable to create temp dir " + dir);
		}
		return dir;
	}

	public File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix, getStorageDir());
	}

	public File createUniqueDir(File parentDir, String childName) throws IOException {
		File dir = new File(parentDir, childName);
		// If "abc" and "abc-1" exist, this tries "abc-2" and creates it.
		for (int i = 1; dir.exists(); i++) {
			dir = new File(parentDir, childName + "-" + i);
		}
		if (!dir.mkdirs()) {
			throw new IOException("Unable to create dir " + dir);
		}
		return dir;
	}

	public void deleteDirectory(File directory) throws IOException {
		// A missing folder is a no-op, while forceDelete on a missing plain file throws.
		if (directory.exists()) {
			cleanDirectory(directory);
			if (!directory.delete()) {
				throw new IOException("Unable to delete " + directory);
			}
		}
	}

	public void forceDelete(File file) throws IOException {
		if (file.isDirectory()) {
			deleteDirectory(file);
		} else if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		} else if (!file.delete()) {
			throw new IOException("Unable to delete " + file);
		}
	}

	public boolean extractZip(File source, File destDir) throws IOException {
		ZipFile zip;
		try {
			// A file that is not a zip comes out as IllegalArgumentException rather than
			// IOException.
			zip = new ZipFile(source);
		} catch (ZipException ze) {
			throw new IllegalArgumentException(source + " is not a zip file", ze);
		}
		boolean modified = false;
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names resolve under destDir, including any subpath they hold.
				File dst = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					makeDir(dst);
					continue;
				}
				// Parent folders are created first, since entries may come without their folder
				// entries.
				makeDir(dst.getParentFile());
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buffer = new byte[4096];
					int cnt;
					// Copies in 4 KB blocks until read returns 0 or -1.
					while ((cnt = in.read(buffer)) > 0) {
						out.write(buffer, 0, cnt);
					}
				} finally {
					// Both streams close even when the copy fails; the archive closes in the outer
					// finally.
					out.close();
					in.close();
				}
				// Only written files set this; an archive holding only folder entries returns
				// false.
				modified = true;
			}
		} finally {
			zip.close();
		}
		return modified;
	}
}
