/*
 * Stand-in for Iron's Spells's IMagicSummon, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.mobs;

import net.minecraft.world.entity.Entity;

/** A creature summoned by a spell, tied to its summoner. */
public interface IMagicSummon {
    Entity getSummoner();

    /** Ends the summon (the summoner left or died). */
    void onUnSummon();
}
