/*
 * Hooks the vanilla banner renderer so banners in a group are drawn as one cloth. After the
 * renderer's scale call, the injected handler resolves the banner's group and translates the pose.
 * Each segment slides toward its lane centre and swings with a shared wave. The redirect then
 * swaps the vanilla swing angle for that same shared angle. Both handlers resolve the group
 * separately each frame and leave vanilla behaviour alone when the level is missing or the banner
 * is unconnected.
 */
package dev.priteno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.priteno.render.BannerConnectionResolver_forge;
import dev.priteno.render.BannerConnection_forge;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BannerRenderer.class)
abstract class BannerRendererMixin_forge {
    /**
     * Depth added to every connected segment; with the per-row value below, each lower row gets a
     * slightly larger depth shift than the row above it.
     */
    private static final float CLOTH_DEPTH_BIAS = 0.002f;
    private static final float OVERLAP_DEPTH_BIAS_PER_ROW = 0.001f;
    /**
     * Extra pull per row toward the lane centre, capped: row 4 adds 0.0014, and from row 8 the
     * product 0.0028 is clipped to 0.0025.
     */
    private static final float STACKED_ROW_SQUEEZE_PER_ROW = 0.00035f;
    private static final float MAX_STACKED_ROW_SQUEEZE = 0.0025f;

    @Inject(
        method = "render(Lnet/minecraft/world/level/block/entity/BannerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V",
            shift = At.Shift.AFTER
        )
    )
    private void priteNo$moveVanillaBanner(
        final BannerBlockEntity banner,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final int packedOverlay,
        final CallbackInfo ci
    ) {
        final Level level = banner.m_58904_();
        if (level == null) {
            return;
        }

        // A null self means this position sits in a cached group without a segment of its own, so
        // the pose is left unchanged.
        final BannerConnection_forge connection = priteNo$resolveConnection(level, banner.m_58899_().m_7949_(), banner.m_58900_(), partialTick);
        if (!connection.connected() || connection.self() == null) {
            return;
        }

        // Lane centre in segment units: a span of 3 gives 1.0, so at a scale of 0.2505 the banner
        // at x 0 moves by +0.2505 and the one at x 2 by −0.2505.
        final float centreColumn = (connection.self().span() - 1.0f) * 0.5f;
        // Same formula as the redirect below, so the translation and the cloth angle agree; at
        // phase 0 it is −0.0025π, about −0.00785 radians.
        final float wave = (-0.0125f + 0.01f * (float) Math.cos(Math.PI * 2.0D * connection.sharedPhase())) * (float) Math.PI;
        final float row = connection.self().verticalCoordinate();
        final float stackedSqueeze = Math.min(row * STACKED_ROW_SQUEEZE_PER_ROW, MAX_STACKED_ROW_SQUEEZE);

        // Treats the segment as hanging 1.5 units per row below its pivot, swung by the wave
        // angle. The y term is that arm's rise (cos − 1) and the z term its swing (sin). A segment
        // at coordinate 0 therefore gets only its compaction offset and the depth bias.
        poseStack.m_252880_(
            (centreColumn - connection.self().x()) * (connection.self().scoochScale() + stackedSqueeze),
            connection.self().verticalOffset() + row * 1.5f * ((float) Math.cos(wave) - 1.0f),
            row * 1.5f * (float) Math.sin(wave) + CLOTH_DEPTH_BIAS + row * OVERLAP_DEPTH_BIAS_PER_ROW
        );
    }

    @Redirect(
        method = "render(Lnet/minecraft/world/level/block/entity/BannerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/client/model/geom/ModelPart;xRot:F",
            opcode = Opcodes.PUTFIELD
        )
    )
    private void priteNo$syncVanillaWave(
        final ModelPart part,
        final float vanillaWave,
        final BannerBlockEntity banner,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final int packedOverlay
    ) {
        // With no ordinal given, every write to xRot inside render lands here; writing vanillaWave
        // back unchanged keeps vanilla behaviour.
        final Level level = banner.m_58904_();
        if (level == null) {
            part.f_104203_ = vanillaWave;
            return;
        }

        final BannerConnection_forge connection = priteNo$resolveConnection(level, banner.m_58899_().m_7949_(), banner.m_58900_(), partialTick);
        // Unlike the translation handler, this does not check self, so any position whose group
        // has two or more segments gets the shared angle.
        if (!connection.connected()) {
            part.f_104203_ = vanillaWave;
            return;
        }

        // Connected banners share one wave angle instead of vanilla's per-banner value.
        part.f_104203_ = (-0.0125f + 0.01f * (float) Math.cos(Math.PI * 2.0D * connection.sharedPhase())) * (float) Math.PI;
    }

    /**
     * Wall banners are tested first, so they never reach the standing path; any other block gets
     * NONE, which both handlers treat as unconnected.
     */
    private static BannerConnection_forge priteNo$resolveConnection(
        final Level level,
        final BlockPos position,
        final BlockState blockState,
        final float partialTick
    ) {
        if (blockState.m_60734_() instanceof WallBannerBlock) {
            final Direction facing = blockState.m_61143_(WallBannerBlock.f_57916_);
            return BannerConnectionResolver_forge.resolveWall(level, position, facing, partialTick);
        }
        if (blockState.m_60734_() instanceof BannerBlock) {
            final int rotation = blockState.m_61143_(BannerBlock.f_49007_);
            return BannerConnectionResolver_forge.resolveStanding(level, position, rotation, partialTick);
        }
        return BannerConnection_forge.NONE;
    }
}
