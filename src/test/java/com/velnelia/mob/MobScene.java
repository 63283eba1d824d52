/*
 * What the mob tests share: mobs added as a spawner adds them, a stone pad in the overworld with
 * our own player on it, and clearing away what was left there  after each test.
 */
package com.velnelia.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.boss.Rig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;

abstract class MobScene {
    static final ServerLevel OVERWORLD = Rig.OVERWORLD;
    final List<Runnable> clearing = new ArrayList<>();
    ServerPlayer player, other;

    /** Creates, places and adds the mob. */
    <T extends Entity> T spawn(EntityType<T> type, Vec3 feet) {
        T mob = type.create(OVERWORLD);
        mob.setPos(feet);
        assertTrue(OVERWORLD.addFreshEntity(mob));
        return mob;
    }

    /** A stone pad at (x, -30000) with our player in its middle. */
    BlockPos pad(int x, String name) {
        BlockPos middle = Rig.floor(x, -30_000);
        clearing.add(() -> Rig.clear(OVERWORLD, new AABB(middle).inflate(40)));
        player = Rig.player(name, OVERWORLD, Vec3.atBottomCenterOf(middle));
        return middle;
    }

    @AfterEach
    void cleanUp() {
        clearing.forEach(Runnable::run);
        Rig.leave(player);
        Rig.leave(other);
    }
}
