/*
 * Covers the rendering hooks end to end in two ways: scripted sessions whose printed banner lines
 * are parsed through TestSession, and GameProbes methods called by name inside the game class
 * loader. Because Launcher.start returns a single loader per JVM, all sessions and probes in a run
 * share one mixin setup and one entrypoint call.
 */
package dev.priteno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The mixins as the stand-in loader applies them: through session scripts, or probes run in the game class loader. */
class HooksTest {
    /**
     * The expected values are written to four decimal places.
     */
    private static final float TOLERANCE = 1.0E-4F;

    /**
     * The named method must be a public, static, no-argument method of GameProbes. Loading
     * GameProbes through the game loader makes it link against the transformed game classes rather
     * than this loader's copies.
     */
    private static Object probe(String name) throws Exception {
        return Launcher.start().loadClass(GameProbes.class.getName()).getMethod(name).invoke(null);
    }

    @Test
    void touchingBannersShareOnePhaseAndAreMovedTogether() throws Exception {
        // The banners at x 0 and x 1 share a row, the one at 0 63 hangs under the left one, and
        // the one at 5 64 touches none of them, so it stays alone.
        String printed = TestSession.play("""
            wall 0 64 0 north
            wall 1 64 0 north
            wall 0 63 0 north
            wall 5 64 0 north
            tick 40
            frame 0.5
            """);
        float[] topLeft = TestSession.banner(printed, "0 64 0");
        float[] topRight = TestSession.banner(printed, "1 64 0");
        float[] below = TestSession.banner(printed, "0 63 0");
        float[] lone = TestSession.banner(printed, "5 64 0");

        // 0.06 * sin(pi * 40.5 / 100)
        assertEquals(0.0573F, topLeft[0], TOLERANCE, printed);
        // The comparison is exact and has no tolerance, because joined banners are expected to
        // carry the identical phase value.
        assertEquals(topLeft[0], topRight[0], printed);
        assertEquals(topLeft[0], below[0], printed);
        // A run of two spans 2 blocks, so each moves half a column's scooch towards the middle.
        assertArrayEquals(new float[] {-0.1252F, 0.0F, 0.0020F}, new float[] {topLeft[1], topLeft[2], topLeft[3]}, TOLERANCE, printed);
        // The right-hand banner mirrors the left one along x, at plus and minus 0.1252.
        assertArrayEquals(new float[] {0.1252F, 0.0F, 0.0020F}, new float[] {topRight[1], topRight[2], topRight[3]}, TOLERANCE, printed);
        // One row down: the squeeze widens the scooch and the curve tucks the cloth up and back.
        assertArrayEquals(new float[] {-0.1254F, -0.0001F, -0.0118F}, new float[] {below[1], below[2], below[3]}, TOLERANCE, printed);
        assertNotEquals(topLeft[0], lone[0], printed);
        // A lone banner is expected to receive no offset at all, so its values are compared
        // exactly with zeros.
        assertArrayEquals(new float[] {0.0F, 0.0F, 0.0F}, new float[] {lone[1], lone[2], lone[3]}, printed);
    }

    @Test
    void serverBlockUpdateNextToAGroupReformsIt() throws Exception {
        // TestSession.banner keeps the last printed line for each position, so the assertions read
        // the second frame, after x 1 was cleared and 0 63 was added.
        String printed = TestSession.play("""
            wall 0 64 0 north
            wall 1 64 0 north
            frame
            air 1 64 0
            wall 0 63 0 north
            frame
            """);
        float[] top = TestSession.banner(printed, "0 64 0");
        float[] below = TestSession.banner(printed, "0 63 0");

        // The top banner is now one column wide, so it is not moved along x, but it keeps the top
        // row's 0.0020 in z.
        assertArrayEquals(new float[] {0.0F, 0.0F, 0.0020F}, new float[] {top[1], top[2], top[3]}, TOLERANCE, printed);
        assertEquals(0.0F, below[1], TOLERANCE, printed);
        // A lone banner gets zeros, so a nonzero z shows that the new banner below joined the top
        // one.
        assertNotEquals(0.0F, below[3], printed);
    }

    @Test
    void revisionMovesOnEveryChangeButNotOnAnUnchangedBlock() throws Exception {
        assertArrayEquals(new long[] {0L, 2L, 1L, 3L}, (long[]) probe("revisionSteps"));
    }

    @Test
    void submitResolvesAStaleRenderStateAgain() throws Exception {
        // In the first test a joined right-hand banner moves 0.1252 along x. All zeros here show
        // that submit did not reuse the group held in the stale state.
        assertArrayEquals(new float[] {0.0F, 0.0F, 0.0F}, (float[]) probe("submitAfterRemoval"));
    }
}
