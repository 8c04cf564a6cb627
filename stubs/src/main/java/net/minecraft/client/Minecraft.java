// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.client;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class Minecraft {
    private static Minecraft instance;
    private final Thread thread = Thread.currentThread();
    private final ResourceProvider resourceManager;

    public Minecraft(Path pack) {
        // Reads files directly from the folder's assets directory, whereas the real client's
        // resource manager draws on its loaded packs.
        resourceManager = id -> {
            Path file = pack.resolve("assets").resolve(id.namespace()).resolve(id.path());
            return Files.isRegularFile(file) ? Optional.of(new Resource(file)) : Optional.empty();
        };
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    public ResourceProvider getResourceManager() { return resourceManager; }
}
