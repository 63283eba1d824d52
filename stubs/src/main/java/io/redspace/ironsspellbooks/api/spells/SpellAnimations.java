/*
 * Stand-in for Iron's Spells's SpellAnimations, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

public class SpellAnimations {
    public static final AnimationHolder ANIMATION_INSTANT_CAST = new AnimationHolder(IronsSpellbooks.id("instant_projectile"), true, false);
    public static final AnimationHolder ONE_HANDED_RAY_SHOOT = new AnimationHolder(IronsSpellbooks.id("one_handed_ray_shoot"), true, false);
}
