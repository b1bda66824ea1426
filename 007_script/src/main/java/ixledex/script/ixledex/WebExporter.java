/*
 * Publishes build results to the web site folder. The IxleDex, tutorials and Gallery3d archives go
 * into downloads, the tutorial Java sources into downloads/tutorials, and the IxleDex javadoc into
 * javadoc. It reads the packagers' output paths, so they must have run first.
 */
package ixledex.script.ixledex;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

import static ixledex.script.tool.Tools.copyDir;
import static ixledex.script.tool.Tools.copyDirRec;
import static ixledex.script.tool.Tools.mkDir;
import static ixledex.script.tool.Tools.rmDirRec;

class WebExporter implements Runnable {

  private final IxleDexPackager packager;
  private final TutorialsPackager tutorialsPackager;
  private final Gallery3dPackager gallery3dPackager;

  @Override
  public void run() {
    Path downloads = DeployConf.WEB_SITE_DIR.resolve("downloads");
    Path downloadsTutorials = downloads.resolve("tutorials");
    Path javadoc = DeployConf.WEB_SITE_DIR.resolve("javadoc");

    Path packageDir = packager.packageDir;

    Tools.copy(mkDir(downloads), packager.packageZip);
    Tools.copy(mkDir(downloads), tutorialsPackager.packageZip);
    Tools.copy(mkDir(downloads), gallery3dPackager.packageZip);

    // Emptied first so no files from an earlier export remain, then each directory found under the
    // tutorial sources is copied into it with copyDir.
    Tools.rmDirRec(mkDir(downloadsTutorials));
    for (Path dir : FileHelper.listDirRec(mkDir(tutorialsPackager.packageDir.resolve("src/com/ixledex/tutorial")))) {
      copyDir(mkDir(downloadsTutorials), dir, false);
    }

    // Replaced entirely on each run; mkDir on the source makes sure a javadoc folder exists to
    // copy from.
    rmDirRec(mkDir(javadoc));
    copyDirRec(mkDir(javadoc), mkDir(packageDir.resolve("javadoc")));
  }

  WebExporter(IxleDexPackager packager, TutorialsPackager tutorialsPackager, Gallery3dPackager gallery3dPackager) {
    this.packager = packager;
    this.tutorialsPackager = tutorialsPackager;
    this.gallery3dPackager = gallery3dPackager;
  }
}
