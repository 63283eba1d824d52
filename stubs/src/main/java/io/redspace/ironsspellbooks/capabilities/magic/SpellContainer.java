/*
 * Stand-in for Iron's Spells's SpellContainer, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.capabilities.magic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

/** Fixed-size array of spell slots; stored copies on stacks are never mutated (mutableCopy makes a new one). */
public final class SpellContainer implements ISpellContainerMutable {
    private record Entry(ResourceLocation id, int level, boolean locked, int index) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("id").forGetter(Entry::id),
                Codec.INT.fieldOf("level").forGetter(Entry::level),
                Codec.BOOL.fieldOf("locked").forGetter(Entry::locked),
                Codec.INT.fieldOf("index").forGetter(Entry::index)).apply(i, Entry::new));
    }

    public static final Codec<ISpellContainer> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("max_spells").forGetter(ISpellContainer::getMaxSpellCount),
            Codec.BOOL.fieldOf("spell_wheel").forGetter(ISpellContainer::spellWheel),
            Codec.BOOL.fieldOf("must_equip").forGetter(ISpellContainer::mustEquip),
            Entry.CODEC.listOf().fieldOf("data").forGetter(SpellContainer::entries)).apply(i, SpellContainer::new));

    private final SpellData[] slots;
    private final boolean spellWheel;
    private final boolean mustEquip;

    public SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip) {
        this.slots = new SpellData[Math.max(0, maxSpells)];
        this.spellWheel = spellWheel;
        this.mustEquip = mustEquip;
    }

    private SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip, List<Entry> entries) {
        this(maxSpells, spellWheel, mustEquip);
        for (Entry e : entries) {
            if (e.index() >= 0 && e.index() < slots.length) slots[e.index()] = new SpellData(SpellRegistry.getSpell(e.id()), e.level(), e.locked());
        }
    }

    private static List<Entry> entries(ISpellContainer container) {
        return container.getActiveSpells().stream().map(s -> new Entry(s.getSpell().getSpellResource(), s.getLevel(),
                s.spellData().isLocked(), s.index())).toList();
    }

    @Override public int getMaxSpellCount() { return slots.length; }
    @Override public boolean spellWheel() { return spellWheel; }
    @Override public boolean mustEquip() { return mustEquip; }
    @Override public int getActiveSpellCount() { return getActiveSpells().size(); }
    @Override public boolean isEmpty() { return getActiveSpellCount() == 0; }

    @Override
    public List<SpellSlot> getActiveSpells() {
        List<SpellSlot> active = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) active.add(new SpellSlot(slots[i], i));
        return active;
    }

    @Override
    public SpellData getSpellAtIndex(int index) {
        return index >= 0 && index < slots.length && slots[index] != null ? slots[index] : new SpellData(SpellRegistry.none(), 0);
    }

    @Override
    public int getIndexForSpell(AbstractSpell spell) {
        for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].getSpell() == spell) return i;
        return -1;
    }

    @Override
    public boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked) {
        if (index < 0 || index >= slots.length || slots[index] != null) return false;
        slots[index] = new SpellData(spell, level, locked);
        return true;
    }

    private SpellContainer copy() {
        SpellContainer copy = new SpellContainer(slots.length, spellWheel, mustEquip);
        System.arraycopy(slots, 0, copy.slots, 0, slots.length);
        return copy;
    }

    @Override public ISpellContainerMutable mutableCopy() { return copy(); }
    @Override public ISpellContainer toImmutable() { return copy(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpellContainer c && c.spellWheel == spellWheel && c.mustEquip == mustEquip && Arrays.equals(c.slots, slots);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(slots), spellWheel, mustEquip);
    }
}
