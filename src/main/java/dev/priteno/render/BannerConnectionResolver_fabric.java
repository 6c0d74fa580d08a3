/*
 * Groups adjacent banners that share a facing or rotation into one connected banner and gives each
 * member its layout within that group. resolveWall and resolveStanding first try the per-level
 * position cache, then run a capped breadth-first search, compute horizontal and vertical
 * placement and a shared anchor, and build segments for members that have a class_2573 block
 * entity. The finished group is cached under every searched position until its expiry time or
 * until invalidate drops it. Every read or write of the inner per-level maps happens while holding
 * the GROUP_CACHE lock.
 */
package dev.priteno.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1937;
import net.minecraft.class_2215;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2546;
import net.minecraft.class_2573;
import net.minecraft.class_2680;

/**
 * Finds connected groups of matching banners by breadth-first search and caches the result per level.
 *
 * Wall banners connect sideways along their wall and up/down when they share the same facing.
 * Standing banners connect to any of the eight horizontal neighbours and the banners directly
 * below/above when they share the same rotation.
 */
public final class BannerConnectionResolver_fabric {
    /**
     * Upper bound on the positions gathered by one search, checked before each dequeue.
     */
    private static final int MAX_GROUP_SIZE = 65536;
    /**
     * Added to the level time when a group is cached; lookups after that time miss.
     */
    private static final long CACHE_LIFETIME_TICKS = 2000L;
    /**
     * Maps each level to member position and then to group; levels are weak keys, so a level's
     * cache can go once nothing else references that level.
     */
    private static final Map<class_1937, Map<class_2338, CachedGroup_fabric>> GROUP_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-level counter that invalidate increments on every call.
     */
    private static final Map<class_1937, Long> TOPOLOGY_REVISIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private BannerConnectionResolver_fabric() {
    }

    public static BannerConnection_fabric resolveWall(class_1937 level, class_2338 start, class_2350 facing, float partialTick) {
        // A cache hit skips the search entirely; only the sway phase is recomputed.
        BannerConnection_fabric cached = cachedConnection(level, start, partialTick);
        if (cached != null) return cached;

        // The sideways direction found here drives both the search, together with its method_10153
        // counterpart and the two vertical directions, and the axis that orders columns.
        class_2350 horizontalDirection = facing.method_10160();
        HorizontalAxis_fabric horizontal = HorizontalAxis_fabric.from(horizontalDirection);
        List<class_2338> group = collect(
                start,
                pos -> isMatchingWallBanner(level, pos, facing),
                List.of(horizontalDirection, horizontalDirection.method_10153(), class_2350.field_11036, class_2350.field_11033)
        );
        return createWallGroup(level, start, group, horizontal, partialTick);
    }

    public static BannerConnection_fabric resolveStanding(class_1937 level, class_2338 start, int rotation, float partialTick) {
        BannerConnection_fabric cached = cachedConnection(level, start, partialTick);
        if (cached != null) return cached;

        List<class_2338> group = collectStanding(
                start,
                pos -> isMatchingStandingBanner(level, pos, rotation)
        );
        // horizontalAxis turns the rotation into the axis used to order and space columns.
        return createStandingGroup(level, start, group, horizontalAxis(rotation), partialTick);
    }

