/* Stand-in for Minecraft's BannerRenderer (Minecraft is not served by any registry): extracts and submits one banner. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Transformation;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BannerRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BannerRenderer {
    /** Each banner sways on its own 100-tick cycle, offset by where it stands. */
    public void extractRenderState(BannerBlockEntity blockEntity, BannerRenderState renderState, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        long gameTime = blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime();
        // The offset here comes from the position's hash; Minecraft weights x, y and z instead, so
        // phases differ.
        renderState.phase = (Math.floorMod(blockEntity.getBlockPos().hashCode() + gameTime, 100L) + partialTicks) / 100.0F;
        BlockState blockState = blockEntity.getBlockState();
        if (blockState.getBlock() instanceof WallBannerBlock) {
            renderState.angle = switch (blockState.getValue(WallBannerBlock.FACING)) {
                case SOUTH -> 0.0F;
                case WEST -> 90.0F;
                case NORTH -> 180.0F;
                default -> 270.0F;
            };
        } else {
            renderState.angle = blockState.getValue(BannerBlock.ROTATION) * 22.5F;
        }
    }

    public void submit(BannerRenderState renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        poseStack.pushPose();
        // This only rotates; Minecraft's renderer also translates and scales the pose.
        poseStack.mulPose(new Transformation(renderState.angle));
        submitNodeCollector.submitModel(poseStack.last());
        poseStack.popPose();
    }
}
