/*
 * Stand-in for Iron's Spells's SpellCooldownAddedEvent, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Posted around putting a spell on cooldown; Pre may change the length or cancel it. */
public abstract class SpellCooldownAddedEvent extends PlayerEvent {
    private final AbstractSpell spell;
    private final CastSource castSource;
    protected int effectiveCooldown;

    protected SpellCooldownAddedEvent(AbstractSpell spell, Player player, int effectiveCooldown, CastSource castSource) {
        super(player);
        this.spell = spell;
        this.effectiveCooldown = effectiveCooldown;
        this.castSource = castSource;
    }

    public AbstractSpell getSpell() { return spell; }
    public CastSource getCastSource() { return castSource; }
    public int getEffectiveCooldown() { return effectiveCooldown; }

    public static class Pre extends SpellCooldownAddedEvent implements ICancellableEvent {
        public Pre(AbstractSpell spell, Player player, int effectiveCooldown, CastSource castSource) {
            super(spell, player, effectiveCooldown, castSource);
        }

        public void setEffectiveCooldown(int ticks) {
            this.effectiveCooldown = ticks;
        }
    }

    public static class Post extends SpellCooldownAddedEvent {
        public Post(AbstractSpell spell, Player player, int effectiveCooldown, CastSource castSource) {
            super(spell, player, effectiveCooldown, castSource);
        }
    }
}
