/*
 * Java agent entry that reads three system properties at startup and applies a kind of load for
 * each one that is set. The load can be a one-off heap allocation, a memory burden re-run on the
 * shared daemon scheduler, or CPU workers. The allocation runs first and finishes before premain
 * returns. Unset properties skip their step, and a value that fails to parse throws out of
 * premain, skipping the later steps.
 */
package com.splunk.burden;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BurdenMain {
    private static final String BURDEN_MEMORY_TARGET = "BURDEN_MEMORY_TARGET";
    private static final String BURDEN_CPU_TARGET = "BURDEN_CPU_TARGET";
    private static final String BURDEN_ALLOCATE_MB = "BURDEN_ALLOCATE_MB";

    // A daemon thread, so the JVM still exits when the application ends.
    private static final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    public static void premain(String args, Instrumentation inst) throws Exception {
        System.out.println("Burden agent is present.");

        String mb = System.getProperty(BURDEN_ALLOCATE_MB);
        if (mb != null) {
            // Runs on the calling thread, so startup waits for the whole allocation.
            Allocator.allocate(Integer.parseInt(mb));
        }

        String memoryTargetStr = System.getProperty(BURDEN_MEMORY_TARGET);
        if (memoryTargetStr != null) {
            float memoryTarget = Float.parseFloat(memoryTargetStr);
            // The first run is immediate, then one every 500 ms, each nudging heap use toward the
            // fraction.
            exec.scheduleAtFixedRate(new MemoryBurden(memoryTarget), 0, 500, TimeUnit.MILLISECONDS);
        }

        String cpuTargetStr = System.getProperty(BURDEN_CPU_TARGET);
        if (cpuTargetStr != null) {
            float cpuTarget = Float.parseFloat(cpuTargetStr);
            // start blocks about 100 ms per processor while it staggers the workers.
            new CPUBurden(cpuTarget).start();
        }
    }
}
