package dev.priteno.render;

/**
 * span is the lane's length in blocks, and y is the number of rows below the anchor.
 */
public record BannerSegment_neoforge(
        float x,
        float span,
        float scoochScale,
        int y,
        float verticalOffset,
        float verticalCoordinate,
        int worldX,
        int worldY,
        int worldZ
) {
}
