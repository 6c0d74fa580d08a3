/* Stand-in for Minecraft's Vec3i (Minecraft is not served by any registry): an immutable integer vector. */
package net.minecraft.core;

import java.util.Objects;

public class Vec3i {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i vector && vector.x == x && vector.y == y && vector.z == z;
    }

    @Override
    public int hashCode() {
        // Minecraft combines these as (y + z*31)*31 + x, so hashes differ.
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
