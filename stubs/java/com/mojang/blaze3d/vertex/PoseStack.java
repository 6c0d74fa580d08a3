/* Stand-in for Mojang's PoseStack (Minecraft is not served by any registry): a stack of poses; translations add up. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Transformation;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(0.0F, 0.0F, 0.0F, 0.0F));
    }

    public void pushPose() {
        Pose last = last();
        poses.push(new Pose(last.x, last.y, last.z, last.yRotationDegrees));
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    /**
     * In this stub, translate adds the offsets straight to the top pose and ignores any turn set
     * by mulPose. Minecraft's PoseStack instead translates along the pose's rotated axes.
     */
    public void translate(float x, float y, float z) {
        Pose last = last();
        last.x += x;
        last.y += y;
        last.z += z;
    }

    public void mulPose(Transformation transformation) {
        last().yRotationDegrees += transformation.yRotationDegrees();
    }

    public static final class Pose {
        private float x;
        private float y;
        private float z;
        private float yRotationDegrees;

        private Pose(float x, float y, float z, float yRotationDegrees) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yRotationDegrees = yRotationDegrees;
        }

        public float x() {
            return x;
        }

        public float y() {
            return y;
        }

        public float z() {
            return z;
        }
    }
}
