/*
 * Stand-in for Minecraft 1.21.1's EnderMan, holding only what the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    private boolean creepy;
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /** Angry-looking: it has a target. */
    public boolean isCreepy() { return creepy; }
    /**
     * No attacking speed bonus is added or removed here, unlike Minecraft's setTarget.
     */
    @Override public void setTarget(LivingEntity target) {
        super.setTarget(target);
        creepy = getTarget() != null;
    }

    /** Teleports to a random spot within 32 blocks that stands on a solid block. */
    protected boolean teleport() {
        if (level().isClientSide || !isAlive()) return false;
        double x = getX() + (random.nextDouble() - 0.5) * 64.0, z = getZ() + (random.nextDouble() - 0.5) * 64.0;
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, getY() + random.nextInt(64) - 32, z).mutable();
        while (pos.getY() > level().getMinBuildHeight() && level().getBlockState(pos.below()).isAir()) pos.move(Direction.DOWN);
        if (pos.getY() <= level().getMinBuildHeight()) return false;
        // Moves without the collision, fluid and loaded-chunk checks or the sound that Minecraft's
        // enderman teleport applies.
        teleportTo(x, pos.getY(), z);
        return true;
    }
}
