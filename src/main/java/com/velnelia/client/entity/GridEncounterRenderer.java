/*
 * Draws the parasite, sentinel and anchor grid mobs through PhasingGeoRenderer, handing it each
 * kind's phasing bones. render first draws any anchor drop effect, then the model. When the mob's
 * support face is not DOWN, the model is rotated onto that face around its half height.
 * Projections draw translucent with a pulsing blue tint. The sentinel's render type, fallback
 * colour and solar shell all follow guardCharge.
 */
package com.velnelia.client.entity;

import com.velnelia.client.CopperEchoRendering;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.util.Color;

public final class GridEncounterRenderer extends PhasingGeoRenderer<GridEncounterMob> {
	public GridEncounterRenderer(EntityRendererProvider.Context context, GridEncounterMob.Kind kind) {
		super(context, new ChronoEntityGeoModel<>(kind.id, false, true), phaseBones(kind), 0.5F);
		// Anchors draw 1.3x and sentinels 1.5x; parasites keep the base scale.
		if (kind == GridEncounterMob.Kind.ANCHOR) {
			withScale(1.3F);
		}
		if (kind == GridEncounterMob.Kind.SENTINEL) {
			withScale(1.5F);
		}
		this.shadowRadius = 0.0F;
	}

	/**
	 * The switch covers every Kind with no default, so adding a Kind fails to compile until it
	 * gets a bone list here.
	 */
	static String[] phaseBones(GridEncounterMob.Kind kind) {
		return switch (kind) {
			case PARASITE -> new String[]{"nucleus", "shard_1", "shard_2", "shard_3",
					"shard_4", "shard_5", "shard_6"};
			case SENTINEL -> new String[]{"head", "left_arm", "right_arm",
					"left_wing", "right_wing", "halo"};
			case ANCHOR -> new String[]{"outer_ring", "inner_ring", "regulator"};
		};
	}

	@Override
	public void render(GridEncounterMob mob, float entityYaw, float partialTick,
			PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		// The drop effect is drawn before the blink check, so it still shows while the mob is
		// hidden.
		if (mob.dropDirection() != null) {
			AnchorDropRendering.render(mob, partialTick, poseStack, buffers);
		}
		if (mob.isHiddenForBlink()) {
			return;
		}
		Direction support = mob.supportFace();
		if (support == Direction.DOWN) {
			super.render(mob, entityYaw, partialTick, poseStack, buffers, packedLight);
			return;
		}
		poseStack.pushPose();
		try {
			// Rotating around half the box height keeps the mob's centre fixed while it turns onto
			// walls or the ceiling.
			double center = mob.getBbHeight() / 2.0D;
			poseStack.translate(0.0D, center, 0.0D);
			poseStack.mulPose(GridGravity.alignment(support));
			poseStack.translate(0.0D, -center, 0.0D);
			super.render(mob, entityYaw, partialTick, poseStack, buffers, packedLight);
		} finally {
			poseStack.popPose();
		}
	}

	@Override
	public RenderType getRenderType(GridEncounterMob mob, ResourceLocation texture,
			MultiBufferSource buffers, float partialTick) {
		if (mob.isProjection()) {
			return RenderType.entityTranslucent(texture);
		}
		RenderType type = super.getRenderType(mob, texture, buffers, partialTick);
		// Sentinels wrap the base type in a temporal type driven by guardCharge; a null base type
		// is passed through unchanged.
		return mob.kind() == GridEncounterMob.Kind.SENTINEL && type != null
				? CopperEchoRendering.temporalType(type, mob.guardCharge()) : type;
	}

	@Override
	public Color getRenderColor(GridEncounterMob mob, float partialTick, int packedLight) {
		if (mob.isProjection()) {
			return projectionColor(mob.tickCount + partialTick);
		}
		// When CopperEchoRendering is unavailable, the tint blends from blue (0.35, 0.8, 1.0) at
		// charge 0 to amber (1.0, 0.85, 0.38) at charge 1.
		if (mob.kind() == GridEncounterMob.Kind.SENTINEL
				&& !CopperEchoRendering.available()) {
			float charge = mob.guardCharge();
			return Color.ofRGBA(
					Mth.lerp(charge, 0.35F, 1.0F),
					Mth.lerp(charge, 0.8F, 0.85F),
					Mth.lerp(charge, 1.0F, 0.38F),
					1.0F
			);
		}
		return super.getRenderColor(mob, partialTick, packedLight);
	}

	@Override
	protected float solarShell(GridEncounterMob mob, float partialTick) {
		return mob.kind() == GridEncounterMob.Kind.SENTINEL ? mob.guardCharge() : 0.0F;
	}

	static Color projectionColor(float age) {
		// Alpha pulses between 0.21 and 0.45 with a period of about 39 ticks.
		float alpha = 0.33F + 0.12F * (float) Math.sin(age * 0.16F);
		return Color.ofRGBA(0.62F, 0.83F, 1.0F, alpha);
	}

	@Override
	protected float getDeathMaxRotation(GridEncounterMob mob) {
		// A zero maximum removes the vanilla death tip.
		return 0.0F;
	}
}
