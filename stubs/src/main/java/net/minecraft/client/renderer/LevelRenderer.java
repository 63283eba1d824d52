/*
 * Stand-in for Minecraft 1.21.1's LevelRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.SectionPos;

/** Draws nothing; keeps which sections were marked for a rebuild. */
public class LevelRenderer {
    public static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;
    private final Set<Long> dirtySections = new HashSet<>();

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }
}
