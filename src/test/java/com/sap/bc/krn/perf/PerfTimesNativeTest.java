/*
 * Tests the native timers of PerfTimes. The version text must report OK and the JVM's bitsize. The
 * stamp must be within one second of wall time. A 100 ms sleep must show at least 100 ms elapsed.
 * A busy loop must burn far more CPU than the sleep did.
 */
package com.sap.bc.krn.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The timers of the native library jperflib, through new PerfTimes(). */
public class PerfTimesNativeTest
{
    @Test
    public void versionCheckAndTimers() throws Exception
    {
        PerfTimes perf = new PerfTimes();
        String [] ver_text = perf.getNativeVersionText();
        assertEquals("Native Lib Version Check = OK", ver_text[0]);
        assertEquals("NativeLibBitsize         = " + System.getProperty("sun.arch.data.model"), ver_text[4]);

        long stamp = perf.getStampUs();
        long wall  = System.currentTimeMillis() * 1000l;
        // The stamp is in microseconds, so wall time is scaled by 1000.
        assertTrue(Math.abs(stamp - wall) < 1000000l);

        long cpu = perf.cpuTimeUs();
        long e   = perf.elapsed();
        Thread.sleep(100);
        long sleptUs    = perf.getDeltaUs(stamp);
        long sleptCpuUs = perf.cpuTimeUs() - cpu;
        assertTrue(sleptUs >= 100000l);
        assertTrue(perf.getDelta2Us(e, perf.elapsed()) >= 100000l);

        cpu = perf.cpuTimeUs();
        long busyEnd = System.nanoTime() + 200000000l;
        while (System.nanoTime() < busyEnd) {}
        long busyCpuUs = perf.cpuTimeUs() - cpu;
        // The loop spins for 200 ms. With 2000 us CPU used during the sleep, busy CPU must exceed
        // 60000 us.
        assertTrue("busy " + busyCpuUs + "us, asleep " + sleptCpuUs + "us", busyCpuUs > 5 * sleptCpuUs + 50000l);
    }
}
