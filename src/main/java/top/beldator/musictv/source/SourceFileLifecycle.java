/*
 * Saves script text to files named by the lowercase hex SHA-256 of its UTF-8 bytes plus ".js", and
 * keeps that directory tidy. persist stages each write in a ".pending" file that is synced to
 * storage and then renamed onto the target, reusing a target whose contents still hash to its
 * name. reconcile deletes staging files and anything not in a retained set, matching entries by
 * canonical path. clear and delete remove trees recursively. read decodes as UTF-8, the same
 * encoding that persist and sha256 use.
 */
package top.beldator.musictv.source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SourceFileLifecycle {
    private static final String PENDING_SUFFIX = ".pending";
    private static final String SCRIPT_SUFFIX = ".js";

    private SourceFileLifecycle() {
    }

    /**
     * Synchronized on the class, so two threads saving the same content never write one pending
     * file at once; identical text always maps to the same target name.
     */
    static synchronized File persist(File directory, String content) throws Exception {
        ensureDirectory(directory);
        String digest = sha256(content);
        File target = new File(directory, digest + SCRIPT_SUFFIX);
        // Re-hashing the stored bytes catches a file that has the right name but truncated or
        // altered contents; such a file falls through and is rewritten.
        if (target.isFile() && digest.equals(sha256(read(target)))) {
            return target;
        }
        // Write to a pending file first, then move it over the target.
        File pending = new File(directory, digest + PENDING_SUFFIX);
        // Clears a leftover staging entry, including a directory of that name, which
        // FileOutputStream could not open.
        delete(pending);
        try (FileOutputStream output = new FileOutputStream(pending)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            // Flushes the bytes to the device before the rename makes them visible under the final
            // name.
            output.getFD().sync();
        }
        // renameTo can fail onto an existing file on some platforms, so the stale target is
        // removed first.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("无法替换损坏的音源脚本");
        }
        if (!pending.renameTo(target)) {
            throw new IllegalStateException("无法保存音源脚本");
        }
        return target;
    }

    static void reconcile(File directory, Set<File> retainedFiles) {
        File[] children = directory.listFiles();
        // listFiles returns null when the directory is missing or not a directory; nothing is
        // pruned then.
        if (children == null) return;
        Set<String> retainedPaths = new HashSet<>();
        for (File retained : retainedFiles) retainedPaths.add(canonicalPath(retained));
        for (File child : children) {
            // Staging files are deleted even if they appear in the retained set.
            if (child.getName().endsWith(PENDING_SUFFIX)
                    || !retainedPaths.contains(canonicalPath(child))) {
                delete(child);
            }
        }
    }

    static void clear(File directory) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) delete(child);
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; failures are ignored.
     */
    static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        if (file.exists()) file.delete();
    }

    static String read(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static boolean sameFile(File first, File second) {
        return canonicalPath(first).equals(canonicalPath(second));
    }

    static String sha256(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    content.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            // %x on a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes "0a",
            // giving 64 characters for 32 bytes.
            for (byte value : digest) result.append(String.format(Locale.US, "%02x", value));
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("无法计算音源摘要", exception);
        }
    }

    private static void ensureDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建音源目录");
        }
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException exception) {
            // Falls back to the absolute path, so comparisons still work but may not match two
            // paths that resolve to one file.
            return file.getAbsolutePath();
        }
    }
}
