/*
 * Assembles the public engine package and a private companion folder for one version, then
 * compresses both to 7z archives. run() first empties both folders and deletes the old archives.
 * It copies third-party jars, engine, plugin and tool jars, processed license and readme texts,
 * script resources and javadoc into the public folder, and generates launch scripts for the
 * viewer, editor and sky editor. The build's .map files go into the private folder only.
 * DemosPackager reads packageDir afterwards, so this run() must finish first.
 */
package ixledex.script.ixledex;

import ixledex.script.RunScript;
import ixledex.script.Version;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

/**
 * Generate the ixledex-[version].7z.
 */
class IxleDexPackager implements Runnable {

    private final Version version;
    private final Path ixleDexDir;
    /**
     * Package-private because DemosPackager reads packageDir to copy engine files out of the
     * finished package.
     */
    final Path packageDir;
    final Path packageZip;
    /**
     * Holds only the .map files copied in importProguardMap, so they end up in the private archive
     * and not the public one.
     */
    private final Path packagePrivateDir;
    final Path packagePrivateZip;

    /**
     * The packageDir parameter shadows the field. The versioned folders are created inside the
     * given directory, and the archives are placed next to them. If getVersion() gives 1.2, the
     * result is ixledex-1.2/, ixledex-1.2-private/, ixledex-1.2.7z and
     * ixledex-1.2-private.7z.
     */
    IxleDexPackager(Version version, Path ixleDexDir, Path packageDir) {
        this.ixleDexDir = ixleDexDir;
        this.version = version;
        String packageDirName = String.format("%s-%s", "ixledex", version.getVersion());
        this.packageDir = Tools.mkDir(packageDir.resolve(packageDirName));

        // Resolved from the parameter, not the field, so the private folder sits beside the public
        // one rather than inside it.
        packagePrivateDir = Tools.mkDir(packageDir.resolve(packageDirName + "-private"));
        packageZip = packageDir.resolve(packageDirName + ".7z");
        packagePrivateZip = packageDir.resolve(packageDirName + "-private.7z");
    }

    @Override
    public void run() {
        // The folders are emptied first and archived last, after every import has written into
        // them.
        preparePackageDir();
        importThirdParties();
        importJar();
        importDoc();
        importProguardMap();
        createArchive();
    }

    private void preparePackageDir() {
        // Each folder is created before the recursive removal, so there is one to remove even on a
        // first run, then recreated so the imports start from an empty folder.
        Tools.rmDirRec(Tools.mkDir(packageDir));
        Tools.mkDir(packageDir);
        Tools.rmDirRec(Tools.mkDir(packagePrivateDir));
        Tools.mkDir(packagePrivateDir);
        Tools.delete(packageZip); // delete zip of last version
        Tools.delete(packagePrivateZip);
    }

    private void importThirdParties() {
        ThirdPartyImporter thirdPartyImporter = new ThirdPartyImporter(ixleDexDir);
        // Unlike DemosPackager, which imports only LWJGL 3 and json-simple, this copies the full
        // third-party set into the public folder.
        thirdPartyImporter.importThirdParties(packageDir);
    }

