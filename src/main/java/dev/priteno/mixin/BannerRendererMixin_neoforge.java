/*
 * Same logic as the Fabric renderer mixin, with remap = false so method names are matched as
 * written. Extraction resolves the banner's connection, stores it on the state with its position
 * and the resolver's topology revision, and adopts the shared phase. After vanilla's pose
 * rotation, submit re-resolves on a stale revision and applies one translation built from column,
 * span, row and phase.
 */
package dev.priteno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.priteno.render.BannerConnection;
import dev.priteno.render.BannerConnectionResolver;
import dev.priteno.render.ConnectedBannerRenderState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.blockentity.state.BannerRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the actual cloth vertical while translating it behind the pole and the joined rolls
 * forward. PoseStack translation is render-side state and is never written to the world.
 */
@Mixin(value = BannerRenderer.class, remap = false)
abstract class BannerRendererMixin_neoforge {
    /**
     * z offsets: the base is added once and the overlap bias once per vertical coordinate, so
     * coordinate 2 ends up 0.002 + 0.002 = 0.004 further forward.
     */
    private static final float CLOTH_DEPTH_BIAS = 0.002f;
    private static final float OVERLAP_DEPTH_BIAS_PER_ROW = 0.001f;
    /**
     * Horizontal scale grows 0.00035 per vertical coordinate up to 0.0025; coordinate 4 adds
     * 0.0014, and coordinates above about 7.14 all get the cap.
     */
    private static final float STACKED_ROW_SQUEEZE_PER_ROW = 0.00035f;
    private static final float MAX_STACKED_ROW_SQUEEZE = 0.0025f;

    @Inject(remap = false, method = "extractRenderState", at = @At("TAIL"))
    private void priteNo$extractConnection(
            BannerBlockEntity blockEntity,
            BannerRenderState renderState,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay,
            CallbackInfo info
    ) {
        // A block entity with no level stores NONE and revision 0; submit may still re-resolve it
        // from the client level when that revision differs.
        Level level = blockEntity.getLevel();
        ConnectedBannerRenderState state = (ConnectedBannerRenderState) renderState;
        // Stored across to submit, so immutable() ensures a mutable source cannot shift it
        // afterwards.
        BlockPos position = blockEntity.getBlockPos().immutable();
        BannerConnection connection = level == null ? BannerConnection.NONE : resolveConnection(level, position, blockEntity.getBlockState(), partialTicks);
        state.priteNo$setConnection(connection);
        state.priteNo$setPosition(position);
        state.priteNo$setTopologyRevision(level == null ? 0L : BannerConnectionResolver.topologyRevision(level));
        // Only connected banners replace vanilla's phase with the group's, keeping joined cloth
        // waving in step.
        if (connection.connected()) renderState.phase = connection.sharedPhase();
    }

    /**
     * Hooked just after mulPose, so the translation is applied in the banner's rotated frame, with
     * x running along the cloth for any facing.
     */
    @Inject(
            method = "submit",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lcom/mojang/math/Transformation;)V", shift = At.Shift.AFTER)
    )
    private void priteNo$moveVanillaBannerBehindSurface(
            BannerRenderState renderState,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState,
            CallbackInfo info
    ) {
        ConnectedBannerRenderState state = (ConnectedBannerRenderState) renderState;
        // No level is passed to submit, so the client's level is read; a revision that moved since
        // extraction triggers re-resolving from the live block state with partialTicks 0.
        Level level = Minecraft.getInstance().level;
        BlockPos position = state.priteNo$getPosition();
        if (level != null && position != null && state.priteNo$getTopologyRevision() != BannerConnectionResolver.topologyRevision(level)) {
            BannerConnection refreshed = resolveConnection(level, position, level.getBlockState(position), 0.0f);
            state.priteNo$setConnection(refreshed);
            state.priteNo$setTopologyRevision(BannerConnectionResolver.topologyRevision(level));
            if (refreshed.connected()) renderState.phase = refreshed.sharedPhase();
        }

        BannerConnection connection = state.priteNo$getConnection();
        // Without a connection or its own cell data the banner is drawn by the vanilla transform
        // alone.
        if (!connection.connected() || connection.self() == null) return;
        // With a span of 3 the centre is 1.0, so column 0 moves +1.0 * horizontalScale and column 2
        // moves -1.0 * horizontalScale.
        float horizontalCentre = (connection.self().span() - 1.0f) * 0.5f;
        // cos ranges over -1..1, so pitch stays within -0.0225 to -0.0025 and is never positive;
        // multiplying by pi gives the bend angle.
        float simulatedPitch = -0.0125f
                + 0.01f * (float) Math.cos((Math.PI * 2.0D) * connection.sharedPhase());
        float curvature = simulatedPitch * (float) Math.PI;
        float verticalCoordinate = connection.self().verticalCoordinate();
        float stackedSqueeze = Math.min(verticalCoordinate * STACKED_ROW_SQUEEZE_PER_ROW, MAX_STACKED_ROW_SQUEEZE);
        float horizontalScale = connection.self().scoochScale() + stackedSqueeze;
        float lateralTranslation = (horizontalCentre - connection.self().x()) * horizontalScale;
        // For coordinate 1 at phase 0.5: radius 1.5, curvature about -0.0707, drop about -0.0037
        // plus verticalOffset, z about -0.106 + 0.002 + 0.001 = -0.103.
        float lowerRadius = verticalCoordinate * 1.5f;
        float verticalTranslation = connection.self().verticalOffset() + lowerRadius * ((float) Math.cos(curvature) - 1.0f);
        float cameraTranslation = lowerRadius * (float) Math.sin(curvature)
                + CLOTH_DEPTH_BIAS
                + verticalCoordinate * OVERLAP_DEPTH_BIAS_PER_ROW;
        poseStack.translate(lateralTranslation, verticalTranslation, cameraTranslation);
    }

    /**
     * FACING drives wall banners and the 16-step ROTATION drives standing banners; any other block
     * at the position yields NONE.
     */
    private static BannerConnection resolveConnection(Level level, BlockPos position, BlockState blockState, float partialTicks) {
        if (blockState.getBlock() instanceof WallBannerBlock) {
            Direction facing = blockState.getValue(WallBannerBlock.FACING);
            return BannerConnectionResolver.resolveWall(level, position, facing, partialTicks);
        }
        if (blockState.getBlock() instanceof BannerBlock) {
            int rotation = blockState.getValue(BannerBlock.ROTATION);
            return BannerConnectionResolver.resolveStanding(level, position, rotation, partialTicks);
        }
        return BannerConnection.NONE;
    }
}
