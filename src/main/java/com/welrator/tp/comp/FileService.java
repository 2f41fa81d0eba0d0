package com.welrator.tp.comp;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Interface to be provided by platform specific implementations.
 *
 * <p>
 * Provides an interface for file and directory operations that may have
 * platform specific implementations.
 * </p>
 *
 */
public interface FileService {
    /**
     * Cleans a directory without deleting it.
     *
     * @param directory directory to clean
     * @throws IOException in case cleaning is unsuccessful
     */
    public void cleanDirectory(File directory) throws IOException;

    /**
     * Create a temporary directory.
     *
     * <p>The directory denoted by the returned abstract pathname did not exist before
     * this method was invoked, any invocation of this method with the same
     * parameters is not guaranteed to return the same abstract pathname.</p>
     *
     * @param prefix     The prefix string to be used in generating the directory's
     *                   name
     * @param suffix     The suffix string to be used in generating the directory's
     *                   name
     * @return An abstract pathname denoting a newly-created directory
     * @throws IOException
     *             If a directory could not be created
     */
    public File createTempDir(String prefix, String suffix) throws IOException;

    /**
     * Create a temporary file.
     *
     * <p>The file denoted by the returned abstract pathname did not exist before
     * this method was invoked, any invocation of this method with the same
     * parameters is not guaranteed to return the same abstract pathname.</p>
     *
     * @param prefix     The prefix string to be used in generating the file's
     *                   name; must be at least three characters long
     * @param suffix     The suffix string to be used in generating the file's
     *                   name; may be {@code null}, in which case the
     *                   suffix <code>".tmp"</code> will be used
     * @return An abstract pathname denoting a newly-created empty file
     * @throws IOException
     *             If a file could not be created
     */
    public File createTempFile(String prefix, String suffix) throws IOException;

    /**
     * Create a unique directory
     * 
     * @param parentDir Parent directory to create the unique directory in
     * @param childName Name of unique directory to find
     * 
     * @return Most suitable (unique) {@link File} object for the unique directory
     * @throws IOException 
     */
    public File createUniqueDir(File parentDir, String childName) throws IOException;
    
    /**
     * Deletes a directory recursively.
     *
     * @param directory directory to delete
     * @throws IOException in case deletion is unsuccessful
     */
    public void deleteDirectory(File directory) throws IOException;

    /**
     * Deletes a file. If file is a directory, delete it and all sub-directories.
     *
     * <p>
     * The difference between File.delete() and this method are:
     * </p>
     *
     * <ul>
     * <li>A directory to be deleted does not have to be empty.</li>
     * <li>You get exceptions when a file or directory cannot be deleted.
     *      (java.io.File methods returns a boolean)</li>
     * </ul>
     *
     * @param file file or directory to delete, must not be {@code null}
     * @throws NullPointerException if the directory is {@code null}
     * @throws FileNotFoundException if the file was not found
     * @throws IOException in case deletion is unsuccessful
     */
    public void forceDelete(File file) throws IOException;

    /**
     * Get application's configuration directory
     *
     * @return The directory
     */
    File getConfigDir();

    /**
     * Get application's storage directory. Storage directory is intended for larger binary storage.
     *
     * @return The directory
     */
    File getStorageDir();

    /**
     * @param source source archive file
     * @param destDir destination directory
     * @return true if extracted, false if dest not modified
     * @throws IllegalArgumentException if the source isn't a zip file
     * @throws IOException in case extraction is unsuccessful
     */
    public boolean extractZip(File source, File destDir) throws IOException;

    /**
     * Initialize service
     * 
     * @return true if initialized, otherwise false
     */
    boolean initialize();
        
    /**
     * Container class for provider factory functions
     */
    public static class Factory {
        /**
         * Static state: one service per class loader, shared by every caller.
         */
        private static Logger log = Logger.getLogger(FileService.Factory.class);
        private static FileService service = null;

        /**
         * Set provider service implementation
         * 
         * @param fs FileService
         */
        public synchronized static void setService(FileService fs) {
            // Replaces any discovered provider and bypasses discovery entirely; passing null makes
            // the next getService call rediscover.
            service = fs;
        }

        /**
         * Find a suitable FileService provider
         *
         * @return First registered service provider that initializes
         */
        public static synchronized FileService getService() {
            // Synchronized so that discovery and provider initialize run at most once while
            // another thread waits.
            FileService res = null;

            if (service == null) {
                Iterator<FileService> iter = null;

                // A failure to list providers is treated as fatal, and the process exits with
                // status 1.
                try {
                    // Get installed providers
                    iter = Service.providers(FileService.class);
                } catch (ServiceConfigurationError sce) {
                    log.fatal("BUG! Unable get service providers: " + sce.getMessage(), sce);
                    System.exit(1);
                    return res;
                }

                // Find first provider that functions
                while (iter.hasNext() == true) {
                    try {
                        // A single broken provider entry throws here; it is skipped and the next
                        // entry is tried.
                        service = iter.next();
                    } catch (ServiceConfigurationError sce) {
                        log.debug("Unable to allocate FileService. Skip!: " + sce.getMessage());
                        service = null;
                        continue;
                    }

                    // Providers are tried in discovery order, and the first whose initialize
                    // returns true is kept. Providers that are rejected are dropped.
                    if (service.initialize() == true) {
                        // Provider found!
                        break;
                    } else {
                        // Found one, but not compatible!
                        log.debug(service.getClass().getName() + " not compatible - Skip!");
                        service = null;
                    }
                }

                // With no usable provider the process exits, so callers never see a null service.
                if (service == null) {
                    log.fatal("BUG! Unable to create FileService! No suitable providers! Check /META-INF/services/....");
                    System.exit(1);
                }

            } // if (service == null)

            // Once found, the service is cached, and later calls return it without calling
            // initialize again.
            res = service;

            return res;
        }

    }
}
