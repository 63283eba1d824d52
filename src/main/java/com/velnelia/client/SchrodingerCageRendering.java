/*
 * Tracks, per entity id, the client game tick at which that entity's cage ends, and freezes the
 * local player's movement input while its own cage lasts. Every query goes through currentLevel,
 * so all deadlines are discarded whenever the client level changes.
 */
package com.velnelia.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

public final class SchrodingerCageRendering {
	private static final Map<Integer, Long> CAGES = new HashMap<>();
	private static ClientLevel level;

	private SchrodingerCageRendering() {
	}

	private static ClientLevel currentLevel() {
		ClientLevel current = Minecraft.getInstance().level;
		if (level != current) {
			CAGES.clear();
			level = current;
		}
		return level;
	}

	public static void clear() {
		CAGES.clear();
		level = null;
	}

	public static void setCaging(int id, int ticks) {
		ClientLevel current = currentLevel();
		// A duration of zero or less cancels the cage; so does a call made with no level loaded.
		if (current == null || ticks <= 0) {
			CAGES.remove(id);
			return;
		}
		long now = current.getGameTime();
		// Expired entries are pruned only here. For example, at now = 100 with ticks = 20, the
		// entity stays caged through tick 119.
		CAGES.values().removeIf(deadline -> deadline <= now);
		CAGES.put(id, now + ticks);
	}

	public static boolean isCaging(int id) {
		ClientLevel current = currentLevel();
		// Ids that were never set default to Long.MIN_VALUE, so they are never caged.
		return current != null && CAGES.getOrDefault(id, Long.MIN_VALUE) > current.getGameTime();
	}

	public static void holdLocalPlayer(MovementInputUpdateEvent event) {
		if (!isCaging(event.getEntity().getId())) return;
		Input input = event.getInput();
		input.forwardImpulse = 0;
		input.leftImpulse = 0;
		input.jumping = false;
		// Velocity is zeroed as well as input, so existing momentum cannot carry the player.
		event.getEntity().setDeltaMovement(Vec3.ZERO);
	}
}
