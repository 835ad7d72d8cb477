package com.welrabex.launcher;

import java.net.URI;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Where the launcher keeps its files, where it looks for updates, and the
 * key a manifest must be signed with.
 */
public final class LauncherConfig {
    /** A plain x.y.z: launcher jars are named and compared by it. */
    public static final String VERSION = "1.0.0";

    public static final Path HOME = Path.of(System.getProperty("user.home"), ".welrabex");
    public static final Path LOG_DIR = HOME.resolve("logs");
    public static final Path LAUNCHER_DIR = HOME.resolve("launcher");
    public static final Path CLIENT_DIR = HOME.resolve("client");
    /** The user's own JVM arguments, one a line. */
    public static final Path JVM_ARGS_FILE = HOME.resolve("jvm-args.txt");

    /** Replaced by the system property {@code welrabex.launcher.manifest}. */
    private static final String MANIFEST_URL = "https://games.example/launcher/manifest.json";
    /** Ed25519, X.509-encoded; the update server signs manifests with its private half. */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAWS8UVgzFLk2R0IiUEkhqNsooWXtrHJUPyMxet7rvTTk=";

    private LauncherConfig() {}

    public static URI manifestUri() {
        return checkedUri(System.getProperty("welrabex.launcher.manifest", MANIFEST_URL));
    }

    public static PublicKey publicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
    }

    /** Only https, or plain http to this machine (where a stand-in update server runs). */
    public static URI checkedUri(String url) {
        if (url == null) {
            throw new IllegalArgumentException("No URL");
        }
        URI uri = URI.create(url);
        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("No host in " + url);
        }
        boolean loopback = host.equals("localhost") || host.equals("[::1]") || host.matches("127(\\.\\d{1,3}){3}");
        if ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()) && loopback) {
            return uri;
        }
        throw new IllegalArgumentException("Not an https URL: " + url);
    }

    public static String userAgent() {
        return "WelrabexLauncher/" + VERSION;
    }

    public static Path javaBinary() {
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        return Path.of(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java");
    }

    /** The client and a handed-off launcher share this launcher's HOME. */
    public static String userHomeArg() {
        return "-Duser.home=" + System.getProperty("user.home");
    }
}
