/*
 * Stand-in for Minecraft 1.21.1's EndermanModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class EndermanModel<T extends LivingEntity> extends HumanoidModel<T> {
    public boolean carrying;
    public boolean creepy;

    public EndermanModel(ModelPart root) {
        super(root);
    }

    /** Carrying holds both arms forward; a creepy enderman drops its jaw (the head sits higher). */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (carrying) rightArm.xRot = leftArm.xRot = -0.5F;
        head.y = creepy ? -19.0F : -14.0F;
        hat.copyFrom(head);
    }
}
