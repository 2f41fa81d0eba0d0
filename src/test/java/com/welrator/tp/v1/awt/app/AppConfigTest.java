/*
 * Checks that AppMainFrame, faced with a config.xml it cannot parse, still saves without losing
 * the broken file. After saveConfig, a new config.xml exists and config.xml.bad holds exactly the
 * bytes written before.
 */
package com.welrator.tp.v1.awt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TestEnv;
import com.welrator.tp.comp.FileService;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AppConfigTest {

    @Test
    public void aConfigThatFailsToLoadIsKeptAsideFromTheNextSave() throws Exception {
        TestEnv.workDir();
        File configFile = new File(FileService.Factory.getService().getConfigDir(), "config.xml");
        // The XML stops inside open elements, so loading it fails.
        String broken = "<?xml version='1.0' encoding='UTF-8' ?><prop><props key=\"remotes\"><prop>";
        Files.write(configFile.toPath(), broken.getBytes("UTF-8"));
        AppMainFrame[] frame = new AppMainFrame[1];
        EventQueue.invokeAndWait(() -> frame[0] = new AppMainFrame());
        frame[0].saveConfig();
        assertTrue(configFile.isFile());
        assertEquals(broken, new String(Files.readAllBytes(new File(configFile.getPath() + ".bad").toPath()), "UTF-8"));
        EventQueue.invokeAndWait(() -> frame[0].dispose());
    }
}
