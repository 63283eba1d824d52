/*
 * Stand-in for Minecraft 1.21.1's CreeperModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class CreeperModel<T extends Entity> extends ListModel<T> {
    private final ModelPart root;
    private final ModelPart head;

    public CreeperModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
    }

    @Override
    public Iterable<ModelPart> parts() {
        return List.of(root);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Only the head turns here; the game's creeper also swings its legs.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
    }
}
