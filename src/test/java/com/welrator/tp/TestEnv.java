package com.welrator.tp;

import com.welrator.tp.comp.FileService;
import com.welrator.tp.comp.std.FileServiceStd;
import com.welrator.tp.v1.TpV1Ctrl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import stub.ControllerStub;

/**
 * Test helper: one controller stand-in and one temporary work dir per JVM.
 */
public class TestEnv {
    public static final String USER = "admin";
    public static final String PASS = "secret";

    private static ControllerStub stub = null;
    private static File workDir = null;

    /**
     * The null check under synchronized starts the stub once, even when several tests ask for it
     * at the same time.
     */
    public static synchronized ControllerStub stub() throws IOException {
        if (stub == null) {
            Properties settings = new Properties();
            // Port 0 asks for any free port; the real port is read back with getSshPort.
            settings.setProperty("ssh.port", "0");
            settings.setProperty("user", USER);
            settings.setProperty("pass", PASS);
            // Tests expect exactly this text in the UI text event for id 1.
            settings.setProperty("text.1", "Hello from the controller");
            settings.setProperty("time.offset", "7200");
            stub = new ControllerStub(settings);
            stub.start();
        }
        return stub;
    }

    /** Points the FileService at a fresh temporary work dir. */
    public static synchronized File workDir() throws IOException {
        if (workDir == null) {
            workDir = Files.createTempDirectory("tpwork").toFile();
            // Only getWorkDir is overridden; every other location still comes from FileServiceStd.
            FileService.Factory.setService(new FileServiceStd() {
                @Override
                public synchronized File getWorkDir() {
                    return workDir;
                }
            });
        }
        return workDir;
    }

    /** A controller that reaches the stand-in with the given password. */
    public static TpV1Ctrl ctrl(String name, String pass) throws IOException {
        TpV1Ctrl ctrl = new TpV1Ctrl();
        ctrl.setName(name);
        ctrl.setHost("localhost");
        ctrl.setPort(stub().getSshPort());
        ctrl.setUser(USER);
        ctrl.setPass(pass);
        return ctrl;
    }

    /** Waits up to 10 s for the condition. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // With a 10000 ms deadline and 50 ms polls, a condition that is already true returns
        // without sleeping, and one that stays false returns false about 10 s later.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
