package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whole flow against the stand-in update server, with the launcher window (under Xvfb). */
class UpdateFlowTest {
    /** The client the server hands out. */
    public static final class Client {
        public static void main(String[] args) {
            System.out.println("client up, launcher " + System.getProperty("welrabex.launcher.version"));
        }
    }

    @TempDir Path served;

    @Test
    void installsAndStartsTheClientThenStartsItOffline() throws Exception {
        writeClientJar(served.resolve("client.jar"));
        Path installed = LauncherConfig.CLIENT_DIR.resolve("installed.json");
        Path output = LauncherConfig.LOG_DIR.resolve("client-output.log");
        Files.deleteIfExists(installed);
        Files.deleteIfExists(output);

        Process server = new ProcessBuilder(LauncherConfig.javaBinary().toString(), "stubs/UpdateServer.java", "0",
                served.toString()).redirectErrorStream(true).start();
        try {
            String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertNotNull(ready, "the stand-in update server didn't start");
            System.setProperty("welrabex.launcher.manifest", ready.substring(ready.lastIndexOf(' ') + 1));
            new UpdateFlow(new LauncherFrame(), List.of(), () -> {}).run();
        } finally {
            server.destroy();
            server.waitFor();
        }
        assertTrue(Files.exists(installed));
        assertEquals("client up, launcher " + LauncherConfig.VERSION, Files.readString(output).trim());

        Files.delete(output);
        new UpdateFlow(new LauncherFrame(), List.of(), () -> {}).run(); // the server is gone
        assertEquals("client up, launcher " + LauncherConfig.VERSION, Files.readString(output).trim());
    }

    private static void writeClientJar(Path jar) throws Exception {
        java.util.jar.Manifest manifest = new java.util.jar.Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Client.class.getName());
        String entry = Client.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             InputStream in = Client.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
    }
}
