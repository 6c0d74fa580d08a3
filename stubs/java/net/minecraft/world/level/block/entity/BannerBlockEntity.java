/* Stand-in for Minecraft's BannerBlockEntity (Minecraft is not served by any registry): a banner's colour and patterns. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public DyeColor getBaseColor() {
        return ((AbstractBannerBlock) getBlockState().getBlock()).getColor();
    }

    /** Patterns are never set on this stand-in's banners. */
    public BannerPatternLayers getPatterns() {
        return BannerPatternLayers.EMPTY;
    }
}
