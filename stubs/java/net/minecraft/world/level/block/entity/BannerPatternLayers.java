/* Stand-in for Minecraft's BannerPatternLayers (Minecraft is not served by any registry): a banner's pattern layers, always none here. */
package net.minecraft.world.level.block.entity;

public final class BannerPatternLayers {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers();

    private BannerPatternLayers() {
    }
}
