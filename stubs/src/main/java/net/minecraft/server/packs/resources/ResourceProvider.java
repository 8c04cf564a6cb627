// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.util.Optional;

public interface ResourceProvider {
    Optional<Resource> getResource(Identifier id);
}
