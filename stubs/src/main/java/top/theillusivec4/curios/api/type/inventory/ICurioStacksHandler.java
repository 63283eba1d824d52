/*
 * Stand-in for Curios's ICurioStacksHandler, holding only what the mod calls.
 */
package top.theillusivec4.curios.api.type.inventory;

/** One slot group (e.g. "ring") of a wearer. */
public interface ICurioStacksHandler {
    String getIdentifier();

    int getSlots();

    IDynamicStackHandler getStacks();
}
