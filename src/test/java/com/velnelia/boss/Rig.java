/*
 * What the boss and mob tests share: own players, an empty-hand right click on a block as the
 * game's ServerPlayerGameMode makes it (Block.useWithoutItem), melee damage, aiming, ticking until
 * a state holds, stone pads and gates in the overworld, loot counts, the mod's seeded site hashes.
 */
package com.velnelia.boss;

import com.mojang.authlib.GameProfile;
import com.velnelia.StandInStart;
import com.velnelia.tesseract.GridSpace;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Rig {
    public static final StandInStart START = StandInStart.shared();
    public static final ServerLevel OVERWORLD = START.server.overworld();

    private Rig() {
    }

    /** A joined survival player of our own with 1000 health, standing at feet. */
    public static ServerPlayer player(String name, ServerLevel level, Vec3 feet) {
        ServerPlayer player = new ServerPlayer(START.server, level, new GameProfile(UUID.randomUUID(), name));
        player.connection = new ServerGamePacketListenerImpl(new Connection(), player);
        START.server.getPlayerList().placeNewPlayer(player);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        move(player, level, feet);
        return player;
    }

    public static void leave(ServerPlayer player) {
        if (player != null) START.server.getPlayerList().remove(player);
    }

    public static void move(ServerPlayer player, ServerLevel level, Vec3 feet) {
        player.teleportTo(level, feet.x, feet.y, feet.z, Set.of(), player.getYRot(), player.getXRot());
    }

    /**
     * Ticks until the condition holds, false if it never did within max ticks; a given player is
     * healed each tick and, as its client would report, on the ground when something is under it.
     */
    public static boolean tickUntil(int max, ServerPlayer player, BooleanSupplier condition) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            if (player != null) {
                player.setOnGround(!player.level().noCollision(player, player.getBoundingBox().move(0, -0.1, 0)));
            }
            START.tick(1);
            if (player != null) player.setHealth(player.getMaxHealth());
        }
        return condition.getAsBoolean();
    }

    /** A 25 by 25 stone pad at y 69 around (x, z); returns the standing block above its middle. */
    public static BlockPos floor(int x, int z) {
        for (BlockPos pos : BlockPos.betweenClosed(x - 12, 69, z - 12, x + 12, 69, z + 12))
            OVERWORLD.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        return new BlockPos(x, 70, z);
    }

    /** A gate block in the overworld with stone to stand on just south of it. */
    public static BlockPos gate(BlockPos pos, Block gate) {
        OVERWORLD.setBlockAndUpdate(pos.below().south(), Blocks.STONE.defaultBlockState());
        OVERWORLD.setBlockAndUpdate(pos, gate.defaultBlockState());
        return pos;
    }

    public static InteractionResult rightClick(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        try {
            Method use = BlockBehaviour.class.getDeclaredMethod("useWithoutItem", BlockState.class, Level.class,
                    BlockPos.class, Player.class, BlockHitResult.class);
            use.setAccessible(true);
            return (InteractionResult) use.invoke(state.getBlock(), state, player.level(), pos, player,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DamageSource source(Level level, ResourceKey<DamageType> type, Entity cause) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type), cause);
    }

    public static DamageSource melee(Player player) {
        return source(player.level(), DamageTypes.PLAYER_ATTACK, player);
    }

    public static void kill(Entity entity) {
        entity.hurt(source(entity.level(), DamageTypes.GENERIC_KILL, null), Float.MAX_VALUE);
    }

    /** Turns the player's look from its eyes to the point. */
    public static void aim(Player player, Vec3 at) {
        Vec3 d = at.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(Math.atan2(-d.y, d.horizontalDistance())));
    }

    /** Discards every entity but players in the box, so nothing of ours keeps ticking. */
    public static void clear(Level level, AABB box) {
        level.getEntitiesOfClass(Entity.class, box, entity -> !(entity instanceof Player)).forEach(Entity::discard);
    }

    /** Item counts lying in the box. */
    static Map<Item, Integer> loot(Level level, AABB box) {
        return level.getEntitiesOfClass(ItemEntity.class, box).stream().collect(Collectors.toMap(
                item -> item.getItem().getItem(), item -> item.getItem().getCount(), Integer::sum));
    }

    /**
     * The first grid root, scanning columns 64 apart from (x0, z0), for which the mod's own
     * package-private seeded hash owner.method(long seed, BlockPos root) gives the wanted answer.
     */
    static BlockPos site(ServerLevel grid, Class<?> owner, String method, Object wanted, int x0, int z0, int dx) {
        try {
            Method hash = owner.getDeclaredMethod(method, long.class, BlockPos.class);
            hash.setAccessible(true);
            for (int column = 0; column < 4000; column++) {
                for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
                    BlockPos root = new BlockPos(x0 + dx * GridSpace.PERIOD * (column / 20), y, z0 + GridSpace.PERIOD * (column % 20));
                    if (wanted.equals(hash.invoke(null, grid.getSeed(), root))) return root;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no site");
    }
}
