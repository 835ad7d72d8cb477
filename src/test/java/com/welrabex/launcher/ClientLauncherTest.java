package com.welrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientLauncherTest {
    /** A client that dies during startup. */
    public static final class Crash {
        public static void main(String[] args) {
            System.out.println("no graphics device");
            System.exit(3);
        }
    }

    @Test
    void clientThatExitsDuringStartupFailsWithItsOutput() throws Exception {
        ClientLauncher.Target target = new ClientLauncher.Target.Classpath(Crash.class.getName(),
                List.of(Path.of(Crash.class.getProtectionDomain().getCodeSource().getLocation().toURI())));

        ClientLauncher.Result result = ClientLauncher.launch(target, List.of("-Xmx256m"), () -> {});

        assertEquals(new ClientLauncher.Result.Failed(3, "no graphics device"), result);
    }
}
