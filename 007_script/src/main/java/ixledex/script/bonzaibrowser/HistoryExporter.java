package ixledex.script.bonzaibrowser;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

/**
 * Copies the packager's finished 7z archive into the BonzaiBrowser-distrib folder under the
 * development directory, creating that folder if needed. It must run after the packager.
 */
class HistoryExporter implements Runnable {

  private final BonzaiBrowserPackager packager;

  @Override
  public void run() {
    Path history = Tools.mkDir(DeployConf.DEV_DIR.resolve("distrib/BonzaiBrowser-distrib"));
    Tools.copy(history, packager.packageZip);
  }

  public HistoryExporter(BonzaiBrowserPackager packager) {
    super();
    this.packager = packager;
  }
}
