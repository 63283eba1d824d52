/*
 * Stand-in for Iron's Spells's SpellPreCastEvent, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Posted before a player's cast starts; cancelling it stops the cast. */
public class SpellPreCastEvent extends PlayerEvent implements ICancellableEvent {
    private final String spellId;
    private final int spellLevel;
    private final SchoolType schoolType;
    private final CastSource castSource;

    public SpellPreCastEvent(Player player, String spellId, int spellLevel, SchoolType schoolType, CastSource castSource) {
        super(player);
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.schoolType = schoolType;
        this.castSource = castSource;
    }

    public String getSpellId() { return spellId; }
    public int getSpellLevel() { return spellLevel; }
    public SchoolType getSchoolType() { return schoolType; }
    public CastSource getCastSource() { return castSource; }
}
