/*
 * Stand-in for Minecraft 1.21.1's ShulkerModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class ShulkerModel<T extends Entity> extends ListModel<T> {
    private final ModelPart base;
    private final ModelPart lid;

    public ShulkerModel(ModelPart root) {
        base = root.getChild("base");
        lid = root.getChild("lid");
    }

    @Override
    public Iterable<ModelPart> parts() {
        return List.of(base, lid);
    }

    /**
     * This is empty here; the game's shulker lifts its lid as it peeks.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }
}
