/*
 * Assembles the Bonzai Browser package directory, builds 64-bit Windows and Linux installers plus
 * an update package named by a random UUID, then compresses the directory into a versioned 7z
 * archive. run calls preparePackageDir, importAll and createArchive in that order and wraps any
 * failure in a RuntimeException. The package-private fields packageZip, updateFile and the two
 * installer paths are read later by the exporters. The installer paths stay null until importAll
 * has run.
 */
package ixledex.script.bonzaibrowser;

import ixledex.script.AppPackager;
import ixledex.script.RunScript;
import ixledex.script.Version;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.nio.file.Path;
import java.util.UUID;

public class BonzaiBrowserPackager implements Runnable {

  private final Path libsDir;

  private final Path packageDir;

  /**
   * The archive sits beside the versioned folder; if getVersion returns 2.1, it is
   * bonzai-stl-browser-2.1.7z.
   */
  final Path packageZip;

  /**
   * This path has the bare update key as its name. Following the target-first order of the Tools
   * calls, importAll moves the generated updateKey.zip onto it.
   */
  final Path updateFile;

  Path installerLinux64;
  Path installerWin64;

  private final String versionSuffix;
  private final String updateKey;

  BonzaiBrowserPackager(Version version, Path packageDir) {
    // The jars copied in by importAll are read from the libs directory next to the package root.
    this.libsDir = packageDir.resolve("../libs");
    this.versionSuffix = String.format("-%s", version.getVersion());
    // The key is a new random UUID for every packager, so each deployment publishes its update
    // under a new name.
    this.updateKey = generateVersionKey();
    // this.packageDir is the versioned subfolder, but packageZip is resolved from the constructor
    // argument, so the archive lands next to that folder rather than inside it.
    this.packageDir = Tools.mkDir(packageDir.resolve("bonzai-stl-browser" + versionSuffix));
    this.packageZip = packageDir.resolve("bonzai-stl-browser" + versionSuffix + ".7z");
    this.updateFile = this.packageDir.resolve(updateKey);
  }

  private static String generateVersionKey() {
    UUID id = UUID.randomUUID();
    return id.toString();
  }

  @Override
  public void run() {
    try {
      preparePackageDir();
      importAll();
      createArchive();
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  private void preparePackageDir() {
    // The folder is made sure to exist, removed with its contents and created again empty; any
    // archive left from an earlier run is also deleted.
    Tools.rmDirRec(Tools.mkDir(packageDir));
    Tools.mkDir(packageDir);
    Tools.delete(packageZip);
  }

  private void importAll() {
    // Jars from libsDir are copied in under new names, and the launch4j executables come from two
    // levels above the package folder.
    Tools.copy(packageDir.resolve("bonzai-stl-browser.jar"), libsDir.resolve("bonzaibrowser.jar"));
    Tools.copy(packageDir.resolve("bonzai-stl-browser.exe"),
        packageDir.resolve("../../launch4j/bonzai-stl-browser-x64.exe"));
    Tools.copy(packageDir.resolve("updater.jar"), libsDir.resolve("bonzaibrowser-updater.jar"));
    Tools.copy(packageDir.resolve("updater.exe"), packageDir.resolve("../../launch4j/updater-x64.exe"));

    // Run scripts are generated for the browser and for the updater; createArchive later deletes
    // their .bat and .sh launchers.
    RunScript.builder().bundledJre(true).classpath("bonzai-stl-browser.jar").build()
        .generate(packageDir, "bonzai-stl-browser");
    RunScript.builder().bundledJre(true).classpath("updater.jar").build().generate(packageDir,
        "updater");

    // Both installers bundle a JRE and add the updater jar with the launcher for their platform.
    // The paths returned by AppPackager.run are kept for WebExporter.
    installerWin64 = new AppPackager(packageDir, "bonzai-stl-browser-win64", true, AppPackager.Jre.WIN64,
        Array.of(new Path[] {packageDir.resolve("updater.jar"), packageDir.resolve("updater.exe")})).run();

    installerLinux64 = new AppPackager(packageDir, "bonzai-stl-browser-linux64", true, AppPackager.Jre.LINUX64,
        Array.of(new Path[] {packageDir.resolve("updater.jar"), packageDir.resolve("updater.sh")})).run();

    // The update package has no JRE and holds only the browser jar and its .sh and .exe launchers.
    new AppPackager(packageDir, updateKey, false, null,
        Array.of(new Path[] {packageDir.resolve("bonzai-stl-browser.jar"), packageDir.resolve("bonzai-stl-browser.sh"),
            packageDir.resolve("bonzai-stl-browser.exe")})).run();
    Tools.move(updateFile, packageDir.resolve(updateKey + ".zip"));
  }

  private void createArchive() {
    // The launchers are removed before compression so none of them end up in the 7z.
    Tools.delete(packageDir.resolve("bonzai-stl-browser.exe"));
    Tools.delete(packageDir.resolve("bonzai-stl-browser.bat"));
    Tools.delete(packageDir.resolve("bonzai-stl-browser.sh"));
    Tools.delete(packageDir.resolve("updater.exe"));
    Tools.delete(packageDir.resolve("updater.bat"));
    Tools.delete(packageDir.resolve("updater.sh"));
    new CommandTools().compress7z(new Path[] {packageDir}, true);
  }

  /**
   * Takes every final path and string as given, skipping the version-based naming and UUID
   * generation; the installer fields start as null.
   */
  public BonzaiBrowserPackager(Path libsDir, Path packageDir, Path packageZip, Path updateFile,
      String versionSuffix, String updateKey) {
    super();
    this.libsDir = libsDir;
    this.packageDir = packageDir;
    this.packageZip = packageZip;
    this.updateFile = updateFile;
    this.versionSuffix = versionSuffix;
    this.updateKey = updateKey;
  }
}
