// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.network.protocol;

/**
 * Unlike the real interface, this is an empty marker.
 */
public interface Packet {}
