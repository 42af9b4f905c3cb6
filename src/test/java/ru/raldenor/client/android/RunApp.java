package ru.raldenor.client.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: runs the app inside Robolectric, Android's host here, until killed (README:
 * {@code mvn -Prun test}). AppHarness starts it as Android would; this keeps the main looper going.
 * -Drun.seconds=N stops after N seconds (0 = forever).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            System.out.println("RunApp: the app is running: http://127.0.0.1:4800, https://127.0.0.1:4900 (kill to stop)");
            System.out.flush();
            long seconds = Long.getLong("run.seconds", 0L);
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
            while (System.currentTimeMillis() < end) {
                AppHarness.idle(1000);
            }
        }
    }

    /** Plain-java entry: java -cp <test class path> ru.raldenor.client.android.RunApp */
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(RunApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
