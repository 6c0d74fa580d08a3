/* Stand-in for Minecraft's BlockPos (Minecraft is not served by any registry): a block's position. */
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos offset(int x, int y, int z) {
        return new BlockPos(getX() + x, getY() + y, getZ() + z);
    }

    /** This stand-in has no mutable positions, so every position is already immutable. */
    public BlockPos immutable() {
        return this;
    }
}
