/*
 * Stand-in for Iron's Spells's AnimationHolder, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.util;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animation.RawAnimation;

/** A cast animation: a player animation id, and the same name as a GeckoLib animation for mobs (legs are not animated here). */
public class AnimationHolder {
    private final ResourceLocation playerAnimation;
    private final RawAnimation mobAnimation;

    public AnimationHolder(ResourceLocation path, boolean playOnce, boolean animatesLegs) {
        this.playerAnimation = path;
        this.mobAnimation = playOnce ? RawAnimation.begin().thenPlay(path.getPath()) : RawAnimation.begin().thenLoop(path.getPath());
    }

    public Optional<ResourceLocation> getForPlayer() {
        return Optional.of(playerAnimation);
    }

    public Optional<RawAnimation> getForMob() {
        return Optional.of(mobAnimation);
    }
}
