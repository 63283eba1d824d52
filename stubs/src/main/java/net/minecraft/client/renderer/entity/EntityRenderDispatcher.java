/*
 * Stand-in for Minecraft 1.21.1's EntityRenderDispatcher, holding only what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/**
 * One renderer per entity type, built from its registered provider on first use (as a resource
 * reload would), a player renderer, and the orientation of the camera it renders for.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context;
    private PlayerRenderer playerRenderer;
    private final Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher(BlockRenderDispatcher blocks, ItemInHandRenderer itemInHand, ModelManager models) {
        this.context = new EntityRendererProvider.Context(this, blocks, itemInHand, models);
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context, false);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        EntityType<?> type = entity.getType();
        EntityRendererProvider<?> provider = providers.get(type);
        if (provider == null) throw new IllegalStateException("No renderer registered for " + type);
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(type, t -> provider.create(context));
    }

    /** Faces sprites toward the camera for this frame. */
    public void prepare(Camera camera) {
        cameraOrientation.set(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /** Offsets the pose to the entity and hands it to its renderer. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }
}
