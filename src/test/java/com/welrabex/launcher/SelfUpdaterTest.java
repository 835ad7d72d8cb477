package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfUpdaterTest {
    @TempDir Path dir;

    @Test
    void downloadRecordsTheNewJarAndPrunesOlderOnes() throws Exception {
        Files.writeString(dir.resolve("launcher-1.0.0.jar"), "old");
        Files.writeString(dir.resolve("launcher-1.0.0.jar.sha256"), "old");
        Path jar = Files.writeString(dir.resolve("launcher-1.1.0.jar"), "new");
        String sha = Hashing.sha256(jar);
        Manifest.Artifact launcher = new Manifest.Artifact("1.1.0", "https://games.example/l.jar", sha, 3);
        SelfUpdater updater = new SelfUpdater(dir, "1.0.0");

        assertTrue(updater.needsUpdate(new Manifest(1, null, launcher, null, null, null)));
        updater.download(launcher, new Downloader(HttpClient.newHttpClient()), (d, t, s) -> {});

        assertEquals(sha, Files.readString(dir.resolve("launcher-1.1.0.jar.sha256")));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(Set.of("launcher-1.1.0.jar", "launcher-1.1.0.jar.sha256"),
                    files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertFalse(new SelfUpdater(dir, "1.10.0").needsUpdate(new Manifest(1, null, launcher, null, null, null)));
    }

    @Test
    void handsOffOnlyToAVerifiedJarThatStarts() throws Exception {
        Files.createDirectories(LauncherConfig.HOME);
        Path unverified = Files.writeString(dir.resolve("launcher-3.0.0.jar"), "unverified");
        Files.writeString(dir.resolve("launcher-3.0.0.jar.sha256"), "0".repeat(64));
        Path broken = Files.writeString(dir.resolve("launcher-2.0.0.jar"), "not a jar");
        Files.writeString(dir.resolve("launcher-2.0.0.jar.sha256"), Hashing.sha256(broken));

        assertFalse(new SelfUpdater(dir, "1.0.0").handOff(List.of()));

        assertFalse(Files.exists(broken)); // exited non-zero at startup, so removed
        assertTrue(Files.exists(unverified));
    }
}
