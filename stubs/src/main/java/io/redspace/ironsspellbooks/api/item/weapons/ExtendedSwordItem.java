/*
 * Stand-in for Iron's Spells's ExtendedSwordItem, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.item.weapons;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.item.weapons.AttributeContainer;
import io.redspace.ironsspellbooks.item.weapons.ExtendedWeaponTier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ExtendedSwordItem extends SwordItem {
    public ExtendedSwordItem(ExtendedWeaponTier tier, Item.Properties properties) {
        super(tier, properties);
    }

    /** Main-hand modifiers: the tier's attack damage and speed, then each extra attribute of the tier. */
    public static ItemAttributeModifiers createAttributes(ExtendedWeaponTier tier) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(IronsSpellbooks.id("weapon_damage"), tier.getAttackDamageBonus(),
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(IronsSpellbooks.id("weapon_speed"), tier.getSpeed(),
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        AttributeContainer[] extra = tier.getAdditionalAttributes();
        for (int i = 0; i < extra.length; i++) {
            builder.add(extra[i].attribute(), extra[i].createModifier(IronsSpellbooks.id("weapon_bonus_" + i)), EquipmentSlotGroup.MAINHAND);
        }
        return builder.build();
    }
}
