/*
 * Works out which banners belong together and turns them into per-banner layout for the renderer.
 * A resolve call first looks up the position in a per-level cache. On a miss it flood-fills from
 * the banner across neighbours with the same facing or rotation, then gives each member a lane
 * position, span and compacted row. One shared group record is stored under every member's
 * position. Entries expire after a fixed number of game ticks or are dropped by invalidate when a
 * nearby block changes. The swing phase is never cached; it is recomputed on every call, so all
 * members in one frame share it.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BannerConnectionResolver_forge {
    /**
     * Flood fills stop growing once this many positions (65,536) are collected. The cap is checked
     * per dequeued position, so a fill can overshoot by one position's neighbours, and the result
     * is then a partial group.
     */
    private static final int MAX_GROUP_SIZE = 512 * 128;
    /**
     * A group is reused while game time is at or before its build time plus this value; after that
     * a lookup rebuilds it and overwrites the entries.
     */
    private static final long CACHE_LIFETIME_TICKS = 2000L;
    /**
     * For each level, maps every member position to its group. All members share one record
     * instance, which invalidate relies on. Access is guarded by synchronizing on this map, and a
     * level's entries go once the level itself is otherwise unreachable.
     */
    private static final Map<Level, Map<BlockPos, CachedGroup_forge>> GROUP_CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Level, Long> TOPOLOGY_REVISIONS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private BannerConnectionResolver_forge() {
    }

    /**
     * A cache hit returns at once with a fresh phase. Otherwise the fill moves only along the
     * wall's horizontal line and vertically, joining banners with the same facing.
     */
    public static BannerConnection_forge resolveWall(final Level level, final BlockPos start, final Direction facing, final float partialTick) {
        final BannerConnection_forge cached = cachedConnection(level, start, partialTick);
        if (cached != null) {
            return cached;
        }

        final Direction horizontalDirection = facing.m_122428_();
        final HorizontalAxis_forge horizontal = HorizontalAxis_forge.from(horizontalDirection);
        final List<BlockPos> group = collect(
            start,
            pos -> isMatchingWallBanner(level, pos, facing),
            List.of(horizontalDirection, horizontalDirection.m_122424_(), Direction.UP, Direction.DOWN)
        );
        return createWallGroup(level, start, group, horizontal, partialTick);
    }

    /**
     * Standing banners join only with banners of exactly the same rotation; that rotation also
     * fixes the axis that columns are measured along.
     */
    public static BannerConnection_forge resolveStanding(final Level level, final BlockPos start, final int rotation, final float partialTick) {
        final BannerConnection_forge cached = cachedConnection(level, start, partialTick);
        if (cached != null) {
            return cached;
        }

        final List<BlockPos> group = collectStanding(start, pos -> isMatchingStandingBanner(level, pos, rotation));
        return createStandingGroup(level, start, group, horizontalAxis(rotation), partialTick);
    }

    private static BannerConnection_forge createWallGroup(
        final Level level,
        final BlockPos start,
        final List<BlockPos> group,
        final HorizontalAxis_forge horizontal,
        final float partialTick
    ) {
        // The start is always in the group, so a size below 2 means no matching neighbour was
        // found.
        if (group.size() < 2) {
            return BannerConnection_forge.NONE;
        }

        // Distinct column coordinates in ascending order and distinct heights in descending order,
        // so index 0 is the lowest column and the top row.
        final List<Integer> columns = group.stream()
            .map(pos -> horizontalCoordinate(pos, horizontal))
            .distinct()
            .sorted()
            .toList();
        final List<Integer> rows = group.stream()
            .map(Vec3i::m_123342_)
            .distinct()
            .sorted(Comparator.reverseOrder())
            .toList();

        // The anchor is the topmost member, with ties broken by lowest column: members at (y 70,
        // col 3), (70, 5) and (69, 2) give (70, 3).
        final BlockPos anchor = group.stream()
            .min(Comparator
                .comparingInt((BlockPos pos) -> rows.indexOf(pos.m_123342_()))
                .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
            .orElse(start);

        // Wall groups pass no depth axis, so all members share lane 0 and columns differ only by
        // horizontal coordinate.
        return createConnection(level, start, anchor, group, columns, rows, horizontal, null, partialTick);
    }

    private static BannerConnection_forge createStandingGroup(
        final Level level,
        final BlockPos start,
        final List<BlockPos> group,
        final HorizontalAxis_forge horizontal,
        final float partialTick
    ) {
        if (group.size() < 2) {
            return BannerConnection_forge.NONE;
        }

        final List<Integer> columns = group.stream()
            .map(pos -> horizontalCoordinate(pos, horizontal))
            .distinct()
            .sorted()
            .toList();
        final List<Integer> rows = group.stream()
            .map(Vec3i::m_123342_)
            .distinct()
            .sorted(Comparator.reverseOrder())
            .toList();

        final BlockPos anchor = group.stream()
            .min(Comparator
                .comparingInt((BlockPos pos) -> rows.indexOf(pos.m_123342_()))
                .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
            .orElse(start);

        // Standing groups split on the perpendicular axis, so banners at different depths form
        // separate lanes and columns.
        return createConnection(level, start, anchor, group, columns, rows, horizontal, horizontal.perpendicular(), partialTick);
    }

    private static BannerConnection_forge createConnection(
        final Level level,
        final BlockPos start,
        final BlockPos anchor,
        final List<BlockPos> group,
        final List<Integer> columns,
        final List<Integer> rows,
        final HorizontalAxis_forge horizontal,
        final HorizontalAxis_forge depthAxis,
        final float partialTick
    ) {
        final List<BannerSegment_forge> segments = new ArrayList<>();
        final Map<BlockPos, HorizontalPlacement_forge> horizontalPlacements = horizontalPlacements(group, horizontal, depthAxis);
        final Map<BlockPos, VerticalPlacement_forge> verticalPlacements = compactVerticalGaps(group, horizontal, depthAxis);

        for (BlockPos pos : group) {
            // Positions whose block entity is not a banner get no segment. They are still cached
            // below, so a later lookup there returns a null self.
            if (!(level.m_7702_(pos) instanceof BannerBlockEntity)) {
                continue;
            }
            final HorizontalPlacement_forge horizontalPlacement = horizontalPlacements.get(pos);
            final VerticalPlacement_forge placement = verticalPlacements.get(pos);

            // y counts world rows below the anchor, while the vertical coordinate is compacted
            // within the member's own column.
            segments.add(new BannerSegment_forge(
                horizontalPlacement.position(),
                horizontalPlacement.span(),
                horizontalPlacement.scoochScale(),
                anchor.m_123342_() - pos.m_123342_(),
                placement.offset(),
                placement.coordinate(),
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_()
            ));
        }

        // With too few real segments the result is NONE and nothing is cached, so these positions
        // are resolved again on every call.
        if (segments.size() < 2) {
            return BannerConnection_forge.NONE;
        }

        // The phase goes only into the returned connection; the cached record stores none.
        final float phase = sharedPhase(level, partialTick);
        final Map<BlockPos, BannerSegment_forge> segmentsByPosition = new HashMap<>();
        for (BannerSegment_forge segment : segments) {
            segmentsByPosition.put(new BlockPos(segment.worldX(), segment.worldY(), segment.worldZ()), segment);
        }

        // Largest compacted row among the segments; at least two exist here, so the 0 fallback is
        // never used.
        final float verticalSpan = segments.stream()
            .map(BannerSegment_forge::verticalCoordinate)
            .max(Float::compare)
            .orElse(0.0F);
        // One immutable record is shared by every member's cache entry, and its expiry counts from
        // the current game time.
        final CachedGroup_forge cached = new CachedGroup_forge(
            anchor,
            List.copyOf(segments),
            Map.copyOf(segmentsByPosition),
            columns.size(),
            verticalSpan,
            level.m_46467_() + CACHE_LIFETIME_TICKS
        );
        cache(level, group, cached);
        return cached.connection(start, phase);
    }

    private static Map<BlockPos, HorizontalPlacement_forge> horizontalPlacements(
        final List<BlockPos> group,
        final HorizontalAxis_forge horizontal,
        final HorizontalAxis_forge depthAxis
    ) {
        // Wall groups, having no depth axis, fall into the single lane 0; standing groups get one
        // lane per depth coordinate.
        final Map<Integer, List<BlockPos>> byLane = new HashMap<>();
        for (BlockPos pos : group) {
            final int lane = depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis);
            byLane.computeIfAbsent(lane, ignored -> new ArrayList<>()).add(pos);
        }

        final Map<BlockPos, HorizontalPlacement_forge> placements = new HashMap<>();
        for (List<BlockPos> lane : byLane.values()) {
            final List<Integer> coordinates = lane.stream()
                .map(pos -> horizontalCoordinate(pos, horizontal))
                .distinct()
                .sorted()
                .toList();

            // On a diagonal axis a one-block diagonal step changes the coordinate by 2 over a
            // distance of √2, so each unit counts as √0.5 ≈ 0.7071.
            final float unit = horizontal.isDiagonal() ? (float) Math.sqrt(0.5D) : 1.0F;
            final float first = coordinates.get(0) * unit;
            // Positions start at 0 at the lane's lowest coordinate. Straight coordinates 4, 5, 6
            // give positions 0, 1, 2 and span 3. Diagonal coordinates 4 and 6 give positions 0 and
            // 1.414 and span 2.414.
            final float span = coordinates.get(coordinates.size() - 1) * unit - first + 1.0F;

            for (BlockPos pos : lane) {
                placements.put(
                    pos,
                    new HorizontalPlacement_forge(
                        horizontalCoordinate(pos, horizontal) * unit - first,
                        span,
                        horizontal.isDiagonal() ? 0.6165F : 0.2505F
                    )
                );
            }
        }

        return placements;
    }

    /**
     * Position and span are in blocks along the lane; scoochScale is the factor the renderer uses
     * to pull the segment toward the lane centre.
     */
    private record HorizontalPlacement_forge(float position, float span, float scoochScale) {
    }

    /**
     * Gaps are closed: a column at y 70, 69 and 66 gives coordinates 0, 1 and 2, and the banner at
     * 66 is lifted by an offset of 1.5 per closed row.
     */
    private static Map<BlockPos, VerticalPlacement_forge> compactVerticalGaps(
        final List<BlockPos> group,
        final HorizontalAxis_forge horizontal,
        final HorizontalAxis_forge depthAxis
    ) {
        // Columns are keyed by both horizontal and depth coordinate, so banners in different lanes
        // never share a column.
        final Map<ColumnKey_forge, List<BlockPos>> byColumn = new HashMap<>();
        for (BlockPos pos : group) {
            byColumn.computeIfAbsent(
                new ColumnKey_forge(
                    horizontalCoordinate(pos, horizontal),
                    depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis)
                ),
                ignored -> new ArrayList<>()
            ).add(pos);
        }

        final Map<BlockPos, VerticalPlacement_forge> placements = new HashMap<>();
        for (List<BlockPos> column : byColumn.values()) {
            // Sorted top-down in place, so each member's list index equals the number of column
            // members above it.
            column.sort(Comparator.comparingInt(BlockPos::m_123342_).reversed());

            int topY = column.get(0).m_123342_();

            for (BlockPos pos : column) {
                // The coordinate counts the column's banners above this one; the offset closes the gap.
                final float originalCoordinate = topY - pos.m_123342_();
                final float compactCoordinate = column.indexOf(pos);
                // In the doc example the banner at 66 has original coordinate 4 and compact
                // coordinate 2, giving (2 − 4) × 1.5 = −3; the one at 69 keeps offset 0.
                placements.put(pos, new VerticalPlacement_forge((compactCoordinate - originalCoordinate) * 1.5F, compactCoordinate));
            }
        }

        return placements;
    }

    private record VerticalPlacement_forge(float offset, float coordinate) {
    }

    /**
     * One vertical column: a horizontal coordinate plus a depth lane, which is 0 for wall groups.
     */
    private record ColumnKey_forge(int horizontal, int depth) {
    }

    /**
     * Breadth-first fill from start along the given directions. The start is added without testing
     * the predicate, and the result lists each position once, in no set order.
     */
    private static List<BlockPos> collect(
        final BlockPos start,
        final Predicate<BlockPos> matches,
        final List<Direction> directions
    ) {
        final Set<BlockPos> seen = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);

        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            final BlockPos current = queue.removeFirst();
            for (Direction direction : directions) {
                final BlockPos candidate = current.m_121945_(direction);
                // Testing before seen.add keeps rejected positions out of seen; they may be tested
                // again from another neighbour but never join.
                if (matches.test(candidate) && seen.add(candidate)) {
                    queue.addLast(candidate);
                }
            }
        }

        return List.copyOf(seen);
    }

    /**
     * Same fill as collect but with ten neighbours: the eight around a position on its own level
     * plus straight up and down. Diagonal steps that also change height are not followed.
     */
    private static List<BlockPos> collectStanding(
        final BlockPos start,
        final Predicate<BlockPos> matches
    ) {
        final Set<BlockPos> seen = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);

        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            final BlockPos current = queue.removeFirst();

            // Neighboring banners can be adjacent, diagonal on the same row, or directly above/below.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && z == 0) {
                        continue;
                    }
                    final BlockPos candidate = current.m_7918_(x, 0, z);
                    if (matches.test(candidate) && seen.add(candidate)) {
                        queue.addLast(candidate);
                    }
                }
            }

            for (int y : new int[]{-1, 1}) {
                final BlockPos candidate = current.m_7918_(0, y, 0);
                if (matches.test(candidate) && seen.add(candidate)) {
                    queue.addLast(candidate);
                }
            }
        }

        return List.copyOf(seen);
    }

    /**
     * Projects the position onto the axis as a dot product: (1, 0) gives x, (0, 1) gives z, and
     * (1, 1) gives x + z, so positions along the perpendicular share one value.
     */
    private static int horizontalCoordinate(final BlockPos pos, final HorizontalAxis_forge axis) {
        return pos.m_123341_() * axis.stepX() + pos.m_123343_() * axis.stepZ();
    }

    /**
     * Only the map reads run under the lock; expiry is checked afterwards, and a missing or
     * expired entry returns null so the caller rebuilds.
     */
    private static BannerConnection_forge cachedConnection(final Level level, final BlockPos start, final float partialTick) {
        final CachedGroup_forge group;
        synchronized (GROUP_CACHE) {
            final Map<BlockPos, CachedGroup_forge> byPosition = GROUP_CACHE.get(level);
            group = byPosition == null ? null : byPosition.get(start);
        }
        if (group != null && group.expiresAt() >= level.m_46467_()) {
            return group.connection(start, sharedPhase(level, partialTick));
        }
        return null;
    }

    private static float sharedPhase(final Level level, final float partialTick) {
        // floorMod keeps the tick in 0–99 even for negative times, so cycle runs from 0 to just
        // below 1.
        final float cycle = (Math.floorMod(level.m_46467_(), 100L) + partialTick) / 100.0F;
        // Half a sine wave per 100 ticks: 0 at tick 0, 0.06 at tick 50 and falling back toward 0
        // by tick 99, so the phase stays within 0 to 0.06.
        return 0.06F * (float) Math.sin(Math.PI * cycle);
    }

    /**
     * Overwrites any older entry at each position, including entries left by expired groups.
     */
    private static void cache(final Level level, final List<BlockPos> positions, final CachedGroup_forge group) {
        synchronized (GROUP_CACHE) {
            final Map<BlockPos, CachedGroup_forge> byPosition = GROUP_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
            for (BlockPos position : positions) {
                byPosition.put(position.m_7949_(), group);
            }
        }
    }

    /**
     * Drops whole groups. Any group with a member within one block horizontally (diagonals
     * included) or two blocks vertically of the change is removed from every position it was
     * stored under.
     */
    public static void invalidate(final Level level, final BlockPos changed) {
        synchronized (GROUP_CACHE) {
            TOPOLOGY_REVISIONS.merge(level, 1L, Long::sum);
            final Map<BlockPos, CachedGroup_forge> byPosition = GROUP_CACHE.get(level);
            if (byPosition == null || byPosition.isEmpty()) {
                return;
            }

            // An identity set, so only the exact record instances found here match, not other
            // groups that happen to be equal as records.
            final Set<CachedGroup_forge> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int x = -1; x <= 1; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -1; z <= 1; z++) {
                        final CachedGroup_forge group = byPosition.get(changed.m_7918_(x, y, z));
                        if (group != null) {
                            affected.add(group);
                        }
                    }
                }
            }
            if (!affected.isEmpty()) {
                // Scans every entry of the level, because a group's members can lie far outside
                // the searched box.
                byPosition.entrySet().removeIf(entry -> affected.contains(entry.getValue()));
            }
        }
    }

    private record CachedGroup_forge(
        BlockPos anchor,
        List<BannerSegment_forge> segments,
        Map<BlockPos, BannerSegment_forge> segmentsByPosition,
        int columns,
        float verticalSpan,
        long expiresAt
    ) {
        /**
         * anchor is true only at the group's anchor position, and self is null when start has no
         * segment.
         */
        BannerConnection_forge connection(final BlockPos start, final float phase) {
            final BannerSegment_forge self = segmentsByPosition.get(start);
            return new BannerConnection_forge(
                start.equals(anchor),
                self,
                segments,
                columns,
                verticalSpan,
                phase
            );
        }
    }

    /**
     * Only wall banners with exactly the same facing match, so banners on different faces stay
     * apart.
     */
    private static boolean isMatchingWallBanner(final Level level, final BlockPos pos, final Direction facing) {
        final BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof WallBannerBlock && state.m_61143_(WallBannerBlock.f_57916_) == facing;
    }

    private static boolean isMatchingStandingBanner(final Level level, final BlockPos pos, final int rotation) {
        final BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof BannerBlock
            && !(state.m_60734_() instanceof WallBannerBlock)
            && state.m_61143_(BannerBlock.f_49007_) == rotation;
    }

    private static HorizontalAxis_forge horizontalAxis(final int rotation) {
        // Rounds each of the sixteen standing banner rotations to the nearest straight or diagonal grid direction.
        final double radians = Math.toRadians(rotation * 22.5D);
        // Rotation 0 gives (1, 0), rotation 1 (22.5°) still rounds to (1, 0), rotation 2 (45°)
        // gives the diagonal (1, 1), and rotation 3 (67.5°) gives (0, 1).
        return new HorizontalAxis_forge((int) Math.round(Math.cos(radians)), (int) Math.round(Math.sin(radians)));
    }

    private record HorizontalAxis_forge(int stepX, int stepZ) {
        static HorizontalAxis_forge from(final Direction direction) {
            return new HorizontalAxis_forge(direction.m_122429_(), direction.m_122431_());
        }

        /**
         * Turns the axis a quarter turn: (1, 0) becomes (0, 1) and (1, 1) becomes (−1, 1).
         */
        HorizontalAxis_forge perpendicular() {
            return new HorizontalAxis_forge(-stepZ, stepX);
        }

        /**
         * horizontalAxis yields a diagonal only for odd multiples of 45°, where both rounded steps
         * are ±1.
         */
        boolean isDiagonal() {
            return stepX != 0 && stepZ != 0;
        }
    }
}
