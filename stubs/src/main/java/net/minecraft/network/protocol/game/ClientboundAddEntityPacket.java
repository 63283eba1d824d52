/*
 * Stand-in for Minecraft 1.21.1's ClientboundAddEntityPacket, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's id, position, rotation and motion at the moment it is spawned for a client. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final double x, y, z, xa, ya, za;
    private final float xRot, yRot;

    public ClientboundAddEntityPacket(Entity entity) {
        id = entity.getId();
        uuid = entity.getUUID();
        x = entity.getX(); y = entity.getY(); z = entity.getZ();
        Vec3 motion = entity.getDeltaMovement();
        xa = motion.x; ya = motion.y; za = motion.z;
        xRot = entity.getXRot(); yRot = entity.getYRot();
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
}
