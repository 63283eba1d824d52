/*
 * Stand-in for Minecraft 1.21.1's RenderStateShard, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL11;

/** A named piece of render state; setting it up and clearing it changes RenderSystem's kept state. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public static final TransparencyStateShard NO_TRANSPARENCY =
            new TransparencyStateShard("no_transparency", RenderSystem::disableBlend, () -> {});
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard(
            "translucent_transparency", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                        GL11.GL_ONE_MINUS_SRC_ALPHA);
            }, RenderStateShard::defaultBlend);
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard(
            "lightning_transparency", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            }, RenderStateShard::defaultBlend);
    /** Lightmap and overlay textures are not modelled; these shards only name the state. */
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static void defaultBlend() {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        /**
         * Blur and mipmap are ignored here, unlike Minecraft, which also sets the texture's
         * filtering from them when the shard is set up.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> RenderSystem.setShaderTexture(0, texture), () -> {});
            this.texture = texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "]";
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
                if (!cull) RenderSystem.disableCull();
            }, () -> {
                if (!cull) RenderSystem.enableCull();
            });
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", () -> {}, () -> {});
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", () -> {}, () -> {});
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {
                if (!writeDepth) RenderSystem.depthMask(false);
                if (!writeColor) RenderSystem.colorMask(false, false, false, false);
            }, () -> {
                if (!writeDepth) RenderSystem.depthMask(true);
                if (!writeColor) RenderSystem.colorMask(true, true, true, true);
            });
        }
    }
}
