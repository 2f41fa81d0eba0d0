/*
 * Checks that AppMainFrame.exitApp disconnects every controller and disposes the frame before it
 * calls System.exit. A config.xml with one controller is written before the frame is built, and
 * that controller is connected. A SecurityManager that throws on exit keeps the JVM running so the
 * state afterwards can be checked.
 */
package com.welrator.tp.v1.awt.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TestEnv;
import com.welrator.tp.TpProp;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.v1.TpV1Ctrl;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.Test;

public class AppExitTest {
    static AppMainFrame frame;

    @Test
    @SuppressWarnings("removal")
    public void exitDisconnectsEveryController() throws Exception {
        TestEnv.workDir();
        TpProp config = new TpProp();
        TpProp[] rc = { new TpProp() };
        TestEnv.ctrl("Home", TestEnv.PASS).store(rc[0]);
        config.put("remotes", rc);
        config.store(new FileOutputStream(new File(FileService.Factory.getService().getConfigDir(), "config.xml")));
        EventQueue.invokeAndWait(() -> frame = new AppMainFrame());
        TpV1Ctrl ctrl = frame.remotes.get(0);
        assertTrue(ctrl.getProto().connect());

        // Stops System.exit, which the program calls last.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            frame.exitApp();
        } catch (SecurityException expected) {
            // the program got as far as System.exit
        } finally {
            // Removing the manager in finally restores normal exit for the JVM, whatever exitApp
            // threw.
            System.setSecurityManager(null);
        }
        assertFalse(ctrl.getProto().isConnected());
        assertFalse(frame.isDisplayable());
    }
}
