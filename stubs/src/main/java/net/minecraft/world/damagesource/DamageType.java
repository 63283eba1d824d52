/*
 * Stand-in for Minecraft 1.21.1's DamageType, holding only what the mod calls.
 */
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A data-driven damage type (data/<ns>/damage_type/<path>.json); other JSON fields are ignored. */
public record DamageType(String msgId, float exhaustion) {
    public static final Codec<DamageType> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion)
    ).apply(i, DamageType::new));
}
