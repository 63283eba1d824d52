/*
 * Stand-in for Minecraft 1.21.1's ClientLevel, holding only what the mod calls.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of a level (isClientSide), created by the start when the client joins a world. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType) {
        super(dimension, registryAccess, dimensionType, true);
    }

    /** One client tick of the level: its clock advances unless the tick rate is frozen. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (tickRateManager().runsNormally()) gameTime++;
    }

    /** Sets the clock, as the server's time packet does. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** Adds an entity the server sent. */
    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values().stream().filter(e -> !e.isRemoved()).toList();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    /** Hands the particle to the client's particle engine. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, this, x, y, z, dx, dy, dz);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
