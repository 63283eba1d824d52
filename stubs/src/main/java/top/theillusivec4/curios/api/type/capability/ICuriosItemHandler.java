/*
 * Stand-in for Curios's ICuriosItemHandler, holding only what the mod calls.
 */
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** A wearer's curios, grouped by slot identifier. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** Whether any slot holds a stack matching the filter. */
    default boolean isEquipped(Predicate<ItemStack> filter) {
        for (ICurioStacksHandler handler : getCurios().values()) {
            for (int i = 0; i < handler.getSlots(); i++) if (filter.test(handler.getStacks().getStackInSlot(i))) return true;
        }
        return false;
    }

    default boolean isEquipped(Item item) {
        return isEquipped(stack -> stack.is(item));
    }
}
