/*
 * Holds one banner's view of its connected group: the anchor flag, its own segment, all segments,
 * the column count, the vertical span and the shared phase.
 */
package dev.priteno.render;

public record BannerConnection_neoforge(
        boolean anchor,
        BannerSegment_neoforge self,
        java.util.List<BannerSegment_neoforge> segments,
        int columns,
        float verticalSpan,
        float sharedPhase
) {
    public static final BannerConnection_neoforge NONE = new BannerConnection_neoforge(
            false,
            null,
            java.util.List.of(),
            0,
            0.0F,
            0.0F
    );

    /**
     * True only when two or more segments are present; NONE is never connected.
     */
    public boolean connected() {
        return segments.size() > 1;
    }
}
