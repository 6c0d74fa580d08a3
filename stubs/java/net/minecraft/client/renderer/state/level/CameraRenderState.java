/* Stand-in for Minecraft's CameraRenderState (Minecraft is not served by any registry): the camera of one frame. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = new Vec3(0.0D, 0.0D, 0.0D);
}
