/*
 * Hooks Create's belt, press, millstone and mixer so that a block under the clockwork key runs
 * faster, each through a different value. The belt's returned movement speed is scaled. The press
 * and millstone scale the per-tick speed they read. The mixer lowers the remaining-ticks count it
 * reads. Every rate comes from ClockworkKeyAcceleration.createRate, and a rate of exactly 1.0
 * returns the value unchanged. Press, millstone and mixer each keep a per-instance fractional
 * carry that builds up across ticks and is reset to 0 whenever the rate is back at 1.0.
 */
package com.velnelia.mixin;

import com.velnelia.item.ClockworkKeyAcceleration;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Optional Create compatibility. Each {@code @Pseudo} class is simply skipped when Create is absent, as are the
 *  handlers inside it ({@code require = 0}). */
final class CreateClockworkKeyMixins {
    private CreateClockworkKeyMixins() {}

    /** Belt: scales the belt's movement speed by the key's rate. Capped at 0.85, or at the belt's own speed when
     *  that is higher, so the key never slows a belt down. */
    @Pseudo
    @Mixin(targets = "com.simibubi.create.content.kinetics.belt.BeltBlockEntity", remap = false)
    abstract static class Belt {
        @Shadow
        public abstract BlockPos getController();

        @ModifyReturnValue(method = "getBeltMovementSpeed()F", at = @At("RETURN"), require = 0)
        private float velnelia$scaleBeltMovement(float speed) {
            BlockEntity self = (BlockEntity) (Object) this;
            // The rate is looked up at the controller's position rather than this segment's, so
            // every segment of one belt is scaled by the same rate.
            double rate = ClockworkKeyAcceleration.createRate(self.getLevel(), getController());
            double cap = Math.max(0.85, Math.abs(speed));
            // copySign restores the direction after the magnitude is capped. Example: speed -0.5
            // at rate 3 gives cap 0.85 and min(1.5, 0.85) = 0.85, returned as -0.85. A belt at 1.2
            // with rate 2 gets cap 1.2 and stays at 1.2.
            return (float) Math.copySign(Math.min(Math.abs(speed) * rate, cap), speed);
        }
    }

    /** Press: scales the running speed, capped at 60; the fractional remainder carries per press so a
     *  non-integer rate applies steadily rather than not at all. */
    @Pseudo
    @Mixin(targets = "com.simibubi.create.content.kinetics.press.PressingBehaviour", remap = false)
    abstract static class Press {
        @Unique
        private double velnelia$pressFraction;

        @ModifyExpressionValue(method = "tick()V",
                at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/press/PressingBehaviour;getRunningTickSpeed()I"),
                require = 0)
        private int velnelia$advancePress(int speed, @Local Level level, @Local BlockPos pos) {
            // Level and position come from tick's own locals, so the rate is taken at this press's
            // block.
            double rate = ClockworkKeyAcceleration.createRate(level, pos);
            // A stalled press (speed 0) or a neutral rate drops the stored fraction, so a later
            // speed-up does not inherit an old remainder.
            if (speed == 0 || rate == 1.0) {
                velnelia$pressFraction = 0.0;
                return speed;
            }
            // The cap applies after the carry is added, so a capped tick stores a fraction of 0.
            // Example: speed 16 at rate 1.3 with carry 0.6 gives 20.8 + 0.6 = 21.4, which returns
            // 21 and keeps 0.4.
            double total = Math.min(60.0, speed * rate + velnelia$pressFraction);
            int whole = (int) total;
            velnelia$pressFraction = total - whole;
            return whole;
        }
    }

    /** Millstone: scales the processing speed. The fractional remainder carries so non-integer rates apply
     *  steadily. */
    @Pseudo
    @Mixin(targets = "com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity", remap = false)
    abstract static class Millstone {
        @Unique
        private double velnelia$millFraction;

        @ModifyExpressionValue(method = "tick()V",
                at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/millstone/MillstoneBlockEntity;getProcessingSpeed()I"),
                require = 0)
        private int velnelia$advanceMilling(int speed) {
            double rate = ClockworkKeyAcceleration.createRate((BlockEntity) (Object) this);
            if (rate == 1.0) {
                velnelia$millFraction = 0.0;
                return speed;
            }
            // There is no upper cap here. Example: speed 10 at rate 1.25 gives 12.5, which returns
            // 12 and carries 0.5. The next tick gives 12.5 + 0.5 = 13.0, which returns 13 and
            // carries 0.
            double total = speed * rate + velnelia$millFraction;
            int whole = (int) total;
            velnelia$millFraction = total - whole;
            return whole;
        }
    }

    /** Mixer: shortens the remaining processing ticks by the whole part of the rate on each read, never below 1.
     *  The fractional remainder carries so non-integer rates apply steadily. */
    @Pseudo
    @Mixin(targets = "com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity", remap = false)
    abstract static class Mixer {
        @Unique
        private double velnelia$mixFraction;

        /**
         * ordinal = 1 picks the second GETFIELD read of processingTicks in tick. Only the value
         * seen at that read changes, and the field itself is never written here.
         */
        @ModifyExpressionValue(method = "tick()V",
                at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                        target = "Lcom/simibubi/create/content/kinetics/mixer/MechanicalMixerBlockEntity;processingTicks:I", ordinal = 1),
                require = 0)
        private int velnelia$advanceMixing(int remaining) {
            double rate = ClockworkKeyAcceleration.createRate((BlockEntity) (Object) this);
            if (rate == 1.0) {
                velnelia$mixFraction = 0.0;
                return remaining;
            }
            // The carry joins the rate before truncation, so fractional rates alternate between
            // steps. Example: rate 2.5 with carry 0 gives decrement 2 and carry 0.5. The next tick
            // gives 2.5 + 0.5 = 3.0, so decrement is 3 and carry is 0.
            int decrement = (int) (rate + velnelia$mixFraction);
            velnelia$mixFraction = (rate + velnelia$mixFraction) - decrement;
            // With decrement 2, a read of 40 becomes 39. With decrement 3, it becomes 38. Math.max
            // keeps the result at 1 or more however large the rate is.
            return Math.max(1, remaining - (decrement - 1));
        }
    }
}
