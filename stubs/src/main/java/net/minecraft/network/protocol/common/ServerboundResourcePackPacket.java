// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

import java.util.UUID;

public record ServerboundResourcePackPacket(UUID id, Action action) implements Packet {
    /**
     * The real enum has further failure actions.
     */
    public enum Action { ACCEPTED, DOWNLOADED, SUCCESSFULLY_LOADED }
}
