package com.welrabex.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The cache of client jars and what the launcher last installed.
 *
 * The cache is an optimisation: every file it trusts is checked against the sha256 in
 * {@code installed.json}, and anything that doesn't match is downloaded again.
 */
public final class ClientStore {
    private static final Gson GSON = new Gson();

    /** @param previous the jar the last update moved on from, kept until the next update. */
    private record Installed(String file, String sha256, String version, String previous,
                             String mainClass, List<Entry> classpath) {}
    private record Entry(String file, String sha256) {}

    private final Path dir;
    private final Path lib;

    public ClientStore(Path dir) {
        this.dir = dir;
        this.lib = dir.resolve("lib");
    }

    /** Where the fat jar for this client lives, named by the start of its sha256. */
    public Path pathFor(Manifest.Artifact client) {
        // Names carry the first 12 hex chars of the sha256, so different content never overwrites
        // an older jar in place.
        return dir.resolve("welrabex-client-" + client.sha256().substring(0, 12) + ".jar");
    }

    /** Returns the cached fat jar if it verifies against the manifest. */
    public Optional<Path> find(Manifest.Artifact client) {
        Path jar = pathFor(client);
        return intact(jar, client.sha256()) ? Optional.of(jar) : Optional.empty();
    }

    /** Records this fat jar as the installed client. */
    public void markInstalled(Manifest.Artifact client, Path jar) throws IOException {
        Installed old = readInstalled();
        // The jar being replaced is kept until the next update.
        String previous = old != null && old.file() != null && !jar.getFileName().toString().equals(old.file())
                ? old.file() : (old != null ? old.previous() : null);
        Installed now = new Installed(jar.getFileName().toString(), client.sha256(), client.version(), previous,
                null, null);
        write(now);
        // Set.of rejects null, so a missing previous goes in as the string "null", which matches
        // no jar.
        pruneFatJars(Set.of(now.file(), String.valueOf(now.previous())));
    }

    /** Where one jar of the classpath client lives, by the sha that makes it unique. */
    public Path pathFor(Manifest.Jar jar) {
        return lib.resolve(jar.sha256().substring(0, 12) + "-" + jar.name());
    }

    /** The jars in the manifest that aren't already on disk with the right hash. */
    public List<Manifest.Jar> missing(Manifest.Classpath classpath) {
        List<Manifest.Jar> missing = new ArrayList<>();
        for (Manifest.Jar jar : classpath.jars()) {
            if (!intact(pathFor(jar), jar.sha256())) {
                missing.add(jar);
            }
        }
        return missing;
    }

    /** Records this classpath as the installed client. */
    public ClientLauncher.Target markInstalled(Manifest.Classpath classpath, String version) throws IOException {
        List<Entry> entries = new ArrayList<>();
        List<Path> paths = new ArrayList<>();
        for (Manifest.Jar jar : classpath.jars()) {
            Path p = pathFor(jar);
            entries.add(new Entry(p.getFileName().toString(), jar.sha256()));
            paths.add(p);
        }
        // File, sha256 and previous are null here, so installed() takes the classpath branch and
        // the next fat-jar install records no previous.
        write(new Installed(null, null, version, null, classpath.mainClass(), entries));
        // Anything no longer referenced is only ever taking up disk.
        Set<String> keep = new HashSet<>();
        entries.forEach(e -> keep.add(e.file()));
        // Only *.jar files in lib are considered; anything else there is left alone.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(lib, "*.jar")) {
            for (Path p : jars) {
                if (!keep.contains(p.getFileName().toString())) {
                    delete(p);
                }
            }
        } catch (IOException e) {
            Log.warn("Couldn't clean up old client jars: " + e.getMessage());
        }
        // No fat jar is needed once a classpath is installed.
        pruneFatJars(Set.of());
        return new ClientLauncher.Target.Classpath(classpath.mainClass(), paths);
    }

    public Optional<ClientLauncher.Target> installed() {
        Installed i = readInstalled();
        if (i == null) {
            return Optional.empty();
        }
        // Both fields must be present for a classpath; otherwise the record is read as a fat jar,
        // and a null file then fails safeName.
        if (i.classpath() != null && i.mainClass() != null) {
            List<Path> paths = new ArrayList<>();
            for (Entry e : i.classpath()) {
                // A jar gone bad makes the whole classpath stale: better to fetch afresh than to
                // run a client with a library missing.
                if (!safeName(e.file()) || !intact(lib.resolve(e.file()), e.sha256())) {
                    return Optional.empty();
                }
                paths.add(lib.resolve(e.file()));
            }
            return Optional.of(new ClientLauncher.Target.Classpath(i.mainClass(), paths));
        }
        if (!safeName(i.file())) {
            return Optional.empty();
        }
        Path jar = dir.resolve(i.file());
        // Every call rehashes the jar, so a file altered on disk is caught before launch.
        return intact(jar, i.sha256()) ? Optional.of(new ClientLauncher.Target.Jar(jar)) : Optional.empty();
    }

    private void write(Installed installed) throws IOException {
        Files.createDirectories(dir);
        // Write-then-rename, so a reader only ever finds the old file or the new one, never a mix.
        Path tmp = dir.resolve("installed.json.tmp");
        Files.writeString(tmp, GSON.toJson(installed), StandardCharsets.UTF_8);
        Files.move(tmp, dir.resolve("installed.json"), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** Drops fat jars whose names are not in {@code keep}. */
    private void pruneFatJars(Set<String> keep) {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "welrabex-client-*.jar")) {
            for (Path p : jars) {
                if (!keep.contains(p.getFileName().toString())) {
                    delete(p);
                }
            }
        } catch (IOException e) {
            Log.warn("Couldn't clean up old clients: " + e.getMessage());
        }
    }

    private static void delete(Path p) {
        try {
            Files.delete(p);
            Log.info("Removed old client file " + p.getFileName());
        } catch (IOException e) {
            Log.warn("Couldn't remove " + p.getFileName() + ": " + e.getMessage());
        }
    }

    /**
     * Null for a missing or unparsable file; callers treat both as nothing installed.
     */
    private Installed readInstalled() {
        Path f = dir.resolve("installed.json");
        if (!Files.isRegularFile(f)) {
            return null;
        }
        try {
            return GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Installed.class);
        } catch (IOException | JsonParseException e) {
            Log.warn("Ignoring unreadable installed.json: " + e.getMessage());
            return null;
        }
    }

    /** A jar name that can't escape its directory: these come from installed.json and must stay inside it. */
    private static boolean safeName(String name) {
        // Any name containing "..", even inside it like "a..jar", is refused.
        return name != null && !name.isEmpty()
                && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static boolean intact(Path jar, String sha256) {
        // A record without a hash never counts as intact, so that jar is always fetched again.
        if (sha256 == null || !Files.isRegularFile(jar)) {
            return false;
        }
        try {
            boolean ok = Hashing.sha256(jar).equals(sha256);
            if (!ok) {
                Log.warn(jar.getFileName() + " doesn't match its sha256; it will be downloaded again");
            }
            return ok;
        } catch (IOException e) {
            Log.warn("Couldn't read " + jar + ": " + e.getMessage());
            return false;
        }
    }
}
