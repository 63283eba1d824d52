/*
 * Draws the grid boss through GeckoLib, with behaviour chosen by arena. The stasis form is turned,
 * scaled up and collapsed on death. The eye form swaps textures by polarity and vulnerability,
 * aims its optics bone and stretches its tether bones to the room corners. Other arenas use the
 * default rotations. render draws the arena effects, then the boss, then any active eye beam, and
 * in the tachyon arena one translucent echo at the end of the next pending dash. The projecting
 * flag is set only around that echo draw, so getRenderType, applyRenderLayers and getRenderColor
 * switch to a translucent, tinted draw with no extra layers.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.VanillaPhase;
import com.velnelia.entity.EyeBeam;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridBossCue;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.PrimevalArena;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

public final class GridBossRenderer extends GeoEntityRenderer<GridBoss> {
	private static final ResourceLocation AMBER_EYE = ResourceLocation.fromNamespaceAndPath(
			"velnelia", "textures/entity/living_tesseract_amber.png");
	private static final ResourceLocation CYAN_EYE = ResourceLocation.fromNamespaceAndPath(
			"velnelia", "textures/entity/living_tesseract_cyan.png");
	private static final ResourceLocation PHASE_EYE = eyeTexture("_phase_two");
	private static final ResourceLocation PHASE_AMBER = eyeTexture("_amber_phase_two");
	private static final ResourceLocation PHASE_CYAN = eyeTexture("_cyan_phase_two");
	/**
	 * getTextureLocation uses boss.seal() directly as the index, so only seals 0 to 2 are valid
	 * here.
	 */
	private static final ResourceLocation[] PRIMEVAL_PHASE_TEXTURES = {
			ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/primeval_amber.png"),
			ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/primeval_cyan.png"),
			ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/primeval_ivory.png")
	};
	/**
	 * True only while render draws the dash echo. It is cleared in a finally block so a failed
	 * echo draw cannot leave later draws translucent.
	 */
	private boolean projecting;

	private static ResourceLocation eyeTexture(String suffix) {
		return ResourceLocation.fromNamespaceAndPath(
				"velnelia", "textures/entity/living_tesseract" + suffix + ".png");
	}

	@Override
	protected void applyRotations(GridBoss boss, PoseStack poseStack, float ageInTicks,
			float rotationYaw, float partialTick, float nativeScale) {
		// The stasis form skips super.applyRotations entirely, so vanilla yaw and death tipping
		// never apply to it.
		if (boss.arena() == GridBossArenas.Arena.STASIS) {
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
			if (boss.isDeadOrDying()) {
				float age = boss.deathTime + partialTick;
				// The collapse runs from deathTime 50 to 92. At deathTime 71, progress is 0.5: the
				// body sinks 2.75 blocks and leans 4 degrees. Width scales to 0.71 and height to
				// 0.635. The tremble amplitude is 0.5 * (1.4 + 3.053) ≈ 2.23 degrees.
				float progress = Mth.clamp((age - 50.0F) / 42.0F, 0.0F, 1.0F);
				float tremble = (1.0F - progress) * (1.4F + age * 0.043F);
				poseStack.translate(0.0D, -5.5D * progress, 0.0D);
				poseStack.mulPose(Axis.ZP.rotationDegrees(tremble * Mth.sin(age * 1.34F) + progress * 8.0F));
				float collapse = 1.0F - progress * 0.58F;
				poseStack.scale(collapse, 1.0F - progress * 0.73F, collapse);
			}
			// The 4.35 scale comes after the death transforms, so the 5.5 sink is in unscaled
			// block units.
			poseStack.scale(PrimevalArena.SCALE, PrimevalArena.SCALE, PrimevalArena.SCALE);
			return;
		}
		// The eye arena gets no whole-model rotation here; per-bone transforms in
		// renderRecursively orient it instead.
		if (boss.arena() == GridBossArenas.Arena.EYE) {
			return;
		}
		super.applyRotations(boss, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
	}

	public GridBossRenderer(EntityRendererProvider.Context context, GridBossArenas.Arena arena) {
		super(context, new ChronoEntityGeoModel<>(arena.id(), false, true));
		addRenderLayer(new AutoGlowingGeoLayer<>(this));
		this.shadowRadius = 0.0F;
	}

	@Override
	public boolean shouldRender(GridBoss boss, Frustum frustum, double x, double y, double z) {
		// The boss also stays drawn when its own box is culled, as long as the camera is within 64
		// blocks of the room middle and the room bounds are visible. The && binds before the ||.
		return super.shouldRender(boss, frustum, x, y, z)
				|| boss.roomMiddle().distanceToSqr(x, y, z) < 64.0D * 64.0D
				&& frustum.isVisible(boss.roomBounds());
	}

	@Override
	public void render(
			GridBoss boss,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int light
	) {
		boolean shadowPass = ShaderPackCompat.isShadowPass();
		// Silhouette buffers get only the plain model, with no effects, beam or echo.
		if (buffers instanceof VanillaPhase.SilhouetteSource) {
			super.render(boss, entityYaw, partialTick, poseStack, buffers, light);
			return;
		}
		Vec3 pos = boss.getPosition(partialTick);
		// Arena effects draw while the boss is alive, and in the eye and stasis arenas also
		// through the death sequence.
		if (!shadowPass && (boss.isAlive()
				|| boss.arena() == GridBossArenas.Arena.EYE
				|| boss.arena() == GridBossArenas.Arena.STASIS)) {
			GridBossEffects.render(boss, poseStack, buffers, pos, partialTick);
		}
		MultiBufferSource bossBuffers = boss.dashing() && !shadowPass
				? VanillaPhase.blueRushSource(buffers) : buffers;
		// The stasis form is drawn at full-bright packed light outside shadow passes.
		int bossLight = boss.arena() == GridBossArenas.Arena.STASIS && !shadowPass ? LightTexture.FULL_BRIGHT : light;
		super.render(boss, entityYaw, partialTick, poseStack, bossBuffers, bossLight);

		GridBossCue beam = shadowPass ? null : activeBeam(boss, partialTick);
		if (beam != null) {
			EyeBeam.Line line = boss.renderedEyeBeam(beam, partialTick);
			// The pose stack sits at the entity's interpolated position, so the beam start is made
			// relative to it.
			Vec3 local = line.start().subtract(pos);
			Vec3 offset = line.end().subtract(line.start());
			double length = offset.length();
			Vec3 direction = offset.normalize();
			poseStack.pushPose();
			try {
				// Beams shorter than 0.05 are skipped, so a near-zero direction never reaches the
				// rotation.
				if (length >= 0.05D) {
					poseStack.translate(local.x, local.y, local.z);
					// This turns local -Z onto the beam direction, so renderBeam can draw from the
					// origin along -Z for the given length.
					poseStack.mulPose(new Quaternionf().rotationTo(
							0.0F, 0.0F, -1.0F,
							(float) direction.x, (float) direction.y, (float) direction.z
					));
					GridBossEffects.renderBeam(beam, Vec3.ZERO, length,
							boss.level().getGameTime() + (double) partialTick, poseStack.last(), buffers);
				}
			} finally {
				poseStack.popPose();
			}
		}

		// The dash echo only appears for a living, non-dashing tachyon boss.
		if (!boss.isAlive()
				|| shadowPass
				|| boss.arena() != GridBossArenas.Arena.TACHYON
				|| boss.dashing()) {
			return;
		}
		long now = boss.level().getGameTime();
		// Only the first DASH cue that has not yet struck gets an echo; the break stops after one.
		for (GridBossCue cue : boss.clientCues()) {
			if (cue.shape() != GridBossCue.Shape.DASH || now >= cue.strikesAt()) {
				continue;
			}
			// The echo is placed at the dash's end point, relative to the boss's current
			// interpolated position.
			Vec3 offset = cue.end().subtract(pos);
			poseStack.pushPose();
			projecting = true;
			try {
				poseStack.translate(offset.x, offset.y, offset.z);
				// When TimePhaseRendering is unavailable, the plain buffers are used. The
				// translucent render type and the 0.65-alpha projecting colour then give the ghost
				// look.
				MultiBufferSource echoBuffers = TimePhaseRendering.available()
						? VanillaPhase.echoSource(buffers, 0.65F) : buffers;
				super.render(boss, entityYaw, partialTick, poseStack, echoBuffers, LightTexture.FULL_BRIGHT);
			} finally {
				projecting = false;
				poseStack.popPose();
			}
			break;
		}
	}

	@Override
	public void applyRenderLayers(PoseStack poseStack, GridBoss boss, BakedGeoModel model,
			RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		// The same condition as in getRenderType, and the two must stay in step: layers run only
		// outside the echo, outside dashes, and not during an eye or stasis death.
		if (!projecting
				&& !boss.dashing()
				&& (boss.arena() != GridBossArenas.Arena.EYE
				&& boss.arena() != GridBossArenas.Arena.STASIS
				|| !boss.isDeadOrDying())) {
			super.applyRenderLayers(poseStack, boss, model, renderType, buffers, buffer,
					partialTick, packedLight, packedOverlay);
		}
	}

	@Override
	public RenderType getRenderType(GridBoss boss, ResourceLocation texture,
			MultiBufferSource buffers, float partialTick) {
		// In the echo, during dashes and during eye or stasis deaths, the draw is translucent so
		// the alpha from getRenderColor takes effect.
		return !projecting
				&& !boss.dashing()
				&& (boss.arena() != GridBossArenas.Arena.EYE
				&& boss.arena() != GridBossArenas.Arena.STASIS
				|| !boss.isDeadOrDying())
				? super.getRenderType(boss, texture, buffers, partialTick)
				: RenderType.entityTranslucent(texture);
	}

	@Override
	public ResourceLocation getTextureLocation(GridBoss boss) {
		// While the stasis form is not vulnerable, its texture follows its current seal.
		if (boss.arena() == GridBossArenas.Arena.STASIS && !boss.vulnerable()) {
			return PRIMEVAL_PHASE_TEXTURES[boss.seal()];
		}
		if (boss.arena() == GridBossArenas.Arena.EYE && !boss.isDeadOrDying()) {
			boolean finalEye = boss.eyePhaseTwo();
			// The texture alternates every 5 ticks: ticks 0–4 amber, 5–9 cyan, then repeats. Phase
			// two uses the phase-two variants.
			if (boss.vulnerable()) {
				return boss.tickCount / 5 % 2 == 0
						? finalEye ? PHASE_AMBER : AMBER_EYE
						: finalEye ? PHASE_CYAN : CYAN_EYE;
			}
			// Polarity 0 shows the base eye, 1 shows cyan, and any other value shows amber. While
			// the boss awaits a pupil hit, the coloured texture blinks: 4 ticks on, 4 ticks base.
			int polarity = boss.beamPolarity();
			boolean beamVisible = !boss.awaitingPupilHit() || boss.tickCount % 8 < 4;
			return polarity == 0 || !beamVisible
					? finalEye ? PHASE_EYE : super.getTextureLocation(boss)
					: polarity == 1
					? finalEye ? PHASE_CYAN : CYAN_EYE
					: finalEye ? PHASE_AMBER : AMBER_EYE;
		}
		return super.getTextureLocation(boss);
	}

	/**
	 * Returns the first BEAM cue whose window shownAt ≤ now < expiresAt holds, using fractional
	 * tick time. It returns null outside the eye arena or once the boss is not alive.
	 */
	private static GridBossCue activeBeam(GridBoss boss, float partialTick) {
		if (boss.arena() != GridBossArenas.Arena.EYE || !boss.isAlive()) {
			return null;
		}
		double now = boss.level().getGameTime() + (double) partialTick;
		for (GridBossCue cue : boss.clientCues()) {
			if (cue.shape() == GridBossCue.Shape.BEAM && now >= cue.shownAt() && now < cue.expiresAt()) {
				return cue;
			}
		}
		return null;
	}

	/**
	 * Starts from the interpolated body yaw and pitch. While a beam is active, it aims instead
	 * from the eye core toward the beam's start. For example, a direction of (-1, 0, 0) gives yaw
	 * atan2(1, 0) = 90 with pitch 0.
	 */
	private static void alignEye(GridBoss boss, PoseStack poseStack, float partialTick) {
		float yaw = Mth.rotLerp(partialTick, boss.yRotO, boss.getYRot());
		float pitch = Mth.lerp(partialTick, boss.xRotO, boss.getXRot());
		GridBossCue beam = activeBeam(boss, partialTick);
		if (beam != null) {
			EyeBeam.Line line = boss.renderedEyeBeam(beam, partialTick);
			Vec3 core = boss.getPosition(partialTick).add(0.0D, 2.75D, 0.0D);
			Vec3 direction = line.start().subtract(core);
			// Near-zero directions keep the body angles, avoiding an undefined aim.
			if (direction.lengthSqr() > 1.0E-6D) {
				yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
				pitch = (float) Math.toDegrees(Math.atan2(-direction.y, direction.horizontalDistance()));
			}
		}
		// Rotate the eye around its core, 2.75 blocks above the entity origin.
		poseStack.translate(0.0D, 2.75D, 0.0D);
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
		poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
		poseStack.translate(0.0D, -2.75D, 0.0D);
	}

	@Override
	public Color getRenderColor(GridBoss boss, float partialTick, int packedLight) {
		// In a stasis death, alpha holds at 1 until deathTime 58 and reaches 0 at 92. Heat pulses
		// between 0.73 and 1.0, and blue tracks it at 0.52 × heat.
		if (boss.arena() == GridBossArenas.Arena.STASIS && boss.isDeadOrDying()) {
			float age = boss.deathTime + partialTick;
			float alpha = 1.0F - Mth.clamp((age - 58.0F) / 34.0F, 0.0F, 1.0F);
			float heat = 0.73F + 0.27F * Mth.abs(Mth.sin(age * 0.43F));
			return Color.ofRGBA(1.0F, heat, 0.52F * heat, alpha);
		}
		if (boss.arena() == GridBossArenas.Arena.STASIS && boss.vulnerable()) {
			float age = boss.tickCount + partialTick;
			// The tint cycles white, gold and light blue, changing every 8 ticks.
			int trinity = switch ((int) (age / 8.0F) % 3) {
				case 0 -> 0xFFFFFF;
				case 1 -> 0xFFD375;
				default -> 0x62D9FF;
			};
			// Overdrive has an 8-tick period: 0 at age 0, 1 at age 4. Bias therefore swings from
			// 0.4 to 1.0 between white and the tint. For gold at bias 0.4, green is 1 + 0.4 ×
			// (211/255 − 1) ≈ 0.93.
			float overdrive = 0.5F * (1.0F - Mth.cos(age * Mth.PI / 4.0F));
			float bias = 0.4F + 0.6F * overdrive;
			return Color.ofRGBA(
					Mth.lerp(bias, 1.0F, (trinity >> 16 & 0xFF) / 255.0F),
					Mth.lerp(bias, 1.0F, (trinity >> 8 & 0xFF) / 255.0F),
					Mth.lerp(bias, 1.0F, (trinity & 0xFF) / 255.0F),
					1.0F
			);
		}
		if (boss.arena() == GridBossArenas.Arena.EYE && boss.isDeadOrDying()) {
			// The eye's death fade runs from deathTime 29 to 42.
			float fade = 1.0F - Mth.clamp((boss.deathTime + partialTick - 29.0F) / 13.0F, 0.0F, 1.0F);
			return Color.ofRGBA(0.82F, 0.96F, 1.0F, fade);
		}
		return projecting ? Color.ofRGBA(0.54F, 0.84F, 1.0F, 0.65F)
				: super.getRenderColor(boss, partialTick, packedLight);
	}

	@Override
	public void renderRecursively(
			PoseStack poseStack,
			GridBoss boss,
			GeoBone bone,
			RenderType renderType,
			MultiBufferSource buffers,
			VertexConsumer buffer,
			boolean isReRender,
			float partialTick,
			int packedLight,
			int packedOverlay,
			int color
	) {
		String name = bone.getName();
		// From deathTime 38, glass and sand bones are skipped together with their children, since
		// the return comes before the recursion.
		if (boss.arena() == GridBossArenas.Arena.STASIS
				&& boss.isDeadOrDying()
				&& boss.deathTime >= 38
				&& (name.equals("glass") || name.startsWith("sand_"))) {
			return;
		}
		// On the first pass only, the glass bone is drawn in a translucent type fetched from the
		// same buffers. Shadow and silhouette passes keep the normal type.
		if (boss.arena() == GridBossArenas.Arena.STASIS
				&& !isReRender
				&& name.equals("glass")
				&& !ShaderPackCompat.isShadowPass()
				&& !(buffers instanceof VanillaPhase.SilhouetteSource)) {
			RenderType clearGlass = RenderType.entityTranslucent(getTextureLocation(boss));
			super.renderRecursively(poseStack, boss, bone, clearGlass, buffers,
					buffers.getBuffer(clearGlass), false, partialTick, packedLight, packedOverlay, color);
			return;
		}
		// The mask matching the current seal is drawn full-bright: 0 stillness, 1 joy, anything
		// else wrath.
		if (boss.arena() == GridBossArenas.Arena.STASIS
				&& boss.isAlive()
				&& name.equals(switch (boss.seal()) {
					case 0 -> "mask_stillness";
					case 1 -> "mask_joy";
					default -> "mask_wrath";
				})) {
			packedLight = LightTexture.FULL_BRIGHT;
		}
		if (boss.eyePhaseTwo() && !boss.isDeadOrDying() && !name.equals("pupil")) {
			// The colour runs over 48 ticks: 0 at tick 0, 1 at tick 24, back to 0 at 48. At tick
			// 12 the value 0.5 gives silver (231, 235, 240). The alpha byte of the incoming colour
			// is kept.
			float amberToCyan = 0.5F * (1.0F - Mth.cos(
					(boss.tickCount % 48 + partialTick) * Mth.TWO_PI / 48.0F));
			int red = phaseChannel(amberToCyan, 255, 231, 80);
			int green = phaseChannel(amberToCyan, 195, 235, 207);
			int blue = phaseChannel(amberToCyan, 67, 240, 255);
			color = color & 0xFF000000 | red << 16 | green << 8 | blue;
			// Block light is raised to at least 10 and sky light is kept.
			packedLight = LightTexture.pack(Math.max(10, LightTexture.block(packedLight)),
					LightTexture.sky(packedLight));
		} else if (name.equals("pupil") && boss.eyePhaseTwo() && !boss.isDeadOrDying()) {
			color = color & 0xFF000000 | 0x00FFFFFF;
		}
		// Only the eye arena's optics, tether_ and hand_ bones get custom transforms; every other
		// bone renders normally.
		if (boss.arena() != GridBossArenas.Arena.EYE
				|| !(name.equals("optics") || name.startsWith("tether_") || name.startsWith("hand_"))) {
			super.renderRecursively(poseStack, boss, bone, renderType, buffers, buffer,
					isReRender, partialTick, packedLight, packedOverlay, color);
			return;
		}
		// Bone rotations are restored once the custom transform has been rendered.
		float originalRotX = bone.getRotX();
		float originalRotY = bone.getRotY();
		float originalRotZ = bone.getRotZ();
		poseStack.pushPose();
		try {
			if (name.startsWith("tether_")) {
				// The last character is a digit, and its bits 4, 2 and 1 pick the x, y and z
				// sides. For example, tether_5 (binary 101) anchors at +x, −y, +z.
				int corner = name.charAt(name.length() - 1) - '0';
				Vec3 eye = boss.getPosition(partialTick).add(0.0D, 2.75D, 0.0D);
				double lineDistance = boss.eyeWall() + 0.35D;
				Vec3 anchor = boss.roomMiddle().add(
						(corner & 4) == 0 ? -lineDistance : lineDistance,
						(corner & 2) == 0 ? -lineDistance : lineDistance,
						(corner & 1) == 0 ? -lineDistance : lineDistance
				);
				// Outside the combatant space the tether keeps its animated pose untouched.
				if (boss.containsCombatant(eye)) {
					Vec3 offset = anchor.subtract(eye);
					Vec3 direction = offset.normalize();
					double bossRadius = 2.875D;
					// Evaluates to about 17.06 − 2.875 ≈ 14.19. The stretch scale divides the
					// visible length by this.
					double fullLength = Math.sqrt(3.0D) * 9.85D - bossRadius;
					// Release runs from deathTime 8 to 34, so while deathTime is 0 the progress
					// stays at 0. At full release the return skips drawing, and the finally block
					// still restores the bone.
					double releaseProgress = Mth.clamp((boss.deathTime + partialTick - 8.0F) / 26.0F,
							0.0F, 1.0F);
					if (releaseProgress >= 1.0D) {
						return;
					}
					// The tether's start slides from the boss surface toward the anchor, so the
					// visible length shrinks to zero.
					double startDistance = Mth.lerp(releaseProgress, bossRadius, offset.length());
					poseStack.translate(direction.x * startDistance, 2.75D + direction.y * startDistance,
							direction.z * startDistance);
					poseStack.mulPose(new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F,
							(float) direction.x, (float) direction.y, (float) direction.z));
					// The 0.01 floor keeps the scale from reaching zero.
					poseStack.scale(1.0F, (float) Math.max(0.01D,
							(offset.length() - startDistance) / fullLength), 1.0F);
					// This undoes the core height plus the boss radius inside the rotated,
					// stretched frame.
					poseStack.translate(0.0D, -2.75D - bossRadius, 0.0D);
					// Animation rotations are cleared so they don't add to the computed direction.
					bone.setRotX(0.0F);
					bone.setRotY(0.0F);
					bone.setRotZ(0.0F);
				}
			} else if (name.equals("optics")) {
				alignEye(boss, poseStack, partialTick);
				if (boss.isDeadOrDying()) {
					float age = boss.deathTime + partialTick;
					// The optics retract between deathTime 15 and 38, shrinking to 0.04 scale.
					// They tilt toward 20 degrees with a 2-degree wobble, all pivoting on the eye
					// core.
					float progress = Mth.clamp((age - 15.0F) / 23.0F, 0.0F, 1.0F);
					float retract = 1.0F - progress * progress * 0.96F;
					poseStack.translate(0.0D, 2.75D, 0.0D);
					poseStack.mulPose(Axis.ZP.rotationDegrees(20.0F * progress
							+ 2.0F * Mth.sin(age * 1.7F)));
					poseStack.scale(retract, retract, retract);
					poseStack.translate(0.0D, -2.75D, 0.0D);
				}
			} else {
				// Hands spin one full turn around Z every 120 ticks.
				bone.setRotZ(bone.getRotZ() + (boss.tickCount % 120 + partialTick) * Mth.TWO_PI / 120.0F);
			}
			super.renderRecursively(poseStack, boss, bone, renderType, buffers, buffer,
					isReRender, partialTick, packedLight, packedOverlay, color);
		} finally {
			bone.setRotX(originalRotX);
			bone.setRotY(originalRotY);
			bone.setRotZ(originalRotZ);
			// resetStateChanges runs after the restore, so the temporary rotations leave no
			// lingering change flags.
			bone.resetStateChanges();
			poseStack.popPose();
		}
	}

	/**
	 * The first half of mix blends amber to silver, the second half silver to cyan. For example,
	 * mix 0.25 gives red 255 + floor(0.5 × −24) = 243.
	 */
	private static int phaseChannel(float mix, int amber, int silver, int cyan) {
		return mix < 0.5F
				? Mth.lerpInt(mix * 2.0F, amber, silver)
				: Mth.lerpInt(mix * 2.0F - 1.0F, silver, cyan);
	}

	@Override
	public int getPackedOverlay(GridBoss boss, float u, float partialTick) {
		if (boss.arena() == GridBossArenas.Arena.EYE && boss.isDeadOrDying()) {
			// The eye's death uses no hurt overlay tint.
			return OverlayTexture.NO_OVERLAY;
		}
		return super.getPackedOverlay(boss, u, partialTick);
	}

	@Override
	protected float getDeathMaxRotation(GridBoss boss) {
		// A zero maximum removes the vanilla sideways tip on death.
		return 0.0F;
	}
}