    private void importJar() {
        final Path deployLibs = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/libs");

        // installer
        Tools.copy(packageDir, ixleDexDir.resolve("ixledex-build/ixledex-installer/build/libs/ixledex-installer.jar"));
        // engine
        Tools.copy(Tools.mkDir(packageDir.resolve("bin")), deployLibs.resolve("ixledex.jar"));
        // Any deploy jar whose name contains native goes to bin/native/, where DemosPackager later
        // picks up the ixledex-native-* ones.
        Tools.copyRegex(Tools.mkDir(packageDir.resolve("bin/native")), deployLibs.resolve("(.*)native(.*).jar"), 5);
        Tools.copy(Tools.mkDir(packageDir.resolve("bin/theme")), deployLibs.resolve("ixledex-widget-theme-be.jar"));
        // The Nifty GUI theme jar and its license go under third-party/niftygui/, the folder
        // DemosPackager copies as a whole.
        Tools.copy(Tools.mkDir(packageDir.resolve("third-party/niftygui")), deployLibs.resolve("ixledex-widget-theme-niftygui.jar"));
        Tools.copy(Tools.mkDir(packageDir.resolve("third-party/niftygui")), ixleDexDir.resolve("ixledex-api/ixledex-widget-theme-niftygui/src/main/resources/LICENSE-niftygui.txt"));
        // plugins
        Tools.copy(Tools.mkDir(packageDir.resolve("plugin")), deployLibs.resolve("ixledex-effects-hydraxskyx.jar"));
        // The effects plugin ships in plugin/ both as its binary jar and as its -src jar.
        Tools.copy(Tools.mkDir(packageDir.resolve("plugin")), ixleDexDir.resolve("ixledex-api/ixledex-effects-hydraxskyx/build/libs/ixledex-effects-hydraxskyx-src.jar"));
        Tools.copy(Tools.mkDir(packageDir.resolve("plugin/hydraxskyxeditor")), deployLibs.resolve("ixledex-tool-hydraxskyx.jar"));
        // tools
        Tools.copy(Tools.mkDir(packageDir.resolve("viewer")), deployLibs.resolve("ixledex-tool-viewer.jar"));
        Tools.copy(Tools.mkDir(packageDir.resolve("editor")), deployLibs.resolve("ixledex-tool-editor.jar"));
        // The suffixed .properties variants of the tool, viewer and editor resources go into a
        // trad/ folder beside each tool.
        Tools.copyRegex(Tools.mkDir(packageDir.resolve("viewer/trad")), ixleDexDir.resolve("ixledex-tools/ixledex-tool-api/src/main/resources/ixledex/tool/Tool_(.*).properties"), 3);
        Tools.copyRegex(Tools.mkDir(packageDir.resolve("viewer/trad")), ixleDexDir.resolve("ixledex-tools/ixledex-tool-viewer/src/main/resources/ixledex/viewer/ModelViewer_(.*).properties"), 3);
        Tools.copyRegex(Tools.mkDir(packageDir.resolve("editor/trad")), ixleDexDir.resolve("ixledex-tools/ixledex-tool-editor/src/main/resources/ixledex/editor/WorldEditor_(.*).properties"), 2);
        // License texts are copied into a temporary src folder and passed through
        // Tools.srcProcessor with the version string into a second temporary folder. The copies
        // out of processedDir sit inside the inner callback, the only scope where that folder is
        // in reach.
        Tools.useTmpDir("src", tmpDir -> {
            Tools.copyDir(tmpDir, ixleDexDir.resolve("ixledex-build/license"), false);
            Tools.useTmpDir("dst", processedDir -> {
                Tools.srcProcessor(processedDir, tmpDir, null, version.getVersionString(), true);
                Tools.copy(Tools.mkDir(packageDir.resolve("viewer")), processedDir.resolve("README-IxleDexViewer.txt"));
                Tools.copy(Tools.mkDir(packageDir.resolve("editor")), processedDir.resolve("README-IxleDexEditor.txt"));
                Tools.copy(Tools.mkDir(packageDir.resolve("license")), processedDir.resolve("README-IxleDex.txt"));
                Tools.copy(Tools.mkDir(packageDir.resolve("license")), processedDir.resolve("LICENSE-IxleDex.txt"));
                Tools.copy(Tools.mkDir(packageDir.resolve("third-party")), processedDir.resolve("THIRDPARTY-IxleDex.txt"));
            });
        });

        // Copy the ixledex-script resources into the package.
        Tools.copyDirRec(packageDir, ixleDexDir.resolve("ixledex-build/ixledex-script/src/main/resources/script/ixledex"));

        // generate scripts for viewer/editor

        RunScript.builder()
                .vmArgumentsForOpenGL().xmx("1024m")
                .classpath("../bin/", IxleDexThirdParty.IXLEDEX)
                .classpath("../third-party/niftygui/", IxleDexThirdParty.NIFTYGUI)
                .classpath("../third-party/lwjgl3/", IxleDexThirdParty.LWJGL3)
                .classpath("../third-party/lzma/", IxleDexThirdParty.LZMA)
                .classpath("../third-party/lzma/", IxleDexThirdParty.LZMA_OS)
                .classpath("../third-party/json-simple/", IxleDexThirdParty.JSON_SIMPLE)
                .classpath("ixledex-tool-viewer.jar")
                .mainClass("ixledex.viewer.IxleDexToolApp")
                .arguments("-antialias=on")
                .build()
                .generate(packageDir.resolve("viewer"), "ixledex-viewer");

        // Scripts are generated inside viewer/ and editor/, so prefixes climb one level with ../
        // to reach bin/ and third-party/ at the package root. Unlike the viewer script, this one
        // also sets a native library path to ../bin/native/ and adds the jgit and JavaEWAH jars.
        RunScript.builder()
                .vmArgumentsForOpenGL().xmx("1024m")
                .javaLibraryPath("../bin/native/")
                .classpath("../bin/", IxleDexThirdParty.IXLEDEX)
                .classpath("../third-party/niftygui/", IxleDexThirdParty.NIFTYGUI)
                .classpath("../third-party/lwjgl3/", IxleDexThirdParty.LWJGL3)
                .classpath("../third-party/lzma/", IxleDexThirdParty.LZMA)
                .classpath("../third-party/lzma/", IxleDexThirdParty.LZMA_OS)
                .classpath("../third-party/json-simple/", IxleDexThirdParty.JSON_SIMPLE)
                .classpath("../third-party/jgit/", IxleDexThirdParty.JGIT)
                .classpath("../third-party/JavaEWAH/", IxleDexThirdParty.JAVA_EWAH)
                .classpath("ixledex-tool-editor.jar")
                .mainClass("ixledex.editor.WorldEditorApp")
                .arguments("-antialias=on")
                .build()
                .generate(packageDir.resolve("editor"), "ixledex-editor");

        // This script lives two levels down in plugin/hydraxskyxeditor/, hence ../../ for root
        // folders and ../ for the effects jar copied into plugin/ above. It gets a 512m heap
        // against 1024m for the viewer and editor.
        RunScript.builder()
                .vmArgumentsForOpenGL().xmx("512m")
                .classpath("../../bin/", IxleDexThirdParty.IXLEDEX)
                .classpath("../../third-party/niftygui/", IxleDexThirdParty.NIFTYGUI)
                .classpath("../../third-party/lwjgl3/", IxleDexThirdParty.LWJGL3)
                .classpath("../../third-party/lzma/", IxleDexThirdParty.LZMA)
                .classpath("../../third-party/json-simple/", IxleDexThirdParty.JSON_SIMPLE)
                .classpath("../ixledex-effects-hydraxskyx.jar")
                .classpath("ixledex-tool-hydraxskyx.jar")
                .mainClass("ixledex.hydraxskyx.HydraxSkyxApp")
                .build()
                .generate(packageDir.resolve("plugin/hydraxskyxeditor"), "hydraxskyxeditor");

    }

