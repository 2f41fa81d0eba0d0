/*
 * Loads a remote from a directory: it reads tpproject/project.properties for the start page name
 * and screen size, parses each file with a 'tp' extension in the pages subdirectory, and assembles
 * the pages into a TpV1Remote. An optional TpAsync receives a percentage and a file name before
 * each page is parsed. Afterwards the start page is looked up by name, with the first child as a
 * fallback, and a Loaded event is dispatched on the finished remote.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpAsync;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Size;
import com.welrator.tp.ev.TpModelEvent;
import com.welrator.tp.v1.TpV1Page;
import com.welrator.tp.v1.TpV1Remote;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class TpRemoteReader {
    protected static Logger log = Logger.getLogger(TpRemoteReader.class);
    private static final String[] pageExtensions = new String[] { "tp" };

    /**
     * Same as read(remoteDir, null), so no progress is reported.
     */
    public TpRemote read(File remoteDir) throws IOException {
        return read(remoteDir, null);
    }

    public TpRemote read(File remoteDir, TpAsync async) throws IOException {

        File projectFile = new File(remoteDir, "tpproject/project.properties");
        // A missing project file or a missing pages directory is fatal, whereas a page that cannot
        // be read is only logged below.
        if (!projectFile.isFile() || !projectFile.canRead()) {
            throw new IOException("Invalid TpRemote main dir:" + remoteDir.getAbsolutePath() + ". ./tpproject/project.properties cannot be read!");
        }
        Properties projectProp = new Properties();
        FileInputStream projectIn = new FileInputStream(projectFile);
        try {
            projectProp.load(projectIn);
        } finally {
            projectIn.close();
        }
        String projectStartPage = projectProp.getProperty("nbtp.start_page");
        projectProp.getProperty("nbtp.version");
        String value = projectProp.getProperty("nbtp.width");
        // A width that is missing, non-numeric, zero or negative keeps 800: '0' and 'wide' both
        // give 800, while '1024' gives 1024. The height below uses the same rule with 600.
        int projectWidth = 800;
        if (value != null) {
            try {
                projectWidth = Integer.parseInt(value);
                if (projectWidth <= 0) {
                    projectWidth = 800;
                }
            } catch (NumberFormatException ex) {

            }
        }
        value = projectProp.getProperty("nbtp.height");
        int projectHeight = 600;
        if (value != null) {
            try {
                projectHeight = Integer.parseInt(value);
                if (projectHeight <= 0) {
                    projectHeight = 600;
                }
            } catch (NumberFormatException ex) {

            }
        }

        File pagesDir = new File(remoteDir, "pages");
        if (!pagesDir.isDirectory()) {
            throw new IOException("Invalid TpRemote main dir:" + remoteDir.getAbsolutePath() + ". missing 'pages' subdir!");
        }
        File[] pageFiles = pagesDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean ret = false;
                // Accepts regular files whose text after the last dot matches pageExtensions,
                // ignoring case: 'Main.TP' passes, while 'notes.tp.bak' and names without a dot do
                // not.
                if (pathname.isFile()) {
                    String ext = pathname.getName();
                    int index = ext.lastIndexOf('.');
                    if (index >= 0) {
                        ext = ext.substring(index + 1).toLowerCase();
                        for (int i = 0; i < pageExtensions.length; i++) {
                            if (ext.equalsIgnoreCase(pageExtensions[i])) {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
                return ret;
            }
        });

        TpV1Remote remote = new TpV1Remote();
        remote.setSize(new Size(projectWidth, projectHeight));

        TpPageParser pageParser = new TpPageParser();
        for (int i = 0; i < pageFiles.length; i++) {
            log.debug("  Read Page:" + pageFiles[i].getAbsolutePath());
            if (async != null) {
                // Uses the 1-based position before the parse, so four files report 25, 50, 75 and
                // 100.
                async.progress(((i + 1) * 100) / pageFiles.length, pageFiles[i].getName());
            }

            // An IOException skips only that page so the remaining pages still load; a null result
            // is skipped as well.
            try {
                TpV1Page page = (TpV1Page) pageParser.parse(pageFiles[i]);
                if (page != null) {
                    remote.add(page);
                }
            } catch (IOException ioe) {
                log.error("Unable to read page for remote '" + remoteDir.getAbsolutePath() + "': " + ioe.getMessage());
            }
        }
        TpV1Page startPage = (TpV1Page) remote.getPage(projectStartPage);
        // An unknown start page name falls back to the first child; with no pages at all, no start
        // page is set.
        if (startPage == null) {
            log.warn("Start Page '" + projectStartPage + "' is invalid for remote '" + remoteDir.getAbsolutePath()
                    + "'. Assign first page for ProjectStart Page!");
            // The cast through the raw Enumeration retypes the children enumeration as TpV1Page.
            Enumeration<TpV1Page> iter = (Enumeration<TpV1Page>) (Enumeration) remote.children();
            if (iter.hasMoreElements()) {
                startPage = iter.nextElement();
                remote.setStartPage(startPage);
            }
        } else {
            remote.setStartPage(startPage);
        }
        // Dispatched last, so listeners see all pages and the start page already in place.
        remote.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Loaded, remote, null));
        return remote;
    }

}
