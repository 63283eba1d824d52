/*
 * Stand-in for Minecraft 1.21.1's LerpingBossEvent, holding only what the mod calls.
 */
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** The client's copy of a boss bar. */
public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color,
            BossEvent.BossBarOverlay overlay) {
        super(id, name, color, overlay);
        setProgress(progress);
    }
}
