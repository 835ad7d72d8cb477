package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmArgsTest {
    @TempDir Path dir;

    @Test
    void laterSourcesReplaceEarlierOnesWithinTheAllowList() throws Exception {
        Path file = Files.writeString(dir.resolve("jvm-args.txt"),
                "# -Xss1m\n-Xmx256m\n-Xss8m\n-Dfoo=bar\n-javaagent:evil.jar\n");

        List<String> args = JvmArgs.build(List.of("-Xss4m", "-XX:+UseZGC", "-Xmx99g"), file, "1.2.3");

        assertEquals(List.of("-Xms256m", "-Dsun.java2d.dpiaware=true", "-XX:+DisableAttachMechanism",
                "-XX:+UseZGC", "-Xmx256m", "-Xss8m",
                "-Drunelite.launcher.version=1.2.3", "-Dwelrabex.launcher.version=1.2.3"), args);
    }
}
