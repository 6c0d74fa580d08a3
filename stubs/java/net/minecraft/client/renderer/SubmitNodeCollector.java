/* Stand-in for Minecraft's SubmitNodeCollector (Minecraft is not served by any registry): collects what a frame draws. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

public class SubmitNodeCollector {
    private final List<PoseStack.Pose> submitted = new ArrayList<>();

    public void submitModel(PoseStack.Pose pose) {
        submitted.add(pose);
    }

    public List<PoseStack.Pose> submitted() {
        return submitted;
    }
}
