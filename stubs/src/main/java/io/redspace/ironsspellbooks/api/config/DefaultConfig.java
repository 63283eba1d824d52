/*
 * Stand-in for Iron's Spells's DefaultConfig, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.config;

import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import net.minecraft.resources.ResourceLocation;

/** A spell's default settings, filled by chained setters. */
public class DefaultConfig {
    public SpellRarity minRarity = SpellRarity.COMMON;
    public ResourceLocation schoolResource;
    public int maxLevel = 1;
    public double cooldownInSeconds;
    public boolean allowCrafting = true;
    public boolean allowLooting = true;
    public boolean enabled = true;

    public DefaultConfig setMinRarity(SpellRarity rarity) { this.minRarity = rarity; return this; }
    public DefaultConfig setSchoolResource(ResourceLocation school) { this.schoolResource = school; return this; }
    public DefaultConfig setMaxLevel(int maxLevel) { this.maxLevel = maxLevel; return this; }
    public DefaultConfig setCooldownSeconds(double seconds) { this.cooldownInSeconds = seconds; return this; }
    public DefaultConfig setAllowCrafting(boolean allow) { this.allowCrafting = allow; return this; }

    public DefaultConfig build() {
        return this;
    }
}
