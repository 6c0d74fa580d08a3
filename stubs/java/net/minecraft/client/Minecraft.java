/* Stand-in for Minecraft's client (Minecraft is not served by any registry): holds the level being shown. */
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
