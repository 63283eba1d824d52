/*
 * Stand-in for Minecraft 1.21.1's SkeletonModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;

public class SkeletonModel<T extends Mob> extends HumanoidModel<T> {
    public SkeletonModel(ModelPart root) {
        super(root);
    }
}
