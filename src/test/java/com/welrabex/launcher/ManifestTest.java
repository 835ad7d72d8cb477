package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ManifestTest {
    private static final Gson GSON = new Gson();
    private static final String SHA = "a".repeat(64);
    private static final Manifest.Artifact CLIENT =
            new Manifest.Artifact("1.0", "https://games.example/client.jar", SHA, 10);

    private final KeyPair keys = pair();

    @Test
    void signedManifestParses() throws Exception {
        Manifest m = Manifest.parseSigned(sign(manifest(1, CLIENT, null), keys.getPrivate()), keys.getPublic());
        assertEquals(CLIENT, m.client());
    }

    @Test
    void rejectsForgedOrInvalidManifests() throws Exception {
        String good = sign(manifest(1, CLIENT, null), keys.getPrivate());
        String tampered = good.replace("1.0", "6.6");
        List<String> bad = List.of(
                tampered,
                sign(manifest(1, CLIENT, null), pair().getPrivate()),
                sign(manifest(2, CLIENT, null), keys.getPrivate()),
                sign(manifest(1, new Manifest.Artifact("1.0", CLIENT.url(), "xyz", 10), null), keys.getPrivate()),
                sign(manifest(1, new Manifest.Artifact("1.0", CLIENT.url(), SHA, 0), null), keys.getPrivate()),
                sign(manifest(1, new Manifest.Artifact("1.0", "ftp://games.example/c.jar", SHA, 10), null),
                        keys.getPrivate()),
                sign(manifest(1, CLIENT, new Manifest.Classpath("game.Main",
                        List.of(new Manifest.Jar("../evil.jar", CLIENT.url(), SHA, 10)))), keys.getPrivate()));
        for (String body : bad) {
            assertThrows(Manifest.ManifestException.class, () -> Manifest.parseSigned(body, keys.getPublic()), body);
        }
    }

    private static Manifest manifest(int schema, Manifest.Artifact client, Manifest.Classpath classpath) {
        return new Manifest(schema, client, null, null, null, classpath);
    }

    static String sign(Manifest m, PrivateKey key) throws Exception {
        String payload = GSON.toJson(m);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        return GSON.toJson(Map.of("payload", payload,
                "signature", Base64.getEncoder().encodeToString(signer.sign())));
    }

    private static KeyPair pair() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
