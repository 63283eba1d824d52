/*
 * Sets off the visible part of a paradox burst: one paradox flash sized to the blast and the
 * crack of time at its centre. Damage and afflictions stay with the caller, which may use the
 * returned flash as the direct entity of its damage.
 */
package com.velnelia.temporal;

import com.velnelia.entity.TimeParadoxEntity;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TimeParadoxBlast {
    private TimeParadoxBlast() {
    }

    /**
     * Spawns the flash at centre with size radius * scale (a 3-block blast at 0.42 gives 1.26) and
     * returns it, or null when it could not be created or added. A player owner makes the sound a
     * player sound, anything else a hostile one.
     */
    public static TimeParadoxEntity spawnBurst(ServerLevel level, Vec3 center, double radius,
                                               LivingEntity owner, float scale) {
        level.playSound(null, center.x, center.y, center.z, ChronoSounds.TEMPORAL_CRACK.get(),
                owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, 1.2F);
        TimeParadoxEntity flash = ChronoEntityTypeRegistry.TIME_PARADOX.get().create(level);
        if (flash == null) return null;
        flash.configure((float) (radius * scale));
        flash.setPos(center);
        return level.addFreshEntity(flash) ? flash : null;
    }
}
