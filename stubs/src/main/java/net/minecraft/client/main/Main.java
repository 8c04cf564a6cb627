// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;

import java.nio.file.Path;
import java.util.UUID;

public final class Main {
    // Arguments: the resource-pack folder, then the pushed pack's id, url and hash.
    public static void main(String[] args) {
        // Only handles one push; no game starts.
        new ClientCommonPacketListenerImpl(new Minecraft(Path.of(args[0])))
                .handleResourcePackPush(new ClientboundResourcePackPushPacket(UUID.fromString(args[1]), args[2], args[3]));
    }
}
