/*
 * Stand-in for Minecraft 1.21.1's Frustum, holding only what the mod calls.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume of projection × model-view, tested against world boxes relative to the camera. */
public class Frustum {
    private final FrustumIntersection intersection;
    private double camX, camY, camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
