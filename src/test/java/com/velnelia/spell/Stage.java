/*
 * Test stage for the spell and gear tests: fresh players on stone pads far from the shared player,
 * a mob, a player's melee hit, a spellbook cast as Iron's makes it, and clean-up.
 */
package com.velnelia.spell;

import com.mojang.authlib.GameProfile;
import com.velnelia.StandInStart;

import com.velnelia.entity.PhasingZombie;
import com.velnelia.registry.ChronoEntityTypeRegistry;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class Stage {
    public static final StandInStart START = StandInStart.shared();

    private Stage() {
    }

    public static ServerLevel level() {
        return START.server.overworld();
    }

    /** A newly joined player on a stone pad at (x, 64, z), facing +X, with 1000 mana. */
    public static ServerPlayer player(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(START.server, level(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.connection = new ServerGamePacketListenerImpl(new Connection(), player);
        START.server.getPlayerList().placeNewPlayer(player);
        pad(BlockPos.containing(x, 63, z), 10);
        player.connection.teleport(x, 64, z, -90, 0);
        MagicData.getPlayerMagicData(player).setMana(1000);
        return player;
    }

    /** A square of stone of the given half-size at the given height. */
    public static void pad(BlockPos center, int half) {
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                level().setBlockAndUpdate(center.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** A phasing zombie (a hostile mob) added at (x, 64, z). */
    public static PhasingZombie zombie(double x, double z) {
        PhasingZombie zombie = ChronoEntityTypeRegistry.PHASING_ZOMBIE.get().create(level());
        zombie.moveTo(x, 64, z, 0, 0);
        level().addFreshEntity(zombie);
        return zombie;
    }

    /** The damage of the player's melee attack. */
    public static DamageSource melee(Player attacker) {
        return new DamageSource(level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.PLAYER_ATTACK), attacker);
    }

    /** A player's cast from a spellbook. */
    public static boolean cast(AbstractSpell spell, int spellLevel, ServerPlayer caster) {
        return spell.attemptInitiateCast(ItemStack.EMPTY, spellLevel, caster.level(), caster, CastSource.SPELLBOOK, true, "spellbook");
    }

    public static void leave(ServerPlayer... players) {
        for (ServerPlayer player : players) {
            if (START.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                START.server.getPlayerList().remove(player);
            }
        }
    }
}
