/*
 * Runs one update-and-launch pass: fetch the manifest, check it against the public key, replace
 * the launcher when SelfUpdater reports it needs to, install the client jars, then launch the
 * client. If the manifest can't be fetched, it falls back to a client that ClientStore reports as
 * installed. A launcher update releases the single-instance lock before handing off, and a
 * successful hand-off closes the window instead of starting the client. Any failure ends the pass
 * with a message in the frame, from which Retry runs it again.
 */
package com.welrabex.launcher;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

/**
 * The launcher's work once the window is up: check the manifest, update the
 * launcher and the client, then start the client. Runs off the EDT, once at
 * start and again on each Retry.
 */
public final class UpdateFlow implements Runnable {
    private final LauncherFrame frame;
    private final List<String> args;
    /** Releases the single-instance lock, so a handed-off launcher can take it. */
    private final Runnable unlock;
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final ClientStore store = new ClientStore(LauncherConfig.CLIENT_DIR);

    public UpdateFlow(LauncherFrame frame, List<String> args, Runnable unlock) {
        this.frame = frame;
        this.args = args;
        this.unlock = unlock;
    }

    @Override
    public void run() {
        try {
            frame.status("Checking for updates…");
            String body;
            try {
                // An IOException here, either from the connection or from a non-200 status, takes
                // the offline path; an interrupt goes on to the outer catch instead.
                body = fetchManifest();
            } catch (IOException e) {
                Log.warn("Couldn't reach the update server: " + e);
                startInstalled();
                return;
            }
            // A manifest that parseSigned rejects raises ManifestException, whose own message is
            // shown in the frame; nothing is downloaded or started in that case.
            Manifest m = Manifest.parseSigned(body, LauncherConfig.publicKey());

            Downloader downloader = new Downloader(http);
            SelfUpdater self = new SelfUpdater(LauncherConfig.LAUNCHER_DIR, LauncherConfig.VERSION);
            if (self.needsUpdate(m)) {
                self.download(m.launcher(), downloader, progress("Updating the launcher"));
                // The lock is released before handOff so the new launcher can take it. If handOff
                // returns false, this pass goes on to install and start the client without holding
                // the lock.
                unlock.run();
                if (self.handOff(args)) {
                    SwingUtilities.invokeLater(frame::dispose);
                    return;
                }
            }
            start(install(m, downloader), JvmArgs.build(m.jvmArgs(), LauncherConfig.JVM_ARGS_FILE,
                    LauncherConfig.VERSION), m.message());
        } catch (Manifest.ManifestException e) {
            Log.error("The manifest was rejected", e);
            frame.failed(e.getMessage());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again and ends the pass without showing a failure.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.error("Update failed", e);
            frame.failed("Couldn't update Welrabex");
        }
    }

    private String fetchManifest() throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(LauncherConfig.manifestUri())
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", LauncherConfig.userAgent())
                .GET()
                .build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any other status, such as 204 or 304, counts as unreachable, so the installed client is
        // started instead.
        if (res.statusCode() != 200) {
            throw new IOException("HTTP " + res.statusCode() + " for the manifest");
        }
        return res.body();
    }

    /** Offline: the installed client still runs if it verifies. */
    private void startInstalled() throws IOException, InterruptedException {
        Optional<ClientLauncher.Target> installed = store.installed();
        if (installed.isEmpty()) {
            frame.failed("Couldn't reach the update server");
            return;
        }
        // With no manifest, only the user's own JVM arguments file contributes arguments.
        start(installed.get(), JvmArgs.build(List.of(), LauncherConfig.JVM_ARGS_FILE, LauncherConfig.VERSION),
                "Offline: starting the installed version");
    }

    private ClientLauncher.Target install(Manifest m, Downloader downloader) throws IOException, InterruptedException {
        // With a classpath, only the jars the store lists as missing are downloaded. Otherwise a
        // single client jar that is already present is reused rather than fetched again.
        if (m.classpath() != null) {
            for (Manifest.Jar jar : store.missing(m.classpath())) {
                downloader.download(jar.artifact(), store.pathFor(jar), progress("Downloading " + jar.name()));
            }
            return store.markInstalled(m.classpath(), m.client().version());
        }
        Path jar = store.find(m.client()).orElse(null);
        if (jar == null) {
            jar = store.pathFor(m.client());
            downloader.download(m.client(), jar, progress("Downloading Welrabex"));
        }
        store.markInstalled(m.client(), jar);
        return new ClientLauncher.Target.Jar(jar);
    }

    private Downloader.Progress progress(String text) {
        // Each download gets its own label. The frame receives the byte counts and speed as they
        // are reported.
        return (done, total, bytesPerSecond) -> frame.progress(text, done, total, bytesPerSecond);
    }

    private void start(ClientLauncher.Target target, List<String> jvmArgs, String notice)
            throws IOException, InterruptedException {
        frame.status("Starting Welrabex…");
        if (notice != null) {
            frame.notice(notice); // after status, which clears the detail line
        }
        ClientLauncher.Result result = ClientLauncher.launch(target, jvmArgs,
                () -> SwingUtilities.invokeLater(() -> frame.setVisible(false)));
        if (result instanceof ClientLauncher.Result.Failed failed) {
            // The frame stays open to show the exit code and output. It is disposed only when the
            // launch did not fail.
            frame.clientFailed(failed.exitCode(), failed.output());
        } else {
            // With the window gone and no other threads, the launcher ends by itself.
            SwingUtilities.invokeLater(frame::dispose);
        }
    }
}
