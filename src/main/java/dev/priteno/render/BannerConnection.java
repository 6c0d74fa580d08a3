/*
 * Immutable view of one banner's place in a connected group, with NONE meaning unconnected and
 * horizontalOrigin offsetting wider groups.
 */
package dev.priteno.render;

import java.util.List;

public record BannerConnection(
    boolean anchor,
    BannerSegment self,
    List<BannerSegment> segments,
    int columns,
    float verticalSpan,
    float sharedPhase
) {
    public static final BannerConnection NONE = new BannerConnection(false, null, List.of(), 0, 0.0F, 0.0F);

    public boolean connected() {
        return this.segments.size() > 1;
    }

    public float horizontalOrigin() {
        // Example: 3 columns give (6 - 3) / 8 = 0.375; 1 or fewer give 0.
        return this.columns <= 1 ? 0.0F : (6.0F - this.columns) / 8.0F;
    }
}
