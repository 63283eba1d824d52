/*
 * Stand-in for Iron's Spells's Scroll, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.item.IScroll;
import net.minecraft.world.item.Item;

public class Scroll extends Item implements IScroll {
    public Scroll(Item.Properties properties) {
        super(properties);
    }
}