    private final void importDoc() {
        final Path javadoc = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/javadoc");
        Tools.copyDirRec(Tools.mkDir(packageDir.resolve("javadoc")), javadoc);
    }

    private void importProguardMap() {
        final Path buildProguard = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/proguard");
        // Map files from the deploy build's proguard folder go to map/ in the private folder only.
        Tools.copyRegex(Tools.mkDir(packagePrivateDir.resolve("map")), buildProguard.resolve("(.*).map"), 7);

        // Module folder names under ixledex-thirdparty/; any .map file in each one's build/libs is
        // gathered into the same private map/ folder.
        String[] thirdParties = new String[]{
            "JavaEWAH",
            "jogamp/gluegen-rt",
            "jogamp/jogl-all",
            "json_simple",
            "lwjgl",
            "lzma",
            "lzma-os",
            "org.eclipse.jgit"
        };
        for (String thirdParty : thirdParties) {
            Tools.copyRegex(Tools.mkDir(packagePrivateDir.resolve("map")), ixleDexDir.resolve("ixledex-thirdparty/" + thirdParty + "/build/libs/(.*).map"), 1);
        }
    }

    private final void createArchive() {
        // Both folders go to a single compress7z call once every import has finished.
        new CommandTools().compress7z(new Path[]{packageDir, packagePrivateDir}, true);
    }
}