    private static BannerConnection_fabric createWallGroup(
            class_1937 level,
            class_2338 start,
            List<class_2338> group,
            HorizontalAxis_fabric horizontal,
            float partialTick
    ) {
        // A lone banner is not a connection, so groups below two members return NONE and nothing
        // is cached.
        if (group.size() < 2) return BannerConnection_fabric.NONE;

        // Columns are distinct axis coordinates in ascending order; rows are distinct Y values
        // from the top down, so rows index 0 is the highest layer.
        List<Integer> columns = group.stream()
                .map(pos -> horizontalCoordinate(pos, horizontal))
                .distinct()
                .sorted()
                .toList();

        List<Integer> rows = group.stream()
                .map(class_2382::method_10264)
                .distinct()
                .sorted(Comparator.reverseOrder())
                .toList();

        // The anchor is the member in the top row with the lowest axis coordinate: members at
        // coordinates 5 and 6 on Y 70 and 5 on Y 69 give rows [70, 69], columns [5, 6] and anchor
        // (5, 70).
        class_2338 anchor = group.stream()
                .min(Comparator.<class_2338>comparingInt(pos -> rows.indexOf(pos.method_10264()))
                        .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
                .orElse(start);

        return createConnection(level, start, anchor, group, columns, rows, horizontal, null, partialTick);
    }

    private static BannerConnection_fabric createStandingGroup(
            class_1937 level,
            class_2338 start,
            List<class_2338> group,
            HorizontalAxis_fabric horizontal,
            float partialTick
    ) {
        if (group.size() < 2) return BannerConnection_fabric.NONE;

        List<Integer> columns = group.stream()
                .map(pos -> horizontalCoordinate(pos, horizontal))
                .distinct()
                .sorted()
                .toList();

        List<Integer> rows = group.stream()
                .map(class_2382::method_10264)
                .distinct()
                .sorted(Comparator.reverseOrder())
                .toList();

        class_2338 anchor = group.stream()
                .min(Comparator.<class_2338>comparingInt(pos -> rows.indexOf(pos.method_10264()))
                        .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
                .orElse(start);

        // Unlike the wall case, the perpendicular axis is passed as the depth axis, so parallel
        // rows of standing banners are placed as separate lanes.
        return createConnection(level, start, anchor, group, columns, rows, horizontal, horizontal.perpendicular(), partialTick);
    }

    /**
     * Builds one segment per member that still has a class_2573 block entity, caches the group
     * under all searched positions, including skipped ones, and returns the view for start.
     */
    private static BannerConnection_fabric createConnection(
            class_1937 level,
            class_2338 start,
            class_2338 anchor,
            List<class_2338> group,
            List<Integer> columns,
            List<Integer> rows,
            HorizontalAxis_fabric horizontal,
            HorizontalAxis_fabric depthAxis,
            float partialTick
    ) {
        List<BannerSegment_fabric> segments = new ArrayList<>();

        // Both placement maps cover every member before the segment loop reads them.
        Map<class_2338, HorizontalPlacement_fabric> horizontalPlacements = horizontalPlacements(group, horizontal, depthAxis);

        Map<class_2338, VerticalPlacement_fabric> verticalPlacements = compactVerticalGaps(group, horizontal, depthAxis);

        for (class_2338 pos : group) {
            // Members whose block entity is missing or of another type get no segment but stay in
            // the group passed to cache.
            if (!(level.method_8321(pos) instanceof class_2573)) continue;

            HorizontalPlacement_fabric horizontalPlacement = horizontalPlacements.get(pos);
            VerticalPlacement_fabric placement = verticalPlacements.get(pos);
            // The fourth value is the row distance below the anchor: anchor Y 70 and member Y 68
            // give 2.
            segments.add(new BannerSegment_fabric(
                    horizontalPlacement.position(),
                    horizontalPlacement.span(),
                    horizontalPlacement.scoochScale(),
                    anchor.method_10264() - pos.method_10264(),
                    placement.offset(),
                    placement.coordinate(),
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260()
            ));
        }
        // If skipped members leave fewer than two segments, the result is NONE and nothing is
        // cached.
        if (segments.size() < 2) return BannerConnection_fabric.NONE;
        float phase = sharedPhase(level, partialTick);

        Map<class_2338, BannerSegment_fabric> segmentsByPosition = new HashMap<>();
        for (BannerSegment_fabric segment : segments) {
            // Segments are keyed by their world coordinates so CachedGroup_fabric.connection can
            // find the segment for a requested position.
            segmentsByPosition.put(new class_2338(segment.worldX(), segment.worldY(), segment.worldZ()), segment);
        }
        // verticalSpan is the largest verticalCoordinate among the segments.
        float verticalSpan = segments.stream().map(BannerSegment_fabric::verticalCoordinate).max(Float::compare).orElse(0.0F);

        // List.copyOf and Map.copyOf make the cached collections unmodifiable, since they are
        // shared by every member's view.
        CachedGroup_fabric cached = new CachedGroup_fabric(anchor, List.copyOf(segments), Map.copyOf(segmentsByPosition), columns.size(), verticalSpan, level.method_8510() + CACHE_LIFETIME_TICKS);
        cache(level, group, cached);
        return cached.connection(start, phase);
    }

    /**
     * Places members along the axis relative to the lowest coordinate of their own lane, one lane
     * per depth coordinate, or a single lane when depthAxis is null. For lane coordinates 3, 4 and
     * 6 on a straight axis, first is 3, span is 4 and positions are 0, 1 and 3; a diagonal axis
     * scales each step by sqrt(0.5), about 0.7071.
     */
    private static Map<class_2338, HorizontalPlacement_fabric> horizontalPlacements(List<class_2338> group, HorizontalAxis_fabric horizontal, HorizontalAxis_fabric depthAxis) {
        Map<Integer, List<class_2338>> byLane = new HashMap<>();
        for (class_2338 pos : group) {
            int lane = depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis);
            byLane.computeIfAbsent(lane, ignored -> new ArrayList<>()).add(pos);
        }

        Map<class_2338, HorizontalPlacement_fabric> placements = new HashMap<>();
        for (List<class_2338> lane : byLane.values()) {
            List<Integer> coordinates = lane.stream().map(pos -> horizontalCoordinate(pos, horizontal)).distinct().sorted().toList();
            float unit = horizontal.isDiagonal() ? (float) Math.sqrt(0.5D) : 1.0F;
            float first = coordinates.get(0) * unit;
            float span = coordinates.get(coordinates.size() - 1) * unit - first + 1.0F;
            for (class_2338 pos : lane) {
                // Every member of a lane shares that lane's span; scoochScale is one of two fixed
                // values chosen by whether the axis is diagonal.
                placements.put(pos,
                        new HorizontalPlacement_fabric(horizontalCoordinate(pos, horizontal) * unit - first, span, horizontal.isDiagonal() ? 0.6165F : 0.2505F));
            }
        }
        return placements;
    }

    /**
     * Closes vertical gaps independently in each column, where a column is one pair of axis and
     * depth coordinates.
     */
    private static Map<class_2338, VerticalPlacement_fabric> compactVerticalGaps(
            List<class_2338> group,
            HorizontalAxis_fabric horizontal,
            HorizontalAxis_fabric depthAxis
    ) {
        Map<ColumnKey_fabric, List<class_2338>> byColumn = new HashMap<>();
        for (class_2338 pos : group) {
            byColumn.computeIfAbsent(
                    new ColumnKey_fabric(
                            horizontalCoordinate(pos, horizontal),
                            depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis)
                    ),
                    ignored -> new ArrayList<>()
            ).add(pos);
        }

        Map<class_2338, VerticalPlacement_fabric> placements = new HashMap<>();
        for (List<class_2338> column : byColumn.values()) {
            // Sorting top first makes a member's index equal to the count of column banners above
            // it.
            column.sort(Comparator.<class_2338>comparingInt(class_2382::method_10264).reversed());
            // Each column is measured from its own top. Ys 70, 69 and 67 give coordinates 0, 1 and
            // 2.
            int topY = column.get(0).method_10264();
            for (class_2338 pos : column) {
                float originalCoordinate = topY - pos.method_10264();
                // Coordinate counts the column's banners above this one; the offset closes the gap.
                float compactCoordinate = column.indexOf(pos);
                // The offset is the gap closed, times 1.5: Y 67 under 70 and 69 has original 3 and
                // compact 2, giving -1.5, while members with no gap above get 0.
                placements.put(pos, new VerticalPlacement_fabric((compactCoordinate - originalCoordinate) * 1.5F, compactCoordinate));
            }
        }
        return placements;
    }

