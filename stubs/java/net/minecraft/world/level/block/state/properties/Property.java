/* Stand-in for Minecraft's block state Property (Minecraft is not served by any registry): a named key of a state. */
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name) {
}
