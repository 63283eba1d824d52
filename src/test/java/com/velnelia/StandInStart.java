/*
 * The start on the stand-in host: does NeoForge's part and no more. It builds each mod's bus,
 * constructs Iron's Spells and VelneliaMod as NeoForge would, posts the registration and setup
 * events, creates a stand-in server with the overworld and the mod's dimensions, joins a player
 * (and, with "client", a local client), ticks a few times and prints what was registered.
 *
 *     mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.velnelia.StandInStart [-Dexec.args=client]
 */
package com.velnelia;

import com.mojang.authlib.GameProfile;

import io.redspace.ironsspellbooks.IronsSpellbooks;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInStart {
    /** The loaded mods' buses, in load order. */
    private final List<IEventBus> modBuses = new ArrayList<>();
    public final MinecraftServer server;
    public final ServerPlayer player;
    /** The client resource packs the mods' pack finders found (client only), as the pack repository holds them. */
    public final List<Pack> clientPacks = new ArrayList<>();

    private StandInStart(boolean client) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModList.get().addModFile("irons_spellbooks", root(IronsSpellbooks.class));
        ModList.get().addModFile("velnelia", root(VelneliaMod.class));
        new IronsSpellbooks(bus(), new ModContainer("irons_spellbooks", modBuses.getLast()));
        new VelneliaMod(bus(), new ModContainer("velnelia", modBuses.getLast()));
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) post(new RegisterEvent(registry.key(), registry));
        post(new EntityAttributeCreationEvent());
        post(new EntityAttributeModificationEvent());
        post(new BlockEntityTypeAddBlocksEvent());
        post(new RegisterPayloadHandlersEvent());
        Minecraft minecraft = Minecraft.getInstance();
        if (client) {
            post(new EntityRenderersEvent.RegisterRenderers(minecraft.getEntityRenderDispatcher(),
                    minecraft.getBlockEntityRenderDispatcher()));
            post(new RegisterShadersEvent(minecraft.getResourceManager()));
            post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
            post(new RegisterDimensionSpecialEffectsEvent(new HashMap<>()));
            post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, source -> source.loadPacks(clientPacks::add)));
        }
        server = new MinecraftServer(1234L);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        player = new ServerPlayer(server, server.overworld(), profile);
        player.connection = new ServerGamePacketListenerImpl(new Connection(), player);
        server.getPlayerList().placeNewPlayer(player);
        if (client) {
            ServerLevel level = player.serverLevel();
            ClientLevel clientLevel = new ClientLevel(level.dimension(), server.registryAccess(), level.dimensionTypeRegistration());
            ClientPacketListener connection = new ClientPacketListener(packet -> player.connection.handle(packet), new HashSet<>());
            LocalPlayer local = new LocalPlayer(clientLevel, profile, GameType.SURVIVAL, connection);
            local.setId(player.getId());
            minecraft.joinWorld(server, clientLevel, local);
        }
    }

    /** Where a mod's classes were loaded from: its mod file. */
    private static Path root(Class<?> modClass) {
        try {
            return Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private IEventBus bus() {
        modBuses.add(BusBuilder.builder().markerType(IModBusEvent.class).build());
        return modBuses.getLast();
    }

    /** Posts a mod-bus event to every mod, as the loader does. */
    private void post(Event event) {
        for (IEventBus bus : modBuses) bus.post(event);
    }

    /** Loads the mods and starts a server with one player; client also joins a local client. */
    public static StandInStart load(boolean client) {
        return new StandInStart(client);
    }

    private static StandInStart shared;

    /**
     * The one load a test JVM can hold (registries are global), with a local client joined, as in
     * single-player: the integrated server and the client run side by side.
     */
    public static synchronized StandInStart shared() {
        if (shared == null) shared = load(true);
        return shared;
    }

    /** Runs server ticks (and client ticks when a client joined). */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            if (Minecraft.getInstance().player != null) Minecraft.getInstance().tick();
        }
    }

    public static void main(String[] args) {
        boolean client = List.of(args).contains("client");
        StandInStart start = load(client);
        start.tick(20);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            long ours = registry.keySet().stream().filter(id -> id.getNamespace().equals("velnelia")).count();
            if (ours > 0) System.out.println(registry.key().location() + ": " + ours + " velnelia entries");
        }
        System.out.println("levels: " + start.server.forgeGetWorldMap().keySet());
        System.out.println("player " + start.player.getName().getString() + " in "
                + start.player.level().dimension().location() + " after " + start.server.getTickCount() + " ticks"
                + (client ? ", client joined" : ""));
        start.server.stopServer();
    }
}
