/*
 * Stand-in for Minecraft 1.21.1's CommandSourceStack, holding only what the mod calls.
 */
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permission level; keeps the feedback it is sent. */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Component> feedback = new ArrayList<>(), failures = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this.level = level; this.position = position; this.entity = entity; this.permissionLevel = permissionLevel;
    }

    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    /** The entity running the command, or null for the server console. */
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { feedback.add(message.get()); }
    public void sendFailure(Component message) { failures.add(message); }
    public List<Component> getFeedback() { return List.copyOf(feedback); }
    public List<Component> getFailures() { return List.copyOf(failures); }
}
