package com.splunk.burden;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs in a JVM whose heap starts well below its max (failsafe's argLine: -Xms16m -Xmx256m). */
public class MemoryBurdenIT {
    @Test
    public void memoryTargetFillsHeapThatHasNotGrown() throws Exception {
        // Set before premain, which is where the target is read.
        System.setProperty("BURDEN_MEMORY_TARGET", "0.5");
        BurdenMain.premain(null, null);
        Runtime runtime = Runtime.getRuntime();
        long deadline = System.currentTimeMillis() + 30000;
        // With max 256 MB this waits until about 102 MB are in use, which is more than the 16 MB
        // starting heap.
        while (runtime.totalMemory() - runtime.freeMemory() < 0.4 * runtime.maxMemory()) {
            assertTrue("heap in use stays under 0.4 of the max heap", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }
}
