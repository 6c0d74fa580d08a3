/*
 * Drives a small client level and the banner renderer through block placements, server
 * block-update packets and render calls, and returns only plain arrays. Because nothing it returns
 * is a game type, HooksTest can call these methods by reflection across class loaders and compare
 * the results directly. revisionSteps reads BannerConnectionResolver.topologyRevision after each
 * of four kinds of change and reports the differences. submitAfterRemoval extracts render state
 * for one banner of a joined pair, removes that banner, then submits the old state and reports
 * where the first submitted pose was moved.
 */
package dev.priteno;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.priteno.render.BannerConnectionResolver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.blockentity.state.BannerRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Run inside the stand-in loader's game class loader, where the mixins are applied; they return plain values. */
public final class GameProbes {
    /**
     * One north-facing white wall banner state is reused for every placement, so that all banners
     * placed here share the kind and facing that the resolver needs before it will join them.
     */
    private static final BlockState NORTH_BANNER = new WallBannerBlock(DyeColor.WHITE).defaultBlockState().setValue(WallBannerBlock.FACING, Direction.NORTH);

    private GameProbes() {
    }

    /** How far the level's revision moves for: an unchanged setBlock, a changed setBlock, setBlocksDirty, a server block update. */
    public static long[] revisionSteps() {
        ClientLevel level = new ClientLevel();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The first reading is a baseline, so every later reading is returned as a difference and
        // not as an absolute value.
        long start = BannerConnectionResolver.topologyRevision(level);
        // Air placed at a position of a fresh level is the unchanged case. HooksTest expects a
        // step of 0 here.
        level.setBlock(pos, Level.AIR, 3, 512);
        long unchanged = BannerConnectionResolver.topologyRevision(level);
        // A real change of block. HooksTest expects a step of 2.
        level.setBlock(pos, NORTH_BANNER, 3, 512);
        long changed = BannerConnectionResolver.topologyRevision(level);
        // The old state and the new state are the same here. HooksTest still expects a step of 1.
        level.setBlocksDirty(pos, NORTH_BANNER, NORTH_BANNER);
        long dirty = BannerConnectionResolver.topologyRevision(level);
        // This change arrives as a server packet through the connection rather than as a direct
        // setBlock. HooksTest expects a step of 3.
        new ClientPacketListener(level).handleBlockUpdate(new ClientboundBlockUpdatePacket(pos, Level.AIR));
        long updated = BannerConnectionResolver.topologyRevision(level);
        // Each entry is the difference from the previous reading, in this order: unchanged,
        // changed, dirty, server update.
        return new long[] {unchanged - start, changed - unchanged, dirty - changed, updated - dirty};
    }

    /** Extracts one of two joined banners, removes it, then submits: returns where its pose was moved. */
    public static float[] submitAfterRemoval() {
        ClientLevel level = new ClientLevel();
        // The level is set on the client instance before the render calls, because submit is not
        // passed a level.
        Minecraft.getInstance().level = level;
        ClientPacketListener connection = new ClientPacketListener(level);
        BlockPos removed = new BlockPos(1, 64, 0);
        // The banners at x 0 and x 1 are side by side with the same facing, so they form one
        // joined run.
        connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(new BlockPos(0, 64, 0), NORTH_BANNER));
        connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(removed, NORTH_BANNER));
        BannerRenderer renderer = new BannerRenderer();
        BannerRenderState state = new BannerRenderState();
        // The render state is extracted while x 1 is still joined. The partial tick is 0 and the
        // camera is at the origin.
        renderer.extractRenderState((BannerBlockEntity) level.getBlockEntity(removed), state, 0.0F, new Vec3(0.0D, 0.0D, 0.0D), null);

        // After this removal, the extracted state describes a group that no longer exists.
        connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(removed, Level.AIR));
        PoseStack poseStack = new PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, poseStack, collector, new CameraRenderState());
        // The probe assumes submit collected at least one pose and reads the first one.
        PoseStack.Pose pose = collector.submitted().getFirst();
        // Only the translation is returned, so the test can compare it against zeros.
        return new float[] {pose.x(), pose.y(), pose.z()};
    }
}
