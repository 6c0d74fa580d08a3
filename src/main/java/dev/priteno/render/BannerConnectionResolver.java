/*
 * Finds the run of touching banners that share a wall facing or a standing rotation, lays each one
 * out as a segment, and caches the result. The public resolve methods first ask the cache, then
 * collect neighbours breadth-first, pick an anchor (highest row, then lowest column) and hand off
 * to createConnection, which turns banner block entities into BannerSegments. A finished group is
 * stored under every collected position until its game-time expiry. invalidate drops groups near a
 * changed block and bumps a per-level revision, and every read or write of the cache maps
 * synchronizes on GROUP_CACHE.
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

public final class BannerConnectionResolver {
    /**
     * Checked before each dequeue, so the collected set can pass this size by at most one
     * position's neighbours.
     */
    private static final int MAX_GROUP_SIZE = 65536;
    /**
     * Ticks a cached group stays usable; cachedConnection accepts it while expiresAt is at or
     * after the current game time.
     */
    private static final long CACHE_LIFETIME_TICKS = 2000L;
    /**
     * Weak level keys; all positions of one group map to the same CachedGroup instance, which
     * removeGroup and invalidate match by identity.
     */
    private static final Map<Level, Map<BlockPos, CachedGroup>> GROUP_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Counts invalidate calls per level; read through topologyRevision and written only under the
     * GROUP_CACHE lock.
     */
    private static final Map<Level, Long> TOPOLOGY_REVISIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private BannerConnectionResolver() {
    }

    public static BannerConnection resolveWall(Level level, BlockPos start, Direction facing, float partialTick) {
        BannerConnection cached = cachedConnection(level, start, partialTick);
        if (cached != null) {
            return cached;
        }

        // Rotating the facing counter-clockwise gives the direction along the wall face, so column
        // coordinates grow across the wall.
        Direction horizontalDirection = facing.getCounterClockWise();
        HorizontalAxis horizontal = HorizontalAxis.from(horizontalDirection);
        // Only straight steps along the wall and up or down link banners; diagonal neighbours join
        // only through a shared neighbour.
        List<BlockPos> group = collect(start, pos -> isMatchingWallBanner(level, pos, facing),
            List.of(horizontalDirection, horizontalDirection.getOpposite(), Direction.UP, Direction.DOWN));
        return createWallGroup(level, start, group, horizontal, partialTick);
    }

    public static BannerConnection resolveStanding(Level level, BlockPos start, int rotation, float partialTick) {
        BannerConnection cached = cachedConnection(level, start, partialTick);
        if (cached != null) {
            return cached;
        }

        // The run axis comes from the 16-step rotation, so diagonal rotations produce a diagonal
        // axis.
        List<BlockPos> group = collectStanding(level, start, pos -> isMatchingStandingBanner(level, pos, rotation));
        return createStandingGroup(level, start, group, horizontalAxis(rotation), partialTick);
    }

    private static BannerConnection createWallGroup(Level level, BlockPos start, List<BlockPos> group, HorizontalAxis horizontal, float partialTick) {
        if (group.size() < 2) {
            return BannerConnection.NONE;
        }
        // Columns ascend by coordinate and rows descend by Y, so index 0 of rows is the top row.
        List<Integer> columns = group.stream().map(pos -> horizontalCoordinate(pos, horizontal)).distinct().sorted().toList();
        List<Integer> rows = group.stream().map(Vec3i::getY).distinct().sorted(Comparator.reverseOrder()).toList();
        // The anchor is the banner with the smallest row index, ties broken by the smallest column
        // index: top row, lowest coordinate.
        BlockPos anchor = group.stream()
            .min(Comparator.comparingInt((BlockPos pos) -> rows.indexOf(pos.getY()))
                .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
            .orElse(start);
        // A null depth axis puts every wall banner in one lane, so columns are keyed by horizontal
        // coordinate alone.
        return createConnection(level, start, anchor, group, columns, rows, horizontal, null, partialTick);
    }

    private static BannerConnection createStandingGroup(Level level, BlockPos start, List<BlockPos> group, HorizontalAxis horizontal, float partialTick) {
        if (group.size() < 2) {
            return BannerConnection.NONE;
        }
        List<Integer> columns = group.stream().map(pos -> horizontalCoordinate(pos, horizontal)).distinct().sorted().toList();
        List<Integer> rows = group.stream().map(Vec3i::getY).distinct().sorted(Comparator.reverseOrder()).toList();
        BlockPos anchor = group.stream()
            .min(Comparator.comparingInt((BlockPos pos) -> rows.indexOf(pos.getY()))
                .thenComparingInt(pos -> columns.indexOf(horizontalCoordinate(pos, horizontal))))
            .orElse(start);
        // Standing banners use the perpendicular axis as depth, so rows at different depths become
        // separate lanes and columns.
        return createConnection(level, start, anchor, group, columns, rows, horizontal, horizontal.perpendicular(), partialTick);
    }

    /**
     * Positions without a banner block entity get no segment, yet the whole group is still cached
     * under every collected position.
     */
    private static BannerConnection createConnection(Level level, BlockPos start, BlockPos anchor, List<BlockPos> group, List<Integer> columns, List<Integer> rows, HorizontalAxis horizontal, HorizontalAxis depthAxis, float partialTick) {
        List<BannerSegment> segments = new ArrayList<>();
        Map<BlockPos, HorizontalPlacement> horizontalPlacements = horizontalPlacements(group, horizontal, depthAxis);
        Map<BlockPos, VerticalPlacement> verticalPlacements = compactVerticalGaps(group, horizontal, depthAxis);
        for (BlockPos pos : group) {
            if (level.getBlockEntity(pos) instanceof BannerBlockEntity banner) {
                HorizontalPlacement horizontalPlacement = horizontalPlacements.get(pos);
                VerticalPlacement placement = verticalPlacements.get(pos);
                segments.add(new BannerSegment(
                    horizontalPlacement.position(),
                    horizontalPlacement.span(),
                    horizontalPlacement.scoochScale(),
                    anchor.getY() - pos.getY(),
                    placement.offset(),
                    placement.coordinate(),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    banner.getBaseColor(),
                    banner.getPatterns()));
            }
        }
        // The count is rechecked after filtering out positions lacking banner entities; this NONE
        // result is not cached.
        if (segments.size() < 2) {
            return BannerConnection.NONE;
        }

        // The phase is not stored in the cache; cached hits recompute it per call through
        // cachedConnection.
        float phase = sharedPhase(level, partialTick);
        // Segment y is anchor Y minus banner Y, so this order puts the anchor's row first and
        // lower rows after.
        segments.sort(Comparator.comparingInt(BannerSegment::y));
        Map<BlockPos, BannerSegment> segmentsByPosition = new HashMap<>();
        for (BannerSegment segment : segments) {
            segmentsByPosition.put(new BlockPos(segment.worldX(), segment.worldY(), segment.worldZ()), segment);
        }
        // Largest compacted coordinate, one less than the tallest column's banner count: a column
        // of 3 gives 2.
        float verticalSpan = segments.stream()
            .map(BannerSegment::verticalCoordinate)
            .max(Float::compare)
            .orElse(0.0F);
        CachedGroup cached = new CachedGroup(anchor, List.copyOf(segments), Map.copyOf(segmentsByPosition), columns.size(), verticalSpan, level.getGameTime() + CACHE_LIFETIME_TICKS);
        cache(level, group, cached);
        return cached.connection(start, phase);
    }

    /**
     * Splits the group into lanes by depth coordinate and measures each lane separately. Example,
     * straight axis, coordinates 4, 5, 7: first 4, span 7 - 4 + 1 = 4, positions 0, 1, 3. Diagonal
     * axes scale coordinates by sqrt(0.5) so a diagonal step measures one block.
     */
    private static Map<BlockPos, HorizontalPlacement> horizontalPlacements(List<BlockPos> group, HorizontalAxis horizontal, HorizontalAxis depthAxis) {
        Map<Integer, List<BlockPos>> byLane = new HashMap<>();
        for (BlockPos pos : group) {
            int lane = depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis);
            byLane.computeIfAbsent(lane, ignored -> new ArrayList<>()).add(pos);
        }

        Map<BlockPos, HorizontalPlacement> placements = new HashMap<>();
        for (List<BlockPos> lane : byLane.values()) {
            List<Integer> coordinates = lane.stream().map(pos -> horizontalCoordinate(pos, horizontal)).distinct().sorted().toList();
            float unit = horizontal.isDiagonal() ? (float)Math.sqrt(0.5D) : 1.0F;
            float first = coordinates.getFirst() * unit;
            float span = coordinates.getLast() * unit - first + 1.0F;
            for (BlockPos pos : lane) {
                placements.put(pos, new HorizontalPlacement(
                    horizontalCoordinate(pos, horizontal) * unit - first,
                    span,
                    horizontal.isDiagonal() ? 0.6165F : 0.2505F));
            }
        }
        return placements;
    }

    /**
     * Each column (horizontal and depth coordinate) is sorted top-down and a banner's compact
     * coordinate is its index in it. Example: Y values 10, 9, 6 give coordinates 0, 1, 2 against
     * raw distances 0, 1, 4, so offsets 0, 0 and (2 - 4) * 1.5 = -3.
     */
    private static Map<BlockPos, VerticalPlacement> compactVerticalGaps(List<BlockPos> group, HorizontalAxis horizontal, HorizontalAxis depthAxis) {
        Map<ColumnKey, List<BlockPos>> byColumn = new HashMap<>();
        for (BlockPos pos : group) {
            byColumn.computeIfAbsent(new ColumnKey(
                    horizontalCoordinate(pos, horizontal),
                    depthAxis == null ? 0 : horizontalCoordinate(pos, depthAxis)),
                ignored -> new ArrayList<>()).add(pos);
        }

        Map<BlockPos, VerticalPlacement> placements = new HashMap<>();
        for (List<BlockPos> column : byColumn.values()) {
            column.sort(Comparator.<BlockPos>comparingInt(Vec3i::getY).reversed());
            int topY = column.getFirst().getY();
            for (int index = 0; index < column.size(); index++) {
                BlockPos pos = column.get(index);
                float originalCoordinate = topY - pos.getY();
                // Counts only the column's banners, so a gap closes and the offset lifts the banner.
                float compactCoordinate = index;
                placements.put(pos, new VerticalPlacement((compactCoordinate - originalCoordinate) * 1.5F, compactCoordinate));
            }
        }
        return placements;
    }

    private record VerticalPlacement(float offset, float coordinate) {
    }

    private record HorizontalPlacement(float position, float span, float scoochScale) {
    }

    /**
     * Depth is 0 for wall groups because their depth axis is null.
     */
    private record ColumnKey(int horizontal, int depth) {
    }

    /**
     * The start position joins without being tested, so the result always contains it even if it
     * does not match.
     */
    private static List<BlockPos> collect(BlockPos start, Predicate<BlockPos> matches, List<Direction> directions) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);

        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : directions) {
                BlockPos candidate = current.relative(direction);
                // The predicate runs first and seen.add returns false for repeats, so each
                // matching position is queued once.
                if (matches.test(candidate) && seen.add(candidate)) {
                    queue.addLast(candidate);
                }
            }
        }

        return List.copyOf(seen);
    }

    /**
     * Like collect, but reaches ten neighbours: eight horizontal including diagonals, plus
     * straight up and down.
     */
    private static List<BlockPos> collectStanding(Level level, BlockPos start, Predicate<BlockPos> matches) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);

        while (!queue.isEmpty() && seen.size() < MAX_GROUP_SIZE) {
            BlockPos current = queue.removeFirst();

            // Check all eight horizontal neighbours, diagonals included, then the blocks directly above and below.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && z == 0) {
                        continue;
                    }
                    BlockPos candidate = current.offset(x, 0, z);
                    if (matches.test(candidate) && seen.add(candidate)) {
                        queue.addLast(candidate);
                    }
                }
            }

            // Vertical links are straight only; a banner one block up and sideways is not reached
            // directly.
            for (int y : new int[] {-1, 1}) {
                BlockPos candidate = current.offset(0, y, 0);
                if (matches.test(candidate) && seen.add(candidate)) {
                    queue.addLast(candidate);
                }
            }
        }

        return List.copyOf(seen);
    }

    /**
     * Dot product of position and axis step: axis (1, 1) at x 3, z 2 gives 5.
     */
    private static int horizontalCoordinate(BlockPos pos, HorizontalAxis axis) {
        return pos.getX() * axis.stepX() + pos.getZ() * axis.stepZ();
    }

    /**
     * Returns null on a miss or an expired entry; expired entries stay in the map until
     * overwritten or invalidated.
     */
    private static BannerConnection cachedConnection(Level level, BlockPos start, float partialTick) {
        CachedGroup group;
        synchronized (GROUP_CACHE) {
            Map<BlockPos, CachedGroup> byPosition = GROUP_CACHE.get(level);
            group = byPosition == null ? null : byPosition.get(start);
        }
        if (group != null && group.expiresAt() >= level.getGameTime()) {
            return group.connection(start, sharedPhase(level, partialTick));
        }
        return null;
    }

    /**
     * Phase for a 100-tick cycle: game time 150 with partialTick 0 gives cycle 0.5 and 0.06 *
     * sin(pi * 0.5) = 0.06. Values run from 0 up to 0.06 and back, shared by every banner of the
     * level at the same moment.
     */
    private static float sharedPhase(Level level, float partialTick) {
        float cycle = (Math.floorMod(level.getGameTime(), 100L) + partialTick) / 100.0F;
        return 0.06F * (float)Math.sin(Math.PI * cycle);
    }

    private static void cache(Level level, List<BlockPos> positions, CachedGroup group) {
        synchronized (GROUP_CACHE) {
            Map<BlockPos, CachedGroup> byPosition = GROUP_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
            for (BlockPos position : positions) {
                // Keys are stored as immutable copies, so a caller later changing a mutable
                // position cannot corrupt the map.
                byPosition.put(position.immutable(), group);
            }
        }
    }

    /**
     * Removes every position entry that points to this exact instance, not merely an equal record.
     */
    private static void removeGroup(Level level, CachedGroup group) {
        synchronized (GROUP_CACHE) {
            Map<BlockPos, CachedGroup> byPosition = GROUP_CACHE.get(level);
            if (byPosition != null) {
                byPosition.entrySet().removeIf(entry -> entry.getValue() == group);
            }
        }
    }

    /**
     * Scans a box one block out horizontally and two vertically around the change, then drops each
     * whole group any scanned position belongs to.
     */
    public static void invalidate(Level level, BlockPos changed) {
        synchronized (GROUP_CACHE) {
            // The revision rises on every call, even when this level has nothing cached.
            TOPOLOGY_REVISIONS.merge(level, 1L, Long::sum);
            Map<BlockPos, CachedGroup> byPosition = GROUP_CACHE.get(level);
            if (byPosition == null || byPosition.isEmpty()) {
                return;
            }

            // An identity set, since separate groups could be equal records and only the actual
            // instances must be removed.
            Set<CachedGroup> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int x = -1; x <= 1; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -1; z <= 1; z++) {
                        CachedGroup group = byPosition.get(changed.offset(x, y, z));
                        if (group != null) {
                            affected.add(group);
                        }
                    }
                }
            }
            if (!affected.isEmpty()) {
                byPosition.entrySet().removeIf(entry -> affected.contains(entry.getValue()));
            }
        }
    }

    public static long topologyRevision(Level level) {
        synchronized (GROUP_CACHE) {
            // A level never invalidated reports 0.
            return TOPOLOGY_REVISIONS.getOrDefault(level, 0L);
        }
    }

    /**
     * One instance is shared by all member positions; connection builds the caller-specific view.
     */
    private record CachedGroup(BlockPos anchor, List<BannerSegment> segments, Map<BlockPos, BannerSegment> segmentsByPosition, int columns, float verticalSpan, long expiresAt) {
        BannerConnection connection(BlockPos start, float phase) {
            BannerSegment self = segmentsByPosition.get(start);
            // self is null when start had no banner block entity; anchor is true only for the
            // anchor's own position.
            return new BannerConnection(start.equals(anchor), self, segments, columns, verticalSpan, phase);
        }
    }

    /**
     * Matches only wall banners with exactly the given facing.
     */
    private static boolean isMatchingWallBanner(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof WallBannerBlock && state.getValue(WallBannerBlock.FACING) == facing;
    }

    /**
     * Matches only standing banners whose rotation value equals the given one.
     */
    private static boolean isMatchingStandingBanner(Level level, BlockPos pos, int rotation) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BannerBlock && !(state.getBlock() instanceof WallBannerBlock) && state.getValue(BannerBlock.ROTATION) == rotation;
    }

    private static HorizontalAxis horizontalAxis(int rotation) {
        // Each rotation step is 22.5 degrees; rounding cos and sin snaps to eight axes: 0 gives
        // (1, 0), 1 gives cos 0.92 and sin 0.38, so (1, 0), 2 gives (1, 1), 4 gives (0, 1).
        double radians = Math.toRadians(rotation * 22.5D);
        return new HorizontalAxis((int)Math.round(Math.cos(radians)), (int)Math.round(Math.sin(radians)));
    }

    private record HorizontalAxis(int stepX, int stepZ) {
        static HorizontalAxis from(Direction direction) {
            return new HorizontalAxis(direction.getStepX(), direction.getStepZ());
        }

        /**
         * Rotates the step by a quarter turn: (1, 0) becomes (0, 1) and (1, 1) becomes (-1, 1).
         */
        HorizontalAxis perpendicular() {
            return new HorizontalAxis(-stepZ, stepX);
        }

        boolean isDiagonal() {
            return stepX != 0 && stepZ != 0;
        }
    }
}
