package ixledex.script.tool;

import java.nio.file.Path;
import java.util.Set;

/**
 * Removes the package subdirectories whose names start with one of the given prefixes.
 */
public final class DeployCleaner implements Runnable {

    private final Path packageDir;
    private final Set<String> prefix;

    @Override
    public void run() {
        // Any failure, including an unreadable packageDir, is swallowed and silently stops the
        // remaining deletions.
        try {
            for (Path dir : FileHelper.listDirs(packageDir)) {
                final String dirName = FileHelper.name(dir);
                // An empty prefix set deletes nothing.
                boolean delete = prefix.stream().anyMatch(dirName::startsWith);
                if (delete) {
                    Tools.rmDirRec(dir);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public DeployCleaner(Path packageDir, Set<String> prefix) {
        this.packageDir = packageDir;
        this.prefix = prefix;
    }
}
