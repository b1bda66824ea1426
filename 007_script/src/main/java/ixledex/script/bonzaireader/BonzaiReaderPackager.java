/*
 * Builds the Bonzai Reader release package. It fills a versioned folder with the application jar,
 * the Windows launchers and generated start scripts, has AppPackager make one bundle per JRE
 * (Linux 64-bit, then Windows 64-bit), and finally compresses the folder to 7z. run calls the
 * steps in a fixed order, and each step works on paths fixed in the constructor. packageDir and
 * packageZip are package-visible so HistoryExporter can reach the archive.
 */
package ixledex.script.bonzaireader;

import ixledex.script.AppPackager;
import ixledex.script.RunScript;
import ixledex.script.Version;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.nio.file.Path;

public class BonzaiReaderPackager implements Runnable
{
	private final Path libsDir;
	/**
	 * This is the versioned subfolder, not the base folder passed to the constructor; packageZip
	 * sits beside it, not inside it.
	 */
	final Path packageDir;
	final Path packageZip;
	private final Path bonzaiReaderJar;
	private final String bonzaiReaderWithVersion;

	BonzaiReaderPackager(Version version, Path packageDir)
	{
		super();
		
		// For a base folder B and version string 2.1: libsDir is B/../libs, packageDir is
		// B/bonzaireader-2.1 (created here), packageZip is B/bonzaireader-2.1.7z, and the jar is
		// B/bonzaireader-2.1/bonzaireader-2.1.jar.
		libsDir = packageDir.resolve("../libs");
		bonzaiReaderWithVersion = String.format("%s-%s", "bonzaireader", version.getVersion());
		this.packageDir = Tools.mkDir(packageDir.resolve(bonzaiReaderWithVersion));
		this.packageZip = packageDir.resolve(bonzaiReaderWithVersion + ".7z");
		this.bonzaiReaderJar = this.packageDir.resolve(bonzaiReaderWithVersion + ".jar");
	}

	@Override
	public void run()
	{
		try
		{
			preparePackageDir();
			importFiles();
			bundleWithJre(AppPackager.Jre.LINUX64);
            bundleWithJre(AppPackager.Jre.WIN64);
            createArchive();			
		}
		catch(Throwable t)
		{
			// Any failure, checked or unchecked, is rethrown as a RuntimeException, because
			// Runnable.run cannot declare checked exceptions.
			throw new RuntimeException(t);
		}
	}

	private void preparePackageDir() {
		// The folder is made first so the recursive removal always gets an existing directory; it
		// is then recreated empty and the old archive is deleted.
		Tools.rmDirRec(Tools.mkDir(packageDir));
		Tools.mkDir(packageDir);
		Tools.delete(packageZip);
	}
	
	private void importFiles()
	{
		// The target comes first: the jar in libsDir is copied in under the versioned name, and
		// both launch4j executables from B/../launch4j are copied into packageDir.
		Tools.copy(bonzaiReaderJar, libsDir.resolve("bonzaireader.jar"));
		Tools.copy(packageDir, packageDir.resolve("../../launch4j/" + bonzaiReaderWithVersion + ".exe"));
		Tools.copy(packageDir, packageDir.resolve("../../launch4j/" + bonzaiReaderWithVersion + "-x64.exe"));
	
        // Generates start scripts named after the versioned base, with only the jar on the
        // classpath and a bundled JRE expected.
        RunScript.builder().bundledJre(true).classpath(FileHelper.name(bonzaiReaderJar)).build().generate(packageDir, bonzaiReaderWithVersion);
	}
			
	private void bundleWithJre(AppPackager.Jre jre)
	{
		Array<Path> files = Array.of(bonzaiReaderJar);
                
        if(jre == AppPackager.Jre.WIN32 || jre == AppPackager.Jre.WIN64)
        {
        	// A Windows bundle takes the executable named for the JRE's bit count and the Linux
        	// bundle takes the .sh script; any other JRE gets only the jar.
        	files.add(packageDir.resolve(bonzaiReaderWithVersion + "-x" + jre.getBits() + ".exe"));
        }
        else if(jre == AppPackager.Jre.LINUX64)
        {
        	files.add(packageDir.resolve(bonzaiReaderWithVersion + ".sh"));
        }
                
        // Each bundle is named from the base plus the JRE suffix, for example
        // bonzaireader-2.1-<suffix>.
        new AppPackager(packageDir, bonzaiReaderWithVersion + "-" + jre.getSuffix(), true, jre, files).run();
	}

	private void createArchive()
	{
		// The loose launchers are deleted only after both bundles have taken their copies, so they
		// are not archived a second time outside the bundles.
		Tools.delete(packageDir.resolve(bonzaiReaderWithVersion + ".bat"));
		Tools.delete(packageDir.resolve(bonzaiReaderWithVersion + ".sh"));
		Tools.delete(packageDir.resolve(bonzaiReaderWithVersion + ".exe"));
		Tools.delete(packageDir.resolve(bonzaiReaderWithVersion + "-x64.exe"));
		
		CommandTools tools = new CommandTools();
		tools.compress7z(new Path[]{packageDir}, true);
	}

	/**
	 * Uses every path exactly as given; unlike the other constructor, it derives nothing and
	 * creates no directory.
	 */
	public BonzaiReaderPackager(Path libsDir, Path packageDir, Path packageZip, Path bonzaiReaderJar,
			String bonzaiReaderWithVersion)
	{
		super();
		this.libsDir = libsDir;
		this.packageDir = packageDir;
		this.packageZip = packageZip;
		this.bonzaiReaderJar = bonzaiReaderJar;
		this.bonzaiReaderWithVersion = bonzaiReaderWithVersion;
	}
}
