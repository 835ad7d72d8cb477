package com.welrabex.launcher;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Launcher entry point.
 */
public final class Main {
    /** The single-instance lock; released by {@link #unlock()}. */
    private static FileLock lock;

    private Main() {}

    public static void main(String[] argv) throws IOException {
        List<String> args = List.of(argv);
        // HOME must exist before the log and the lock file are created under it.
        Files.createDirectories(LauncherConfig.HOME);
        Log.init(LauncherConfig.LOG_DIR);
        Log.info("Welrabex launcher " + LauncherConfig.VERSION + " on Java " + Runtime.version()
                + " (" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ")");

        // Unless we are already the handed-off child, hand off to a newer
        // verified launcher jar if one is on disk and exit.
        if (!Boolean.getBoolean("welrabex.launcher.child")
                && new SelfUpdater(LauncherConfig.LAUNCHER_DIR, LauncherConfig.VERSION).handOff(args)) {
            System.exit(0);
        }

        // The lock is taken after the hand-off check, so a parent that hands off exits without
        // ever holding it and the child can take it.
        if (!lock()) {
            Log.warn("Another launcher is already running");
            JOptionPane.showMessageDialog(null, "The Welrabex launcher is already running.",
                    "Welrabex", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        LauncherFrame frame = new LauncherFrame();
        // Update work runs off the EDT; the same body serves the first run and Retry.
        Runnable start = () -> {
            // UpdateFlow gets unlock so it can release the single-instance lock.
            Thread t = new Thread(new UpdateFlow(frame, args, Main::unlock), "launcher-update");
            t.setDaemon(false); // a running update keeps the JVM alive
            t.start();
        };
        frame.onRetry(start);
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
        // The first run starts from the main thread; Retry calls the same body from the EDT and
        // starts a new thread each time.
        start.run();
    }

    /** An OS-level file lock keeps a second launcher from running. */
    private static boolean lock() {
        try {
            FileChannel channel = FileChannel.open(LauncherConfig.HOME.resolve("launcher.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = channel.tryLock();
            // tryLock gives null when another process already holds the lock.
            return lock != null;
        } catch (IOException e) {
            Log.warn("Couldn't take the launcher lock: " + e.getMessage());
            return true; // a lock failure doesn't stop the launcher
        }
    }

    private static void unlock() {
        try {
            if (lock != null) {
                lock.release();
                lock.channel().close();
            }
        } catch (IOException ignored) {}
    }
}
