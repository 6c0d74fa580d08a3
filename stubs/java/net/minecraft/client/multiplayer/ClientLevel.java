/* Stand-in for Minecraft's ClientLevel (Minecraft is not served by any registry): the client's copy of the world. */
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** Stores the state, replaces the block entity and reports whether the block changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockPos position = pos.immutable();
        BlockState old = getBlockState(position);
        boolean changed = !old.equals(state);
        if (changed) {
            blockStates.put(position, state);
            blockEntities.remove(position);
            if (state.getBlock() instanceof AbstractBannerBlock) {
                BannerBlockEntity banner = new BannerBlockEntity(position, state);
                banner.setLevel(this);
                blockEntities.put(position, banner);
            }
            setBlocksDirty(position, old, state);
        }
        return changed;
    }

    /** Marks the block for drawing again; this stand-in keeps no meshes, so there is nothing to rebuild. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    public void tickTime() {
        gameTime++;
    }
}
