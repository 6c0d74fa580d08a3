package dev.priteno.render;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * x and span are block units along the run; y counts rows below the anchor.
 */
public record BannerSegment(
    float x,
    float span,
    float scoochScale,
    int y,
    float verticalOffset,
    float verticalCoordinate,
    int worldX,
    int worldY,
    int worldZ,
    DyeColor baseColor,
    BannerPatternLayers patterns
) {
}
