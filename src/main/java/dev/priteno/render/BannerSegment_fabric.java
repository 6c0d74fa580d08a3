/*
 * Immutable layout of one banner within its group, plus the banner's block coordinates.
 */
package dev.priteno.render;

public record BannerSegment_fabric(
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
