/*
 * Stand-in for NeoForge 21.1's ModList, holding only what the mod calls.
 */
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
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

    /** Called by the start for each mod it loads; a jar is mounted as a zip file system. */
    public void addModFile(String modId, Path root) {
        try {
            Path mounted = Files.isRegularFile(root) ? FileSystems.newFileSystem(root).getPath("/") : root;
            files.put(modId, new ModFileInfo(modId, new ModFile(mounted)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
