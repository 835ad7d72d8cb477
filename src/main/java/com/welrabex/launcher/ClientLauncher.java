package com.welrabex.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Runs the downloaded client in its own JVM. */
public final class ClientLauncher {
    /**
     * Upper bound on how long launch() blocks; a client still alive after this is left running on
     * its own.
     */
    static final long STARTUP_MILLIS = 15000;

    public interface Listener {
        /** Called once the client has written output or has been running for a few seconds. */
        void started();
    }

    /** What to run, whichever form it came in. */
    public sealed interface Target {
        /** A single fat jar, run with -jar. */
        record Jar(Path jar) implements Target {}
        /** A main class run on a -cp of separate jars. */
        record Classpath(String mainClass, List<Path> jars) implements Target {}
    }

    public sealed interface Result {
        record Running() implements Result {}
        record Failed(int exitCode, String output) implements Result {}
    }

    private ClientLauncher() {}

    /** Starts the client and returns once it exits or has been up for {@link #STARTUP_MILLIS} ms. */
    public static Result launch(Target target, List<String> jvmArgs, Listener listener)
            throws IOException, InterruptedException {
        Path log = LauncherConfig.LOG_DIR.resolve("client-output.log");
        Files.createDirectories(log.getParent());

        List<String> cmd = new ArrayList<>();
        cmd.add(LauncherConfig.javaBinary().toString());
        cmd.addAll(jvmArgs);
        cmd.add(LauncherConfig.userHomeArg());
        String what;
        // Target is sealed with two records, so anything not Classpath reaches the else branch as
        // a Jar and the cast there cannot fail.
        if (target instanceof Target.Classpath c) {
            cmd.add("-cp");
            cmd.add(c.jars().stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)));
            cmd.add(c.mainClass());
            what = c.mainClass() + " (" + c.jars().size() + " jars)";
        } else {
            Path jar = ((Target.Jar) target).jar();
            cmd.add("-jar");
            cmd.add(jar.toString());
            what = jar.toString();
        }
        Log.info("Starting client " + what + " with " + String.join(" ", jvmArgs));

        // stderr is merged into stdout and both go to the log, so tail() on a failure shows error
        // output too; writing to a file truncates it, so the log holds only this launch.
        Process p = new ProcessBuilder(cmd)
                .directory(LauncherConfig.HOME.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();

        long start = System.currentTimeMillis();
        boolean announced = false;
        // Polling in 250 ms steps means started() fires within about a quarter second of the first
        // output.
        while (System.currentTimeMillis() - start < STARTUP_MILLIS) {
            if (p.waitFor(250, TimeUnit.MILLISECONDS)) {
                int code = p.exitValue();
                // A clean exit during startup counts as Running; only a non-zero code is a
                // failure.
                if (code == 0) {
                    Log.info("Client exited normally during startup");
                    return new Result.Running();
                }
                Log.warn("Client exited during startup with code " + code);
                return new Result.Failed(code, tail(log, 40));
            }
            // Tell the listener as soon as the client writes output or has been up for four seconds.
            if (!announced && (Files.size(log) > 0 || System.currentTimeMillis() - start > 4000)) {
                announced = true;
                // announced keeps started() to at most one call; a client that exits first may
                // never trigger it.
                listener.started();
            }
        }
        // Alive for the whole startup period; from here on it runs on its own.
        Log.info("Client is running (pid " + p.pid() + ")");
        return new Result.Running();
    }

    static String tail(Path file, int lines) {
        try {
            List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
            return String.join("\n", all.subList(Math.max(0, all.size() - lines), all.size()));
        } catch (IOException e) {
            return "(couldn't read " + file + ")";
        }
    }
}
