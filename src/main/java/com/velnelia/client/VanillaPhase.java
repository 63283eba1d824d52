/*
 * The time-phase look for entities drawn by vanilla-style renderers. The source wrappers send
 * every entity-format draw to a TimePhaseRendering variant of its own render type and scale the
 * vertex colour: echoes and spell deaths drop all other geometry, a blue rush keeps it unchanged.
 * All of them are silhouette sources, which renderers take to mean "plain model only". withSource
 * registers the source an entity render draws into for the length of one call and restores the
 * previous one after. Entities with a Profile (phasing mobs and the Oracle) are drawn by render in
 * passes: the body, jolted on glitch frames; while a phase runs, a dissolve copy fading with its
 * progress; a shell; then a shell copy for each ghost along the entity's recent path. Phasing mobs
 * are turned onto the grid face they walk on, about their middle.
 */
package com.velnelia.client;

import com.velnelia.client.entity.TimePhaseRendering;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.PhasingMob;
import com.velnelia.temporal.SpellDeath;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Phase, echo, blue-rush and spell-death looks for entities drawn without GeckoLib. */
public final class VanillaPhase {
    private static final Profile PHASING_MOB = new Profile(60, 0.35F, 0.35F);
    private static final Profile ORACLE = new Profile(90, 0.25F, 0.25F);
    /** Blue-rush tint and opacity, and the spell-death tints by kind. */
    private static final int BLUE_RUSH = 0x6FB8FF;
    private static final float BLUE_RUSH_ALPHA = 0.85F;
    private static final int BOX = 0xE8F4FF, YELLOW = 0xFFD34A, BLUE = 0x4FB8FF;

    /** The source registered by the innermost withSource call, or null. */
    private static MultiBufferSource current;

    private VanillaPhase() {
    }

    /** A buffer source whose draws must stay plain: no glint, no nested effects, no extra passes. */
    public interface SilhouetteSource extends MultiBufferSource {
    }

    /** How an entity phases: its phase cycle in ticks, the share of it a phase runs, and its shell. */
    public record Profile(int period, float share, float shellAlpha) {
    }

    /** Swallows every vertex, for the geometry a silhouette leaves out. */
    public static final class NoopConsumer implements VertexConsumer {
        public static final NoopConsumer INSTANCE = new NoopConsumer();

