/*
 * Holds one pending boss attack and converts it to and from a compound tag. save writes scalars by
 * key, mob ids as an int array and points as a list of x, y, z compounds; load reverses this and
 * returns null rather than a cue it cannot use.
 */
package com.velnelia.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/// One staged attack: its kind, points, mob ids, axis and the ticks it is shown, strikes and ends.
public record ForthcomingCue(ForthcomingCue.Attack attack, List<Vec3> points, List<Integer> mobs, int axis, long shownAt, long strikeAt, long endsAt) {
	/// The kinds of staged attack.
	public enum Attack {
		SUMMON,
		MIRAGE,
		BLACK_HOLE,
		THREAD,
		SHIFT,
		RAIN
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		// The kind is stored by ordinal, so reordering the Attack constants changes what saved
		// cues load as.
		tag.putInt("Attack", attack.ordinal());
		tag.putInt("Axis", axis);
		tag.putLong("Shown", shownAt);
		tag.putLong("Strike", strikeAt);
		tag.putLong("End", endsAt);
		tag.putIntArray("Mobs", mobs);
		final ListTag list = new ListTag();
		for (final Vec3 point : points) {
			final CompoundTag entry = new CompoundTag();
			entry.putDouble("x", point.x);
			entry.putDouble("y", point.y);
			entry.putDouble("z", point.z);
			list.add(entry);
		}

		tag.put("Points", list);
		return tag;
	}

	/// Null for an unknown attack or a cue without points.
	public static ForthcomingCue load(final CompoundTag tag) {
		final int ordinal = tag.getInt("Attack");
		if (ordinal < 0 || ordinal >= Attack.values().length) {
			return null;
		} else {
			final List<Vec3> points = new ArrayList<>();
			// Only compound entries are read back; entries of any other type are skipped.
			final ListTag list = tag.getList("Points", Tag.TAG_COMPOUND);
			for (int i = 0; i < list.size(); i++) {
				final CompoundTag entry = list.getCompound(i);
				points.add(new Vec3(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z")));
			}

			// Both lists are rebuilt as unmodifiable copies; missing numeric keys read back as 0.
			return points.isEmpty()
					? null
					: new ForthcomingCue(
							Attack.values()[ordinal],
							List.copyOf(points),
							Arrays.stream(tag.getIntArray("Mobs")).boxed().toList(),
							tag.getInt("Axis"),
							tag.getLong("Shown"),
							tag.getLong("Strike"),
							tag.getLong("End"));
		}
	}
}
