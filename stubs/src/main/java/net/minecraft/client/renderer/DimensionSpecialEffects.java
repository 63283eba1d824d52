/*
 * Stand-in for Minecraft 1.21.1's DimensionSpecialEffects, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's class, this stub stores its five settings with no getters, so nothing reads
 * them back.
 */
public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public enum SkyType {
        NONE, NORMAL, END
    }
}
