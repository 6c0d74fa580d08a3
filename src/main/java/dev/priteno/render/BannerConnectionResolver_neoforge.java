/*
 * Groups touching banners that face the same way into one connected piece and works out each
 * banner's place in it, caching the result per level. On a cache miss, resolveWall and
 * resolveStanding flood-fill from the start position over matching banners. createConnection then
 * lays the group out into lanes, columns and compacted rows and picks the anchor (top row, lowest
 * projection). The finished group is stored under every member position, so a later call for any
 * member is a cache hit until the entry expires or invalidate drops it after a nearby change. The
 * phase is recomputed from game time on every call, so cached groups still animate.
 */
package dev.priteno.render;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;

public final class BannerConnectionResolver_neoforge {
    /**
     * Checked once per dequeued position, so the set can end a few positions past this bound.
     */
    private static final int MAX_GROUP_SIZE = 65_536;
    /**
     * 2000 ticks; an entry older than this is ignored on lookup rather than removed.
     */
    private static final long CACHE_LIFETIME_TICKS = 20L * 100L;
    /**
     * The weak Level keys stop cached entries from keeping a level alive. The inner HashMaps are
     * only touched inside synchronized(GROUP_CACHE), the same lock the wrapper uses. Every member
     * position of a group maps to the same CachedGroup instance.
     */
    private static final Map<Level, Map<BlockPos, CachedGroup_neoforge>> GROUP_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-level count of invalidate calls, raised under the GROUP_CACHE lock.
     */
    private static final Map<Level, Long> TOPOLOGY_REVISIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private BannerConnectionResolver_neoforge() {
    }

    /**
     * Fills along the wall plane (sideways along the counter-clockwise turn of facing, plus up and
     * down); only wall banners with exactly this facing join.
     */
    public static BannerConnection_neoforge resolveWall(
            Level level,
            BlockPos start,
            Direction facing,
            float partialTick
    ) {
        var cached = cachedConnection(level, start, partialTick);
        if (cached != null) return cached;
        var horizontalDirection = facing.getCounterClockWise();
        var horizontal = HorizontalAxis_neoforge.from(horizontalDirection);
        var group = collect(
                start,
                pos -> isMatchingWallBanner(level, pos, facing),
                java.util.List.of(horizontalDirection, horizontalDirection.getOpposite(), Direction.UP, Direction.DOWN)
        );
        return createWallGroup(level, start, group, horizontal, partialTick);
    }

    /**
     * Neighbours are the eight horizontal cells, diagonals included, plus directly above and
     * below; rotation must match exactly, and the layout axis is derived from it.
     */
    public static BannerConnection_neoforge resolveStanding(
            Level level,
            BlockPos start,
            int rotation,
            float partialTick
    ) {
        var cached = cachedConnection(level, start, partialTick);
        if (cached != null) return cached;
        var group = collectStanding(
                start,
                pos -> isMatchingStandingBanner(level, pos, rotation)
        );
        return createStandingGroup(level, start, group, horizontalAxis(rotation), partialTick);
    }

