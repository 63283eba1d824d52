/*
 * Stand-in for Minecraft 1.21.1's HumanoidModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Head follows the look; arms and legs swing with the walk; an arm holding an item is raised a
     * little; crouching leans the body forward; the attack swings the main arm.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // This is simpler than the game's pose, which also handles riding, swimming and idle arm
        // bobbing. A held item here subtracts 0.3, where the game halves the swing and subtracts
        // π/10.
        float swing = Mth.cos(limbSwing * 0.6662F) * limbSwingAmount;
        rightArm.xRot = swing + (rightArmPose == ArmPose.ITEM ? -0.3F : 0.0F);
        leftArm.xRot = -swing + (leftArmPose == ArmPose.ITEM ? -0.3F : 0.0F);
        rightLeg.xRot = -1.4F * swing;
        leftLeg.xRot = 1.4F * swing;
        rightArm.yRot = leftArm.yRot = rightArm.zRot = leftArm.zRot = 0.0F;
        // Crouching here only tilts the body; the game also shifts the head, arms and legs.
        body.xRot = crouching ? 0.5F : 0.0F;
        setupAttackAnimation(entity, ageInTicks);
        hat.copyFrom(head);
    }

    protected void setupAttackAnimation(T entity, float ageInTicks) {
        if (attackTime <= 0.0F) return;
        ModelPart arm = entity.getMainArm() == HumanoidArm.LEFT ? leftArm : rightArm;
        arm.xRot -= Mth.sin(attackTime * Mth.PI) * 1.2F;
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = visible;
        rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    /** Copies the pose (flags, arm poses and part rotations) onto another humanoid model, as armour layers do. */
    public void copyPropertiesTo(HumanoidModel<T> model) {
        model.attackTime = attackTime;
        model.riding = riding;
        model.young = young;
        model.crouching = crouching;
        model.leftArmPose = leftArmPose;
        model.rightArmPose = rightArmPose;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    public enum ArmPose {
        EMPTY, ITEM
    }
}
