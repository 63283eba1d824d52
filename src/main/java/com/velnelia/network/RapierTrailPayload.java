/*
 * Builds and sends rapier trail effects of three kinds: swing, cut and impact. Each helper works
 * out a start, an end and an up vector from the player and sends a payload that carries the
 * player's entity id. Swing plays the effect directly on the client that controls the player, and
 * otherwise sends it to players tracking the server player. Cut and impact send to players within
 * 64 blocks.
 */
package com.velnelia.network;

import com.velnelia.client.RapierEffects;
import com.velnelia.tesseract.GridGravity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public record RapierTrailPayload(int attacker, Vec3 start, Vec3 end, Vec3 up, Kind kind) implements CustomPacketPayload {
	public enum Kind { SWING, CUT, IMPACT }

	public static final Type<RapierTrailPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("velnelia", "rapier_trail"));
	private static final StreamCodec<ByteBuf, Vec3> POSITION = StreamCodec.composite(
		ByteBufCodecs.DOUBLE, Vec3::x, ByteBufCodecs.DOUBLE, Vec3::y, ByteBufCodecs.DOUBLE, Vec3::z,
		(x, y, z) -> new Vec3(x, y, z));
	/**
	 * The kind is sent as its ordinal, so reordering the constants changes what each number means
	 * on the wire; a number with no matching constant makes decoding throw.
	 */
	private static final StreamCodec<ByteBuf, Kind> KIND =
		ByteBufCodecs.VAR_INT.map(id -> Kind.values()[id], Kind::ordinal);
	public static final StreamCodec<ByteBuf, RapierTrailPayload> CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, RapierTrailPayload::attacker,
		POSITION, RapierTrailPayload::start,
		POSITION, RapierTrailPayload::end,
		POSITION, RapierTrailPayload::up,
		KIND, RapierTrailPayload::kind,
		RapierTrailPayload::new);

	public static void swing(Player player) {
		Vec3 aim = player.getLookAngle();
		Vec3 up = up(player);
		// The start is 1.4 blocks ahead of the eye and 0.24 below it along up, and the trail runs
		// a further 1.4 along the look vector. Looking along +X under normal gravity from an eye
		// at (0, 1.62, 0) gives a start of (1.4, 1.38, 0) and an end of (2.8, 1.38, 0).
		Vec3 start = player.getEyePosition().add(up.scale(-0.24)).add(aim.scale(1.4));
		RapierTrailPayload payload = new RapierTrailPayload(player.getId(), start, start.add(aim.scale(1.4)), up, Kind.SWING);
		// The locally controlled client plays the effect itself. Tracking sends go to other
		// players only. A client-side player that is not locally controlled matches neither
		// branch, and nothing happens.
		if (player.level().isClientSide && player.isControlledByLocalInstance()) {
			RapierEffects.accept(payload, true);
		} else if (player instanceof ServerPlayer server) {
			PacketDistributor.sendToPlayersTrackingEntity(server, payload);
		}
	}

	public static void cut(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 stop) {
		// Passing null as the excluded player means everyone within 64 blocks of the start
		// receives it, the cutting player included.
		PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, 64,
			new RapierTrailPayload(player.getId(), start, stop, up(player), Kind.CUT));
	}

	public static void impact(ServerPlayer player, LivingEntity target, boolean throughCut) {
		AABB bounds = target.getBoundingBox();
		Vec3 center = bounds.getCenter();
		// Through a cut, the trail follows the look direction. Otherwise it aims from the eye at
		// the target's center, and falls back to the look direction when that vector normalizes to
		// nearly zero because the eye sits at the center.
		Vec3 aim = throughCut ? player.getLookAngle() : center.subtract(player.getEyePosition()).normalize();
		if (aim.lengthSqr() < 1.0E-5) { aim = player.getLookAngle(); }
		// Backing off by twice the box's average size plus one block puts the approach point
		// outside the box, so the clip finds the face where the hit enters; for a box of size 1
		// that is 3 blocks back. If the clip misses, the center is used.
		Vec3 approach = center.subtract(aim.scale(bounds.getSize() * 2.0 + 1.0));
		Vec3 contact = bounds.clip(approach, center).orElse(center);
		Vec3 start = contact.subtract(aim.scale(0.27));
		Vec3 end = contact.add(aim.scale(1.5));
		var payload = new RapierTrailPayload(player.getId(), start, end, up(player), Kind.IMPACT);
		// The attacker gets a direct copy, and the nearby send leaves them out, so they receive it
		// only once.
		PacketDistributor.sendToPlayer(player, payload);
		PacketDistributor.sendToPlayersNear(player.serverLevel(), player, center.x, center.y, center.z, 64, payload);
	}

	// Up follows the player's Grid gravity when it is active.
	private static Vec3 up(Player player) {
		return GridGravity.active(player)
			? Vec3.atLowerCornerOf(GridGravity.down(player).getOpposite().getNormal())
			: new Vec3(0.0, 1.0, 0.0);
	}

	@Override
	public Type<RapierTrailPayload> type() {
		return TYPE;
	}
}
