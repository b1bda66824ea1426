package ixledex.script.bonzaibrowser;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Copies the packager's update file into the web site's patreon folder on every run, and adds the
 * Linux and Windows installers only when no file of the same name is already there. It must run
 * after packager.run, which sets the installer paths.
 */
class WebExporter implements Runnable {

  private final BonzaiBrowserPackager packager;

  @Override
  public void run() {
    Path patreon = Tools.mkDir(DeployConf.WEB_SITE_DIR.resolve("patreon"));
    Tools.copy(patreon, packager.updateFile);
    // installers are only published once per file name
    for (Path file : new Path[] {packager.installerLinux64, packager.installerWin64}) {
      if (!Files.exists(patreon.resolve(FileHelper.name(file)))) {
        Tools.copy(patreon, file);
      }
    }
  }

  WebExporter(BonzaiBrowserPackager packager) {
    super();
    this.packager = packager;
  }
}
