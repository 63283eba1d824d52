/*
 * Drives one Sentinel's hunt each tick on the target's current grid face. When the Sentinel stands
 * behind the target on the same face and within reach, it strikes on a 20-tick cooldown. Otherwise
 * it walks toward a point behind the target, or circles to the side when close in front. After 7
 * consecutive ticks without a successful walk, it blinks to a clear landing behind the target, at
 * most once every 16 ticks. The hit and blink deadlines and the blocked counter persist between
 * calls. Because `now` is compared against these deadlines, callers must pass the game time.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridMobSurfaces;
import com.velnelia.tesseract.GridSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The Sentinel's movement and combat state while hunting a target. */
final class SentinelHunt {
    /**
     * Game time of the next allowed strike; a blink sets it 5 ticks ahead so the strike follows
     * quickly.
     */
    private long nextHit;
    private long nextBlink;
    /**
     * Consecutive ticks on which walking failed; reset by any successful walk, blink, or lost
     * target.
     */
    private int blockedTicks;

    /** @return whether the hunt moved the Sentinel this tick */
    boolean tick(GridEncounterMob sentinel, ServerLevel level, LivingEntity target, long now) {
        if (target == null) {
            blockedTicks = 0;
            return false;
        }
        // The home position counts as a room only in a primeval arena or inside the grid
        // dimension. Walking gets it only outside an arena, while landings use it whenever it is
        // set.
        boolean arena = GridEncounterSpawns.primevalRoom(sentinel) != null;
        BlockPos room = arena
                || GridSpace.insideDimension(sentinel) ? sentinel.home() : null;
        Direction face = GridEncounterSpawns.targetFace(sentinel, target);
        Vec3 player = target.getBoundingBox().getCenter();
        Vec3 self = sentinel.getBoundingBox().getCenter();
        Vec3 forward = GridMobSurfaces.forward(target, face);
        Vec3 side = GridMobSurfaces.tangent(self.subtract(player), face);
        boolean behind = isBehind(side, forward);
        // A squared distance under 7.3 means about 2.7 blocks between box centers, and both must
        // share the target's face.
        boolean swing = sentinel.supportFace() == face
                && self.distanceToSqr(player) < 7.3 && GridEncounterSpawns.canHit(sentinel, target);
        if (behind && swing) {
            sentinel.face(target);
            if (now >= nextHit) {
                sentinel.swing(InteractionHand.MAIN_HAND);
                if (sentinel.doHurtTarget(target) && target instanceof ServerPlayer victim
                        && sentinel.getRandom().nextFloat() < 0.15F) {
                    ChronoSpellRegistry.SCHRODINGER_BOX_SPELL
                            .castFromSentinel(level, sentinel, victim);
                }
                nextHit = now + 20L;
            }
            // The Sentinel holds position while striking or waiting for the cooldown, so this
            // reports no movement.
            return false;
        }
        // Default goal: 1.65 blocks behind the target along its facing.
        Vec3 goal = player.subtract(forward.scale(1.65));
        // When in front and within 3 blocks (squared length under 9), the goal moves 2.1 blocks
        // sideways, on the side the Sentinel already occupies, and 0.9 behind, to circle around.
        // The tangent is forward crossed with the face's unit normal.
        if (!behind && side.lengthSqr() < 9.0) {
            Vec3 tangent = forward.cross(Vec3.ZERO.relative(face, 1.0));
            goal = player.add(tangent.scale(side.dot(tangent) < 0 ? -2.1 : 2.1))
                    .subtract(forward.scale(0.9));
        }
        if (sentinel.supportFace() == face
                && GridMobSurfaces.walk(level, sentinel, arena ? null : room, face, goal, 0.24)) {
            blockedTicks = 0;
            sentinel.face(target);
            return true;
        }
        // Blinking waits for the seventh consecutive blocked tick and for the blink cooldown.
        if (++blockedTicks < 7 || now < nextBlink) {
            return false;
        }
        // The cooldown starts even if every landing below is rejected.
        nextBlink = now + 16L;
        // Landing distances behind the target are tried in order, 2.15 first, and the first
        // loaded, collision-free one is taken.
        for (double distance : new double[]{2.15, 2.55, 1.85}) {
            Vec3 stand = player.subtract(forward.scale(distance));
            // Outside a room, the point drops from the target's box center by half its height,
            // which is the target's foot level on a floor face.
            Vec3 landing = room == null
                    ? stand.add(0.0, -target.getBbHeight() / 2.0, 0.0)
                    : GridEncounterSpawns.sentinelLanding(level, sentinel, stand, face);
            if (landing == null || !level.hasChunkAt(BlockPos.containing(landing))
                    || !level.noCollision(sentinel,
                            GridMobSurfaces.bounds(sentinel, landing, face))) {
                continue;
            }
            sentinel.setSupportFace(face);
            TemporalBlink.move(sentinel, landing);
            sentinel.face(target);
            nextHit = now + 5L;
            blockedTicks = 0;
            return true;
        }
        return false;
    }

    /** Whether the offset points against the target's forward direction. */
    static boolean isBehind(Vec3 side, Vec3 forward) {
        // Offsets shorter than 0.1 count as not behind. A dot product under -0.35 means more than
        // about 110 degrees from the target's forward direction.
        return side.lengthSqr() > 0.01 && side.normalize().dot(forward) < -0.35;
    }
}