    /**
     * Columns are the distinct projections in ascending order and rows the distinct Y values in
     * descending order, so row 0 is the top. Example: banners at (Y5, projection 2), (Y5, 3) and
     * (Y4, 2) give rows [5,4], columns [2,3] and the anchor (Y5, 2).
     */
    private static BannerConnection_neoforge createWallGroup(
            Level level,
            BlockPos start,
            java.util.List<BlockPos> group,
            HorizontalAxis_neoforge horizontal,
            float partialTick
    ) {
        // A lone banner is no connection, so nothing is cached for it.
        if (group.size() < 2) return BannerConnection_neoforge.NONE;

        var columns = group.stream()
                .map(pos -> horizontalCoordinate(pos, horizontal))
                .distinct()
                .sorted()
                .toList();
        var rows = group.stream()
                .map(Vec3i::getY)
                .distinct()
                .sorted(java.util.Comparator.reverseOrder())
                .toList();
        var anchor = group.stream()
                .min(java.util.Comparator
                        .comparingInt((BlockPos pos) -> rows.indexOf(pos.getY()))
                        .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
                .orElse(start);
        // With no depth axis, every wall banner falls into a single lane and column key depth 0.
        return createConnection(level, start, anchor, group, columns, rows, horizontal, null, partialTick);
    }

    /**
     * Uses the same row, column and anchor choice as walls, but passes the perpendicular axis as
     * depth, so parallel rows of standing banners at different depths get separate lanes and
     * columns.
     */
    private static BannerConnection_neoforge createStandingGroup(
            Level level,
            BlockPos start,
            java.util.List<BlockPos> group,
            HorizontalAxis_neoforge horizontal,
            float partialTick
    ) {
        if (group.size() < 2) return BannerConnection_neoforge.NONE;
        var columns = group.stream()
                .map(pos -> horizontalCoordinate(pos, horizontal))
                .distinct()
                .sorted()
                .toList();
        var rows = group.stream()
                .map(Vec3i::getY)
                .distinct()
                .sorted(java.util.Comparator.reverseOrder())
                .toList();
        var anchor = group.stream()
                .min(java.util.Comparator
                        .comparingInt((BlockPos pos) -> rows.indexOf(pos.getY()))
                        .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
                .orElse(start);
        return createConnection(
                level,
                start,
                anchor,
                group,
                columns,
                rows,
                horizontal,
                horizontal.perpendicular(),
                partialTick
        );
    }

    private static BannerConnection_neoforge createConnection(
            Level level,
            BlockPos start,
            BlockPos anchor,
            java.util.List<BlockPos> group,
            java.util.List<Integer> columns,
            java.util.List<Integer> rows,
            HorizontalAxis_neoforge horizontal,
            HorizontalAxis_neoforge depthAxis,
            float partialTick
    ) {
        var segments = new java.util.ArrayList<BannerSegment_neoforge>();
        var horizontalPlacements = horizontalPlacements(group, horizontal, depthAxis);
        var verticalPlacements = compactVerticalGaps(group, horizontal, depthAxis);
        // Positions without a BannerBlockEntity get no segment, so there can be fewer segments
        // than group members; hence the second size check below.
        for (var pos : group) {
            var entity = level.getBlockEntity(pos);
            if (!(entity instanceof BannerBlockEntity)) continue;
            var horizontalPlacement = horizontalPlacements.get(pos);
            var placement = verticalPlacements.get(pos);
            segments.add(new BannerSegment_neoforge(
                    horizontalPlacement.position(),
                    horizontalPlacement.span(),
                    horizontalPlacement.scoochScale(),
                    anchor.getY() - pos.getY(),
                    placement.offset(),
                    placement.coordinate(),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ()
            ));
        }
        if (segments.size() < 2) return BannerConnection_neoforge.NONE;
        var phase = sharedPhase(level, partialTick);
        var segmentsByPosition = new HashMap<BlockPos, BannerSegment_neoforge>();
        for (var segment : segments) {
            // Keyed by world position so CachedGroup.connection can find the caller's own segment.
            segmentsByPosition.put(new BlockPos(segment.worldX(), segment.worldY(), segment.worldZ()), segment);
        }
        // The largest compacted row index; for example, a column of three banners gives 2.
        var verticalSpan = segments.stream().map(BannerSegment_neoforge::verticalCoordinate).max(Float::compare)
                .orElse(0.0F);
        var cached = new CachedGroup_neoforge(
                anchor,
                java.util.List.copyOf(segments),
                Map.copyOf(segmentsByPosition),
                columns.size(),
                verticalSpan,
                level.getGameTime() + CACHE_LIFETIME_TICKS
        );
        // Stored under every group position, including any that got no segment above.
        cache(level, group, cached);
        return cached.connection(start, phase);
    }

    /**
     * Splits the group into depth lanes, then gives each position its offset from the lane's
     * lowest projection. Example: projections 3, 4, 5 on a straight axis give span 3 and positions
     * 0, 1, 2. On axis (1,1), neighbours along it differ by 2 in projection, and 2·√0.5 ≈ 1.414
     * apart makes the span ≈ 2.414.
     */
    private static Map<BlockPos, HorizontalPlacement_neoforge> horizontalPlacements(
            java.util.List<BlockPos> group,
            HorizontalAxis_neoforge horizontal,
            HorizontalAxis_neoforge depthAxis
    ) {
        var byLane = new HashMap<Integer, java.util.List<BlockPos>>();
        for (var pos : group) {
            var lane = depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis);
            byLane.computeIfAbsent(lane, ignored -> new java.util.ArrayList<>()).add(pos);
        }
        var placements = new HashMap<BlockPos, HorizontalPlacement_neoforge>();
        for (var lane : byLane.values()) {
            var coordinates = lane.stream().map(pos -> horizontalCoordinate(pos, horizontal))
                    .distinct().sorted().toList();
            var unit = horizontal.isDiagonal() ? (float) Math.sqrt(0.5D) : 1.0F;
            var first = coordinates.get(0) * unit;
            var span = coordinates.get(coordinates.size() - 1) * unit - first + 1.0F;
            for (var pos : lane) {
                placements.put(pos, new HorizontalPlacement_neoforge(
                        horizontalCoordinate(pos, horizontal) * unit - first,
                        span,
                        horizontal.isDiagonal() ? 0.6165F : 0.2505F
                ));
            }
        }
        return placements;
    }

    private record VerticalPlacement_neoforge(float offset, float coordinate) {
    }

    private record HorizontalPlacement_neoforge(float position, float span, float scoochScale) {
    }

    /**
     * Coordinate counts the banners above in the same column and lane, so gaps close; offset lifts
     * each banner by the gap rows above it.
     */
    private static Map<BlockPos, VerticalPlacement_neoforge> compactVerticalGaps(
            java.util.List<BlockPos> group,
            HorizontalAxis_neoforge horizontal,
            HorizontalAxis_neoforge depthAxis
    ) {
        // A column is one projection value within one depth lane.
        var byColumn = new HashMap<ColumnKey_neoforge, java.util.List<BlockPos>>();
        for (var pos : group) {
            byColumn.computeIfAbsent(
                    new ColumnKey_neoforge(
                            horizontalCoordinate(pos, horizontal),
                            depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis)
                    ),
                    ignored -> new java.util.ArrayList<>()
            ).add(pos);
        }
        var placements = new HashMap<BlockPos, VerticalPlacement_neoforge>();
        for (var column : byColumn.values()) {
            // Sorted top-down, so index 0 is the topmost banner and topY is its height.
            column.sort(java.util.Comparator.comparingInt((BlockPos pos) -> pos.getY()).reversed());
            var topY = column.get(0).getY();
            for (var pos : column) {
                var originalCoordinate = (float) (topY - pos.getY());
                // Example: a column at Y 10, 9, 7 gives the Y7 banner original 3, compact 2,
                // offset (2−3)·1.5 = −1.5; a column without gaps gets offset 0 throughout.
                var compactCoordinate = (float) column.indexOf(pos);
                placements.put(pos, new VerticalPlacement_neoforge(
                        (compactCoordinate - originalCoordinate) * 1.5F,
                        compactCoordinate
                ));
            }
        }
        return placements;
    }

