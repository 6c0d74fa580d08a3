/*
 * Carries one banner's view of its group to the renderer: its own segment, every segment, and the
 * frame's shared phase.
 */
package dev.priteno.render;

import java.util.List;

public record BannerConnection_forge(
    boolean anchor,
    BannerSegment_forge self,
    List<BannerSegment_forge> segments,
    int columns,
    float verticalSpan,
    float sharedPhase
) {
    public static final BannerConnection_forge NONE = new BannerConnection_forge(false, null, List.of(), 0, 0.0F, 0.0F);

    /**
     * NONE holds an empty list and reports false; any group with two or more segments reports
     * true.
     */
    public boolean connected() {
        return segments.size() > 1;
    }
}
