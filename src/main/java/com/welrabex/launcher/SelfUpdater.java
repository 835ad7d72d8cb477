package com.welrabex.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands off to a newer launcher when one is verified on disk, downloads new
 * launcher jars, and removes old ones. Jars live in the launcher directory as
 * {@code launcher-<version>.jar}, each with a {@code .sha256} sibling holding
 * its recorded hash.
 */
public final class SelfUpdater {
    /**
     * Only strict x.y.z names qualify; other launcher-*.jar files are ignored.
     */
    private static final Pattern JAR = Pattern.compile("launcher-(\\d+\\.\\d+\\.\\d+)\\.jar");

    private final Path dir;
    private final String version;

    public SelfUpdater(Path dir, String version) {
        this.dir = dir;
        this.version = version;
    }

    /**
     * If a newer, verified launcher is on disk, spawn it and report true — the
     * caller exits. A child that exits non-zero within the first seconds is
     * removed and false is returned. Spawn failures also return false.
     */
    public boolean handOff(List<String> args) {
        Optional<Path> newest = newestVerified();
        if (newest.isEmpty()) {
            return false;
        }
        Path jar = newest.get();
        try {
            Process p = start(jar, args);
            // Only a child that ends within 3 s with a non-zero code is treated as broken. One
            // still running after 3 s, or one that exited 0, counts as handed off.
            if (p.waitFor(3, TimeUnit.SECONDS) && p.exitValue() != 0) {
                Log.warn(jar.getFileName() + " exited with " + p.exitValue() + " at startup; removing it");
                // Removing both the jar and its hash keeps newestVerified from picking it again.
                delete(jar);
                return false;
            }
            Log.info("Handed off to " + jar.getFileName());
            return true;
        } catch (IOException e) {
            Log.error("Couldn't start " + jar.getFileName(), e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Does the verified manifest name a newer launcher version? */
    public boolean needsUpdate(Manifest m) {
        return m.launcher() != null && Versions.isNewer(m.launcher().version(), version);
    }

    /** Fetch the new jar into the launcher directory and record its hash. */
    public Path download(Manifest.Artifact launcher, Downloader downloader, Downloader.Progress progress)
            throws IOException, InterruptedException {
        Path jar = dir.resolve("launcher-" + launcher.version() + ".jar");
        // The version becomes part of a filename; reject anything that isn't
        // a plain x.y.z so it can't point outside the directory.
        if (!launcher.version().matches("\\d+\\.\\d+\\.\\d+")) {
            throw new IOException("Bad launcher version " + launcher.version());
        }
        // An existing file whose bytes already match the hash is not downloaded again.
        if (!Files.isRegularFile(jar) || !Hashing.sha256(jar).equals(launcher.sha256())) {
            downloader.download(launcher, jar, progress);
        }
        // The hash file is what verified() checks, so without it the jar is never chosen for
        // hand-off.
        Files.writeString(shaFile(jar), launcher.sha256(), StandardCharsets.UTF_8);
        // Prune runs after the hash is written, so the new jar and its .sha256 survive while other
        // versions go.
        prune(jar);
        return jar;
    }

    public Process start(Path jar, List<String> args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(LauncherConfig.javaBinary().toString());
        // This property makes the child's Main skip its own hand-off.
        cmd.add("-Dwelrabex.launcher.child=true");
        cmd.add(LauncherConfig.userHomeArg());
        // Pass a manifest override on to the handed-off launcher.
        String manifest = System.getProperty("welrabex.launcher.manifest");
        if (manifest != null) {
            cmd.add("-Dwelrabex.launcher.manifest=" + manifest);
        }
        cmd.add("-jar");
        cmd.add(jar.toString());
        cmd.addAll(args);
        return new ProcessBuilder(cmd)
                .directory(LauncherConfig.HOME.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /**
     * Newest candidate that is newer than this launcher and whose recorded
     * hash matches its bytes.
     */
    Optional<Path> newestVerified() {
        Path best = null;
        // Starting from our own version means only newer jars qualify. Each accepted jar raises
        // the bar, so the unordered directory listing still yields the highest.
        String bestVersion = version;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "launcher-*.jar")) {
            for (Path p : jars) {
                Matcher m = JAR.matcher(p.getFileName().toString());
                if (!m.matches() || !Versions.isNewer(m.group(1), bestVersion)) {
                    continue;
                }
                if (verified(p)) {
                    best = p;
                    bestVersion = m.group(1);
                }
            }
        } catch (IOException e) {
            // An unreadable or missing directory means no hand-off.
            return Optional.empty();
        }
        return Optional.ofNullable(best);
    }

    private static boolean verified(Path jar) {
        try {
            Path sha = shaFile(jar);
            return Files.isRegularFile(sha)
                    && Hashing.sha256(jar).equals(Files.readString(sha, StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return false;
        }
    }

    /** Keep the given jar, its hash file and partial downloads; delete every other launcher file. */
    private void prune(Path keep) {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "launcher-*")) {
            for (Path p : jars) {
                String name = p.getFileName().toString();
                if (!name.equals(keep.getFileName().toString())
                        && !name.equals(shaFile(keep).getFileName().toString())
                        && !name.endsWith(".part")) {
                    Files.deleteIfExists(p);
                }
            }
        } catch (IOException e) {
            Log.warn("Couldn't clean up old launchers: " + e.getMessage());
        }
    }

    private static void delete(Path jar) {
        try {
            Files.deleteIfExists(jar);
            Files.deleteIfExists(shaFile(jar));
        } catch (IOException e) {
            Log.warn("Couldn't delete " + jar + ": " + e.getMessage());
        }
    }

    private static Path shaFile(Path jar) {
        // For example, launcher-1.2.3.jar becomes launcher-1.2.3.jar.sha256.
        return jar.resolveSibling(jar.getFileName() + ".sha256");
    }
}
