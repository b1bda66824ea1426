/*
 * Deploys a Bonzai Browser release. main reads the major version from gradle.properties in the
 * development ixledex directory, while deploy takes a full version string from its caller. runImpl
 * builds a cleaner, a packager and two exporters that share that packager, then runs them in that
 * order. The exporters read the archive, update-file and installer paths that the packager fills
 * in.
 */
package ixledex.script.bonzaibrowser;

import ixledex.script.Version;
import ixledex.script.config.DeployConf;
import ixledex.script.tool.DeployCleaner;
import ixledex.script.tool.Tools;

import com.ixledex.io.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BonzaiBrowserDeployer implements Runnable {

  private final Version version;
  private final Path ixleDexDir;
  private final Path packageDir;

  /**
   * Throws IOException if gradle.properties cannot be opened. The value of
   * bonzaiBrowserVersionMajor is cast to String and given to Version.fromMajorVersion.
   */
  public static void main(String[] args) throws IOException {
    Path ixleDexDir = DeployConf.DEV_DIR.resolve("ixledex");
    Path packageDir =
        ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/package");
    Properties prop = new Properties();
    try (InputStream is = Files.newInputStream(ixleDexDir.resolve("gradle.properties"))) {
      prop.load(is);
    }
    Version version = Version.fromMajorVersion((String) prop.get("bonzaiBrowserVersionMajor"));
    new BonzaiBrowserDeployer(version, ixleDexDir, packageDir).run();
  }

  public static void deploy(String version, Path ixleDexDir, Path packageDir) {
    new BonzaiBrowserDeployer(Version.of(version), ixleDexDir, packageDir).run();
  }

  private BonzaiBrowserDeployer(Version version, Path ixleDexDir, Path packageDir) {
    this.version = version;
    this.ixleDexDir = ixleDexDir;
    this.packageDir = packageDir;
  }

  @Override
  public void run() {
    Tools.runScript(this::runImpl);
  }

  private void runImpl() {
    Log.println("Deploying Bonzai Browser " + version.toLongString());

    // The cleaner gets the package directory and the two names bonzai-stl-browser and updater.
    DeployCleaner cleaner = new DeployCleaner(packageDir,
        Stream.of("bonzai-stl-browser", "updater").collect(Collectors.toSet()));

    BonzaiBrowserPackager packager = new BonzaiBrowserPackager(version, packageDir);

    HistoryExporter historyExporter = new HistoryExporter(packager);

    WebExporter webExporter = new WebExporter(packager);

    // The order matters: both exporters use packageZip and updateFile, and WebExporter also needs
    // the installer paths, which are set only inside packager.run.
    cleaner.run();
    packager.run();
    historyExporter.run();
    webExporter.run();
  }
}
