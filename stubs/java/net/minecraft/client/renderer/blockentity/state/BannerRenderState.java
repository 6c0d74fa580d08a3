/* Stand-in for Minecraft's BannerRenderState (Minecraft is not served by any registry): what one frame draws of a banner. */
package net.minecraft.client.renderer.blockentity.state;

public class BannerRenderState {
    /** Where the cloth is in its sway. */
    public float phase;
    /** Degrees the banner is turned about the vertical axis. */
    public float angle;
}
