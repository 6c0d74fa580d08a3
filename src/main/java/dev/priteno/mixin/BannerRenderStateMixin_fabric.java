/*
 * Adds three per-instance fields to BannerRenderState so that what the renderer mixin resolves
 * during extraction travels with the state into submission. Extraction writes connection, position
 * and revision together. Before drawing, submit compares the stored revision with the resolver's
 * current one and re-resolves from the stored position when they differ.
 */
package dev.priteno.mixin;

import dev.priteno.render.BannerConnection;
import dev.priteno.render.ConnectedBannerRenderState;

import net.minecraft.client.renderer.blockentity.state.BannerRenderState;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the resolved connection, the banner position and the topology revision it was
 * resolved against inside BannerRenderState.
 */
@Mixin(BannerRenderState.class)
abstract class BannerRenderStateMixin_fabric implements ConnectedBannerRenderState {
    /**
     * Starts as NONE so a state that extraction never filled still answers connected() as
     * unconnected instead of failing on null.
     */
    @Unique private BannerConnection priteNo$connection = BannerConnection.NONE;
    /**
     * Null until extraction sets it; while null, submit skips the revision check and uses the
     * stored connection.
     */
    @Unique private BlockPos priteNo$position;
    @Unique private long priteNo$topologyRevision;

    @Override
    public BannerConnection priteNo$getConnection() { return priteNo$connection; }

    @Override
    public void priteNo$setConnection(BannerConnection connection) { this.priteNo$connection = connection; }

    @Override
    public BlockPos priteNo$getPosition() { return priteNo$position; }

    @Override
    public void priteNo$setPosition(BlockPos position) { this.priteNo$position = position; }

    @Override
    public long priteNo$getTopologyRevision() { return priteNo$topologyRevision; }

    @Override
    public void priteNo$setTopologyRevision(long topologyRevision) {
        this.priteNo$topologyRevision = topologyRevision;
    }
}
