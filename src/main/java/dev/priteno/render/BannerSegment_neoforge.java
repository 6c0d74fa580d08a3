package dev.priteno.render;

/**
 * The columns component receives the lane span, and y is the number of rows below the anchor.
 */
public record BannerSegment_neoforge(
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
