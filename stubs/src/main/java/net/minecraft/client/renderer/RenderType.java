/*
 * Stand-in for Minecraft 1.21.1's RenderType, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A vertex format and draw mode plus the render state set up around its draw. */
public abstract class RenderType extends RenderStateShard {
    /**
     * Unlike Minecraft's, the types defined here carry no shader, lightmap, overlay or
     * output-target state, so their setup changes at most blending, culling, write masks and the
     * bound texture.
     */
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder()
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
                    .setTransparencyState(LIGHTNING_TRANSPARENCY).setWriteMaskState(COLOR_DEPTH_WRITE)
                    .createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * The buffer size, crumbling and sort-on-upload arguments are dropped, whereas Minecraft's
     * RenderType keeps them and returns them from its getters.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** One entity type per name and texture, as the real game memoizes them. */
    private static RenderType entity(String name, ResourceLocation texture, TransparencyStateShard transparency,
            CullStateShard cull, WriteMaskStateShard writeMask, boolean outline) {
        return CACHE.computeIfAbsent(name + "[" + texture + "]", key -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, transparency != NO_TRANSPARENCY, CompositeState.builder()
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).setCullState(cull).setWriteMaskState(writeMask)
                        .createCompositeState(outline)));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, NO_TRANSPARENCY, CULL, COLOR_DEPTH_WRITE, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, NO_TRANSPARENCY, NO_CULL, COLOR_DEPTH_WRITE, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entityTranslucent(texture, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return entity(outline ? "entity_translucent" : "entity_translucent_no_outline", texture,
                TRANSLUCENT_TRANSPARENCY, NO_CULL, COLOR_DEPTH_WRITE, outline);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, TRANSLUCENT_TRANSPARENCY, NO_CULL, COLOR_WRITE, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        // Minecraft draws eyes and energy swirls with additive blending (one, one), but here they
        // use the lightning blend, which scales the source by its alpha.
        return entity("eyes", texture, LIGHTNING_TRANSPARENCY, CULL, COLOR_WRITE, false);
    }

    /** Additive, scrolling entity texture; the scroll offsets only matter to a real draw. */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return create("energy_swirl", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(LIGHTNING_TRANSPARENCY).setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state.states + "]";
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = List.copyOf(states);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TransparencyStateShard transparency;
            private CullStateShard cull;
            private LightmapStateShard lightmap;
            private OverlayStateShard overlay;
            private WriteMaskStateShard writeMask;

            public CompositeStateBuilder setShaderState(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard overlay) {
                this.overlay = overlay;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            /**
             * The outline flag is ignored, and an unset state adds nothing rather than Minecraft's
             * default shard, so an unset transparency leaves blending as the previous draw left it
             * instead of turning it off.
             */
            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> states = new ArrayList<>();
                for (RenderStateShard s : new RenderStateShard[] {shader, texture, transparency, cull, lightmap, overlay,
                        writeMask}) {
                    if (s != null) states.add(s);
                }
                return new CompositeState(states);
            }
        }
    }
}
