package com.welrabex.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/**
 * The pack manifest. Its payload must carry a valid Ed25519 signature from
 * the given public key before it is deserialised; each artifact is then
 * checked for a version, a SHA-256, a sane size and an acceptable URL (via
 * {@link LauncherConfig#checkedUri}).
 */
public record Manifest(
        int schema,
        Artifact client,
        Artifact launcher,
        /** Extra JVM options; null is treated as empty. */
        List<String> jvmArgs,
        /** Optional message; may be null. */
        String message,
        /** Optional classpath description; may be null. */
        Classpath classpath) {

    public record Artifact(String version, String url, String sha256, long size) {
        void validate(String what) throws ManifestException {
            if (version == null || version.isBlank()) {
                throw new ManifestException(what + " has no version");
            }
            // Only lowercase hex is accepted, so an uppercase hash is rejected.
            if (sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
                throw new ManifestException(what + " has a bad sha256");
            }
            // MAX_SIZE is 1 GiB, 1,073,741,824 bytes.
            if (size <= 0 || size > MAX_SIZE) {
                throw new ManifestException(what + " has a bad size");
            }
            try {
                LauncherConfig.checkedUri(url);
            } catch (RuntimeException e) {
                // Any runtime failure from checkedUri counts as a bad url; its cause is not kept.
                throw new ManifestException(what + " has a bad url");
            }
        }
    }

    /** A main class and the jars to put on the classpath. */
    public record Classpath(String mainClass, List<Jar> jars) {
        void validate() throws ManifestException {
            // A dotted Java identifier such as "com.x.Main": no leading digit and no empty
            // segment.
            if (mainClass == null || !mainClass.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
                throw new ManifestException("classpath has a bad mainClass");
            }
            if (jars == null || jars.isEmpty() || jars.size() > 1000) {
                throw new ManifestException("classpath has no jars");
            }
            for (Jar jar : jars) {
                // One to 200 word characters, dots, plus or minus signs, then .jar. With no path
                // separators allowed, a name can't reach outside its directory.
                if (jar == null || jar.name() == null || !jar.name().matches("[\\w.+-]{1,200}\\.jar")) {
                    throw new ManifestException("classpath has a bad jar name");
                }
                // Reuses Artifact's checks. The jar name fills the version slot and is already
                // checked above, so hash, size and url are what get tested here.
                new Artifact(jar.name(), jar.url(), jar.sha256(), jar.size())
                        .validate("classpath jar " + jar.name());
            }
        }
    }

    public record Jar(String name, String url, String sha256, long size) {
        public Artifact artifact() {
            return new Artifact(name, url, sha256, size);
        }
    }

    private record Signed(String payload, String signature) {}

    public static class ManifestException extends Exception {
        public ManifestException(String message) {
            super(message);
        }

        public ManifestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final int SCHEMA = 1;

    public List<String> jvmArgs() {
        return jvmArgs == null ? List.of() : jvmArgs;
    }

    private static final Gson GSON = new Gson();
    private static final long MAX_SIZE = 1024L * 1024 * 1024;

    /**
     * Parses a signed manifest: {@code {payload, signature}} where payload is
     * the manifest JSON and signature is the base64 Ed25519 signature over the
     * payload's UTF-8 bytes. The signature has to verify before the payload is
     * deserialised.
     */
    public static Manifest parseSigned(String body, PublicKey key) throws ManifestException {
        Signed signed;
        try {
            signed = GSON.fromJson(body, Signed.class);
        } catch (JsonParseException e) {
            throw new ManifestException("The manifest isn't valid JSON", e);
        }
        // Gson gives null for an empty body, which lands here too.
        if (signed == null || signed.payload() == null || signed.signature() == null) {
            throw new ManifestException("The manifest is missing its payload or signature");
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The signature covers the exact payload string, so reformatting or re-encoding it
            // breaks verification.
            verifier.update(signed.payload().getBytes(StandardCharsets.UTF_8));
            // A malformed base64 signature throws IllegalArgumentException, which is reported
            // below as "couldn't be checked".
            if (!verifier.verify(Base64.getDecoder().decode(signed.signature()))) {
                throw new ManifestException("The manifest signature doesn't match");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ManifestException("The manifest signature couldn't be checked", e);
        }
        Manifest m;
        try {
            // The payload is deserialised only after its signature verified.
            m = GSON.fromJson(signed.payload(), Manifest.class);
        } catch (JsonParseException e) {
            throw new ManifestException("The manifest payload isn't valid JSON", e);
        }
        // Also rejects an empty or "null" payload, for which Gson gives null.
        if (m == null || m.schema() != SCHEMA) {
            throw new ManifestException(
                    "Unsupported manifest schema; download the latest launcher from games.example/play");
        }
        if (m.client() == null) {
            throw new ManifestException("The manifest has no client");
        }
        m.client().validate("client");
        if (m.launcher() != null) {
            m.launcher().validate("launcher");
        }
        if (m.classpath() != null) {
            m.classpath().validate();
        }
        return m;
    }
}
