/*
 * Stand-in for Minecraft 1.21.1's AgeableListModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();

    /**
     * Unlike vanilla, young entities get no baby scaling or offset here.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : headParts()) part.render(poseStack, buffer, packedLight, packedOverlay, color);
        for (ModelPart part : bodyParts()) part.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
