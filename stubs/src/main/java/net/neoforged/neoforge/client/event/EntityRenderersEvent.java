/*
 * Stand-in for NeoForge 21.1's EntityRenderersEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Mod-bus event; each provider goes to the client's dispatcher, which builds the renderer on first use. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final EntityRenderDispatcher entities;
        private final BlockEntityRenderDispatcher blockEntities;

        public RegisterRenderers(EntityRenderDispatcher entities, BlockEntityRenderDispatcher blockEntities) {
            this.entities = entities;
            this.blockEntities = blockEntities;
        }

        /**
         * Unlike NeoForge, which puts providers in the static EntityRenderers and
         * BlockEntityRenderers registries for building on resource reload, this stub registers
         * them with the dispatchers it was given.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                EntityRendererProvider<T> provider) {
            entities.register(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            blockEntities.register(type, provider);
        }
    }
}
