/*
 * Stand-in for GeckoLib's GeoBone, holding only what the mod calls.
 */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/** A model bone: pivot (model pixels), rotation (radians), children; rotation edits are flagged until resetStateChanges. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    /**
     * Here the pivot is fixed and only rotation changes are flagged. GeckoLib's bones also set
     * pivot, position and scale, each with its own change flag.
     */
    private final float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private boolean rotationChanged;

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float rotX) { this.rotX = rotX; rotationChanged = true; }
    public void setRotY(float rotY) { this.rotY = rotY; rotationChanged = true; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; rotationChanged = true; }
    public boolean hasRotationChanged() { return rotationChanged; }

    public void resetStateChanges() {
        rotationChanged = false;
    }
}
