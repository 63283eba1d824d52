/*
 * An afterimage that walks a recorded list of position and rotation frames, one frame per server
 * tick, then holds at the last frame until its lifetime ends, keeping its chunk area loaded
 * meanwhile.
 */
package com.velnelia.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AxisEchoEntity extends RewindAfterimageEntity {
    public static final int TRACE_TICKS = 80;
    private static final int HOLD_TICKS = TRACE_TICKS + 340;
    private static final TicketType<Integer> TICKET = TicketType.create("velnelia_axis_echo", Integer::compare, 30);
    public record Frame(Vec3 pos, float yaw, float pitch) {}

    private List<Frame> path = List.of();
    private UUID creator;

    public AxisEchoEntity(EntityType<? extends AxisEchoEntity> type, Level level) { super(type, level); }

    public void replay(UUID owner, List<Frame> frames) {
        creator = owner;
        // frames must be non-empty, since getFirst throws on an empty list; copyOf keeps later
        // changes to the caller's list out.
        path = List.copyOf(frames);
        moveToFrame(path.getFirst());
    }

    public UUID creator() { return creator; }
    /**
     * 80 + 420 gives 500 ticks in total.
     */
    @Override public int lifetimeTicks() { return TRACE_TICKS + HOLD_TICKS; }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level && isAlive() && tickCount % 5 == 0) {
            // The ticket expires after 30 ticks, so renewing it every 5 ticks keeps the area
            // loaded only while the echo lives.
            level.getChunkSource().addRegionTicket(TICKET, chunkPosition(), 2, getId());
        }
        // Tick n shows frame n-1, and frame 0 was already applied by replay.
        if (!level().isClientSide() && tickCount > 0 && tickCount <= path.size()) {
            moveToFrame(path.get(tickCount - 1));
        }
    }

    private void moveToFrame(Frame frame) { configure(frame.pos().x, frame.pos().y, frame.pos().z, frame.yaw(), frame.pitch()); }
}
