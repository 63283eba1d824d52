/*
 * Stand-in for Minecraft 1.21.1's BlockBehaviour, holding only what the mod calls.
 */
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final SoundType soundType;
    protected final float friction;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Drops the block entity when the block itself changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        return false;
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return properties.isRandomlyTicking;
    }

    protected FluidState getFluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    /** Fraction of the block broken per tick: the player's speed over hardness, /30 with the right tool, else /100. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        return player.getDestroySpeed(state) / hardness / (player.hasCorrectToolForDrops(state) ? 30 : 100);
    }

    /** Block-level behaviour of a state: the values of its properties plus what its block says. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            Map<Property<?>, Comparable<?>> changed = new java.util.HashMap<>(values);
            changed.put(property, value);
            return owner.getStateDefinition().byValues(changed);
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canOcclude() {
            return owner.properties.canOcclude;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public SoundType getSoundType() {
            return owner.soundType;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        /** Whether the state stops movement; heightmaps that count motion-blocking blocks use it. */
        public boolean blocksMotion() {
            // Minecraft bases this on the state's solid flag and excludes cobweb and bamboo
            // sapling; this stub counts any non-air block with collision.
            return owner.hasCollision && !isAir();
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        /** A face is sturdy when the collision shape covers all of it (checked on a 16x16 grid). */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            // Minecraft compares the face with the full square exactly; this stub only samples the
            // 256 cell centres just inside the face, so a gap narrower than a sixteenth can pass.
            // For a bottom slab with Y from 0 to 0.5, UP puts y at 0.9999, above every box, so it
            // fails at once, while DOWN puts y at 0.0001 and every sample is covered.
            VoxelShape shape = getCollisionShape(level, pos);
            Direction.Axis axis = face.getAxis();
            double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 - 1.0E-4 : 1.0E-4;
            for (int u = 0; u < 16; u++) {
                for (int v = 0; v < 16; v++) {
                    double a = (u + 0.5) / 16, b = (v + 0.5) / 16;
                    double x = axis == Direction.Axis.X ? plane : a;
                    double y = axis == Direction.Axis.Y ? plane : axis == Direction.Axis.X ? a : b;
                    double z = axis == Direction.Axis.Z ? plane : b;
                    boolean covered = false;
                    for (AABB box : shape.toAabbs()) {
                        if (x > box.minX && x < box.maxX && y > box.minY && y < box.maxY && z > box.minZ && z < box.maxZ) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) return false;
                }
            }
            return true;
        }

        public float getFriction(LevelReader level, BlockPos pos, Entity entity) {
            return owner.getFriction(asState(), level, pos, entity);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public String toString() {
            StringBuilder text = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                text.append('[');
                values.forEach((property, value) -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",")
                        .append(property.getName()).append('=').append(((Property) property).getName(value)));
                text.append(']');
            }
            return text.toString();
        }
    }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties implements Cloneable {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean dynamicShape;
        boolean hasLootTable = true;
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        StatePredicate emissiveRendering = (state, level, pos) -> false;

        private Properties() {
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public boolean hasLootTable() {
            return hasLootTable;
        }

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            try {
                return (Properties) block.properties.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noLootTable() {
            this.hasLootTable = false;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties emissiveRendering(StatePredicate emissiveRendering) {
            this.emissiveRendering = emissiveRendering;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }
    }
}
