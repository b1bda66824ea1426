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
        // A failure to delete one directory does not stop the remaining deletions; all failures,
        // including an unreadable packageDir, are reported together once the loop ends.
        RuntimeException failure = null;
        try {
            for (Path dir : FileHelper.listDirs(packageDir)) {
                final String dirName = FileHelper.name(dir);
                // An empty prefix set deletes nothing.
                boolean delete = prefix.stream().anyMatch(dirName::startsWith);
                if (delete) {
                    try {
                        Tools.rmDirRec(dir);
                    } catch (Throwable t) {
                        if (failure == null) {
                            failure = new RuntimeException("Cleanup of " + packageDir + " failed");
                        }
                        failure.addSuppressed(t);
                    }
                }
            }
        } catch (Throwable t) {
            if (failure == null) {
                failure = new RuntimeException("Cleanup of " + packageDir + " failed");
            }
            failure.addSuppressed(t);
        }
        if (failure != null) {
            throw failure;
        }
    }

    public DeployCleaner(Path packageDir, Set<String> prefix) {
        this.packageDir = packageDir;
        this.prefix = prefix;
    }
}
