/*
 * Draws a player echo (plain echoes, decoys and branch doubles) as a player: the skin comes from
 * a branch double's own profile, else from the skin owner's player-list entry, else the default
 * skin for the owner's id, and a slim skin swaps in the slim model. A branch double shows only the
 * outer skin layers its owner had on. The model crouches with the echo and raises the arm holding
 * an item; worn armour and held items are drawn by their layers, at the player scale.
 */
package com.velnelia.client.entity;

import com.velnelia.entity.BranchDoubleEntity;
import com.velnelia.entity.PlayerEchoEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

public class PlayerEchoRenderer extends LivingEntityRenderer<PlayerEchoEntity, PlayerModel<PlayerEchoEntity>> {
    /** The scale a player model is drawn at. */
    private static final float PLAYER_SCALE = 0.9375F;

    private final PlayerModel<PlayerEchoEntity> wide;
    private final PlayerModel<PlayerEchoEntity> slim;

    public PlayerEchoRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.wide = getModel();
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(PlayerEchoEntity echo, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        model = skin(echo).model() == PlayerSkin.Model.SLIM ? slim : wide;
        model.setAllVisible(true);
        if (echo instanceof BranchDoubleEntity branch) {
            model.hat.visible = branch.shows(PlayerModelPart.HAT);
            model.jacket.visible = branch.shows(PlayerModelPart.JACKET);
            model.leftSleeve.visible = branch.shows(PlayerModelPart.LEFT_SLEEVE);
            model.rightSleeve.visible = branch.shows(PlayerModelPart.RIGHT_SLEEVE);
            model.leftPants.visible = branch.shows(PlayerModelPart.LEFT_PANTS_LEG);
            model.rightPants.visible = branch.shows(PlayerModelPart.RIGHT_PANTS_LEG);
        }
        model.crouching = echo.isCrouching();
        HumanoidModel.ArmPose main = echo.getMainHandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        HumanoidModel.ArmPose off = echo.getOffhandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        boolean rightHanded = echo.getMainArm() == HumanoidArm.RIGHT;
        model.rightArmPose = rightHanded ? main : off;
        model.leftArmPose = rightHanded ? off : main;
        super.render(echo, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    protected void scale(PlayerEchoEntity echo, PoseStack poseStack, float partialTick) {
        poseStack.scale(PLAYER_SCALE, PLAYER_SCALE, PLAYER_SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerEchoEntity echo) {
        return skin(echo).texture();
    }

    private static PlayerSkin skin(PlayerEchoEntity echo) {
        Minecraft minecraft = Minecraft.getInstance();
        GameProfile profile = echo instanceof BranchDoubleEntity branch ? branch.skinProfile() : null;
        if (profile != null) {
            return minecraft.getSkinManager().getInsecureSkin(profile);
        }
        UUID owner = echo.getSkinOwner();
        PlayerInfo info = owner == null || minecraft.getConnection() == null ? null
                : minecraft.getConnection().getPlayerInfo(owner);
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(owner != null ? owner : echo.getUUID());
    }
}
