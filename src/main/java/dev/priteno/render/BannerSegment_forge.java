package dev.priteno.render;

/**
 * columns holds the lane span in blocks, not a count of columns.
 */
public record BannerSegment_forge(
    float x,
    float columns,
    float scoochScale,
    int y,
    float verticalOffset,
    float verticalCoordinate,
    int worldX,
    int worldY,
    int worldZ
) {
}
