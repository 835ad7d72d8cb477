package com.welrabex.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads an {@link Manifest.Artifact} to a path, resuming where it left off and verifying sha256.
 *
 * The partial file is kept between attempts and resumed with an HTTP Range request. A connection that
 * goes quiet is cut off by a watchdog rather than left to hang.
 */
public final class Downloader {
    /** Attempts before giving up. Each resumes where the last one stopped, so retries are not wasted. */
    static int maxAttempts = 5;
    /** A read producing nothing for this long is treated as dead. */
    static long stallMillis = 15_000;
    /** Base pause between attempts, multiplied by the attempt number. */
    static long retryDelayMillis = 1500;

    /** Reports progress: bytes done, bytes total, and average bytes/sec over the current connection. */
    public interface Progress {
        void update(long downloaded, long total, double bytesPerSecond);
    }

    private final HttpClient http;

    public Downloader(HttpClient http) {
        this.http = http;
    }

    /**
     * @param target the final location; this method writes {@code target + ".part"} beside it and only
     *               renames once the sha256 checks out, so a crash never leaves a corrupt file there.
     */
    public void download(Manifest.Artifact artifact, Path target, Progress progress)
            throws IOException, InterruptedException {
        URI uri = LauncherConfig.checkedUri(artifact.url());
        // The .part file sits beside the target so the final ATOMIC_MOVE stays within one
        // directory.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        Files.createDirectories(target.getParent());

        IOException last = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                fetch(uri, part, artifact.size(), progress);
                String got = Hashing.sha256(part);
                if (!got.equals(artifact.sha256())) {
                    // Wrong bytes rather than a broken transfer: throw the file away so the next attempt starts over.
                    Files.deleteIfExists(part);
                    throw new IOException("Downloaded file is corrupt (sha256 " + got + ", expected "
                            + artifact.sha256() + ")");
                }
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                last = e;
                Log.warn("Download attempt " + attempt + "/" + maxAttempts + " of " + uri + " failed: "
                        + e.getMessage());
                if (attempt < maxAttempts) {
                    // Pauses grow linearly: 1500, 3000, 4500 and 6000 ms across five attempts,
                    // with none after the last.
                    Thread.sleep(retryDelayMillis * attempt);
                }
            }
        }
        // The error rethrown is the one from the final attempt.
        throw last;
    }

    private void fetch(URI uri, Path part, long size, Progress progress) throws IOException, InterruptedException {
        long have = Files.exists(part) ? Files.size(part) : 0;
        if (have > size) {
            // A partial longer than the artifact is worthless; start clean.
            Files.delete(part);
            have = 0;
        }
        // No request is made here, so a complete partial with the wrong hash is removed by
        // download() and refetched next attempt.
        if (have == size) {
            return; // Already complete; download() verifies the hash anyway.
        }

        HttpRequest.Builder req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", LauncherConfig.userAgent())
                .GET();
        if (have > 0) {
            // Open-ended range from the current length: 1000000 bytes on disk sends
            // "bytes=1000000-".
            req.header("Range", "bytes=" + have + "-");
        }

        HttpResponse<InputStream> res = http.send(req.build(), HttpResponse.BodyHandlers.ofInputStream());
        boolean append;
        switch (res.statusCode()) {
            case 206 -> append = true;                 // resuming
            // 200 means the server ignored the Range header; the file is truncated and counting
            // restarts at zero.
            case 200 -> { append = false; have = 0; }  // full body; discard whatever we had
            case 416 -> {
                // "Range not satisfiable": the partial no longer fits what the server has. Restart.
                res.body().close();
                Files.deleteIfExists(part);
                throw new IOException("Server rejected the resume; starting over");
            }
            default -> {
                res.body().close();
                throw new IOException("HTTP " + res.statusCode());
            }
        }

        // Starts at connection time, so the watchdog also covers a body that never sends its first
        // byte.
        AtomicLong lastProgress = new AtomicLong(System.currentTimeMillis());
        try (InputStream in = res.body();
             OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                     append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
            // Cancels the read if nothing arrives for too long.
            Thread watchdog = stallWatchdog(in, lastProgress);
            try {
                byte[] buf = new byte[65536];
                long done = have;
                long start = System.nanoTime();
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (done + n > size) {
                        // The server is sending more than the manifest promised: stop before filling the disk.
                        throw new IOException("Server sent more data than expected");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    lastProgress.set(System.currentTimeMillis());
                    // Speed counts only bytes from this connection, and the 1 ms floor avoids
                    // dividing by zero. Resuming at 10 MB and reaching 30 MB after 4 s reports 5
                    // MB/s.
                    double secs = Math.max((System.nanoTime() - start) / 1e9, 0.001);
                    progress.update(done, size, (done - have) / secs);
                }
                if (done < size) {
                    // The connection closed early. Fail so the next attempt resumes instead of calling it done.
                    throw new IOException("Connection closed at " + done + " of " + size + " bytes");
                }
            } finally {
                // Stops the watchdog before the streams close, so it cannot close a stream of a
                // later attempt's work.
                watchdog.interrupt();
            }
        }
    }

    private static Thread stallWatchdog(InputStream in, AtomicLong lastProgress) {
        // Checked once a second, so a stall is noticed between 15 and 16 seconds after the last
        // byte.
        Thread t = new Thread(() -> {
            try {
                for (;;) {
                    Thread.sleep(1000);
                    if (System.currentTimeMillis() - lastProgress.get() > stallMillis) {
                        Log.warn("Download stalled; reconnecting");
                        in.close(); // unblocks the read with an IOException the retry logic handles
                        return;
                    }
                }
            } catch (InterruptedException | IOException e) {
                // Normal: the download finished and interrupted us.
            }
        }, "download-watchdog");
        // Daemon, so a watchdog still sleeping never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
