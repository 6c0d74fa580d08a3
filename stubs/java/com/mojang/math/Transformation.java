/* Stand-in for Mojang's Transformation (Minecraft is not served by any registry): a turn about the vertical axis. */
package com.mojang.math;

public record Transformation(float yRotationDegrees) {
}
