/*
 * Stand-in for NeoForge 21.1's RegisterPayloadHandlersEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted once on the mod bus; each mod registers its payload types, codecs and handlers. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
