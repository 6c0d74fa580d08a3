/*
 * Checks that starting the loader both runs the client entrypoint, which is seen through its
 * startup message on System.err, and applies the mixins, which is seen through a two-banner frame.
 * System.err is restored in a finally block so that a failed session cannot leave it redirected
 * for later tests.
 */
package dev.priteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void loaderCallsTheEntrypointAndAppliesTheMixins() throws Exception {
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Auto-flush pushes each logged line into the buffer before the buffer is read.
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        String printed;
        try {
            printed = TestSession.play("wall 0 64 0 north\nwall 1 64 0 north\nframe\n");
        } finally {
            System.setErr(err);
        }

        assertTrue(logged.toString(StandardCharsets.UTF_8).contains("Connected Banners client renderer enabled"), logged::toString);
        // This is the same half-column shift that HooksTest expects for a run of two.
        assertEquals(-0.1252F, TestSession.banner(printed, "0 64 0")[1], 1.0E-4F, printed);
    }
}
