/*
 * Builds fresh levels banner by banner and calls resolveWall and resolveStanding directly, then
 * checks the resulting connection and its per-segment values. The cache is tested by identity:
 * assertSame on segment lists means a group was served from the cache, and assertNotSame means it
 * was computed again. tickTime and invalidate are the only ways the tests age or disturb a cached
 * group.
 */
package dev.priteno.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** The resolver on its own, over a level whose block changes reach it only through invalidate. */
class BannerConnectionResolverTest {
    /**
     * The expected values must be met to within 0.00001. For example, 0.2505 has to come out
     * between 0.25049 and 0.25051.
     */
    private static final float TOLERANCE = 1.0E-5F;
    /**
     * This is about 0.7071, the length that one block along x or z contributes along the diagonal
     * (1, 1). The step from (0, 0) to (1, 1) therefore spans 2 × 0.7071, which is about 1.4142.
     */
    private static final float DIAGONAL_UNIT = (float) Math.sqrt(0.5D);

    /**
     * Each call builds a new block instance, so the joins these tests expect cannot depend on the
     * banners sharing one block object.
     */
    private static void wall(ClientLevel level, int x, int y, int z, Direction facing) {
        level.setBlock(new BlockPos(x, y, z), new WallBannerBlock(DyeColor.WHITE).defaultBlockState().setValue(WallBannerBlock.FACING, facing), 3, 512);
    }

    /**
     * The rotation is BannerBlock's 0 to 15 value and is stored unchanged.
     */
    private static void standing(ClientLevel level, int x, int y, int z, int rotation) {
        level.setBlock(new BlockPos(x, y, z), new BannerBlock(DyeColor.WHITE).defaultBlockState().setValue(BannerBlock.ROTATION, rotation), 3, 512);
    }

    /**
     * Collectors.toMap throws on duplicate keys, so a connection that holds two segments at one
     * position fails any test that uses this helper.
     */
    private static Map<BlockPos, BannerSegment> byPosition(BannerConnection connection) {
        return connection.segments().stream().collect(Collectors.toMap(segment -> new BlockPos(segment.worldX(), segment.worldY(), segment.worldZ()), segment -> segment));
    }

    /**
     * The pair is resolved from x 0, with a last argument of 0.
     */
    private static BannerConnection twoWallBanners(ClientLevel level) {
        wall(level, 0, 64, 0, Direction.NORTH);
        wall(level, 1, 64, 0, Direction.NORTH);
        return BannerConnectionResolver.resolveWall(level, new BlockPos(0, 64, 0), Direction.NORTH, 0.0F);
    }

    @Test
    void wallOfThreeByTwoIsOneGroupAnchoredAtTheTopRowsStart() {
        ClientLevel level = new ClientLevel();
        // Makes a block of six banners: x 0 to 2 on rows 64 and 63.
        for (int x = 0; x < 3; x++) {
            wall(level, x, 64, 0, Direction.NORTH);
            wall(level, x, 63, 0, Direction.NORTH);
        }
        // Facing north, the wall runs west, so its smallest coordinate is the largest x.
        BannerConnection connection = BannerConnectionResolver.resolveWall(level, new BlockPos(2, 64, 0), Direction.NORTH, 0.0F);

        assertTrue(connection.connected());
        assertTrue(connection.anchor());
        // With two rows, verticalSpan is 1, which is the distance from the top row to the bottom
        // row and not the row count.
        assertEquals(6, connection.segments().size());
        assertEquals(3, connection.columns());
        assertEquals(1.0F, connection.verticalSpan());
        // The position of self is the queried position, here the anchor at x 2.
        assertEquals(new BlockPos(2, 64, 0), new BlockPos(connection.self().worldX(), connection.self().worldY(), connection.self().worldZ()));
        Map<BlockPos, BannerSegment> segments = byPosition(connection);
        for (int x = 0; x < 3; x++) {
            for (int y = 63; y <= 64; y++) {
                BannerSegment segment = segments.get(new BlockPos(x, y, 0));
                // Along the run, x goes from 0 at world x 2 to 2 at world x 0.
                assertEquals(2 - x, segment.x(), TOLERANCE);
                // Every segment carries the full run's span of three columns.
                assertEquals(3.0F, segment.span(), TOLERANCE);
                assertEquals(0.2505F, segment.scoochScale(), TOLERANCE);
                // Row indices count down from the top: y 64 is row 0 and y 63 is row 1.
                assertEquals(64 - y, segment.y());
                assertEquals(64 - y, segment.verticalCoordinate(), TOLERANCE);
            }
        }
        // The bottom row at the far end is in the same group but is not the anchor.
        assertFalse(BannerConnectionResolver.resolveWall(level, new BlockPos(0, 63, 0), Direction.NORTH, 0.0F).anchor());
    }

