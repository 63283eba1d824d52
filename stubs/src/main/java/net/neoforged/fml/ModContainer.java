/*
 * Stand-in for NeoForge 21.1's ModContainer, holding only what the mod calls.
 */
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** One loaded mod: its id and its own event bus (built by the start with BusBuilder). */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
