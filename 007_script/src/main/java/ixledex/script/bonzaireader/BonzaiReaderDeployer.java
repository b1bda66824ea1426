/*
 * Deploys a Bonzai Reader release. It picks a version, then cleans the package area, builds the
 * versioned package and its 7z archive, and copies that archive into the distribution history
 * folder. The command-line entry reads the version from the build's gradle.properties, while
 * deploy takes it as a string; both then call run.
 */
package ixledex.script.bonzaireader;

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

public class BonzaiReaderDeployer implements Runnable
{
    public static void main(String[] args) throws IOException
	{
    	Path ixleDexDir = DeployConf.DEV_DIR.resolve("ixledex");
    	// The package area lies under the build tree of the ixledex checkout in the development
    	// directory, and gradle.properties is read from that checkout's root.
    	Path packageDir = ixleDexDir.resolve("ixledex-build/ixledex-deploy/build/package");
    	
    	Properties prop = new Properties();
		try(InputStream is = Files.newInputStream(ixleDexDir.resolve("gradle.properties")))
		{
			prop.load(is);
		}
    	
    	// Only the major version is stored, under the key bonzaiReaderVersionMajor, and it becomes
    	// a Version through fromMajorVersion, whereas deploy builds one with Version.of.
    	Version version = Version.fromMajorVersion((String)prop.get("bonzaiReaderVersionMajor"));

		new BonzaiReaderDeployer(version, ixleDexDir, packageDir).run();
	}
    
	public static void deploy(String version, Path ixleDexDir, Path packageDir)
	{
		new BonzaiReaderDeployer(Version.of(version), ixleDexDir, packageDir).run();
	}
	
	private final Version version;
	private final Path ixleDexDir;
	private final Path packageDir;

	private BonzaiReaderDeployer(Version version, Path ixleDexDir, Path packageDir)
	{
		super();
		
		this.version = version;
		this.ixleDexDir = ixleDexDir;
		this.packageDir = packageDir;
	}

	public void run()
	{
		// The steps run through Tools.runScript instead of being called directly, the same way the
		// other scripts run their work.
		Tools.runScript(this::runImpl);
	}
	
	private void runImpl()
	{
		Log.println("Deploying Bonzai Reader " + version.toLongString());

	    // The cleaner gets a set with the single name bonzaireader to act on inside packageDir.
	    DeployCleaner cleaner = new DeployCleaner(packageDir, Stream.of("bonzaireader").collect(Collectors.toSet()));
		BonzaiReaderPackager packager = new BonzaiReaderPackager(version, packageDir);
		HistoryExporter historyExporter = new HistoryExporter(packager);

		// The order matters: the history exporter copies packager.packageZip, which exists only
		// after packager.run has built it.
		cleaner.run();
		packager.run();
		historyExporter.run();
	}
}
