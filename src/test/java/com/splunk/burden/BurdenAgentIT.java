/*
 * Each test runs a child JVM with the agent jar and one burden setting, waits for it to exit, and
 * checks its combined output. start records the process and output file in fields that stop and
 * outputOnExit read, so start must come first. Calling start again kills the earlier child.
 */
package com.splunk.burden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;

/** Starts the packaged agent jar in a child JVM, as the JVM loads it, and checks what each job prints. */
public class BurdenAgentIT {
    /**
     * Upper bound on waiting for the child; a job that keeps its JVM alive past this fails the
     * test.
     */
    private static final long WAIT_MS = 30000;

    private Process child;
    private File out;

    @After
    public void stop() {
        if (child != null) {
            child.destroyForcibly();
        }
    }

    /** Starts java -javaagent:burden.jar with one system property and -version, stdout and stderr in one file. */
    private void start(String property) throws Exception {
        // Kills a child left from an earlier start in the same test before its fields are
        // replaced.
        stop();
        out = File.createTempFile("burden", ".out");
        out.deleteOnExit();
        // Uses the Java installation that is running the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        child = new ProcessBuilder(java, "-javaagent:" + System.getProperty("burden.jar"), property, "-version")
                .redirectErrorStream(true).redirectOutput(out).start();
    }

    private String output() throws Exception {
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    private String outputOnExit() throws Exception {
        // On timeout, the failure message carries what the child has printed so far.
        assertTrue("child still running: " + output(), child.waitFor(WAIT_MS, TimeUnit.MILLISECONDS));
        return output();
    }

    @Test
    public void allocateHoldsMegabytesAndRefusesNonNumber() throws Exception {
        start("-DBURDEN_ALLOCATE_MB=2");
        String text = outputOnExit();
        assertEquals(text, 0, child.exitValue());
        assertTrue(text, text.contains("Burden agent is present."));
        assertTrue(text, text.contains("Allocator is going to hold 2 MB"));
        assertTrue(text, text.contains("Allocation complete."));

        start("-DBURDEN_ALLOCATE_MB=two");
        text = outputOnExit();
        // A non-numeric size must end the child with a nonzero status.
        assertNotEquals(text, 0, child.exitValue());
        assertTrue(text, text.contains("NumberFormatException"));
    }

    @Test
    public void cpuTargetPrintsStatusAndLetsJvmExit() throws Exception {
        start("-DBURDEN_CPU_TARGET=0.5");
        String text = outputOnExit();
        assertEquals(text, 0, child.exitValue());
        // The child's printed processor count must equal this JVM's count.
        assertTrue(text, Pattern.compile("processors = " + Runtime.getRuntime().availableProcessors()
                + " load = \\S+ target = 0\\.5 iterations = \\S+").matcher(text).find());
    }

    @Test
    public void memoryTargetLetsJvmExit() throws Exception {
        start("-DBURDEN_MEMORY_TARGET=0.5");
        String text = outputOnExit();
        assertEquals(text, 0, child.exitValue());
    }
}
