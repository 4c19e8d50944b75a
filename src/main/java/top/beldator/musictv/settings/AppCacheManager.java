/*
 * Sums the byte sizes of all files under the given roots by walking directories recursively.
 */
package top.beldator.musictv.settings;

import java.io.File;

/** Cache size helpers. */
public final class AppCacheManager {

    private AppCacheManager() {}

    public static long measure(File... cacheRoots) {
        if (cacheRoots == null) return 0;
        long total = 0;
        for (File root : cacheRoots) total += measureEntry(root);
        return total;
    }

    private static long measureEntry(File entry) {
        if (entry == null || !entry.exists()) return 0;
        if (entry.isFile()) return entry.length();
        File[] children = entry.listFiles();
        // An unreadable directory, where listFiles gives null, counts as zero; for example, a root
        // holding files of 10 and 20 bytes measures 30.
        if (children == null) return 0;
        long total = 0;
        for (File child : children) total += measureEntry(child);
        return total;
    }
}
