/*
 * Static path helpers for the build scripts: single-level listings that wrap IOException in
 * RuntimeException, a post-order recursive directory listing, name and path conversions through
 * java.io.File, and a test of whether an output is at least one second newer than its source.
 */
package ixledex.script.tool;

import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileHelper {

    private static final long UNIX_FILE_TIMESTAMP_GRANULARITY = 1000;
    private static final long NTFS_FILE_TIMESTAMP_GRANULARITY = 1;

    private FileHelper() {
    }

    public static final List<Path> list(Path dir) {
        // Files.list keeps the directory open until its stream closes, which is why it sits in
        // try-with-resources.
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Path> listDirRec(Path dir) {
        List<Path> dirs = new Array<>();
        listDirRec(dirs, dir);
        return dirs;
    }

    /**
     * Adds each subdirectory before its parent and dir itself last, so root/a/b gives root/a/b,
     * root/a, root.
     */
    private static void listDirRec(List<Path> dirs, Path dir) {
        for (Path file : list(dir)) {
            if (Files.isDirectory(file)) {
                listDirRec(dirs, file);
            }
        }
        dirs.add(dir);
    }

    /**
     * Goes one level deep; Files.isDirectory follows symbolic links, so a link to a directory is
     * included.
     */
    public static final List<Path> listDirs(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries
                    .filter(entry -> Files.isDirectory(entry))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static final List<Path> listFiles(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries
                    .filter(entry -> Files.isRegularFile(entry))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static final String name(Path file) {
        return file.toFile().getName();
    }

    public static final String path(Path file) {
        return file.toFile().getPath();
    }

    public static final String absolutePath(Path file) {
        return path(file.toAbsolutePath());
    }

    public static final String FILE_SEPARATOR = File.separator;

    /**
     * @return true if destination is newer than source file
     */
    public static boolean isUpToDate(File source, File dest) {
        if (!dest.exists()) {
            return false;
        }

        final long sourceTime = source.lastModified();
        final long destTime = dest.lastModified();

        final long fileTimestampGranularity = UNIX_FILE_TIMESTAMP_GRANULARITY;

        // Needs dest stamped at least 1000 ms after source: source 10000 with dest 10999 gives
        // false, dest 11000 gives true. A missing source reads as 0, so any existing dest stamped
        // 1000 or later counts as current.
        return (destTime != -1)
                && (destTime >= (sourceTime + fileTimestampGranularity));
    }
}
