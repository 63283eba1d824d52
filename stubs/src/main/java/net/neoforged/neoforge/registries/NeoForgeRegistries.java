/*
 * Stand-in for NeoForge 21.1's NeoForgeRegistries, holding only what the mod calls.
 */
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/** NeoForge's own registries; each adds itself to BuiltInRegistries.REGISTRY when this class loads. */
public final class NeoForgeRegistries {
    public static final MappedRegistry<AttachmentType<?>> ATTACHMENT_TYPES = BuiltInRegistries.add(Keys.ATTACHMENT_TYPES);

    private NeoForgeRegistries() {}

    /** Loads this class (and so adds the registries); DeferredRegister calls it before any use. */
    static void init() {}

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));

        private Keys() {}
    }
}
