/*
 * Stand-in for Minecraft 1.21.1's Pack, holding only what the mod calls.
 */
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack offered to the pack list: where it is, how to open it, its pack.mcmeta data and placement. */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;
    private final boolean hidden;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this(location, resources, metadata, selectionConfig, false);
    }

    private Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig,
                 boolean hidden) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
        this.hidden = hidden;
    }

    /**
     * Reads the "pack" section of the pack's root pack.mcmeta; null (no pack) when it is missing
     * or unreadable.
     */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            JsonObject section;
            try (InputStream in = meta.get()) {
                section = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            }
            if (section == null || !section.has("pack_format")) return null;
            // Only a plain string description is read here; a description written as a JSON text
            // component makes getAsString throw, and the catch turns that into null, whereas
            // Minecraft parses it as a text component.
            Component description = Component.literal(section.has("description") ? section.get("description").getAsString() : "");
            return new Pack(location, resources, new Metadata(description, section.get("pack_format").getAsInt()), selectionConfig);
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    /** The same pack, left out of the pack selection screen. */
    public Pack hidden() {
        return new Pack(location, resources, metadata, selectionConfig, true);
    }

    public boolean isHidden() {
        return hidden;
    }

    public enum Position {
        TOP, BOTTOM
    }

    public record Metadata(Component description, int packFormat) {
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
