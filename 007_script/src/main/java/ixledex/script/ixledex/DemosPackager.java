/*
 * Builds a demos package folder for one version and compresses it to a 7z archive. The constructor
 * resolves and creates the versioned folder. run() then empties it and fills it with the LWJGL 3
 * and json-simple jars. It adds engine jars, licenses and Nifty GUI files taken from the finished
 * IxleDexPackager folder, plus the three demo jars with a launch script for each, and archives the
 * result last.
 */
package ixledex.script.ixledex;

import ixledex.script.RunScript;
import ixledex.script.Version;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

/**
 * Generate the ixledex-demos-[version].7z.
 */
class DemosPackager implements Runnable {

    private final IxleDexPackager packager;
    private final Path ixleDexDir;
    /**
     * Left package-private, unlike the two fields above, so other code in this package can read
     * where the demos folder and its archive live.
     */
    final Path packageDir;
    final Path packageZip;

    /**
     * If getVersion() gives 1.2, the folder is ixledex-demos-1.2/ and the archive
     * ixledex-demos-1.2.7z is placed next to it.
     */
    public DemosPackager(Version version, IxleDexPackager packager, Path ixleDexDir, Path packageDir) {
        this.packager = packager;
        this.ixleDexDir = ixleDexDir;
        String packageDirName = String.format("%s-demos-%s", "ixledex", version.getVersion());
        this.packageDir = Tools.mkDir(packageDir.resolve(packageDirName));
        packageZip = packageDir.resolve(packageDirName + ".7z");
    }

    @Override
    public void run() {
        // importIxleDex reads bin/, license/ and third-party/niftygui from the engine package
        // folder. IxleDexPackager.run() must therefore have completed before this runs.
        preparePackageDir();
        importThirdParties();
        importIxleDex();
        importJar();
        createArchive();
    }

    private final void preparePackageDir() {
        // mkDir runs before the recursive removal so there is a folder to remove even on a first
        // run, and again after it so later copies land in an empty folder holding nothing from an
        // earlier build.
        Tools.rmDirRec(Tools.mkDir(packageDir));
        Tools.mkDir(packageDir);
        Tools.delete(packageZip); // delete zip of last version
    }

    private void importThirdParties() {
        ThirdPartyImporter thirdPartyImporter = new ThirdPartyImporter(ixleDexDir);
        // Only LWJGL 3 and json-simple are imported here. The Nifty GUI jars are copied from the
        // engine package in importIxleDex.
        thirdPartyImporter.importLwjgl3(Tools.mkDir(packageDir.resolve("third-party/lwjgl3")));
        thirdPartyImporter.importJsonSimple(Tools.mkDir(packageDir.resolve("third-party/json-simple")));
    }

    private void importIxleDex() {
        final Path distrib = packager.packageDir;
        Tools.copy(Tools.mkDir(packageDir.resolve("ixledex")), distrib.resolve("bin/ixledex.jar"));
        // Native jars from the engine's bin/native/ land in the same ixledex/ folder as
        // ixledex.jar, flattening bin/ and bin/native/ into one folder.
        Tools.copyRegex(Tools.mkDir(packageDir.resolve("ixledex")), distrib.resolve("bin/native/ixledex-native-(.*).jar"), 5);
        Tools.copyDir(Tools.mkDir(packageDir.resolve("ixledex")), distrib.resolve("license"), false);
        Tools.copyDirRec(Tools.mkDir(packageDir.resolve("third-party/niftygui")), distrib.resolve("third-party/niftygui"));
    }

    private final void importJar() {
        final Path deployLibs = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/libs");
        Tools.copy(packageDir, deployLibs.resolve("oasisatnight.jar"));
        Tools.copy(packageDir, deployLibs.resolve("oasisatsun.jar"));
        Tools.copy(packageDir, deployLibs.resolve("sokobangl.jar"));

        // Base script shared by the three demos, with classpath prefixes relative to the package
        // root where the scripts are generated; each prefix matches a folder filled by the import
        // methods above.
        final RunScript.RunScriptBuilder runScript
                = RunScript.builder()
                        .vmArgumentsForOpenGL()
                        .classpath("ixledex/", IxleDexThirdParty.IXLEDEX)
                        .classpath("third-party/niftygui/", IxleDexThirdParty.NIFTYGUI)
                        .classpath("third-party/lwjgl3/", IxleDexThirdParty.LWJGL3)
                        .classpath("third-party/json-simple/", IxleDexThirdParty.JSON_SIMPLE);

        // Each demo starts from clone() of the base builder, so the main class and jars added for
        // one demo do not pile up on the shared base.
        runScript.clone()
                .mainClass("com.ixledex.oasis.OasisAtNight")
                .classpath("third-party/lzma/", IxleDexThirdParty.LZMA)
                .classpath("oasisatnight.jar")
                .build()
                .generate(packageDir, "run-oasisatnight");

        runScript.clone()
                .mainClass("com.ixledex.oasis.OasisAtSun")
                .classpath("third-party/lzma/", IxleDexThirdParty.LZMA)
                .classpath("oasisatsun.jar")
                .build()
                .generate(packageDir, "run-oasisatsun");

        // The Sokoban demo, unlike the two Oasis demos, gets no LZMA classpath entry.
        runScript.clone()
                .mainClass("ixledex.sokobangl.SokobanGlDesktop")
                .classpath("sokobangl.jar")
                .build()
                .generate(packageDir, "run-sokobangl");
    }

    private final void createArchive() {
        // Runs last, after every copy and script is in place, so the archive is made from the
        // complete folder.
        new CommandTools().compress7z(new Path[]{packageDir}, true);
    }
}
