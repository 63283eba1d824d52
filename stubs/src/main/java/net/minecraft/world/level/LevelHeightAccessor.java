/*
 * Stand-in for Minecraft 1.21.1's LevelHeightAccessor, holding only what the mod calls.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    default int getSectionsCount() {
        return ((getMaxBuildHeight() - 1) >> 4) + 1 - getMinSection();
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - getMinSection();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSection();
    }
}
