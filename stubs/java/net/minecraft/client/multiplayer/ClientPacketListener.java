/* Stand-in for Minecraft's ClientPacketListener (Minecraft is not served by any registry): applies server packets. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;

public class ClientPacketListener {
    /** Update flags and recursion limit; this stand-in's level reads neither. */
    private static final int UPDATE_FLAGS = 3;
    private static final int UPDATE_LIMIT = 512;

    private final ClientLevel level;

    public ClientPacketListener(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level.setBlock(packet.getPos(), packet.getBlockState(), UPDATE_FLAGS, UPDATE_LIMIT);
    }
}
