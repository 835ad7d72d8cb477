package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloaderTest {
    private static final byte[] BYTES = new byte[200_000];

    @TempDir Path dir;
    private HttpServer server;
    private volatile String range;

    @BeforeEach
    void serve() throws IOException {
        new Random(1).nextBytes(BYTES);
        Downloader.maxAttempts = 2;
        Downloader.retryDelayMillis = 1;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(from > 0 ? 206 : 200, BYTES.length - from);
            ex.getResponseBody().write(BYTES, from, BYTES.length - from);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void resumesPartialDownload() throws Exception {
        Path target = dir.resolve("client.jar");
        Path source = dir.resolve("source");
        Files.write(source, BYTES);
        Files.write(dir.resolve("client.jar.part"), Arrays.copyOf(BYTES, 50_000));

        new Downloader(HttpClient.newHttpClient()).download(artifact(Hashing.sha256(source), BYTES.length),
                target, (done, total, speed) -> {});

        assertEquals("bytes=50000-", range);
        assertArrayEquals(BYTES, Files.readAllBytes(target));
    }

    @Test
    void failsOnWrongBytesOrTooManyBytes() throws Exception {
        Path target = dir.resolve("client.jar");
        Downloader downloader = new Downloader(HttpClient.newHttpClient());

        IOException corrupt = assertThrows(IOException.class,
                () -> downloader.download(artifact("0".repeat(64), BYTES.length), target, (d, t, s) -> {}));
        assertTrue(corrupt.getMessage().contains("corrupt"));
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(dir.resolve("client.jar.part")));

        IOException tooMuch = assertThrows(IOException.class,
                () -> downloader.download(artifact("0".repeat(64), 1000), target, (d, t, s) -> {}));
        assertEquals("Server sent more data than expected", tooMuch.getMessage());
        assertFalse(Files.exists(target));
    }

    private Manifest.Artifact artifact(String sha256, long size) {
        return new Manifest.Artifact("1", "http://localhost:" + server.getAddress().getPort() + "/client.jar",
                sha256, size);
    }
}
