/*
 * Stand-in for NeoForge 21.1's ModelData, holding only what the mod calls.
 */
package net.neoforged.neoforge.client.model.data;

/** Extra per-block data handed to models; the mod only passes the empty instance. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
