/* Stand-in for Minecraft's AbstractBannerBlock (Minecraft is not served by any registry): a banner of one colour. */
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public abstract class AbstractBannerBlock extends Block {
    private final DyeColor color;

    protected AbstractBannerBlock(DyeColor color) {
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
