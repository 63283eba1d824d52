/*
 * Supplies creeper, skeleton, zombie and enderman renderers whose texture steps through a table of
 * 24 textures per mob. The tables are built once from numbered paths, and at picks an index from
 * the entity's tick count and id. Each view subclass only swaps the texture lookup, except the
 * enderman view, which also builds its own model and eye layer and adjusts model flags before
 * rendering.
 */
package com.velnelia.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.stream.IntStream;

import net.minecraft.client.model.EndermanModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Zombie;

/** Mob renderers that cycle through animated chronal texture frames. */
public final class ChronalMobRenderers {
    /**
     * Every table holds paths numbered 0 through FRAMES - 1, and at wraps indices into that range.
     */
    private static final int FRAMES = 24;

    private static final ResourceLocation[] CREEPER = frames("creeper");
    private static final ResourceLocation[] SKELETON = frames("skeleton");
    private static final ResourceLocation[] ZOMBIE = frames("zombie");
    private static final ResourceLocation[] ENDERMAN = frames("enderman");

    private ChronalMobRenderers() {
    }

    private static ResourceLocation[] frames(String type) {
        // Example: type "zombie" yields velnelia:textures/entity/chronal/zombie/0.png through
        // zombie/23.png.
        return IntStream.range(0, FRAMES)
                .mapToObj(index -> texture(type + "/" + index + ".png"))
                .toArray(ResourceLocation[]::new);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/chronal/" + path);
    }

    /** Two ticks per animation frame; the id gives each entity a stable phase offset. */
    private static ResourceLocation at(Entity entity, ResourceLocation[] frames) {
        // Example: tickCount 10 and id 7 give (10 + 21) / 2 = 15, so frame 15; floorMod keeps the
        // index in range even if the sum is negative.
        return frames[Math.floorMod((entity.tickCount + entity.getId() * 3) / 2, FRAMES)];
    }

    public static final class CreeperView extends CreeperRenderer {
        public CreeperView(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(Creeper creeper) {
            return at(creeper, CREEPER);
        }
    }

    public static final class SkeletonView extends SkeletonRenderer {
        public SkeletonView(EntityRendererProvider.Context context) {
            super(context);
        }

        public ResourceLocation getTextureLocation(AbstractSkeleton skeleton) {
            return at(skeleton, SKELETON);
        }
    }

    public static final class ZombieView extends ZombieRenderer {
        public ZombieView(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(Zombie zombie) {
            return at(zombie, ZOMBIE);
        }
    }

    public static final class EndermanView extends MobRenderer<EnderMan, EndermanModel<EnderMan>> {
        public EndermanView(EntityRendererProvider.Context context) {
            // The 0.5 is the shadow radius MobRenderer takes.
            super(context, new EndermanModel<>(context.bakeLayer(ModelLayers.ENDERMAN)), 0.5F);
            // The eye layer uses one fixed texture with the eyes render type, so the eyes do not
            // cycle with the body frames.
            addLayer(new EyesLayer<>(this) {
                @Override
                public RenderType renderType() {
                    return RenderType.eyes(texture("enderman/eyes.png"));
                }
            });
        }

        @Override
        public ResourceLocation getTextureLocation(EnderMan enderman) {
            return at(enderman, ENDERMAN);
        }

        @Override
        public void render(EnderMan enderman, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            // Carried blocks are never shown.
            getModel().creepy = enderman.isCreepy();
            // carrying is forced false even when the enderman holds a block, so the arms keep
            // their empty pose; this view adds no held-block layer either.
            getModel().carrying = false;
            // Both flags are set before super.render because the model reads them while posing.
            super.render(enderman, yaw, partialTick, pose, buffers, light);
        }
    }
}
