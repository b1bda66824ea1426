/*
 * Copies the five 7z archives made by the IxleDex, tutorials, demos and Gallery3d packagers into a
 * history folder under the development directory, one folder per major version. It only reads each
 * packager's packageZip path, so it must run after those archives exist.
 */
package ixledex.script.ixledex;

import ixledex.script.Version;
import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

class HistoryExporter implements Runnable {

  private final Version version;
  private final IxleDexPackager packager;
  private final TutorialsPackager tutorialsPackager;
  private final DemosPackager demosPackager;
  private final Gallery3dPackager gallery3dPackager;
  private final Path ixleDexDir;

  @Override
  public void run() {
    // If getMajorVersion gives "1", the target is DEV_DIR/distrib/IxleDex-distrib/ixledex/1,
    // created when absent.
    Path history = Tools.mkDir(DeployConf.DEV_DIR.resolve("distrib/IxleDex-distrib/ixledex").resolve(version.getMajorVersion()));

    Tools.copy(history, packager.packageZip);
    Tools.copy(history, packager.packagePrivateZip);
    Tools.copy(history, tutorialsPackager.packageZip);
    Tools.copy(history, demosPackager.packageZip);
    Tools.copy(history, gallery3dPackager.packageZip);
  }

  public HistoryExporter(Version version, IxleDexPackager packager, TutorialsPackager tutorialsPackager, DemosPackager demosPackager, Gallery3dPackager gallery3dPackager, Path ixleDexDir) {
    this.version = version;
    this.packager = packager;
    this.tutorialsPackager = tutorialsPackager;
    this.demosPackager = demosPackager;
    this.gallery3dPackager = gallery3dPackager;
    this.ixleDexDir = ixleDexDir;
  }
}