    @Test
    void aGapInAColumnIsClosedByLiftingTheBannersBelowIt() {
        ClientLevel level = new ClientLevel();
        // Column x 0 has banners at y 66 and y 64 with a gap at 65. Column x 1 is full from 64 to
        // 66.
        wall(level, 0, 66, 0, Direction.NORTH);
        wall(level, 0, 64, 0, Direction.NORTH);
        for (int y = 64; y <= 66; y++) {
            wall(level, 1, y, 0, Direction.NORTH);
        }
        Map<BlockPos, BannerSegment> segments = byPosition(BannerConnectionResolver.resolveWall(level, new BlockPos(0, 64, 0), Direction.NORTH, 0.0F));

        // The banner under the gap sits at coordinate 1, one row higher than its world row. Its
        // full neighbour at y 64 stays at 2.
        assertEquals(1.0F, segments.get(new BlockPos(0, 64, 0)).verticalCoordinate(), TOLERANCE);
        // Only the lifted banner gets a vertical offset. The banner in the full column gets none.
        assertEquals(-1.5F, segments.get(new BlockPos(0, 64, 0)).verticalOffset(), TOLERANCE);
        assertEquals(2.0F, segments.get(new BlockPos(1, 64, 0)).verticalCoordinate(), TOLERANCE);
        assertEquals(0.0F, segments.get(new BlockPos(1, 64, 0)).verticalOffset(), TOLERANCE);
    }

    @Test
    void diagonalStandingBannersFormOneLanePerDepth() {
        ClientLevel level = new ClientLevel();
        // Rotation 2 runs along (1, 1): (0, 0) and (1, 1) share a depth, (1, 0) stands one depth back.
        standing(level, 0, 64, 0, 2);
        standing(level, 1, 64, 1, 2);
        standing(level, 1, 64, 0, 2);
        Map<BlockPos, BannerSegment> segments = byPosition(BannerConnectionResolver.resolveStanding(level, new BlockPos(0, 64, 0), 2, 0.0F));

        // Both depths come back in one connection of three segments.
        assertEquals(3, segments.size());
        assertEquals(0.0F, segments.get(new BlockPos(0, 64, 0)).x(), TOLERANCE);
        assertEquals(2 * DIAGONAL_UNIT, segments.get(new BlockPos(1, 64, 1)).x(), TOLERANCE);
        // The span is the distance from the lane's first banner to its last, plus one block:
        // 1.4142 + 1 = 2.4142.
        assertEquals(2 * DIAGONAL_UNIT + 1.0F, segments.get(new BlockPos(1, 64, 1)).span(), TOLERANCE);
        assertEquals(0.0F, segments.get(new BlockPos(1, 64, 0)).x(), TOLERANCE);
        // The banner at (1, 0) is alone in its lane, so it sits at 0 with a span of 1.
        assertEquals(1.0F, segments.get(new BlockPos(1, 64, 0)).span(), TOLERANCE);
        assertEquals(0.6165F, segments.get(new BlockPos(1, 64, 0)).scoochScale(), TOLERANCE);
    }

    @Test
    void onlyNeighboursOfTheSameKindAndOrientationJoin() {
        ClientLevel otherFacing = new ClientLevel();
        wall(otherFacing, 0, 64, 0, Direction.NORTH);
        wall(otherFacing, 1, 64, 0, Direction.SOUTH);
        // When no neighbour joins, the shared NONE instance itself is returned, which assertSame
        // checks.
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveWall(otherFacing, new BlockPos(0, 64, 0), Direction.NORTH, 0.0F));

