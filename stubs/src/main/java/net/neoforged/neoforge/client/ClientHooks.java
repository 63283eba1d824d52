/*
 * Stand-in for NeoForge 21.1's ClientHooks, holding only what the mod calls.
 */
package net.neoforged.neoforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    public static InputEvent.InteractionKeyMappingTriggered onClickInput(int button, KeyMapping keyMapping,
            InteractionHand hand) {
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, keyMapping, hand));
    }
}