        private NoopConsumer() {
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /**
     * Multiplies every vertex colour by per-channel factors on its way into the target, so a
     * white factor leaves a channel alone and a factor below 1 darkens or fades it.
     */
    static final class Tint implements VertexConsumer {
        private final VertexConsumer target;
        private final float red, green, blue, alpha;

        Tint(VertexConsumer target, float red, float green, float blue, float alpha) {
            this.target = target;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        /** Multiplies by the channels of a packed RGB colour and an alpha factor. */
        Tint(VertexConsumer target, int rgb, float alpha) {
            this(target, (rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, alpha);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            target.setColor((int) (r * red), (int) (g * green), (int) (b * blue), (int) (a * alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            target.setNormal(x, y, z);
            return this;
        }
    }

    /** Registers source for the length of draw, restoring the previous one after; null registers none. */
    public static void withSource(MultiBufferSource source, Runnable draw) {
        MultiBufferSource previous = current;
        current = source;
        try {
            draw.run();
        } finally {
            current = previous;
        }
    }

    /** A translucent echo of the entity-format geometry at the given opacity. */
    public static MultiBufferSource echoSource(MultiBufferSource buffers, float alpha) {
        return pass(buffers, TimePhaseRendering.ECHO, 0.0F, 0.0F, 0xFFFFFF, alpha);
    }

    /** The rushing look: entity geometry tinted blue and slightly see-through, the rest unchanged. */
    public static MultiBufferSource blueRushSource(MultiBufferSource buffers) {
        return (SilhouetteSource) type -> type.format() != DefaultVertexFormat.NEW_ENTITY ? buffers.getBuffer(type)
                : new Tint(buffers.getBuffer(TimePhaseRendering.phased(type, TimePhaseRendering.BLUE_RUSH, 0.0F, 0.0F)),
                        BLUE_RUSH, BLUE_RUSH_ALPHA);
    }

    /**
     * The spell-death look of a kind at a progress from 0 to 1: tinted by kind and fading as
     * progress squared; the shader gets the kind's index and the progress.
     */
    public static MultiBufferSource spellDeathSource(MultiBufferSource buffers, SpellDeath.Kind kind, float progress) {
        int tint = switch (kind) {
            case BOX -> BOX;
            case YELLOW -> YELLOW;
            case BLUE -> BLUE;
        };
        return pass(buffers, TimePhaseRendering.SPELL_DEATH, kind.shader, progress, tint, 1.0F - progress * progress);
    }

    private static MultiBufferSource pass(MultiBufferSource buffers, int mode, float a, float b, int tint, float alpha) {
        return (SilhouetteSource) type -> type.format() != DefaultVertexFormat.NEW_ENTITY ? NoopConsumer.INSTANCE
                : new Tint(buffers.getBuffer(TimePhaseRendering.phased(type, mode, a, b)), tint, alpha);
    }

    /** The phase profile of phasing mobs and of the Oracle, the Tachyon-arena boss; null for others. */
    public static Profile profileOf(Entity entity) {
        if (entity instanceof PhasingMob && entity instanceof LivingEntity) {
            return PHASING_MOB;
        }
        return entity instanceof GridBoss boss && boss.arena() == GridBossArenas.Arena.TACHYON ? ORACLE : null;
    }

    /**
     * Draws the entity in its profile's passes; draw renders it once into the source it is given,
     * at the pose stack's current pose. The extra passes are skipped for silhouette sources,
     * invisible entities, shadow passes and without a phase pipeline.
     */
    public static void render(Entity entity, float partialTick, PoseStack pose, MultiBufferSource source,
            Profile profile, Consumer<MultiBufferSource> draw) {
        boolean passes = entity instanceof LivingEntity && !(source instanceof SilhouetteSource)
                && !entity.isInvisible() && !ShaderPackCompat.isShadowPass()
                && (ShaderPackCompat.isShaderPackActive() || TimePhaseRendering.available());
        Direction face = entity instanceof PhasingMob mob ? mob.gridFace() : Direction.DOWN;
        float height = entity.getBbHeight();
        TimePhaseRendering.Phase phase = passes ? TimePhaseRendering.phaseAt(entity.getId(),
                entity.tickCount + partialTick, profile.period(), profile.share()) : null;
        pose.pushPose();
        try {
            turn(pose, face, height);
            if (phase != null && phase.glitchFrame()) {
                pose.translate(0.06 * phase.glitchSign(), 0.0, 0.0);
            }
            draw.accept(source);
        } finally {
            pose.popPose();
        }
        if (!passes) {
            return;
        }
        LivingEntity living = (LivingEntity) entity;
        pose.pushPose();
        try {
            turn(pose, face, height);
            if (phase != null) {
                draw.accept(pass(source, TimePhaseRendering.DISSOLVE, 0.0F, 0.0F, 0xFFFFFF, 1.0F - phase.progress()));
            }
            draw.accept(pass(source, TimePhaseRendering.SHELL, 0.0F, 0.0F, 0xFFFFFF, profile.shellAlpha()));
        } finally {
            pose.popPose();
        }
        // Ghost offsets and yaw are measured from where the body is drawn this frame.
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        float yaw = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
        float clock = entity.tickCount + partialTick;
        for (TimePhaseRendering.Ghost ghost : TimePhaseRendering.ghosts(living, face)) {
            float alpha = ghost.alpha(clock);
            double dx = ghost.x - x, dy = ghost.y - y, dz = ghost.z - z;
            // Faded ghosts and ghosts within half a block of the body are skipped.
            if (alpha <= 0.02F || dx * dx + dy * dy + dz * dz < 0.25) {
                continue;
            }
            pose.pushPose();
            try {
                pose.translate(dx, dy, dz);
                turn(pose, ghost.down, height);
                // The renderer turns the model by the live yaw; this turns it on to the ghost's.
                pose.mulPose(Axis.YP.rotationDegrees(yaw - ghost.yaw));
                draw.accept(pass(source, TimePhaseRendering.SHELL, 0.0F, 0.0F, 0xFFFFFF, alpha));
            } finally {
                pose.popPose();
            }
        }
    }

    /** Turns the model onto a face other than DOWN about half its height. */
    private static void turn(PoseStack pose, Direction face, float height) {
        if (face != Direction.DOWN) {
            pose.translate(0.0, height / 2.0, 0.0);
            pose.mulPose(GridGravity.alignment(face));
            pose.translate(0.0, -height / 2.0, 0.0);
        }
    }
}
