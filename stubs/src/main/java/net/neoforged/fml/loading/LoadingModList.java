/*
 * Stand-in for NeoForge 21.1's LoadingModList, holding only what the mod calls (reflectively).
 */
package net.neoforged.fml.loading;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModList;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The first loaded mod file holding the resource, or null. */
    public Path findResource(String path) {
        for (ModList.ModFileInfo info : ModList.get().getModFiles()) {
            Path p = info.getFile().findResource(path);
            if (Files.exists(p)) return p;
        }
        return null;
    }
}
