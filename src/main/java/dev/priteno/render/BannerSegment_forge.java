package dev.priteno.render;

/**
 * span is the lane's length in blocks.
 */
public record BannerSegment_forge(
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
