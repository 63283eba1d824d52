/*
 * Stand-in for Iron's Spells's MagicSwordItem, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.item.weapons;

import io.redspace.ironsspellbooks.api.registry.SpellDataRegistryHolder;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.item.weapons.ExtendedWeaponTier;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.Item;

/** A sword carrying spells its wielder casts with CastSource.SWORD. */
public class MagicSwordItem extends ExtendedSwordItem {
    private final SpellDataRegistryHolder[] spellHolders;

    public MagicSwordItem(ExtendedWeaponTier tier, Item.Properties properties, SpellDataRegistryHolder[] spellHolders) {
        super(tier, properties);
        this.spellHolders = spellHolders;
    }

    public List<SpellData> getSpells() {
        return Arrays.stream(spellHolders).map(SpellDataRegistryHolder::getSpellData).toList();
    }
}
