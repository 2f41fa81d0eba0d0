/*
 * Runs TpV1Proto and SchSession against the ControllerStub over SSH, after setUp has installed the
 * temporary work dir and started the stub once for the class. The tests cover: a connect that
 * fetches and unpacks the project and skips a project that has not changed; refusal of a changed
 * host key; an scp copy that is declined; a wrong password reporting a single failure; and
 * replies, UI events and a dropped connection reaching the TpAsync callbacks, the listener and the
 * remote model. Outcome and Recorder gather callbacks in copy-on-write lists, which the test
 * thread reads through waitFor.
 */
package com.welrator.tp.v1;

import static com.welrator.tp.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TestEnv;
import com.welrator.tp.TpAsync;
import com.welrator.tp.TpProto;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.ssh.SchSession;
import com.welrator.tp.ssh.TpAsyncScp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class TpV1ProtoTest {

    /** Records how an async ended. */
    static class Outcome extends TpAsync {
        /**
         * A copy-on-write list lets callbacks add entries from other threads while the test thread
         * reads.
         */
        final List<String> ends = new CopyOnWriteArrayList<String>();

        @Override
        protected void onSuccess(Object result) {
            // Each entry starts with "success" or "failure" followed by the result or error, so
            // tests can match prefixes and message text.
            ends.add("success " + result);
        }

        @Override
        protected void onFailure(Object error) {
            ends.add("failure " + error);
        }
    }

    /** Records the listener calls. */
    static class Recorder implements TpV1ProtoListener {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        /**
         * Each call is recorded as a short string, and UI events carry their id and value so that
         * a test can look for "state 3 1".
         */
        public void onConnectProto(TpProto source) { calls.add("connect"); }
        public void onDisconnectProto(TpProto source, int code) { calls.add("disconnect"); }
        public void onEventEibSubGroup(String address, String eis, Object datapoint) { calls.add("eib"); }
        public void onEventUiAnalog(int id, double percent) { calls.add("analog " + id + " " + percent); }
        public void onEventUiDate(int id, long gmt) { calls.add("date " + id); }
        public void onEventUiState(int id, int state) { calls.add("state " + id + " " + state); }
        public void onEventUiText(int id, String text) { calls.add("text " + id + " " + text); }
        public void onEventUiTime(int id, long gmt) { calls.add("time " + id); }
        public void onEventVariable(String var, String scope, Object value) { calls.add("variable"); }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // The work dir is installed before any connect stores project files.
        TestEnv.workDir();
        TestEnv.stub();
    }

    @Test
    public void connectLoadsTheProjectAndSkipsAnUnchangedOne() throws Exception {
        TpV1Ctrl ctrl = TestEnv.ctrl("first", TestEnv.PASS);
        Outcome outcome = new Outcome();
        // A connect that succeeds reports exactly one end, and that end is a success.
        assertTrue(ctrl.getProto().connect(outcome));
        assertEquals(1, outcome.ends.size());
        assertTrue(outcome.ends.get(0).startsWith("success"));
        File dir = ctrl.getLocalStorageDir();
        // The project zip has been unpacked under the controller's local storage dir.
        assertTrue(new File(dir, "tpproject/project.properties").isFile());
        assertNotNull(ctrl.getRemote().getStartPage());
        assertTrue(ctrl.getLocalStorageHash() != 0);

        ctrl.getProto().disconnect();
        assertFalse(ctrl.getProto().isConnected());
        // The project does not contain this file, so it survives only if the second connect leaves
        // the directory alone.
        File marker = new File(dir, "marker");
        assertTrue(marker.createNewFile());
        Object remote = ctrl.getRemote();
        assertTrue(ctrl.getProto().connect());
        // unchanged zip: not unpacked again, remote kept
        assertTrue(marker.exists());
        assertSame(remote, ctrl.getRemote());
        ctrl.getProto().disconnect();
    }

    @Test
    public void aControllerWhoseHostKeyChangedIsRefused() throws Exception {
        TpV1Ctrl ctrl = TestEnv.ctrl("hostkey", TestEnv.PASS);
        assertTrue(ctrl.getProto().connect());
        ctrl.getProto().disconnect();
        File knownHosts = new File(FileService.Factory.getService().getConfigDir(), "known_hosts");
        String entry = new String(Files.readAllBytes(knownHosts.toPath()), "UTF-8");
        assertTrue(entry, entry.startsWith("[localhost]:" + TestEnv.stub().getSshPort() + " "));

        // another key of the same type under the same name
        String type = entry.split(" ")[1];
        // A key of the same type stored under the same host entry makes JSch report the key as
        // changed rather than unknown. ecdsa keys use 256 bits, ed25519 keys are used as they are,
        // and anything else falls back to RSA with 2048 bits.
        KeyPair other = KeyPair.genKeyPair(new JSch(), type.startsWith("ecdsa") ? KeyPair.ECDSA
                : type.equals("ssh-ed25519") ? KeyPair.ED25519 : KeyPair.RSA, type.startsWith("ecdsa") ? 256 : 2048);
        // The file is replaced by this single line, which keeps the original host field.
        Files.write(knownHosts.toPath(), (entry.split(" ")[0] + " " + type + " "
                + Base64.getEncoder().encodeToString(other.getPublicKeyBlob()) + "\n").getBytes("UTF-8"));
        Outcome outcome = new Outcome();
        assertFalse(ctrl.getProto().connect(outcome));
        assertTrue(outcome.ends.get(0), outcome.ends.get(0).contains("HostKey has been changed"));
        ctrl.getProto().disconnect();
        // The file is removed so that later connects start with no recorded key.
        knownHosts.delete();
    }

    @Test
    public void aSkippedCopyLeavesTheDestinationAlone() throws Exception {
        // The session is opened directly, without a TpV1Ctrl, to test scp on its own.
        SchSession session = new SchSession(TestEnv.USER, "localhost", TestEnv.stub().getSshPort());
        assertTrue(session.connect(TestEnv.PASS));
        File dst = File.createTempFile("kept", ".zip");
        Files.write(dst.toPath(), new byte[] { 1, 2, 3 });
        // skipScp returning true declines the copy, so scpFrom returns false and the three-byte
        // destination keeps its length.
        assertFalse(session.scpFrom(TpV1Proto.PROJECT_ZIP, dst, new TpAsyncScp() {
            public boolean skipScp(String remFileName, long remFileSize) {
                return true;
            }

            protected void onSuccess(Object result) {
            }

            protected void onFailure(Object error) {
            }
        }));
        assertEquals(3, dst.length());
        session.close();
    }

    @Test
    public void wrongPasswordFailsOnce() throws Exception {
        TpV1Ctrl ctrl = TestEnv.ctrl("wrong", "nope");
        Outcome outcome = new Outcome();
        assertFalse(ctrl.getProto().connect(outcome));
        assertEquals(1, outcome.ends.size());
        // The failure carries JSch's authentication message, and no connection remains open.
        assertTrue(outcome.ends.get(0), outcome.ends.get(0).contains("Auth fail"));
        assertFalse(ctrl.getProto().isConnected());
        ctrl.getProto().disconnect();
    }

    @Test
    public void repliesAndEventsReachTheirReceivers() throws Exception {
        final TpV1Ctrl ctrl = TestEnv.ctrl("events", TestEnv.PASS);
        TpV1Proto proto = (TpV1Proto) ctrl.getProto();
        Recorder rec = new Recorder();
        proto.addProtoListener(rec);
        assertTrue(proto.connect());
        // The connect notice reaches the listener asynchronously, hence the wait.
        assertTrue(waitFor(() -> rec.calls.contains("connect")));

        Outcome reg = new Outcome();
        proto.cmdRegGet("password", reg);
        Outcome bad = new Outcome();
        proto.request("bogus", "cmd", bad);
        assertTrue(waitFor(() -> !reg.ends.isEmpty() && !bad.ends.isEmpty()));
        // The stub's registry answers 1234 for "password", while an unknown command ends in
        // failure with the stub's error text.
        assertEquals("success 1234", reg.ends.get(0));
        assertTrue(bad.ends.get(0).startsWith("failure Unknown command"));

        // After registering for ids 1 and 3, the stub sends id 1's configured text, and a click on
        // 3 makes it report state 1.
        proto.cmdUiEvtAdd(1, null);
        proto.cmdUiEvtAdd(3, null);
        proto.cmdUiCtrlClick(3, 0, false);
        assertTrue(waitFor(() -> rec.calls.contains("state 3 1")));
        assertTrue(rec.calls.contains("text 1 Hello from the controller"));
        assertTrue(TestEnv.stub().getCommands().contains("uictrl click 3"));
        // the controller's event reaches the model
        assertTrue(waitFor(() -> ((TpV1Remote) ctrl.getRemote()).getRegisteredObject(3).getCurrentState() == 1));

        // The stub closes the connection from its side. The listener must hear exactly one
        // disconnect, even after proto.disconnect is called, and the 300 ms pause gives a late
        // second notice time to show up.
        TestEnv.stub().dropConnections();
        assertTrue(waitFor(() -> rec.calls.contains("disconnect")));
        assertFalse(proto.isConnected());
        proto.disconnect();
        Thread.sleep(300);
        assertEquals(1, rec.calls.stream().filter("disconnect"::equals).count());
    }
}
