/*
 * Builds the Raspberry Pi native jars. It wipes the same shared output directories as BassExport,
 * copies the loader and NativeBass libraries into lib/rpi, and jars that folder twice for Java Web
 * Start. Running it after BassExport removes that job's output, because clean targets the same
 * bassDistribOutDir and distribDir.
 */
package ixledex.script.bass;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import java.nio.file.Path;
import java.util.List;

public class BassExportRpi extends Bass {

    public static void main(final String[] args) {
        new BassExportRpi().run();
    }

    /** --- lib dir raspberry --- */
    private static Path rpiLibLoaderBuildDir = DeployConf.DEV_MULTIPLATFORM_DIR.resolve("libloader/rpi/lib");
    private static Path rpiBuildDir = DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/rpi/lib");

    private static final String nativesRpi = "NativeBass-rpi.jar";
    private static final String nativesLibLoader = "LibLoader-rpi.jar";

    private final CommandTools tools = new CommandTools();

    @Override
    public void run() {
        clean();
        makeDistrib();
    }

    private final void clean() {
        Tools.rmDirRec(Tools.mkDir(bassDistribOutDir));
        Tools.delete(bassDistribOutDir.resolveSibling(FileHelper.name(bassDistribOutDir) + ".7z"));
        Tools.mkDir(bassDistribOutDir);

        Tools.rmDirRec(Tools.mkDir(distribDir));
        Tools.delete(distribDir.resolveSibling(FileHelper.name(distribDir) + ".7z"));
        Tools.mkDir(distribDir);
    }

    private final void makeDistrib() {
        // The first jar is made while lib/rpi, emptied by clean, holds only libLibLoader.so, so
        // LibLoader-rpi.jar contains just the loader. NativeBass-rpi.jar is made after
        // libNativeBass.so is added and therefore holds both files.
        Tools.copy(Tools.mkDir(distribDir.resolve("lib/rpi")), rpiLibLoaderBuildDir.resolve("libLibLoader.so"));
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve("LibLoader-rpi.jar"), Tools.mkDir(distribDir.resolve("lib/rpi")));
        Tools.copy(Tools.mkDir(distribDir.resolve("lib/rpi")), rpiBuildDir.resolve("libNativeBass.so"));
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve("NativeBass-rpi.jar"), Tools.mkDir(distribDir.resolve("lib/rpi")));
    }

    private final void bundle(final Path jarOut, final Path dir) {
        final List<Path> list = FileHelper.list(dir);
        final String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = FileHelper.name(list.get(i));
        }
        tools.jar(jarOut, dir, names);
    }

}
