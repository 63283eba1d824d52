/*
 * Stand-in for NeoForge 21.1's IModBusEvent, holding only what the mod calls.
 */
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus (the bus handed to the mod's constructor). */
public interface IModBusEvent {
}
