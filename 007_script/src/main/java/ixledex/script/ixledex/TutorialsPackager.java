/*
 * Builds the tutorials package, a versioned folder with a 7z archive path beside it. run empties
 * the folder and imports four third-party libraries. It then takes the IxleDex jar, native jars,
 * licenses and NiftyGUI from the IxleDexPackager's output and adds the installer, the tutorials
 * jar, the Java sources and the script resources. Finally it writes three launch scripts into bin
 * and compresses the folder. The layout under lib must match the relative classpath entries in the
 * scripts, and WebExporter reads the extracted sources under src.
 */
package ixledex.script.ixledex;

import ixledex.script.RunScript;
import ixledex.script.Version;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

import static ixledex.script.tool.Tools.copy;
import static ixledex.script.tool.Tools.copyDir;
import static ixledex.script.tool.Tools.copyDirRec;
import static ixledex.script.tool.Tools.copyRegex;
import static ixledex.script.tool.Tools.delete;
import static ixledex.script.tool.Tools.mkDir;
import static ixledex.script.tool.Tools.rmDirRec;

class TutorialsPackager implements Runnable {

  private final IxleDexPackager packager;
  private final Path ixleDexDir;
  final Path packageDir;
  final Path packageZip;

  public TutorialsPackager(Version version, IxleDexPackager packager, Path ixleDexDir, Path packageDir) {
    this.packager = packager;
    this.ixleDexDir = ixleDexDir;
    // For a version that prints as "1.2" this gives "ixledex-tutorials-1.2".
    String packageDirName = String.format("%s-tutorials-%s", "ixledex", version.getVersion());
    this.packageDir = mkDir(packageDir.resolve(packageDirName));
    this.packageZip = packageDir.resolve(packageDirName + ".7z");
  }

  @Override
  public void run() {
    // Each step fills part of the folder, and the archive is built last, from the finished result.
    preparePackageDir();
    importThirdParties();
    importIxleDex();
    importJar();
    createArchive();
  }

  private final void preparePackageDir() {
    // Emptied and recreated on every run, with the old archive deleted, so files from an earlier
    // build never reach the new archive.
    rmDirRec(mkDir(this.packageDir));
    mkDir(this.packageDir);
    delete(this.packageZip);
  }

  private void importThirdParties() {
    // Only four libraries are imported, each into lib/third-party/<name>, the folder names the
    // script classpaths point to.
    ThirdPartyImporter thirdPartyImporter = new ThirdPartyImporter(ixleDexDir);
    thirdPartyImporter.importJogl(mkDir(this.packageDir.resolve("lib/third-party/jogl")));
    thirdPartyImporter.importLwjgl3(mkDir(this.packageDir.resolve("lib/third-party/lwjgl3")));
    thirdPartyImporter.importJsonSimple(mkDir(this.packageDir.resolve("lib/third-party/json-simple")));
    thirdPartyImporter.importLzma(mkDir(this.packageDir.resolve("lib/third-party/lzma")));
  }

  private void importIxleDex() {
    // Reads from the IxleDexPackager's output folder, which must already be built.
    Path distrib = this.packager.packageDir;
    copy(mkDir(this.packageDir.resolve("lib/ixledex")), distrib.resolve("bin/ixledex.jar"));
    // Native engine jars go next to ixledex.jar because the scripts use ../lib/ixledex/
    // as java.library.path.
    copyRegex(mkDir(this.packageDir.resolve("lib/ixledex")), distrib.resolve("bin/native/ixledex-native-(.*).jar"), 5);
    copyDir(mkDir(this.packageDir.resolve("lib/ixledex")), distrib.resolve("license"), false);
    copyDirRec(mkDir(this.packageDir.resolve("lib/third-party/niftygui")), distrib.resolve("third-party/niftygui"));
  }

  @SuppressWarnings("deprecation")
  private final void importJar() {

    copy(packageDir, ixleDexDir.resolve("ixledex-build/ixledex-installer-tut/build/libs/ixledex-installer-tut.jar"));
    copy(mkDir(this.packageDir.resolve("bin")), ixleDexDir.resolve("ixledex-demos/ixledex-tutorials/build/libs/ixledex-tutorials.jar"));
    // Only entries ending in .java are extracted from the sources jar, so src holds Java sources
    // alone.
    Tools.extract(mkDir(this.packageDir.resolve("src")), ixleDexDir.resolve("ixledex-demos/ixledex-tutorials/build/libs/ixledex-tutorials-src.jar"), (entry) -> entry.endsWith(".java"));
    copyDirRec(packageDir, ixleDexDir.resolve("ixledex-build/ixledex-script/src/main/resources/script/ixledex-tutorials"));

    // Scripts are written into bin, so every path starts with ../ to reach lib; changing the lib
    // layout means changing these prefixes as well.
    RunScript.RunScriptBuilder runScript = RunScript.builder()
            .vmArgumentsForOpenGL()
            .javaLibraryPath("../lib/ixledex/")
            .classpath("../lib/ixledex/", IxleDexThirdParty.IXLEDEX)
            .classpath("../lib/third-party/niftygui/", IxleDexThirdParty.NIFTYGUI)
            .classpath("../lib/third-party/lwjgl3/", IxleDexThirdParty.LWJGL3)
            .classpath("../lib/third-party/lzma/", IxleDexThirdParty.LZMA)
            .classpath("../lib/third-party/lzma/", IxleDexThirdParty.LZMA_OS)
            .classpath("../lib/third-party/json-simple/", IxleDexThirdParty.JSON_SIMPLE)
            .classpath("ixledex-tutorials.jar");

    // Each script starts from a clone of the shared builder, so setting one main class does not
    // change the base used by the next script.
    runScript.clone()
            .mainClass("com.ixledex.tutorial.standalone.StandaloneModelLoading")
            .build()
            .generate(this.packageDir.resolve("bin"), "Run-StandaloneModelLoading");

    runScript.clone()
            .mainClass("com.ixledex.tutorial.standalone.StandaloneTransluscentBackground")
            .build()
            .generate(this.packageDir.resolve("bin"), "Run-StandaloneTransluscentBackground");

    runScript.clone()
            .mainClass("com.ixledex.tutorial.TutorialSelector")
            .build()
            .generate(this.packageDir.resolve("bin"), "Run-TutorialSelector");
  }

  private final void createArchive() {
    CommandTools commandTools = new CommandTools();
    commandTools.compress7z(new Path[]{this.packageDir}, true);
  }
}
