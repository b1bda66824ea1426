/*
 * Builds the Gallery3D package, a versioned folder under the given package root with a 7z archive
 * path beside it. run empties the folder and deletes the old archive. It then fills the folder
 * with the installer jar, license texts and libraries taken from the IxleDexPackager's output, the
 * script jar and demo assets, writes two launch scripts, and compresses the folder. The packageDir
 * and packageZip fields are package-visible so HistoryExporter and WebExporter can pick up the
 * result.
 */
package ixledex.script.ixledex;

import ixledex.script.RunScript;
import ixledex.script.Version;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

import static ixledex.script.tool.Tools.delete;
import static ixledex.script.tool.Tools.mkDir;
import static ixledex.script.tool.Tools.rmDirRec;

public class Gallery3dPackager implements Runnable {

  private final Version version;
  private final IxleDexPackager packager;
  private final Path ixleDexDir;
  /**
   * Read by other exporters after run; this class computes packageZip and deletes the old file but
   * never writes it directly.
   */
  final Path packageDir;
  final Path packageZip;

  public Gallery3dPackager(Version version, IxleDexPackager packager, Path ixleDexDir, Path packageDir) {
    this.version = version;
    this.packager = packager;
    this.ixleDexDir = ixleDexDir;
    // For a version that prints as "1.2" this gives "ixledex-gallery3d-1.2", and the archive
    // becomes "ixledex-gallery3d-1.2.7z".
    String packageDirName = String.format("%s-%s-%s", "ixledex", "gallery3d", version.getVersion());
    this.packageDir = mkDir(packageDir.resolve(packageDirName));
    this.packageZip = packageDir.resolve(packageDirName + ".7z");
  }

  @Override
  public void run() {
    // The archive is made last, from whatever the two earlier steps left in packageDir.
    preparePackageDir();
    importJar();
    createArchive();
  }

  private final void preparePackageDir() {
    // mkDir first makes sure the folder exists for the recursive removal. It is then recreated
    // empty, and the previous archive is deleted, so a rerun starts with no stale output.
    rmDirRec(mkDir(this.packageDir));
    mkDir(this.packageDir);
    delete(this.packageZip);
  }

  @SuppressWarnings("deprecation")
  private final void importJar() {
    // IxleDex and third-party files are read from the IxleDexPackager's output folder, so that
    // packager's files must already be there.
    Path distrib = this.packager.packageDir;
    Path deployLibs = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/libs");

    Tools.copy(packageDir, ixleDexDir.resolve("ixledex-build/gallery3d-installer/build/libs/gallery3d-installer.jar"));

    // License texts pass through two temporary folders. The raw license folder is copied into the
    // first, srcProcessor writes a copy stamped with the version string into the second, and only
    // the two Gallery3d files are kept from it.
    Tools.useTmpDir("src", (tmpDir) -> {
      Tools.copyDir(tmpDir, ixleDexDir.resolve("ixledex-build/license"), false);

      Tools.useTmpDir("dst", (processedDir) -> {
        Tools.srcProcessor(processedDir, tmpDir, null, version.getVersionString(), true);
        
        Tools.copy(mkDir(this.packageDir.resolve("license")), processedDir.resolve("LICENSE-Gallery3d.txt"));
        Tools.copy(mkDir(this.packageDir.resolve("license")), processedDir.resolve("README-Gallery3d.txt"));
      });
    });
    Tools.copy(mkDir(this.packageDir.resolve("license/third-party")), distrib.resolve("license/LICENSE-IxleDex.txt"));
    Tools.copy(mkDir(this.packageDir.resolve("license/third-party")), distrib.resolve("third-party/lzma/LICENSE-LZMA.txt"));
    Tools.copy(mkDir(this.packageDir.resolve("license/third-party")), distrib.resolve("third-party/lwjgl3/LICENSE-LWJGL3.txt"));

    Tools.copy(mkDir(this.packageDir.resolve("lib")), deployLibs.resolve("ixledex-tool-gallery3d.jar"));

    Tools.copy(mkDir(this.packageDir.resolve("lib")), distrib.resolve("bin/ixledex.jar"));
    Tools.copyDirRec(mkDir(this.packageDir.resolve("lib")), distrib.resolve("third-party/lwjgl3"));
    Tools.copyDirRec(mkDir(this.packageDir.resolve("lib")), distrib.resolve("third-party/lzma"));
    Tools.copyDirRec(mkDir(this.packageDir.resolve("lib")), distrib.resolve("third-party/niftygui"));

    // The recursive third-party copies also bring text files into lib; this pattern removes them,
    // and the third-party licenses live under license/third-party instead.
    Tools.deleteRegex(this.packageDir.resolve("lib/(.*).txt"));

    Tools.move(mkDir(this.packageDir.resolve("tool")).resolve("lzma-os.jar"), this.packageDir.resolve("lib/lzma-os.jar"));

    Tools.copy(mkDir(this.packageDir.resolve("tool")), ixleDexDir.resolve("ixledex-build/ixledex-script/build/libs/ixledex-script.jar"));
    // The script jar is renamed to ixledex-gallery3d-builder.jar, the name the
    // gallery3d-build classpath expects.
    Tools.move(this.packageDir.resolve("tool/ixledex-gallery3d-builder.jar"), this.packageDir.resolve("tool/ixledex-script.jar"));

    // The gallery3d script resources are copied over the package root, so they sit beside the
    // generated launch scripts.
    Tools.copyDirRec(packageDir, ixleDexDir.resolve("ixledex-build/ixledex-script/src/main/resources/script/gallery3d"));

    // Demo assets and resources are merged into datas-src, the input folder that the
    // gallery3d-build script passes to the exporter.
    Tools.copyDirRec(mkDir(packageDir.resolve("datas-src")), ixleDexDir.resolve("ixledex-demos/ixledex-shader-gallery/src/main/assets"));
    Tools.copyDirRec(mkDir(packageDir.resolve("datas-src")), ixleDexDir.resolve("ixledex-demos/ixledex-shader-gallery/src/main/resources"));

    // Both scripts use relative paths such as lib/, tool/ and ./datas-src/. They therefore match
    // the package layout only when started from the package root, which is where generate writes
    // them.
    RunScript.builder()
            .classpath("lib/", IxleDexThirdParty.IXLEDEX)
            .classpath("lib/", IxleDexThirdParty.LZMA)
            .classpath("tool/", IxleDexThirdParty.LZMA_OS)
            .classpath("tool/ixledex-gallery3d-builder.jar")
            .mainClass("ixledex.script.ixledex.asset.Gallery3dAssetExporter")
            .arguments("./datas-src/", ".")
            .build()
            .generate(packageDir, "gallery3d-build");

    // The viewer gets lib/ as its native library path and its asset folder, data, through a system
    // property.
    RunScript.builder()
            .vmArgumentsForOpenGL()
            .vmArguments("-Dgallery3d_assets=data")
            .javaLibraryPath("lib/")
            .classpath("lib/", IxleDexThirdParty.IXLEDEX)
            .classpath("lib/", IxleDexThirdParty.NIFTYGUI)
            .classpath("lib/", IxleDexThirdParty.LWJGL3)
            .classpath("lib/", IxleDexThirdParty.LZMA)
            .classpath("lib/ixledex-tool-gallery3d.jar")
            .mainClass("ixledex.gallery3d.Gallery3D")
            .build()
            .generate(packageDir, "gallery3d-run");

  }

  private final void createArchive() {
    CommandTools commandTools = new CommandTools();
    commandTools.compress7z(new Path[]{this.packageDir}, true);
  }
}