        ClientLevel otherRotation = new ClientLevel();
        standing(otherRotation, 0, 64, 0, 0);
        standing(otherRotation, 1, 64, 0, 4);
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveStanding(otherRotation, new BlockPos(0, 64, 0), 0, 0.0F));

        ClientLevel wallBesideStanding = new ClientLevel();
        wall(wallBesideStanding, 0, 64, 0, Direction.NORTH);
        standing(wallBesideStanding, 1, 64, 0, 0);
        // A wall banner and a standing banner side by side are refused from either side.
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveWall(wallBesideStanding, new BlockPos(0, 64, 0), Direction.NORTH, 0.0F));
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveStanding(wallBesideStanding, new BlockPos(1, 64, 0), 0, 0.0F));

        ClientLevel diagonallyAbove = new ClientLevel();
        standing(diagonallyAbove, 0, 64, 0, 0);
        // Being one block across and one block up does not count as touching, for standing banners
        // or for wall banners.
        standing(diagonallyAbove, 1, 65, 0, 0);
        wall(diagonallyAbove, 5, 64, 0, Direction.NORTH);
        wall(diagonallyAbove, 6, 65, 0, Direction.NORTH);
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveStanding(diagonallyAbove, new BlockPos(0, 64, 0), 0, 0.0F));
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveWall(diagonallyAbove, new BlockPos(5, 64, 0), Direction.NORTH, 0.0F));
    }

    @Test
    void cachedGroupServesEveryMemberUntilItExpires() {
        ClientLevel level = new ClientLevel();
        BannerConnection first = twoWallBanners(level);
        // Resolving from the other member returns the same list object, with only self changed to
        // that member.
        BannerConnection other = BannerConnectionResolver.resolveWall(level, new BlockPos(1, 64, 0), Direction.NORTH, 0.0F);

        assertSame(first.segments(), other.segments());
        assertEquals(1, other.self().worldX());
        // The group was resolved at tick 0. After 2000 ticks it is still served, and after 2001 it
        // is built again.
        for (int tick = 0; tick < 2000; tick++) {
            level.tickTime();
        }
        assertSame(first.segments(), BannerConnectionResolver.resolveWall(level, new BlockPos(1, 64, 0), Direction.NORTH, 0.0F).segments());
        level.tickTime();
        assertNotSame(first.segments(), BannerConnectionResolver.resolveWall(level, new BlockPos(1, 64, 0), Direction.NORTH, 0.0F).segments());
    }

    @Test
    void invalidateDropsTheWholeGroupOnlyFromInsideItsBox() {
        ClientLevel level = new ClientLevel();
        BannerConnection first = twoWallBanners(level);
        // The revision is recorded before the three misses, to show that each invalidate moves it
        // by one even when nothing is dropped.
        long revision = BannerConnectionResolver.topologyRevision(level);

        // These points lie two across, three up and two out from x 1, each one step past the box,
        // which extends one across, two up and one out.
        BannerConnectionResolver.invalidate(level, new BlockPos(3, 64, 0));
        BannerConnectionResolver.invalidate(level, new BlockPos(1, 67, 0));
        BannerConnectionResolver.invalidate(level, new BlockPos(1, 64, 2));
        assertEquals(revision + 3, BannerConnectionResolver.topologyRevision(level));
        // The three misses leave the cached list in place.
        assertSame(first.segments(), BannerConnectionResolver.resolveWall(level, new BlockPos(0, 64, 0), Direction.NORTH, 0.0F).segments());

        // Two up and one across from (1, 64, 0) is the box's corner; the other member is dropped too.
        BannerConnectionResolver.invalidate(level, new BlockPos(2, 66, 1));
        // Only the queried member at x 0 is checked here, but the box belongs to the whole group,
        // so that member is dropped too.
        assertNotSame(first.segments(), BannerConnectionResolver.resolveWall(level, new BlockPos(0, 64, 0), Direction.NORTH, 0.0F).segments());
    }

    @Test
    void positionsWithoutABannerEntityGetNoSegment() {
        BlockPos bare = new BlockPos(1, 64, 0);
        // This level reports no block entity at the bare position, while keeping the banner block
        // there.
        ClientLevel level = new ClientLevel() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return pos.equals(bare) ? null : super.getBlockEntity(pos);
            }
        };
        wall(level, 0, 64, 0, Direction.NORTH);
        wall(level, 1, 64, 0, Direction.NORTH);
        // With the bare position taken out, x 0 has no neighbour that has an entity, so nothing is
        // joined.
        assertSame(BannerConnection.NONE, BannerConnectionResolver.resolveWall(level, bare, Direction.NORTH, 0.0F));

        wall(level, 2, 64, 0, Direction.NORTH);
        BannerConnection connection = BannerConnectionResolver.resolveWall(level, bare, Direction.NORTH, 0.0F);
        // x 0 and x 2 touch only through the bare position. Listing both shows that it still links
        // the run while getting no segment of its own.
        assertEquals(List.of(0, 2), connection.segments().stream().map(BannerSegment::worldX).sorted().toList());
        // self is null because the queried position itself has no segment.
        assertNull(connection.self());
    }
}
