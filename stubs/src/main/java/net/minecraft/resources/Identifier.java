// Stand-in for the Minecraft client: only what the preload agent calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * This parse validates no characters, unlike the real one.
     */
    public static Identifier parse(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", name) : new Identifier(name.substring(0, colon), name.substring(colon + 1));
    }
}
