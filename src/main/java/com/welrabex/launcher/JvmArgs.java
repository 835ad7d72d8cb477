package com.welrabex.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembles the JVM arguments the client will run with.
 *
 * Later sources override earlier ones, one value per flag.
 */
public final class JvmArgs {
    /** Baseline arguments; the manifest and the user's file may override them. */
    static final List<String> DEFAULTS = List.of(
            "-Xmx2g",
            "-Xms512m",
            // A larger thread stack for deep recursion.
            "-Xss2m",
            // Crisper text on scaled Windows displays; harmless elsewhere.
            "-Dsun.java2d.dpiaware=true",
            // Keeps other processes from attaching to this JVM.
            "-XX:+DisableAttachMechanism"
    );

    /**
     * The unit is optional and its absence means bytes: -Xmx2g is 2 << 30, -Xmx2147483648 the
     * same.
     */
    private static final Pattern MEMORY = Pattern.compile("-Xm([xs])(\\d+)([kKmMgG]?)");
    private static final Pattern STACK = Pattern.compile("-Xss(\\d+)([kKmM])");
    private static final Pattern FLAG = Pattern.compile(
            "-XX:[+-](DisableAttachMechanism|UseStringDeduplication|UseG1GC|UseZGC"
            + "|UseParallelGC|UnlockExperimentalVMOptions)");
    /** Only these number options, with a small non-negative value. */
    private static final Pattern NUMBER_OPTION = Pattern.compile(
            "-XX:(AutoBoxCacheMax|CompileThreshold)=(\\d{1,7})");
    private static final Pattern BOOLEAN_PROPERTY = Pattern.compile(
            "-D(sun\\.java2d\\.(dpiaware|opengl|d3d|noddraw)|jna\\.nosys"
            + "|java\\.net\\.preferIPv4Stack|runelite\\.launcher\\.nojvm)=(true|false)");
    private static final Pattern UI_SCALE = Pattern.compile(
            "-Dsun\\.java2d\\.uiScale=(\\d+(\\.\\d+)?)");
    private static final int MAX_LINES = 64;

    private JvmArgs() {}

    /**
     * @param manifestArgs      arguments from the manifest.
     * @param customFile        the user's file of extra arguments; missing is fine.
     * @param launcherVersion   passed to the client as system properties.
     */
    public static List<String> build(List<String> manifestArgs, Path customFile, String launcherVersion) {
        // Insertion order becomes the command-line order, with each flag at the position of its
        // last setter.
        Map<String, String> merged = new LinkedHashMap<>(); // keyed by flag, so a later source replaces an earlier one
        addAll(merged, DEFAULTS, "defaults");
        addAll(merged, manifestArgs, "manifest");
        // customFile must not be null even when the file doesn't exist.
        addAll(merged, readCustom(customFile), customFile.getFileName().toString());
        clampInitialHeap(merged);

        List<String> out = new ArrayList<>(merged.values());
        // Added after filtering because the allowlist would reject these properties from any
        // source.
        out.add("-Drunelite.launcher.version=" + launcherVersion);
        out.add("-Dwelrabex.launcher.version=" + launcherVersion);
        return out;
    }

    /**
     * Whether {@code arg} from any source is allowed through. Only arguments matching one of the patterns
     * above, within their bounds, pass; everything else is rejected.
     */
    static boolean allowed(String arg) {
        Matcher m = MEMORY.matcher(arg);
        if (m.matches()) {
            long bytes = bytes(m.group(2), m.group(3));
            // Heap sizes must lie between 128 MiB and 8 GiB, so -Xmx64m is dropped.
            return bytes >= 128L << 20 && bytes <= 8L << 30;
        }
        m = STACK.matcher(arg);
        if (m.matches()) {
            long bytes = bytes(m.group(1), m.group(2));
            // Between 256 KiB and 64 MiB; STACK requires a k or m suffix, so bare bytes or g are
            // never accepted.
            return bytes >= 256L << 10 && bytes <= 64L << 20;
        }
        m = UI_SCALE.matcher(arg);
        if (m.matches()) {
            double scale = Double.parseDouble(m.group(1));
            return scale >= 0.5 && scale <= 4.0;
        }
        return FLAG.matcher(arg).matches()
                || NUMBER_OPTION.matcher(arg).matches()
                || BOOLEAN_PROPERTY.matcher(arg).matches();
    }

    /** The part of {@code arg} that both sides of an override name. */
    static String key(String arg) {
        if (arg.startsWith("-Xmx") || arg.startsWith("-Xms") || arg.startsWith("-Xss")) {
            // -Xmx and -Xms share the MEMORY pattern but keep separate slots.
            return arg.substring(0, 4); // -Xmx, -Xms and -Xss are each a single slot
        }
        if (arg.startsWith("-XX:")) {
            // -XX:+UseG1GC and -XX:-UseG1GC both key to -XX:UseG1GC; -XX:CompileThreshold=1000
            // keys to -XX:CompileThreshold.
            String name = arg.substring(4).replaceFirst("^[+-]", ""); // +Flag and -Flag set the same flag
            int eq = name.indexOf('=');
            return "-XX:" + (eq < 0 ? name : name.substring(0, eq));
        }
        int eq = arg.indexOf('=');
        return eq < 0 ? arg : arg.substring(0, eq);                   // -Dname=... keys on the name
    }

    private static void addAll(Map<String, String> merged, List<String> args, String source) {
        for (String raw : args) {
            String arg = raw.trim();
            if (arg.isEmpty()) {
                continue;
            }
            if (!allowed(arg)) {
                Log.warn("Ignoring JVM argument from " + source + " (not allowed): " + arg);
                continue;
            }
            // A plain put on an existing key keeps its old position, hence the remove first.
            merged.remove(key(arg)); // re-insert so this source's value ends up last
            merged.put(key(arg), arg);
        }
    }

    private static List<String> readCustom(Path file) {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        try {
            // A hostile or accidental file must not cost real memory before it is read.
            if (Files.size(file) > 16 * 1024) {
                Log.warn(file + " is too large; ignoring it");
                return List.of();
            }
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(l -> l.startsWith("-"))      // `#` comments and blanks drop out here
                    .limit(MAX_LINES)
                    .toList();
        } catch (IOException e) {
            Log.warn("Couldn't read " + file + ": " + e.getMessage());
            return List.of();
        }
    }

    /** The JVM refuses to start when Xms exceeds Xmx, and a small Xmx override would otherwise do exactly that. */
    private static void clampInitialHeap(Map<String, String> merged) {
        // An absent flag maps to "", which never matches, so clamping happens only when both are
        // set.
        Matcher max = MEMORY.matcher(merged.getOrDefault("-Xmx", ""));
        Matcher init = MEMORY.matcher(merged.getOrDefault("-Xms", ""));
        if (max.matches() && init.matches()) {
            long xmx = bytes(max.group(2), max.group(3));
            long xms = bytes(init.group(2), init.group(3));
            if (xms > xmx) {
                // Xms takes Xmx's own text: a manifest -Xmx256m over the default -Xms512m yields
                // -Xms256m.
                merged.put("-Xms", "-Xms" + max.group(2) + max.group(3));
            }
        }
    }

    private static long bytes(String number, String unit) {
        // More than 12 digits parse as 999999999999, which with no unit, k or m lies above every
        // upper bound.
        long n = Long.parseLong(number.length() > 12 ? "999999999999" : number); // caps long digit runs so parsing can't fail
        return switch (unit.toLowerCase()) {
            case "k" -> n << 10;
            case "m" -> n << 20;
            case "g" -> n << 30;
            default -> n;
        };
    }
}
