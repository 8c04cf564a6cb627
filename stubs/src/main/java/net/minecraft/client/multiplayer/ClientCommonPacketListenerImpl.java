// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;

public final class ClientCommonPacketListenerImpl {
    private final Minecraft minecraft;

    public ClientCommonPacketListenerImpl(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleResourcePackPush(ClientboundResourcePackPushPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, minecraft);
        // This only prints the url, whereas the real client goes on to fetch the pack or prompt
        // for it.
        System.out.println("Downloading server pack from " + packet.url());
    }

    public void send(Packet packet) { System.out.println("Sent " + packet); }
}
