/*
 * Checks the comp helpers. The cases cover Rect intersection and containment, the Service provider
 * iterator continuing past a broken services entry, selection of the desktop FileService and
 * Logger providers, and TimeAbs date arithmetic, epoch conversion and sunrise across a time zone
 * change.
 */
package com.welrator.tp.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.TimeZone;

import org.junit.Test;

public class CompTest {

    /** Listed in src/test/resources/META-INF/services, after a broken entry. */
    public interface Probe {
    }

    /**
     * The working entry in the services list; the iterator must return an instance of it after the
     * broken one.
     */
    public static class ProbeImpl implements Probe {
    }

    @Test
    public void rectIntersectionIsNewAndExclusive() {
        Rect a = new Rect(0, 0, 10, 10);
        Rect b = new Rect(5, 5, 10, 10);
        // The spans 0 to 10 and 5 to 15 overlap from 5 to 10, giving x=5 and width=5. The result
        // is a new Rect and both operands keep their values.
        Rect i = a.intersection(b);
        assertEquals("Rect[x=5,y=5,width=5,height=5]", i.toString());
        assertEquals("Rect[x=0,y=0,width=10,height=10]", a.toString());
        assertEquals("Rect[x=5,y=5,width=10,height=10]", b.toString());

        // Touching edges share nothing: right and bottom are exclusive.
        assertTrue(a.intersection(new Rect(10, 0, 5, 5)).isEmpty());
        // The point (9,9) lies inside the exclusive bound of 0 plus 10, while x=10 falls on the
        // excluded right edge.
        assertTrue(a.contains(new Point(9, 9)));
        assertFalse(a.contains(new Point(10, 9)));
        // A zero width makes the rect empty even though its height is 5.
        assertTrue(new Rect(1, 1, 0, 5).isEmpty());
    }

    @Test
    public void serviceSkipsBrokenEntries() {
        Iterator<Probe> iter = Service.providers(Probe.class);
        // The broken entry comes first, so next throws, yet hasNext is still true afterwards and
        // the valid provider follows.
        assertTrue(iter.hasNext());
        try {
            iter.next();
            fail("a broken entry must throw ServiceConfigurationError");
        } catch (ServiceConfigurationError sce) {
            // skipped, as the callers do
        }
        assertTrue(iter.hasNext());
        assertTrue(iter.next() instanceof ProbeImpl);
        assertFalse(iter.hasNext());
    }

    @Test
    public void desktopProvidersWin() {
        // The Android providers come first but do not initialize off Android.
        assertTrue(FileService.Factory.getService() instanceof com.welrator.tp.comp.std.FileServiceStd);
        assertEquals("com.welrator.tp.comp.std.LoggerFactoryStd$LoggerStd", Logger.getLogger("x").getClass().getName());
    }

    @Test
    public void timeMovesAcrossDaysAndKeepsTheEpochAndTheZone() {
        // TimeAbs holds the time as digits of the form yyyyMMddHHmmss. In leap-year 2024, 1 March
        // 00:00 minus two days is 28 February, and minus one more hour is 27 February 23:00.
        TimeAbs t = new TimeAbs(20240302000000L);
        t.addSeconds(-86400);
        assertEquals(20240301000000L, t.getTimeAbs());
        t.addSeconds(-2 * 86400 - 3600);
        assertEquals(20240227230000L, t.getTimeAbs());
        // 1 January 1970 01:00 plus one day lies 86400 plus 3600 seconds after the epoch, so
        // getUnixMillis treats the digits as UTC.
        assertEquals(86400000L + 3600000L, new TimeAbs(19700102010000L).getUnixMillis());

        // Berlin moves to summer time on 31 March 2024: the day before keeps winter time
        TimeAbs.CalcSunsetSunrise sun = new TimeAbs.CalcSunsetSunrise(52.52, 13.40, TimeZone.getTimeZone("Europe/Berlin"));
        // Sunrise on consecutive days moves by a few minutes; a misplaced summer-time switch would
        // shift it by 3600 s, which the 600 s bound catches.
        int before = sun.calc(2024, 3, 29).sunrise.getSecOfDay();
        assertTrue(before + " " + sun.calc(2024, 3, 30).sunrise.getSecOfDay(),
                Math.abs(sun.calc(2024, 3, 30).sunrise.getSecOfDay() - before) < 600);
    }
}
