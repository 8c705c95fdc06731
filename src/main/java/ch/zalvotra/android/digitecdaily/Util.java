/*
 * Prints log lines to standard output and errors to standard error, and reads and writes whole
 * text files as UTF-8. Writing swallows I/O failures, while reading passes them to the caller.
 */
package ch.zalvotra.android.digitecdaily;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Logging and cache-file helpers. Plain Java with no Android call, so that Main runs on a plain JVM.
 */
public class Util {

    /**
     * The message is formatted only when arguments are given, so a lone message may hold '%'.
     */
    public static void log(String fmt, Object... args) {
        System.out.println(args.length > 0 ? String.format(fmt, args) : fmt);
    }

    /**
     * Same formatting rule as log, printed on standard error.
     */
    public static void err(String fmt, Object... args) {
        System.err.println(args.length > 0 ? String.format(fmt, args) : fmt);
    }

    /**
     * Writes the text as UTF-8, replacing the file. A failure is only logged.
     */
    public static void saveStringToFile(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            err("cannot write %s: %s", file, e);
        }
    }

    /**
     * Reads the whole file into memory; a missing or unreadable file throws IOException to the
     * caller instead of being logged.
     */
    public static String loadStringFromCache(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
