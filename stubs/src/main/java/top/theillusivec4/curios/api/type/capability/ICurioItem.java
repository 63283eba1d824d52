/*
 * Stand-in for Curios's ICurioItem, holding only what the mod calls.
 */
package top.theillusivec4.curios.api.type.capability;

/** Marks an item as wearable in curio slots. */
public interface ICurioItem {
}
