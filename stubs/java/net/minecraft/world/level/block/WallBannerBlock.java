/* Stand-in for Minecraft's WallBannerBlock (Minecraft is not served by any registry): a banner hung on a wall. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.Property;

public class WallBannerBlock extends AbstractBannerBlock {
    /** The way the banner's face points, away from its wall. */
    public static final Property<Direction> FACING = new Property<>("facing");

    public WallBannerBlock(DyeColor color) {
        super(color);
    }
}
