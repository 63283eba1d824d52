/*
 * Stand-in for Minecraft 1.21.1's PrimaryLevelData, holding only what the mod calls.
 */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

/** A world's settings, options, spawn point and clocks. */
public class PrimaryLevelData {
    private final LevelSettings settings;
    private final WorldOptions worldOptions;
    private final SpecialWorldProperty specialWorldProperty;
    private final Lifecycle lifecycle;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private boolean initialized;

    public PrimaryLevelData(LevelSettings settings, WorldOptions worldOptions, SpecialWorldProperty specialWorldProperty, Lifecycle lifecycle) {
        this.settings = settings;
        this.worldOptions = worldOptions;
        this.specialWorldProperty = specialWorldProperty;
        this.lifecycle = lifecycle;
    }

    public LevelSettings getLevelSettings() {
        return settings;
    }

    public WorldOptions worldGenOptions() {
        return worldOptions;
    }

    public Difficulty getDifficulty() {
        return settings.difficulty();
    }

    public GameRules getGameRules() {
        return settings.gameRules();
    }

    public void setSpawn(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    public BlockPos getSpawnPos() {
        return spawnPos;
    }

    public float getSpawnAngle() {
        return spawnAngle;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * This stub only stores the flag and never reads it back, while Minecraft's class also exposes
     * it through isInitialized().
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public enum SpecialWorldProperty {
        NONE, FLAT, DEBUG
    }
}
