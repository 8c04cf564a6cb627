/*
 * Exercises the resource pack push handler with the agent attached. Each case writes a spec
 * properties file to the path in the rumi.music.pack-spec system property, pushes one packet built
 * from that spec and checks the captured standard output. A verified push must print three
 * serverbound replies and a notice, with no download. Any mismatch must print only the handler's
 * own download line. Before each test, two music files are written into a fresh temporary pack
 * folder, and run builds a client over that folder on the test thread. The last test calls the
 * transformer directly on class bytes.
 */
package com.dorrovex.preload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs under -javaagent with the built agent jar; the spec path is the agent's argument.
final class PackAgentIT {
    /**
     * Serves as the spec's id and, unless a push overrides it, as the pushed packet's id, so the
     * expected replies echo it.
     */
    private static final String ID = "6f1c2a64-0b9e-4c3f-9a51-2d7e8b40c1aa";
    /**
     * Slash-separated internal name, the form a ClassFileTransformer receives as className.
     */
    private static final String CLIENT = "net/minecraft/client/multiplayer/ClientCommonPacketListenerImpl";
    /**
     * JUnit gives each test a new empty folder, so files changed or deleted by one test don't
     * reach the next.
     */
    @TempDir Path pack;
    Path music;

    @BeforeEach
    void writeAssets() throws Exception {
        music = Files.createDirectories(pack.resolve("assets/rumi/music"));
        Files.writeString(music.resolve("spawn.ogg"), "spawn theme");
        Files.writeString(music.resolve("night.ogg"), "night theme");
    }

    // Writes the spec with the edits, then pushes the spec's own id, hash and url, overridden by push.
    private String run(Map<String, String> push, String... edits) throws Exception {
        Properties spec = new Properties();
        // Ten pairs, the most Map.of accepts; count 2 matches the asset.0 and asset.1 entries, and
        // each sha256 is the hex digest of the text written in writeAssets.
        spec.putAll(Map.of("id", ID, "hash", "3f786850e387550fdab836ed7e6dc881de23001b",
                "url", "https://music-host.example/downloads/spawn-music-v3.zip", "count", "2",
                "asset.0.name", "rumi:music/spawn.ogg", "asset.0.sha256", sha("spawn theme"),
                "asset.1.name", "rumi:music/night.ogg", "asset.1.sha256", sha("night theme")));
        // Edits are key, value pairs applied over the defaults; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < edits.length; i += 2) spec.setProperty(edits[i], edits[i + 1]);
        // Overwrites the spec on every call; Path.of throws NullPointerException if the system
        // property is unset.
        try (OutputStream out = Files.newOutputStream(Path.of(System.getProperty("rumi.music.pack-spec")))) { spec.store(out, null); }
        Properties sent = new Properties();
        sent.putAll(spec);
        // Edits change both the spec and the packet, but push entries change only the packet, so
        // the pushed id, hash or url can differ from what the spec holds.
        sent.putAll(push);
        // The Minecraft constructor records this thread as the client thread, so the handler call
        // below must stay on it or the thread check throws.
        ClientCommonPacketListenerImpl listener = new ClientCommonPacketListenerImpl(new Minecraft(pack));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            listener.handleResourcePackPush(new ClientboundResourcePackPushPacket(
                    UUID.fromString(sent.getProperty("id")), sent.getProperty("url"), sent.getProperty("hash")));
        } finally { System.setOut(console); }
        return printed.toString();
    }

    private void fallsBack(Map<String, String> push, String... edits) throws Exception {
        String printed = run(push, edits);
        // matches must cover the whole output, so any reply or notice line besides the single
        // download line fails the check.
        assertTrue(printed.matches("Downloading server pack from \\S+\n"), printed);
    }

    private static String sha(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
    }

    @Test
    void verifiedPackIsAnsweredWithoutDownload() throws Exception {
        String sent = "Sent ServerboundResourcePackPacket[id=" + ID + ", action=";
        assertEquals(sent + "ACCEPTED]\n" + sent + "DOWNLOADED]\n" + sent + "SUCCESSFULLY_LOADED]\n"
                + "[DorroVex] Verified local server music pack is active; resource reload skipped.\n", run(Map.of()));
    }

    @Test
    void changedAssetFallsBack() throws Exception {
        // The new content no longer matches asset.1.sha256 in the spec.
        Files.writeString(music.resolve("night.ogg"), "night theme, remixed");
        fallsBack(Map.of());
    }

    @Test
    void specRulesFallBack() throws Exception {
        // Each call rewrites the spec with only this one change from the defaults.
        fallsBack(Map.of(), "url", "https://music-host.example/downloads/other.zip");
        fallsBack(Map.of(), "hash", "3f786850");
        fallsBack(Map.of(), "count", "0");
        fallsBack(Map.of(), "asset.1.name", "rumi:music/../music/night.ogg");
        // Both entries now name the same asset with the same digest.
        fallsBack(Map.of(), "asset.1.name", "rumi:music/spawn.ogg", "asset.1.sha256", sha("spawn theme"));
    }

    @Test
    void otherPushOrMissingAssetFallsBack() throws Exception {
        fallsBack(Map.of("id", UUID.randomUUID().toString()));
        fallsBack(Map.of("hash", "0000000000000000000000000000000000000000"));
        fallsBack(Map.of("url", "https://music-host.example/downloads/spawn-music-v4.zip"));
        // With the file gone, the resource lookup for night.ogg returns empty.
        Files.delete(music.resolve("night.ogg"));
        fallsBack(Map.of());
    }

    @Test
    void transformerLeavesPatchedAndForeignClassesAlone() throws Exception {
        PackAgent.Transformer transformer = new PackAgent.Transformer();
        // A non-null result means the class bytes were changed.
        byte[] patched = transformer.transform(null, CLIENT, null, null,
                ClientCommonPacketListenerImpl.class.getResourceAsStream("ClientCommonPacketListenerImpl.class").readAllBytes());
        assertNotNull(patched);
        // Feeding back the already changed bytes returns null, meaning no further change.
        assertNull(transformer.transform(null, CLIENT, null, null, patched));
        // Bytes of another class passed under the same name are also left unchanged.
        assertNull(transformer.transform(null, CLIENT, null, null,
                Minecraft.class.getResourceAsStream("Minecraft.class").readAllBytes()));
    }
}
