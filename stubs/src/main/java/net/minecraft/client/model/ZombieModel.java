/*
 * Stand-in for Minecraft 1.21.1's ZombieModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieModel<T extends Zombie> extends HumanoidModel<T> {
    public ZombieModel(ModelPart root) {
        super(root);
    }
}
