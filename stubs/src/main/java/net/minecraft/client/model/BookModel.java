/*
 * Stand-in for Minecraft 1.21.1's BookModel, holding only what the mod calls.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

public class BookModel extends Model {
    private final ModelPart leftLid;
    private final ModelPart rightLid;
    private final ModelPart flipPage1;
    private final ModelPart flipPage2;
    private final List<ModelPart> parts;

    public BookModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        leftLid = root.getChild("left_lid");
        rightLid = root.getChild("right_lid");
        flipPage1 = root.getChild("flip_page1");
        flipPage2 = root.getChild("flip_page2");
        parts = List.of(leftLid, rightLid, root.getChild("seam"), root.getChild("left_pages"), root.getChild("right_pages"),
                flipPage1, flipPage2);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : parts) part.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    /** Opens the lids by the open amount and turns the two flipping pages by their fractions. */
    public void setupAnim(float time, float rightPageFlipAmount, float leftPageFlipAmount, float bookOpenAmount) {
        // Here the opening angle is simply π/2 times the amount, and time is ignored; the game's
        // angle also wobbles with time, and it turns and shifts the page blocks too.
        float open = (float) Math.PI / 2 * bookOpenAmount;
        leftLid.yRot = (float) Math.PI + open;
        rightLid.yRot = -open;
        flipPage1.yRot = open - open * 2.0F * rightPageFlipAmount;
        flipPage2.yRot = open - open * 2.0F * leftPageFlipAmount;
    }
}
