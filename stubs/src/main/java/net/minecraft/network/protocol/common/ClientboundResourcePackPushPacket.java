// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

import java.util.UUID;

public record ClientboundResourcePackPushPacket(UUID id, String url, String hash) implements Packet {}
