/*
 * Stand-in for Minecraft 1.21.1's ShulkerBoxBlockEntity, holding only what the mod calls.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends RandomizableContainerBlockEntity {
    private final DyeColor color;
    private AnimationStatus animationStatus = AnimationStatus.CLOSED;

    public ShulkerBoxBlockEntity(DyeColor color, BlockPos pos, BlockState state) {
        super(BlockEntityType.SHULKER_BOX, pos, state, 27);
        this.color = color;
    }

    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        this(null, pos, state);
    }

    public DyeColor getColor() {
        return color;
    }

    /** Stays CLOSED: the stand-in has no players opening boxes. */
    public AnimationStatus getAnimationStatus() {
        return animationStatus;
    }

    public enum AnimationStatus {
        CLOSED, OPENING, OPENED, CLOSING
    }
}
