/*
 * Runs the whole release deployment for one version: it builds every packager and exporter, then
 * runs them in a fixed order inside Tools.runScript. main() reads the version from
 * gradle.properties under the development directory and uses fixed paths. deploy() takes the
 * version as a string and both paths from the caller.
 */
package ixledex.script.ixledex;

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

public class IxleDexDeployer implements Runnable {

    private final Version version;
    private final Path ixleDexDir;
    private final Path packageDir;

    public static void main(String[] args) throws IOException {
        final Path ixleDexDir = DeployConf.DEV_DIR.resolve("ixledex");
        final Path packageDir = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/package");

        // read ixledex version in gradle.properties
        Properties prop = new Properties();
        try (InputStream inputStream = Files.newInputStream(ixleDexDir.resolve("gradle.properties"))) {
            prop.load(inputStream);
        }

        // The major version comes from the ixleDexVersionMajor key; Properties.get returns Object,
        // hence the cast.
        final Version version = Version.fromMajorVersion((String) prop.get("ixleDexVersionMajor"));
        new IxleDexDeployer(version, ixleDexDir, packageDir).run();

    }

    public static void deploy(String version, Path ixleDexDir, Path packageDir) {
        new IxleDexDeployer(Version.of(version), ixleDexDir, packageDir).run();
    }

    private IxleDexDeployer(Version version, Path ixleDexDir, Path packageDir) {
        this.version = version;
        this.ixleDexDir = ixleDexDir;
        this.packageDir = packageDir;
    }

    @Override
    public void run() {
        Tools.runScript(this::runImpl);
    }

    private void runImpl() {
        Log.println("Deploying Bonzai Engine " + version.toLongString());

        final DeployCleaner cleaner = new DeployCleaner(packageDir, Stream.of("ixledex", "gallery3d").collect(Collectors.toSet()));
        // All objects are built before any run() call. The IxleDexPackager constructor already
        // creates its versioned folders. The same packager instance is handed to the later
        // packagers and exporters so they can reach its paths.
        final IxleDexPackager packager = new IxleDexPackager(version, ixleDexDir, packageDir);
        final TutorialsPackager tutorialsPackager = new TutorialsPackager(version, packager, ixleDexDir, packageDir);
        final DemosPackager demosPackager = new DemosPackager(version, packager, ixleDexDir, packageDir);
        final Gallery3dPackager gallery3d = new Gallery3dPackager(version, packager, ixleDexDir, packageDir);

        final WebExporter webExporter = new WebExporter(packager, tutorialsPackager, gallery3d);
        final HistoryExporter historyExporter = new HistoryExporter(version, packager, tutorialsPackager, demosPackager, gallery3d, ixleDexDir);

        cleaner.run();
        // The engine package must be filled before demosPackager.run(), which copies jars,
        // licenses and Nifty GUI files out of packager.packageDir.
        packager.run();
        tutorialsPackager.run();
        demosPackager.run();
        gallery3d.run();
        webExporter.run();
        historyExporter.run();
    }

}
