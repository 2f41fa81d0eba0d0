package com.welrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrator.tp.TestEnv;
import com.welrator.tp.v1.awt.app.ProgressDialog;
import com.welrator.tp.v1.awt.app.Ui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The small programs, run through their main methods.
 */
public class ProgramsTest {

    /**
     * Lets a main method that throws checked exceptions be passed as a lambda.
     */
    interface Main {
        void run() throws Exception;
    }

    static String output(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before the buffer is read.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        String out = output(() -> com.welrator.json.Test.main(new String[0]));
        assertTrue(out, out.contains("Done={") && out.contains("key3:[\"value3.1\";\"value3.2\";\"value3.3\";{}]"));
        assertTrue(out, out.contains("trans:\"TransId\"") && out.contains("cmd:\"help\"") && out.contains("subcmd:\"java\""));
    }

    @Test
    public void videoTestReadsTenFrames() throws Exception {
        TestEnv.stub();
        String out = output(() -> com.welrator.video.Test.main(new String[0]));
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of matches even when the output ends with a frame line; ten 160 by 120 frames are
        // expected.
        assertEquals(out, 10, out.split("IMG\\[ w=160 h=120 \\]", -1).length - 1);
    }

    @Test
    public void xppNodePaths() throws Exception {
        String out = output(() -> com.welrator.tp.xml.TestXppNode.main(new String[0]));
        assertTrue(out, out.startsWith("/document/elementA[3]/elementB[3]"));
        assertTrue(out, out.contains("XppNode[ /document/elementB[2]="));
    }

    @Test
    public void coordinatesAndTransform() throws Exception {
        String out = output(() -> com.welrator.tp.TestCoordinates.main(new String[0]));
        // C3 to C0 gives 36 and C3 to C1 gives 25, so C0 and C1 differ by 11, which matches C0 to
        // C1 giving -11.
        assertTrue(out, out.contains("Convert C3->C0: Point[x=36,y=36]") && out.contains("Convert C3->C1: Point[x=25,y=25]")
                && out.contains("Convert C0->C1: Point[x=-11,y=-11]"));
        // the self-check prints failing cases only; points always come back
        out = output(() -> com.welrator.tp.comp.Transform.main(new String[0]));
        assertFalse(out, out.contains("org=Point"));
    }

    @Test
    public void progressDialogPreview() throws Exception {
        ProgressDialog.main(new String[0]);
        assertTrue(Ui.dialog("Progress...", false) instanceof ProgressDialog);
    }
}
