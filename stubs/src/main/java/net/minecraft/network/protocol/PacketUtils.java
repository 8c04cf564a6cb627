// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.network.protocol;

import net.minecraft.client.Minecraft;

public final class PacketUtils {
    public static void ensureRunningOnSameThread(Packet packet, Object listener, Minecraft minecraft) {
        // The real check reschedules before throwing.
        if (!minecraft.isSameThread()) throw new IllegalStateException(packet + " handled off the client thread by " + listener);
    }
}
