/*
 * Stand-in for NeoForge 21.1's BlockEntityTypeAddBlocksEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus after registration; lets mods add blocks to a block entity type's valid set. */
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public void modify(BlockEntityType<?> type, Block... blocks) {
        type.getValidBlocks().addAll(List.of(blocks));
    }
}
