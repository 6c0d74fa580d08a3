/* Stand-in for Minecraft's BannerBlock (Minecraft is not served by any registry): a standing banner. */
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.Property;

public class BannerBlock extends AbstractBannerBlock {
    /** Sixteenths of a full turn, 0 to 15. */
    public static final Property<Integer> ROTATION = new Property<>("rotation");

    public BannerBlock(DyeColor color) {
        super(color);
    }
}
