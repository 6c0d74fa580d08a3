/*
 * Stand-in for a Minecraft client session (Minecraft is not served by any registry): a level, a
 * connection that receives block updates, and a banner renderer, driven by a script of one
 * command a line, read from the file named first on the command line or from standard input:
 *   wall X Y Z FACING [COLOUR]        the server places a wall banner (north, south, east, west)
 *   standing X Y Z ROTATION [COLOUR]  the server places a standing banner (rotation 0 to 15)
 *   air X Y Z                         the server clears the block
 *   tick N                            N game ticks pass
 *   frame [PARTIAL_TICK]              draws every banner and prints, a line each, its position,
 *                                     the phase in its render state and where its pose was moved
 * Blank lines and lines starting with # are skipped.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.blockentity.state.BannerRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Main {
    private final Map<DyeColor, WallBannerBlock> wallBanners = new EnumMap<>(DyeColor.class);
    private final Map<DyeColor, BannerBlock> standingBanners = new EnumMap<>(DyeColor.class);
    /** Top row first, then west to east and north to south. */
    private final Set<BlockPos> bannerPositions = new TreeSet<>(Comparator.comparingInt(BlockPos::getY).reversed()
        .thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ));
    private final ClientLevel level = new ClientLevel();
    private final ClientPacketListener connection = new ClientPacketListener(level);
    private final BannerRenderer bannerRenderer = new BannerRenderer();
    private final CameraRenderState camera = new CameraRenderState();
    private final PrintStream out;

    private Main(PrintStream out) {
        this.out = out;
        Minecraft.getInstance().level = level;
    }

    public static void main(String[] args) throws IOException {
        boolean fromFile = args.length > 0 && !args[0].isEmpty();
        try (BufferedReader script = fromFile ? Files.newBufferedReader(Path.of(args[0])) : new BufferedReader(new InputStreamReader(System.in))) {
            new Main(System.out).play(script);
        }
    }

    private void play(BufferedReader script) throws IOException {
        int number = 0;
        for (String line = script.readLine(); line != null; line = script.readLine()) {
            number++;
            String command = line.strip();
            if (command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            try {
                run(command.split("\\s+"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException failure) {
                throw new IllegalArgumentException("line " + number + ": cannot read '" + command + "' (" + failure.getMessage() + ")", failure);
            }
        }
    }

    private void run(String[] words) {
        switch (words[0]) {
            case "wall" -> {
                Direction facing = Direction.valueOf(words[4].toUpperCase(Locale.ROOT));
                if (facing.getStepY() != 0) {
                    throw new IllegalArgumentException("a wall banner faces north, south, east or west");
                }
                WallBannerBlock block = wallBanners.computeIfAbsent(colour(words, 5), WallBannerBlock::new);
                place(position(words), block.defaultBlockState().setValue(WallBannerBlock.FACING, facing));
            }
            case "standing" -> {
                int rotation = Integer.parseInt(words[4]);
                if (rotation < 0 || rotation > 15) {
                    throw new IllegalArgumentException("rotation runs from 0 to 15");
                }
                BannerBlock block = standingBanners.computeIfAbsent(colour(words, 5), BannerBlock::new);
                place(position(words), block.defaultBlockState().setValue(BannerBlock.ROTATION, rotation));
            }
            case "air" -> place(position(words), Level.AIR);
            case "tick" -> {
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    level.tickTime();
                }
            }
            case "frame" -> frame(words.length > 1 ? Float.parseFloat(words[1]) : 0.0F);
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private static BlockPos position(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static DyeColor colour(String[] words, int index) {
        return words.length > index ? DyeColor.valueOf(words[index].toUpperCase(Locale.ROOT)) : DyeColor.WHITE;
    }

    private void place(BlockPos pos, BlockState state) {
        connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(pos, state));
        if (state == Level.AIR) {
            bannerPositions.remove(pos);
        } else {
            bannerPositions.add(pos);
        }
    }

    /** Extracts every banner's render state, then submits each, as a frame does. */
    private void frame(float partialTick) {
        out.printf(Locale.ROOT, "frame at tick %d + %.2f%n", level.getGameTime(), partialTick);
        List<BlockPos> drawn = new ArrayList<>();
        List<BannerRenderState> states = new ArrayList<>();
        for (BlockPos pos : bannerPositions) {
            if (level.getBlockEntity(pos) instanceof BannerBlockEntity banner) {
                BannerRenderState state = new BannerRenderState();
                bannerRenderer.extractRenderState(banner, state, partialTick, camera.pos, null);
                drawn.add(pos);
                states.add(state);
            }
        }
        PoseStack poseStack = new PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        for (int index = 0; index < drawn.size(); index++) {
            bannerRenderer.submit(states.get(index), poseStack, collector, camera);
            PoseStack.Pose pose = collector.submitted().get(index);
            out.printf(Locale.ROOT, "banner %s phase %.4f moved %.4f %.4f %.4f%n", drawn.get(index), states.get(index).phase, pose.x(), pose.y(), pose.z());
        }
    }
}
