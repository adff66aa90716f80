/*
 * Pushes the per-core system load average toward a target by running one worker per available
 * processor. Every 250 ms each worker reads the load average, divides it by the processor count
 * and compares it with the target. Below the target it grows its Fibonacci workload by 15 percent,
 * and above the target it drops the workload to zero. Workers share the OS bean and the target but
 * keep their own iteration counts.
 */
package com.splunk.burden;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CPUBurden {
    private final float targetLoadAvg;
    private final OperatingSystemMXBean osBean;
    /**
     * Sizes the pool and is the divisor that turns the load average into a per-core figure.
     */
    private final int processors =
            ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class).getAvailableProcessors();
    // Daemon workers, so the JVM still exits when the application ends.
    private final ExecutorService exec = Executors.newFixedThreadPool(processors, r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    public CPUBurden(float targetLoadAvg) {
        this.targetLoadAvg = targetLoadAvg;
        this.osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    }

    public void start() throws Exception{

            for (int i = 0; i < processors; i++) {
                exec.submit(new Worker());
                // stagger the start of the worker execution
                TimeUnit.MILLISECONDS.sleep(100);
            }
    }

    class Worker implements Runnable {
        private double iterations = 0;

        @Override
        public void run() {
            long num = 0;
            try {
                while (true) {

                    osBean.getProcessCpuLoad();
                    osBean.getSystemCpuLoad();
                    // The platform bean reports a negative value when no load average is
                    // available, which keeps current below any non-negative target.
                    double systemLoadAverage = osBean.getSystemLoadAverage();

                    // divide the system load by the number of cores
                    // TODO: If the system load is already near max, stop because there is nothing left
                    if (num++ % 50 == 0) {
                        // Printed on every 50th pass, so roughly every 12.5 seconds plus work
                        // time.
                        System.out.println("processors = " + processors + " load = " + systemLoadAverage /
                                processors  +
                                " target = " + targetLoadAvg + " iterations = " + iterations);
                    }
                    double current = systemLoadAverage / processors;
                    if (current < targetLoadAvg) {
                        // Growth trace: 0 becomes 13, then 14.95, then about 17.19; a fractional
                        // count rounds up in doWork's loop.
                        iterations = Math.max(13, iterations * 1.15);
                        doWork(iterations);
                    } else if (current > targetLoadAvg) {
                        // A load exactly at the target leaves the count unchanged.
                        iterations = 0;
                    }
                    Thread.sleep(250);
                }
            } catch(Exception e) {
                // Any exception, including interruption of the sleep, ends this worker for good.
                e.printStackTrace();
                return;
            }
        }
    }

    private static long doWork(double iterations) {
        long res = 0L;
        // Each fib(i) costs about i steps, so total work grows roughly with the square of
        // iterations.
        for (long i = 0L; i < iterations; i++) {
            res += fib(i);
        }
        return res;
    }

    // iterative Fibonacci, used only to burn CPU
    private static long fib(long n) {
        if (n <= 1)
            return n;
        long fib = 1;
        long prevFib = 1;

        // Runs n-2 additions from fib(2)=1, so n=3 gives 2 and n=2 returns 1 without looping.
        for (int i = 2; i < n; i++) {
            long temp = fib;
            fib += prevFib;
            prevFib = temp;

        }
        return fib;
    }
}
