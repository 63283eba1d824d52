/*
 * Stand-in for Iron's Spells's SpellOnCastEvent, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Posted when a player's spell goes off, before its effect; listeners may change level and mana cost. */
public class SpellOnCastEvent extends PlayerEvent {
    private final String spellId;
    private int spellLevel;
    private int manaCost;
    private final SchoolType schoolType;
    private final CastSource castSource;

    public SpellOnCastEvent(Player player, String spellId, int spellLevel, int manaCost, SchoolType schoolType, CastSource castSource) {
        super(player);
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.manaCost = manaCost;
        this.schoolType = schoolType;
        this.castSource = castSource;
    }

    public String getSpellId() { return spellId; }
    public int getSpellLevel() { return spellLevel; }
    public void setSpellLevel(int spellLevel) { this.spellLevel = spellLevel; }
    public int getManaCost() { return manaCost; }
    public void setManaCost(int manaCost) { this.manaCost = manaCost; }
    public SchoolType getSchoolType() { return schoolType; }
    public CastSource getCastSource() { return castSource; }
}
