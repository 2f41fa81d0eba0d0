/*
 * Shared helpers for the Robolectric tests. writeConfig turns controllers into a TpProp tree under
 * "remotes" and stores it at configFile, so it must run before App loads its configuration.
 * idleUntil polls a condition while draining the main looper, so work posted to the UI thread can
 * finish between checks.
 */
package com.welrator.tp.v1.and;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.welrator.tp.TestEnv;
import com.welrator.tp.TpProp;
import com.welrator.tp.v1.TpV1Ctrl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the app: writes the config.xml that App reads at its start, and waits while the
 * main looper runs.
 */
public class AndroidTestBase {

    /** App's config dir, under external storage as App sets it up. */
    static File configFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "MaestroKNX/config");
        // mkdirs runs on every call, so the store in writeConfig always finds the directory; its
        // result is ignored, so a directory that already exists is not an error.
        dir.mkdirs();
        return new File(dir, "config.xml");
    }

    /** Writes config.xml with the controllers, before App has read it. */
    static void writeConfig(TpV1Ctrl... ctrls) throws Exception {
        TpProp config = new TpProp();
        TpProp[] rc = new TpProp[ctrls.length];
        for (int i = 0; i < ctrls.length; i++) {
            rc[i] = new TpProp();
            // Each controller fills its own TpProp node, and the array keeps the argument order.
            ctrls[i].store(rc[i]);
        }
        config.put("remotes", rc);
        config.store(new FileOutputStream(configFile()));
    }

    static TpV1Ctrl ctrl(String name, String pass) throws Exception {
        TpV1Ctrl c = TestEnv.ctrl(name, pass);
        c.setShortDescription(name + " controller");
        return c;
    }

    /** Runs the main looper until the condition holds, up to 10 s. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so a condition that only needs pending
            // main-looper tasks passes on the first round. The deadline is tested only after a
            // failed check, so the condition gets one more look before false is returned.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
