/*
 * Assembles the NativeBass release. It wipes the two output directories and copies the bass
 * package unchanged. It then gathers examples, javadoc, Java sources, per-platform C sources,
 * license files and native libraries into the NativeBass distribution, and jars each platform's
 * native folder for Java Web Start. Last, it compresses both output directories with 7z; run fixes
 * this order, and each step relies on the folders the previous steps filled.
 */
package ixledex.script.bass;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import java.nio.file.Path;
import java.util.List;

public class BassExport extends Bass {

    public static void main(String[] args) {
        new BassExport().run();
    }

    private final CommandTools commandTools = new CommandTools();

    /**
     * File names of the main jar, from which license files are extracted, and of the per-platform
     * native jars written to jws.
     */
    private static final String nativeBassJar = "NativeBass.jar";
    private static final String nativesWin32 = "NativeBass-win32.jar";
    private static final String nativesWin64 = "NativeBass-win64.jar";
    private static final String nativesLinux32 = "NativeBass-linux32.jar";
    private static final String nativesLinux64 = "NativeBass-linux64.jar";
    private static final String nativesMac = "NativeBass-mac.jar";

    @Override
    public void run() {
        clean();
        makeBassDistrib();
        makeDistrib();
        makeDistribZip();
    }

    private final void clean() {
        Tools.rmDirRec(Tools.mkDir(bassDistribOutDir));
        Tools.delete(bassDistribOutDir.resolveSibling(FileHelper.name(bassDistribOutDir) + ".7z"));
        Tools.mkDir(bassDistribOutDir);

        Tools.rmDirRec(Tools.mkDir(distribDir));
        Tools.delete(distribDir.resolveSibling(FileHelper.name(distribDir) + ".7z"));
        Tools.mkDir(distribDir);
    }

    private final void makeBassDistrib() {
        /** copy Bass Package */
        Tools.copyDir(bassDistribOutDir, bassDistribInDir, true);
    }

    private final void makeDistrib() {
        /** copy examples & javadoc & src */
        Tools.copyDir(Tools.mkDir(distribDir.resolve("examples")), Tools.mkDir(releaseDir.resolve("examples")), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("javadoc")), Tools.mkDir(releaseDir.resolve("javadoc")), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/examples")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass-examples/src"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/java")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass/src"), true);
        // The headers, src-gen and src folders of the Windows C++ project are merged into one
        // src/c-win folder; the Mac and Linux copies below merge src and src-gen the same way.
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-win")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass-c++/headers"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-win")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass-c++/src-gen"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-win")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass-c++/src"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-win/lib32")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass-c++/lib32"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-win/lib64")), DeployConf.DEV_DIR.resolve("native/bass/NativeBass-c++/lib64"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-mac")), DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/mac/NativeBass-xcode/src"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-mac")), DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/mac/NativeBass-xcode/src-gen"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-linux32")), DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux/build/src"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-linux32")), DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux/build/src-gen"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-linux64")), DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux64/build/src"), true);
        Tools.copyDir(Tools.mkDir(distribDir.resolve("src/c-linux64")), DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux64/build/src-gen"), true);

        /** from java */
        final String[] licenses = new String[]{
            "LICENSE-applet-launcher.txt",
            "LICENSE-LibLoader.txt",
            "LICENSE-NativeBass.txt",
            "README-LibLoader.txt",
            "README-NativeBass.txt"
        };
        // The same license and readme files are taken out of NativeBass.jar and placed in the
        // distribution root, in jws and in lib.
        Tools.extract(Tools.mkDir(distribDir), releaseDir.resolve("lib/" + nativeBassJar), licenses);
        Tools.extract(Tools.mkDir(distribDir.resolve("jws")), releaseDir.resolve("lib/" + nativeBassJar), licenses);
        Tools.extract(Tools.mkDir(distribDir.resolve("lib")), releaseDir.resolve("lib/" + nativeBassJar), licenses);
        // Copies the built jars and native folders from release/NativeBass/lib; in this method,
        // lib/win32 and lib/win64 receive files only from this copy.
        Tools.copyDir(Tools.mkDir(distribDir.resolve("lib")), Tools.mkDir(releaseDir.resolve("lib")), true);

        /** *.dylib & libNativeBass.jnilib */
        Tools.copy(Tools.mkDir(distribDir.resolve("lib/mac")), macBuildDir.resolve("libNativeBass.jnilib"));
        // Copies every file matching the dylib pattern from the Mac bass library folder into
        // lib/mac, next to the JNI library.
        Tools.copyRegex(Tools.mkDir(distribDir.resolve("lib/mac")), macDylibBuildDir.resolve("(.*).dylib"), -1);

        Tools.copy(Tools.mkDir(distribDir.resolve("lib/linux32")), linuxLibLoaderBuildDir.resolve("libLibLoader.so"));
        Tools.copy(Tools.mkDir(distribDir.resolve("lib/linux32")), linuxBuildDir.resolve("libNativeBass.so"));

        Tools.copy(Tools.mkDir(distribDir.resolve("lib/linux64")), linux64LibLoaderBuildDir.resolve("libLibLoader64.so"));
        Tools.copy(Tools.mkDir(distribDir.resolve("lib/linux64")), linux64BuildDir.resolve("libNativeBass64.so"));

        /** copy and repack native for java webstart */
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve(nativesWin32), Tools.mkDir(distribDir.resolve("lib/win32")));
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve(nativesWin64), Tools.mkDir(distribDir.resolve("lib/win64")));
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve(nativesLinux32), Tools.mkDir(distribDir.resolve("lib/linux32")));
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve(nativesLinux64), Tools.mkDir(distribDir.resolve("lib/linux64")));
        bundle(Tools.mkDir(distribDir.resolve("jws")).resolve(nativesMac), Tools.mkDir(distribDir.resolve("lib/mac")));

    }

    private final void makeDistribZip() {
        // Both finished directories are passed to 7z in a single call.
        commandTools.compress7z(new Path[]{distribDir, bassDistribOutDir}, true);
    }

    /**
     * Lists the entries of dir and passes only their file names, together with dir, to
     * CommandTools.jar; an empty folder gives an empty name array.
     */
    private final void bundle(final Path jarOut, final Path dir) {
        final List<Path> list = FileHelper.list(dir);
        final String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = FileHelper.name(list.get(i));
        }
        commandTools.jar(jarOut, dir, names);
    }

}
