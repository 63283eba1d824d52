/*
 * Stand-in for Curios's CuriosApi, holding only what the mod calls.
 */
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

/**
 * Every living entity has a curios inventory, made on first use. Its slot groups are made on first
 * use too: getStacksHandler(id) gives a one-slot group for any slot identifier ("spellbook", "ring"...).
 */
public class CuriosApi {
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        synchronized (INVENTORIES) {
            return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory()));
        }
    }
}
