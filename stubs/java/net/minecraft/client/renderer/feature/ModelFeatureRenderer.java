/* Stand-in for Minecraft's ModelFeatureRenderer (Minecraft is not served by any registry): only its overlay type. */
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** How far a block being broken has cracked; never drawn by this stand-in. */
    public static final class CrumblingOverlay {
    }
}
