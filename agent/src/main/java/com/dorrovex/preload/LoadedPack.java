/*
 * Decides whether a server resource-pack push can be answered without downloading anything. It
 * checks a local properties spec against the packet and confirms that each listed asset is already
 * present in the client's resource manager with the expected SHA-256. handle rereads the spec
 * through readSpec on every call, matches the packet's id, hash and url, requires the client
 * thread, hashes each asset, and then sends three status replies through the listener. Every
 * failure or exception yields false, so the caller keeps its normal handling.
 */
package com.dorrovex.preload;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

public final class LoadedPack {
    /**
     * Holds the validated spec. assets maps each resource identifier to a lowercase hex SHA-256,
     * and LinkedHashMap keeps the file's order for the checks.
     */
    private record Spec(UUID id, String hash, String url, Map<String, String> assets) {}

    /**
     * Returns null when the path property is unset or blank, the file is unreadable, or any field
     * fails validation. The catch also turns a malformed UUID, URI or count into null.
     */
    private static Spec readSpec() {
        String path = System.getProperty("rumi.music.pack-spec", "");
        if (path.isBlank()) return null;
        try (InputStream input = Files.newInputStream(Path.of(path))) {
            Properties p = new Properties(); p.load(input);
            UUID id = UUID.fromString(p.getProperty("id", ""));
            String hash = p.getProperty("hash", ""), url = p.getProperty("url", "");
            URI uri = URI.create(url);
            // The hash must be 40 lowercase hex characters. The url must be https to one fixed
            // host on the default port, with no query or fragment, and a path naming a versioned
            // zip.
            if (!hash.matches("[a-f0-9]{40}") || !"https".equals(uri.getScheme()) || !"music-host.example".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getQuery() != null || uri.getFragment() != null
                    || !uri.getPath().matches("/downloads/spawn-music-v[0-9]+\\.zip")) return null;
            // A missing count defaults to 0 and is rejected. The 1 to 64 range bounds the loop,
            // and a non-numeric value throws and becomes null.
            int count = Integer.parseInt(p.getProperty("count", "0"));
            if (count < 1 || count > 64) return null;
            Map<String, String> assets = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                String name = p.getProperty("asset." + i + ".name", "");
                String sha = p.getProperty("asset." + i + ".sha256", "");
                // A non-null result from put means a duplicate name, which rejects the whole spec.
                // For example, asset.0 and asset.1 both set to x:a.ogg give null.
                if (!name.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || name.contains("..") || !sha.matches("[a-f0-9]{64}")
                        || assets.put(name, sha) != null) return null;
            }
            return new Spec(id, hash, url, assets);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Returns true only when the spec matches the packet, every asset verifies, and all three
     * replies have been sent. It resolves game classes through the listener's class loader by
     * reflection.
     */
    public static boolean handle(Object listener, Object packet) {
        try {
            Spec spec = readSpec();
            if (spec == null) return false;
            Class<?> pc = packet.getClass();
            // The packet accessors are compared with equals, so a UUID id and String hash and url
            // must match exactly.
            if (!spec.id.equals(pc.getMethod("id").invoke(packet)) || !spec.hash.equals(pc.getMethod("hash").invoke(packet))
                    || !spec.url.equals(pc.getMethod("url").invoke(packet))) return false;

            ClassLoader loader = listener.getClass().getClassLoader();
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", false, loader);
            Object mc = minecraft.getMethod("getInstance").invoke(null);
            // Any call that is not on the client thread returns false and falls back to the
            // ordinary path.
            if (!Boolean.TRUE.equals(minecraft.getMethod("isSameThread").invoke(mc))) return false;
            Object provider = minecraft.getMethod("getResourceManager").invoke(mc);
            Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, loader);
            Method parse = identifier.getMethod("parse", String.class);
            Method lookup = Class.forName("net.minecraft.server.packs.resources.ResourceProvider", false, loader)
                    .getMethod("getResource", identifier);
            Method open = Class.forName("net.minecraft.server.packs.resources.Resource", false, loader).getMethod("open");
            // Every listed asset must already be loaded and match its expected SHA-256 (at most 8 MiB each).
            for (var asset : spec.assets.entrySet()) {
                // getResource yields an Optional. An empty one means the asset is not loaded, so
                // the pack is not treated as handled.
                Optional<?> optional = (Optional<?>) lookup.invoke(provider, parse.invoke(null, asset.getKey()));
                if (optional.isEmpty()) return false;
                try (InputStream data = (InputStream) open.invoke(optional.get())) {
                    // Reads at most 8 MiB plus one byte (8<<20 = 8,388,608). Receiving that extra
                    // byte proves the resource is too large, so it is rejected without reading the
                    // rest.
                    byte[] bytes = data.readNBytes((8 << 20) + 1);
                    if (bytes.length > (8 << 20) || !asset.getValue().equals(HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256").digest(bytes)))) return false;
                }
            }

            Class<?> action = Class.forName("net.minecraft.network.protocol.common.ServerboundResourcePackPacket$Action", false, loader);
            Class<?> reply = Class.forName("net.minecraft.network.protocol.common.ServerboundResourcePackPacket", false, loader);
            Method send = Class.forName("net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl", false, loader)
                    .getMethod("send", Class.forName("net.minecraft.network.protocol.Packet", false, loader));
            // Sends a new reply for the spec id for each action, in this fixed order, and looks up
            // each constant by name.
            for (String name : new String[] {"ACCEPTED", "DOWNLOADED", "SUCCESSFULLY_LOADED"}) {
                send.invoke(listener, reply.getConstructor(UUID.class, action).newInstance(spec.id, Enum.valueOf((Class) action, name)));
            }
            System.out.println("[DorroVex] Verified local server music pack is active; resource reload skipped.");
            return true;
        } catch (Throwable ignored) { return false; }
    }
}
