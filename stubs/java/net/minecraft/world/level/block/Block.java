/* Stand-in for Minecraft's Block (Minecraft is not served by any registry): a kind of block; a plain Block is air. */
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public BlockState defaultBlockState() {
        return new BlockState(this, Map.of());
    }
}
