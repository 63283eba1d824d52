/*
 * Stand-in for Minecraft 1.21.1's BlockStateProperties, holding only what the mod calls.
 */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    /**
     * An EnumProperty here; the game's FACING is a DirectionProperty.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
}
