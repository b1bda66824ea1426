/*
 * Builds a zip archive of an application. Inside a temporary directory it makes a folder named
 * after the archive, copies the given files into it and can add a bundled JRE under jre. It then
 * zips that folder and moves the zip to the destination directory. Jre chooses, through its
 * suffix, which platform JRE directory is copied.
 */
package ixledex.script;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.nio.file.Path;

public class AppPackager {

    private final Path dst;
    private final String archiveName;
    private final boolean containingFolder;
    private final Jre jre;
    private final Array<Path> files;

    public Path run() {
        final CommandTools commandTools = new CommandTools();

        Tools.useTmpDir("app-package-" + archiveName, tmpDir -> {
            /** create dir */
            final Path dir = Tools.mkDir(tmpDir.resolve(archiveName));

            /** copy files */
            for (final Path p : files) {
                Tools.copy(dir, p);
            }

            if (jre != null) {
                // Copies the JRE into a jre subfolder, which matches the jre/bin/java path that
                // RunScript writes when bundledJre is set; for WIN64 the source is
                // DeployConf.JRE_DIR/jre8u265-b01-win64.
                Tools.copyDir(Tools.mkDir(dir.resolve("jre")), DeployConf.JRE_DIR.resolve("jre8u265-b01-" + jre.getSuffix()), true);
            }

            /** zip */
            commandTools.compressZip(new Path[]{dir}, containingFolder);

            /** mv to destination */
            Tools.move(dst, tmpDir.resolve(archiveName + ".zip"));
        });

        // The returned path assumes that the move keeps the file name archiveName.zip inside dst.
        return dst.resolve(archiveName + ".zip");
    }

    public AppPackager(final Path dst, final String archiveName, final boolean containingFolder, final Jre jre, final Array<Path> files) {
        this.dst = dst;
        this.archiveName = archiveName;
        this.containingFolder = containingFolder;
        this.jre = jre;
        this.files = files;
    }

    public static enum Jre {
        LINUX64("linux", 64),
        WIN32("win", 32),
        WIN64("win", 64),
        MAC64("mac", 64),;

        private final String os;
        private final int bits;

        /**
         * Joins os and bits with no separator, so LINUX64 gives linux64.
         */
        public String getSuffix() {
            return os + bits;
        }

        private Jre(final String os, final int bits) {
            this.os = os;
            this.bits = bits;
        }

        public String getOs() {
            return os;
        }

        public int getBits() {
            return bits;
        }
    }
}
