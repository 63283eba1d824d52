/*
 * Keeps per-entity spell-death animations on the client and replaces an entity's normal rendering
 * with a transformed frozen pose until the animation ends. start records an animation keyed by
 * entity instance. tick drops entries whose entity left the level, was removed, or is still alive
 * five ticks after start. render scales, rotates or stretches the captured FrozenPose around the
 * recorded pivot, then hands drawing back to the vanilla callback through a tinted buffer source.
 */
package com.velnelia.client;

import com.velnelia.client.entity.FrozenPose;
import com.velnelia.temporal.SpellDeath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Purely client-side animation state for spell deaths with an explicit replicated spell payload. */
public final class SpellDeathRendering {
    /**
     * started is the level game time at start, ticks the full animation length, and direction a
     * unit vector read only by BLUE.
     */
    private record Animation(SpellDeath.Kind kind, long started, int ticks, Vec3 pivot, Vec3 direction,
            FrozenPose snapshot) {
    }

    /**
     * Keyed by entity instance rather than equals, so each living entity has at most one running
     * animation; a new start replaces it.
     */
    private static final Map<LivingEntity, Animation> DEATHS = new IdentityHashMap<>();

    private SpellDeathRendering() {
    }

    public static void start(int id, SpellDeath.Kind kind, int ticks, List<Vec3> path) {
        ClientLevel level = Minecraft.getInstance().level;
        // Exactly two path points are required: the first is the pivot, the second a direction.
        if (level == null || !(level.getEntity(id) instanceof LivingEntity entity)
                || path.size() != 2 || ticks <= 0) {
            return;
        }
        Vec3 direction = path.get(1).normalize();
        // A direction too short to normalise falls back to the entity's horizontal facing from its
        // yaw.
        if (direction.lengthSqr() < 1.0E-3) {
            direction = Vec3.directionFromRotation(0, entity.getYRot());
        }
        DEATHS.put(entity, new Animation(kind, level.getGameTime(), ticks, path.getFirst(),
                direction, FrozenPose.of(entity)));
    }

    static void tick(ClientLevel level) {
        DEATHS.entrySet().removeIf(entry -> {
            LivingEntity entity = entry.getKey();
            return entity.level() != level || entity.isRemoved()
                    || (!entity.isDeadOrDying() && level.getGameTime() - entry.getValue().started > 5L);
        });
    }

    static void clear() {
        DEATHS.clear();
    }

    public static boolean render(Entity entity, float partialTicks, PoseStack pose,
                                 MultiBufferSource buffers, Consumer<MultiBufferSource> vanilla) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        Animation death = DEATHS.get(living);
        if (death == null) {
            return false;
        }
        // Elapsed time takes the larger of the entity's death counter and game ticks since start,
        // plus the partial tick. Example: ticks 20, deathTime 8, 5 ticks since start, partial 0.5
        // gives elapsed 8.5 and progress 0.425.
        float elapsed = Math.max(living.deathTime, entity.level().getGameTime() - death.started)
                + partialTicks;
        float progress = Mth.clamp(elapsed / death.ticks, 0.0F, 1.0F);
        // Returning true here suppresses the normal render, so a finished animation or a shadow
        // pass draws nothing for this entity.
        if (progress >= 1.0F || ShaderPackCompat.isShadowPass()) {
            return true;
        }

        MultiBufferSource source = VanillaPhase.spellDeathSource(buffers, death.kind, progress);
        Vec3 pivot = death.pivot;
        int savedDeathTime = living.deathTime;
        int savedHurtTime = living.hurtTime;
        pose.pushPose();
        try {
            // Translating to the pivot, transforming, then translating back applies the transform
            // about the pivot instead of the entity origin.
            pose.translate(pivot.x, pivot.y, pivot.z);
            transform(death, progress, pose);
            pose.translate(-pivot.x, -pivot.y, -pivot.z);
            // Zeroing deathTime and hurtTime keeps the vanilla renderer from adding its death tilt
            // or hurt tint; the finally block restores both and pops the pose even if rendering
            // throws.
            living.deathTime = 0;
            living.hurtTime = 0;
            death.snapshot.render(entity, 0.0F,
                    () -> VanillaPhase.withSource(source, () -> vanilla.accept(source)));
        } finally {
            living.deathTime = savedDeathTime;
            living.hurtTime = savedHurtTime;
            pose.popPose();
        }
        return true;
    }

    private static void transform(Animation death, float progress, PoseStack pose) {
        switch (death.kind) {
            case BOX -> {
                // BOX shrinks quadratically to a floor of 0.006; at progress 0.5 the scale is
                // 0.25.
                float scale = Math.max(0.006F, (1.0F - progress) * (1.0F - progress));
                pose.scale(scale, scale, scale);
            }
            case YELLOW -> {
                // YELLOW waits until progress 0.19, then eases over the remaining 0.81; at
                // progress 0.595 dissolve is 0.5, giving a 46 degree turn and scale 0.79, 0.62,
                // 0.79.
                float dissolve = smooth(Mth.clamp((progress - 0.19F) / 0.81F, 0.0F, 1.0F));
                pose.mulPose(Axis.YP.rotationDegrees(-92.0F * dissolve));
                pose.translate(0.0, -0.18 * dissolve, 0.0);
                pose.scale(1.0F - 0.42F * dissolve, 1.0F - 0.76F * dissolve, 1.0F - 0.42F * dissolve);
            }
            case BLUE -> {
                // BLUE reaches full stretch at progress 1 / 1.35, about 0.74, and holds it from
                // then on.
                float stretch = smooth(Math.min(1.0F, progress * 1.35F));
                Vec3 direction = death.direction;
                Vec3 velocity = direction.scale(1.45 * stretch * stretch);
                pose.translate(velocity.x, velocity.y, velocity.z);
                // Rotating local up onto the direction, scaling, then applying the conjugate
                // stretches the model along the direction and thins it across, with no net
                // rotation.
                Quaternionf alignment = new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F,
                        (float) direction.x, (float) direction.y, (float) direction.z);
                pose.mulPose(alignment);
                pose.scale(1.0F - 0.91F * stretch, 1.0F + 1.75F * stretch, 1.0F - 0.91F * stretch);
                pose.mulPose(alignment.conjugate());
            }
            default -> {
            }
        }
    }

    private static float smooth(float value) {
        // Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
        return value * value * (3.0F - 2.0F * value);
    }
}
