/*
 * Writes timestamped, levelled log lines to one shared stream, which is stderr until init switches
 * it to launcher.log in the given directory. Both init and write are synchronized on the class, so
 * a line and its stack trace are never interleaved with another thread's output or split by the
 * switch.
 */
package com.welrabex.launcher;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** The launcher log; until {@link #init} is called (as in tests) lines go to stderr. */
public final class Log {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static PrintStream out = System.err;

    private Log() {}

    public static synchronized void init(Path dir) throws IOException {
        Files.createDirectories(dir);
        // Autoflush (the true argument) writes each line out as soon as it is printed, and APPEND
        // keeps the lines from earlier runs.
        out = new PrintStream(Files.newOutputStream(dir.resolve("launcher.log"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND), true, StandardCharsets.UTF_8);
    }

    public static void info(String message) {
        write("INFO", message, null);
    }

    public static void warn(String message) {
        write("WARN", message, null);
    }

    public static void error(String message, Throwable e) {
        write("ERROR", message, e);
    }

    private static synchronized void write(String level, String message, Throwable e) {
        out.println(LocalDateTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName() + "] "
                + message);
        if (e != null) {
            e.printStackTrace(out);
        }
    }
}
