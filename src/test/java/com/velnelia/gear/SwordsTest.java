/*
 * I5 Watcher Rapier (hurt-cooldown bypass, the swing trail and the thrust pose it drives) and
 * I6 Rift Creator (folding a black hole into an axis portal, breaking a portal).
 */
package com.velnelia.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.axis.AxisWorld;
import com.velnelia.axis.PortalBlackHole;
import com.velnelia.client.RapierEffects;
import com.velnelia.entity.AxisPortalEntity;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.spell.Stage;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SwordsTest {
    @Test
    void rapierStrikesIgnoreTheHurtCooldownOtherStrikesDoNot() {
        ServerPlayer striker = Stage.player("Fencer", 20000.5, -43100.5);
        ServerPlayer victim = Stage.player("Fenced", 20001.5, -43100.5);
        try {
            // A first generic hit of 2 takes the victim from 20 to 18 health and opens its hurt
            // cooldown, so the strikes that follow all land inside that window.
            victim.hurt(victim.damageSources().generic(), 2);
            striker.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ChronoItemRegistry.WATCHER_RAPIER.get()));
            // With the rapier in the main hand, a melee hit of 3 during the cooldown still deals
            // all of it: 18 - 3 = 15.
            assertTrue(victim.hurt(Stage.melee(striker), 3));
            assertEquals(15, victim.getHealth(), 0.01, "the full thrust lands right after another hit");
            // The striker's hand is emptied so the next hit differs from the last one only by the
            // item held.
            striker.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // Bare-handed, the same melee hit of 3 falls inside the cooldown and leaves health at
            // 15.
            victim.hurt(Stage.melee(striker), 3);
            assertEquals(15, victim.getHealth(), 0.01, "a bare hand meets the cooldown");
        } finally {
            // Both players are removed in finally, so a failed assertion does not leave them on
            // the shared level for later tests.
            Stage.leave(striker, victim);
        }
    }

    @Test
    void aClientSwingOfTheRapierDrawsItsTrailAndThrustsTheArm() {
        // This uses the client's local player, so the test needs a running client. The player's
        // original main-hand item is saved and put back in finally.
        Player local = Minecraft.getInstance().player;
        ItemStack held = local.getMainHandItem();
        ItemStack rapier = new ItemStack(ChronoItemRegistry.WATCHER_RAPIER.get());
        local.setItemSlot(EquipmentSlot.MAINHAND, rapier);
        try {
            // lunge is read with 0 as its second argument both before and after the swing, so the
            // only thing that changes between the two readings is the swing.
            assertEquals(0, RapierEffects.lunge(local, 0), "no thrust before a swing");
            // This calls the item's swing hook directly, as a client swing reaches it. The test
            // expects the call to record a thrust that lunge then reports as more than 0.
            rapier.getItem().onEntitySwing(rapier, local, InteractionHand.MAIN_HAND);
            assertTrue(RapierEffects.lunge(local, 0) > 0, "the pose reads the swing's thrust");
        } finally {
            local.setItemSlot(EquipmentSlot.MAINHAND, held);
        }
    }

    /** Stands in for AxisBlackHoleMixin, which gives Iron's black hole this interface in the game. */
    static final class FoldingHole extends BlackHole implements PortalBlackHole {
        /**
         * NaN marks that no fold has begun. beginFold overwrites it with the fold's floor Y, which
         * the test reads back.
         */
        double floor = Double.NaN;
        /**
         * This holds the yaw given to beginFold, which is later handed to
         * AxisWorld.completePortal.
         */
        float yaw;

        FoldingHole(Level level, LivingEntity owner) {
            super(level, owner);
        }

        @Override
        public void velnelia$beginFold(double foldY, float yaw) {
            this.floor = foldY;
            this.yaw = yaw;
        }

        @Override
        public long velnelia$foldedAt() {
            // Returns -1 while floor is still NaN and 0 once a fold has begun.
            return Double.isNaN(floor) ? -1 : 0;
        }
    }

    @Test
    void theRiftCreatorFoldsABlackHoleIntoAnAxisPortalAndBreaksPortals() {
        ServerPlayer wielder = Stage.player("RiftFolder", 20000.5, -43140.5);
        ItemStack sword = new ItemStack(ChronoItemRegistry.RIFT_CREATOR.get());
        wielder.setItemSlot(EquipmentSlot.MAINHAND, sword);
        FoldingHole hole = new FoldingHole(Stage.level(), wielder);
        // The hole has radius 1 and sits four blocks east of the wielder and one block below eye
        // height, so it is in front of the sword's user.
        hole.setRadius(1.0F);
        hole.setPos(20004.5, wielder.getEyeY() - 1.0, -43140.5);
        Stage.level().addFreshEntity(hole);
        try {
            // Using the sword with this hole in front is expected to start the fold at Y 64 and
            // put the sword on cooldown.
            sword.getItem().use(Stage.level(), wielder, InteractionHand.MAIN_HAND);
            assertEquals(64.0, hole.floor, 1e-9, "the fold lands on the floor under the hole");
            assertTrue(wielder.getCooldowns().isOnCooldown(sword.getItem()));
            // The end of the fold, as the mixin's tick calls it.
            assertTrue(AxisWorld.completePortal(Stage.level(), new Vec3(hole.getX(), hole.floor, hole.getZ()), hole.yaw));
            hole.discard();
            // The search box is the wielder's bounding box grown by 8 on every side, which reaches
            // the hole's spot four blocks east.
            List<AxisPortalEntity> portals = Stage.level().getEntitiesOfClass(AxisPortalEntity.class,
                    wielder.getBoundingBox().inflate(8));
            assertEquals(1, portals.size());
            // The portal takes the hole's X and Z and the fold floor's Y: (20004.5, 64, -43140.5).
            assertEquals(new Vec3(20004.5, 64, -43140.5), portals.get(0).position());

            // The shared start runs nine ticks before the second use of the sword.
            Stage.START.tick(9);
            // Pitches the wielder down toward the portal's floor point. atan2(eyeY - 64, 4) is the
            // drop from eye height to Y 64 over four blocks of run, turned into degrees for
            // setXRot, where a positive value looks down.
            wielder.setXRot((float) Math.toDegrees(Math.atan2(wielder.getEyeY() - 64, 4)));
            sword.getItem().use(Stage.level(), wielder, InteractionHand.MAIN_HAND);
            assertTrue(portals.get(0).isRemoved(), "a swing across a portal breaks it");
        } finally {
            // The hole is discarded again here so that it is gone even when an assertion fails
            // before the earlier discard.
            hole.discard();
            Stage.leave(wielder);
        }
    }
}