    private record VerticalPlacement_fabric(float offset, float coordinate) {}

    private record HorizontalPlacement_fabric(float position, float span, float scoochScale) {}

    private record ColumnKey_fabric(int horizontal, int depth) {}

    /**
     * Breadth-first search from start over the given directions; start is included without being
     * tested, and each candidate must pass matches and is queued at most once.
     */
    private static List<class_2338> collect(
            class_2338 start,
            Predicate<class_2338> matches,
            List<class_2350> directions
    ) {
        Set<class_2338> seen = new HashSet<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();

        seen.add(start);
        queue.add(start);

        // The cap is checked once per dequeued position, so the last pass can add a few positions
        // beyond MAX_GROUP_SIZE.
        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            class_2338 current = queue.removeFirst();

            for (class_2350 direction : directions) {
                class_2338 candidate = current.method_10093(direction);
                if (!matches.test(candidate)) continue;
                if (seen.add(candidate)) queue.addLast(candidate);
            }
        }

        // The result comes from a HashSet, so its order is unspecified; callers pick the anchor
        // and placements by sorting and minimum, not by this order.
        return List.copyOf(seen);
    }

    /**
     * Same search and cap as collect, but stepping to the eight same-height neighbours and the
     * positions directly above and below.
     */
    private static List<class_2338> collectStanding(
            class_2338 start,
            Predicate<class_2338> matches
    ) {
        Set<class_2338> seen = new HashSet<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();

        seen.add(start);
        queue.add(start);

        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            class_2338 current = queue.removeFirst();

            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && z == 0) continue;
                    class_2338 candidate = current.method_10069(x, 0, z);
                    if (!matches.test(candidate)) continue;
                    if (seen.add(candidate)) queue.addLast(candidate);
                }
            }

            for (int y : new int[]{-1, 1}) {
                class_2338 candidate = current.method_10069(0, y, 0);
                if (!matches.test(candidate)) continue;
                if (seen.add(candidate)) queue.addLast(candidate);
            }
        }

        return List.copyOf(seen);
    }

    /**
     * Projects a position onto an axis as a dot product: axis (1, 0) gives X, and diagonal (1, 1)
     * at X 3, Z 4 gives 7.
     */
    private static int horizontalCoordinate(class_2338 pos, HorizontalAxis_fabric axis) {
        return pos.method_10263() * axis.stepX() + pos.method_10260() * axis.stepZ();
    }

    /**
     * Returns null on a miss or an expired entry; expired entries stay in the map until a new
     * search overwrites them or invalidate removes them.
     */
    private static BannerConnection_fabric cachedConnection(class_1937 level, class_2338 start, float partialTick) {
        CachedGroup_fabric group;
        synchronized (GROUP_CACHE) {
            Map<class_2338, CachedGroup_fabric> byPosition = GROUP_CACHE.get(level);
            group = byPosition == null ? null : byPosition.get(start);
        }
        // Only the lookup holds the lock; the expiry check and phase read the record's fields
        // outside it.
        if (group == null || group.expiresAt() < level.method_8510()) return null;
        return group.connection(start, sharedPhase(level, partialTick));
    }

    /**
     * Wind phase derived from the game time, so every banner in a group sways together.
     */
    private static float sharedPhase(class_1937 level, float partialTick) {
        // One cycle spans 100 ticks: time 150 with partialTick 0 gives cycle 0.5 and phase 0.06,
        // and floorMod keeps the remainder non-negative. The half sine keeps the phase between 0
        // and 0.06, returning to 0 at each cycle boundary.
        float cycle = (Math.floorMod(level.method_8510(), 100L) + partialTick) / 100.0F;
        return 0.06F * (float) Math.sin(Math.PI * cycle);
    }

    private static void cache(class_1937 level, List<class_2338> positions, CachedGroup_fabric group) {
        synchronized (GROUP_CACHE) {
            Map<class_2338, CachedGroup_fabric> byPosition = GROUP_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
            // Every member position maps to the same group object, so a lookup at any member hits
            // and invalidate can reach the group from any member.
            for (class_2338 position : positions) byPosition.put(position.method_10062(), group);
        }
    }

    /**
     * Called whenever a position may have changed banner topology. Drops every cached group that has
     * a member near the changed position.
     */
    public static void invalidate(class_1937 level, class_2338 changed) {
        synchronized (GROUP_CACHE) {
            // The count is bumped on every call, even when the level has nothing cached.
            TOPOLOGY_REVISIONS.merge(level, 1L, Long::sum);

            Map<class_2338, CachedGroup_fabric> byPosition = GROUP_CACHE.get(level);
            if (byPosition == null || byPosition.isEmpty()) return;

            // An identity set matches groups by object, so checks don't hash each record's segment
            // list and map.
            Set<CachedGroup_fabric> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            // Scan a 3x5x3 volume around the changed position.
            for (int x = -1; x <= 1; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -1; z <= 1; z++) {
                        CachedGroup_fabric group = byPosition.get(changed.method_10069(x, y, z));
                        if (group != null) affected.add(group);
                    }
                }
            }

            if (!affected.isEmpty()) {
                // A hit removes every entry of that group across the whole level map, not only
                // positions inside the volume.
                byPosition.entrySet().removeIf(entry -> affected.contains(entry.getValue()));
            }
        }
    }

    /**
     * One cached group shared by all its member positions; expiresAt is an absolute level time.
     */
    private record CachedGroup_fabric(
            class_2338 anchor,
            List<BannerSegment_fabric> segments,
            Map<class_2338, BannerSegment_fabric> segmentsByPosition,
            int columns,
            float verticalSpan,
            long expiresAt
    ) {
        BannerConnection_fabric connection(class_2338 start, float phase) {
            // self is null for a position cached as a member that received no segment.
            BannerSegment_fabric self = segmentsByPosition.get(start);
            // Only the anchor's view gets true for the first argument; every view shares the same
            // segments, column count, span and phase.
            return new BannerConnection_fabric(start.equals(anchor), self, segments, columns, verticalSpan, phase);
        }
    }

    /**
     * Matches only class_2546 blocks whose field_11722 value equals facing.
     */
    private static boolean isMatchingWallBanner(class_1937 level, class_2338 pos, class_2350 facing) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof class_2546
                && state.method_11654(class_2546.field_11722) == facing;
    }

    /**
     * class_2215 blocks that are also class_2546 are excluded, and the field_9924 value must equal
     * rotation.
     */
    private static boolean isMatchingStandingBanner(class_1937 level, class_2338 pos, int rotation) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof class_2215
                && !(state.method_26204() instanceof class_2546)
                && state.method_11654(class_2215.field_9924) == rotation;
    }

    /**
     * Each rotation step is 22.5 degrees and both components are rounded: 0 gives (1, 0), 1 also
     * gives (1, 0) as cos 0.92 and sin 0.38 round to 1 and 0, 2 gives diagonal (1, 1), 4 gives (0,
     * 1) and 8 gives (-1, 0).
     */
    private static HorizontalAxis_fabric horizontalAxis(int rotation) {
        double radians = Math.toRadians(rotation * 22.5D);
        return new HorizontalAxis_fabric((int) Math.round(Math.cos(radians)), (int) Math.round(Math.sin(radians)));
    }

    private record HorizontalAxis_fabric(int stepX, int stepZ) {
        static HorizontalAxis_fabric from(class_2350 direction) {
            return new HorizontalAxis_fabric(direction.method_10148(), direction.method_10165());
        }

        /**
         * Quarter turn of the axis: (1, 0) becomes (0, 1) and diagonal (1, 1) becomes (-1, 1).
         */
        HorizontalAxis_fabric perpendicular() {
            return new HorizontalAxis_fabric(-stepZ, stepX);
        }

        /**
         * True only when both steps are nonzero, which selects the sqrt(0.5) spacing and the
         * larger scoochScale.
         */
        boolean isDiagonal() {
            return stepX != 0 && stepZ != 0;
        }
    }
}
