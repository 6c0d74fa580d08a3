/*
 * Accessors a render state implements to carry a banner's connection, its block position and a
 * topology revision value.
 */
package dev.priteno.render;

import net.minecraft.core.BlockPos;

public interface ConnectedBannerRenderState {
    BannerConnection priteNo$getConnection();

    void priteNo$setConnection(BannerConnection connection);

    BlockPos priteNo$getPosition();

    void priteNo$setPosition(BlockPos position);

    long priteNo$getTopologyRevision();

    void priteNo$setTopologyRevision(long revision);
}
