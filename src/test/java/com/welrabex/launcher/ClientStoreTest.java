package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStoreTest {
    @TempDir Path dir;

    @Test
    void oneJarInstallKeepsPreviousAndPrunesOlder() throws Exception {
        ClientStore store = new ClientStore(dir);
        Manifest.Artifact v1 = install(store, "1"), v2 = install(store, "2"), v3 = install(store, "3");

        assertEquals(Optional.of(store.pathFor(v3)), store.find(v3));
        assertEquals(Optional.of(new ClientLauncher.Target.Jar(store.pathFor(v3))), store.installed());
        assertTrue(Files.exists(store.pathFor(v2)));
        assertFalse(Files.exists(store.pathFor(v1)));

        Files.writeString(store.pathFor(v3), "corrupt");
        assertEquals(Optional.empty(), store.find(v3));
        assertEquals(Optional.empty(), store.installed());
    }

    @Test
    void classpathInstallFetchesOnlyMissingAndDropsTheRest() throws Exception {
        ClientStore store = new ClientStore(dir);
        Manifest.Jar a = jar("a", "1"), b = jar("b", "2"), c = jar("c", "3");
        Manifest.Classpath classpath = new Manifest.Classpath("game.Main", List.of(a, b, c));
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(store.pathFor(a), "1");
        Files.writeString(store.pathFor(b), "corrupt");
        assertEquals(List.of(b, c), store.missing(classpath));

        Files.writeString(store.pathFor(b), "2");
        Files.writeString(store.pathFor(c), "3");
        Path unlisted = Files.writeString(dir.resolve("lib/old.jar"), "old");
        Path fatJar = Files.writeString(dir.resolve("welrabex-client-000000000000.jar"), "old");
        ClientLauncher.Target target = store.markInstalled(classpath, "1.0");

        assertEquals(Optional.of(target), store.installed());
        assertFalse(Files.exists(unlisted));
        assertFalse(Files.exists(fatJar));
        Files.delete(store.pathFor(b));
        assertEquals(Optional.empty(), store.installed());
    }

    /** A client jar of this content, written where the store keeps it and installed, as an update does. */
    private static Manifest.Artifact install(ClientStore store, String content) throws Exception {
        Manifest.Artifact a = new Manifest.Artifact(content, "https://games.example/c.jar", sha(content), 1);
        Files.writeString(store.pathFor(a), content);
        store.markInstalled(a, store.pathFor(a));
        return a;
    }

    private static Manifest.Jar jar(String name, String content) throws Exception {
        return new Manifest.Jar(name + ".jar", "https://games.example/" + name + ".jar", sha(content), 1);
    }

    private static String sha(String content) throws Exception {
        Path tmp = Files.createTempFile("sha", null);
        Files.writeString(tmp, content);
        try {
            return Hashing.sha256(tmp);
        } finally {
            Files.delete(tmp);
        }
    }
}
