/*
 * Holds one banner's view of its connected group: whether it is the anchor, its own segment, every
 * segment, the column count, the vertical span and the shared phase.
 */
package dev.priteno.render;

public record BannerConnection_fabric(
        boolean anchor,
        BannerSegment_fabric self,
        java.util.List<BannerSegment_fabric> segments,
        int columns,
        float verticalSpan,
        float sharedPhase
) {
    public static final BannerConnection_fabric NONE = new BannerConnection_fabric(
            false,
            null,
            java.util.List.of(),
            0,
            0.0F,
            0.0F
    );

    /**
     * NONE has no segments, so it reports not connected.
     */
    public boolean connected() {
        return segments.size() > 1;
    }
}