    private record ColumnKey_neoforge(int horizontal, int depth) {
    }

    /**
     * Breadth-first fill in which seen is both the visited set and the result; start is added
     * without testing the predicate. The returned order follows HashSet iteration, not discovery
     * order.
     */
    private static java.util.List<BlockPos> collect(
            BlockPos start,
            Predicate<BlockPos> matches,
            java.util.List<Direction> directions
    ) {
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            var current = queue.removeFirst();
            for (var direction : directions) {
                var candidate = current.relative(direction);
                // The predicate runs before the seen check, so a non-matching cell is never
                // recorded and may be tested again from another neighbour.
                if (!matches.test(candidate) || !seen.add(candidate)) continue;
                queue.addLast(candidate);
            }
        }
        return java.util.List.copyOf(seen);
    }

    /**
     * Same fill with ten neighbours: the eight surrounding cells in the same layer plus straight
     * up and down; cells diagonal in the vertical direction are not reached directly.
     */
    private static java.util.List<BlockPos> collectStanding(
            BlockPos start,
            Predicate<BlockPos> matches
    ) {
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            var current = queue.removeFirst();
            for (var x = -1; x <= 1; ++x) {
                for (var z = -1; z <= 1; ++z) {
                    if (x == 0 && z == 0) continue;
                    var candidate = current.offset(x, 0, z);
                    if (!matches.test(candidate) || !seen.add(candidate)) continue;
                    queue.addLast(candidate);
                }
            }
            for (var y : new int[]{-1, 1}) {
                var candidate = current.offset(0, y, 0);
                if (!matches.test(candidate) || !seen.add(candidate)) continue;
                queue.addLast(candidate);
            }
        }
        return java.util.List.copyOf(seen);
    }

    /**
     * Dot product of the position with the axis steps: X for (1,0), Z for (0,1), X+Z for (1,1).
     */
    private static int horizontalCoordinate(BlockPos pos, HorizontalAxis_neoforge axis) {
        return pos.getX() * axis.stepX() + pos.getZ() * axis.stepZ();
    }

    /**
     * Returns null on a miss or after expiry so the caller rebuilds; only the lookup is locked,
     * since the phase reads only game time.
     */
    private static BannerConnection_neoforge cachedConnection(
            Level level,
            BlockPos start,
            float partialTick
    ) {
        CachedGroup_neoforge group;
        synchronized (GROUP_CACHE) {
            var byPosition = GROUP_CACHE.get(level);
            group = byPosition == null ? null : byPosition.get(start);
        }
        // An entry whose expiresAt equals the current game time still counts as valid.
        if (group == null || group.expiresAt() < level.getGameTime()) return null;
        return group.connection(start, sharedPhase(level, partialTick));
    }

    private static float sharedPhase(Level level, float partialTick) {
        // Example: at a game time of 50 mod 100 with partialTick 0, cycle is 0.5 and the phase is
        // 0.06. It rises from 0 to 0.06 and back to 0 every 100 ticks, and every banner in a level
        // gets the same value.
        var cycle = (Math.floorMod(level.getGameTime(), 100L) + partialTick) / 100.0F;
        return 0.06F * (float) Math.sin(Math.PI * cycle);
    }

    private static void cache(Level level, java.util.List<BlockPos> positions, CachedGroup_neoforge group) {
        synchronized (GROUP_CACHE) {
            var byPosition = GROUP_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
            // Overwrites any older group stored at these positions; immutable() keeps a mutable
            // position from changing a key later.
            for (var position : positions) byPosition.put(position.immutable(), group);
        }
    }

    /**
     * Drops every cached group with a member in the 3×5×3 box around changed (±1 in X and Z, ±2 in
     * Y), removing all of that group's positions, not just the nearby ones.
     */
    public static void invalidate(Level level, BlockPos changed) {
        synchronized (GROUP_CACHE) {
            TOPOLOGY_REVISIONS.merge(level, 1L, Long::sum);
            var byPosition = GROUP_CACHE.get(level);
            if (byPosition == null || byPosition.isEmpty()) return;

            var affected = Collections.newSetFromMap(new IdentityHashMap<CachedGroup_neoforge, Boolean>()); // cached-group invalidation is identity-based
            for (var x = -1; x <= 1; ++x) {
                for (var y = -2; y <= 2; ++y) {
                    for (var z = -1; z <= 1; ++z) {
                        var group = byPosition.get(changed.offset(x, y, z));
                        if (group != null) affected.add(group);
                    }
                }
            }
            if (!affected.isEmpty()) {
                // Scans every cached position in the level, so the cost grows with the size of the
                // cache, not with the box.
                byPosition.entrySet().removeIf(entry -> affected.contains(entry.getValue()));
            }
        }
    }

    private record CachedGroup_neoforge(
            BlockPos anchor,
            java.util.List<BannerSegment_neoforge> segments,
            Map<BlockPos, BannerSegment_neoforge> segmentsByPosition,
            int columns,
            float verticalSpan,
            long expiresAt
    ) {
        /**
         * self is null if start has no segment; the anchor flag is true only when start is the
         * anchor position.
         */
        BannerConnection_neoforge connection(BlockPos start, float phase) {
            var self = segmentsByPosition.get(start);
            return new BannerConnection_neoforge(
                    start.equals(anchor),
                    self,
                    segments,
                    columns,
                    verticalSpan,
                    phase
            );
        }
    }

    private static boolean isMatchingWallBanner(Level level, BlockPos pos, Direction facing) {
        var state = level.getBlockState(pos);
        return state.getBlock() instanceof WallBannerBlock
                && state.getValue(WallBannerBlock.FACING) == facing;
    }

    /**
     * Accepts a BannerBlock that is not a WallBannerBlock and whose ROTATION equals rotation.
     */
    private static boolean isMatchingStandingBanner(Level level, BlockPos pos, int rotation) {
        var state = level.getBlockState(pos);
        return state.getBlock() instanceof BannerBlock
                && !(state.getBlock() instanceof WallBannerBlock)
                && state.getValue(BannerBlock.ROTATION) == rotation;
    }

    /**
     * Each rotation step is 22.5°, and the rounded cos and sin give the axis. Example: 0 → (1,0),
     * 1 → 22.5° → (1,0), 2 → 45° → (1,1) diagonal, 4 → (0,1).
     */
    private static HorizontalAxis_neoforge horizontalAxis(int rotation) {
        var radians = Math.toRadians(rotation * 22.5D);
        return new HorizontalAxis_neoforge((int) Math.round(Math.cos(radians)), (int) Math.round(Math.sin(radians)));
    }

    private record HorizontalAxis_neoforge(int stepX, int stepZ) {
        static HorizontalAxis_neoforge from(Direction direction) {
            return new HorizontalAxis_neoforge(direction.getStepX(), direction.getStepZ());
        }

        HorizontalAxis_neoforge perpendicular() {
            // Quarter turn: (1,0) becomes (0,1) and (1,1) becomes (−1,1).
            return new HorizontalAxis_neoforge(-stepZ, stepX);
        }

        boolean isDiagonal() {
            return stepX != 0 && stepZ != 0;
        }
    }
}
