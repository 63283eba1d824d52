/*
 * Stand-in for Curios's CuriosInventory, holding only what the mod calls.
 */
package top.theillusivec4.curios.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** A wearer's curios: one-slot groups made when first asked for. */
public class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    @Override public Map<String, ICurioStacksHandler> getCurios() { return curios; }

    /**
     * Unlike Curios, which gives an empty Optional for a slot type the wearer does not have, this
     * stub never returns an empty Optional.
     */
    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.of(curios.computeIfAbsent(identifier, id -> new Group(id, 1)));
    }

    private static final class Group implements ICurioStacksHandler, IDynamicStackHandler {
        private final String identifier;
        private final NonNullList<ItemStack> stacks;

        Group(String identifier, int size) {
            this.identifier = identifier;
            this.stacks = NonNullList.withSize(size, ItemStack.EMPTY);
        }

        @Override public String getIdentifier() { return identifier; }
        @Override public int getSlots() { return stacks.size(); }
        @Override public IDynamicStackHandler getStacks() { return this; }
        @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

        @Override public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack); }
    }
}
