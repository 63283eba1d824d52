/*
 * Stand-in for NeoForge 21.1's ModList, holding only what the mod calls.
 */
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The loaded mods by id, each with the root of its mod file (a directory or a mounted jar root). */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the start for each mod it loads. */
    public void addModFile(String modId, Path root) {
        files.put(modId, new ModFileInfo(modId, new ModFile(root)));
    }

    /** Null when no mod with that id is loaded. */
    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Iterable<ModFileInfo> getModFiles() {
        return files.values();
    }

    public record ModFileInfo(String modId, ModFile file) {
        public ModFile getFile() {
            return file;
        }
    }

    public record ModFile(Path root) {
        /** Joins the path parts under the file's root; the result may not exist. */
        public Path findResource(String... path) {
            Path out = root;
            for (String part : path) out = out.resolve(part);
            return out;
        }
    }
}
