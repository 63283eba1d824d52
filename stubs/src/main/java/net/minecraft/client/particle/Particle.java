/*
 * Stand-in for Minecraft 1.21.1's Particle, holding only what the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A particle's position, motion, age and colour; it drifts by its motion each tick and is never drawn. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected int age;
    protected int lifetime;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, int lifetime) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = lifetime;
    }

    public void tick() {
        if (age++ >= lifetime) {
            removed = true;
            return;
        }
        x += xd;
        y += yd;
        z += zd;
    }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    public boolean isAlive() {
        return !removed;
    }
}
