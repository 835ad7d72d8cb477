/*
 * Stand-in for the Welrabex game client: says who it is and what it was started with,
 * stays up past the launcher's startup window (ClientLauncher.STARTUP_MILLIS), and exits 0.
 */
import java.lang.management.ManagementFactory;

public final class GameClient {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("Welrabex stand-in client, launcher " + System.getProperty("welrabex.launcher.version")
                + ", JVM arguments " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        Thread.sleep(30_000);
        System.out.println("Welrabex stand-in client exiting");
    }
}
