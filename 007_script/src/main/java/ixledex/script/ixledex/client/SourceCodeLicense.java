/*
 * Builds one client's source-code package. run empties the output folder, copies the shared source
 * tree into it, strips the parts the client must not get, compresses the folder to 7z and copies
 * the archive to the client's protected area of the web site. The enable flags are package-visible
 * so the deployer can switch parts off between construction and run.
 */
package ixledex.script.ixledex.client;

import ixledex.script.Settings;
import ixledex.script.config.DeployConf;
import ixledex.script.tool.CommandTools;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import java.nio.file.Path;
import java.nio.file.Paths;

final class SourceCodeLicense implements Runnable
{
	private final Settings settings;
	private final CommandTools tools = new CommandTools();
	
	/**
	 * The constructor sets every one of these flags to true; a flag set to false makes export
	 * delete the matching folders.
	 */
	boolean enableViewer;
	boolean enableEditor;
	boolean enableAndroid;
	boolean enableDae;
	boolean enableFbx;
	boolean enableBvh;
	boolean enableX3d;
	boolean enableMdl7;
	/**
	 * It is set to false in the constructor and never changed, so the legacy OpenGL folders are
	 * always removed.
	 */
	private final boolean enableOldOpenglApi;
	private final boolean includeJoglThirdParty;
	private final Path outDir;
	private final String clientId;
	private final String clientLicense;
	
	public SourceCodeLicense(IxleDexDeployerForClient build, String clientId, String clientLicense)
	{
		super();
		this.settings = build.settings;
		
		this.clientId = clientId;
		this.clientLicense = clientLicense;
				
		String jar = null;
		// For a sourceCodeScript value S and client id C, the package folder is DEV_DIR/S-C and
		// its archive is DEV_DIR/S-C.7z.
		outDir = DeployConf.DEV_DIR.resolve(settings.sourceCodeScript + "-" + clientId);
		enableViewer = true;
		enableEditor = true;
		enableDae = true;
		enableFbx = true;
		enableBvh = true;
		enableX3d = true;
		enableMdl7 = true;
		enableAndroid = true;
		includeJoglThirdParty = false;
		enableOldOpenglApi = false;
	}

	public void run()
	{
		// Each step needs the one before it: export needs the emptied folder, createArchive needs
		// the stripped tree, and exportWeb needs the archive that createArchive produces.
		clean();
		export();
		createArchive();
		exportWeb();
	}

	private final void clean()
	{
		// The folder is made first so the recursive removal always has a directory to act on, then
		// it is recreated empty and the archive from an earlier run is deleted.
		Tools.rmDirRec(Tools.mkDir(outDir));
		Tools.mkDir(outDir);
		Tools.delete(Paths.get(FileHelper.path(outDir) + ".7z"));
	}

	private final void export()
	{
		// Copies DEV_DIR/S into the client folder, target first; the readme and license folders
		// are then removed for every client.
		Tools.copyDirRec(outDir, DeployConf.DEV_DIR.resolve(settings.sourceCodeScript));
		Tools.rmDirRec(Tools.mkDir(outDir.resolve("readme")));
		Tools.rmDirRec(Tools.mkDir(outDir.resolve("license")));
		if(!enableViewer)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("viewer")));
		}
		if(!enableEditor)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("editor")));
		}
		if(!enableDae)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/model/reader/dae")));
		}
		if(!enableFbx)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/model/reader/fbx")));
		}
		if(!enableBvh)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/model/reader/bvh")));
		}
		if(!enableX3d)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/model/reader/x3d")));
		}
		if(!enableMdl7)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/model/reader/mdl7")));
		}
		if(!enableOldOpenglApi)
		{
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/opengl/gl4java")));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/opengl/jogl")));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/opengl/jsr231")));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/scene/target/gl4java")));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/scene/target/jogl")));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("src/engine/com/ixledex/scene/target/jsr231")));
		}
		if(!enableAndroid)
		{
			// With Android off, the file named by settings.beWhichJar, the Android binaries and
			// the Android tutorials are all removed.
			Tools.delete(Tools.mkDir(outDir.resolve(settings.beWhichJar)));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("bin/android")));
			Tools.rmDirRec(Tools.mkDir(outDir.resolve("tutorials/src/com/ixledex/tutorial/android")));
		}
	}

	private final void createArchive()
	{
		tools.compress7z(new Path[]{outDir}, true);
	}
	
	private final void exportWeb()
	{
		Path root = DeployConf.WEB_SITE_DIR;
		// The archive is located by appending .7z to the folder's absolute path, which is the same
		// place clean deletes it from.
		Tools.copy(Tools.mkDir(root.resolve("protected/" + clientId)), Paths.get(FileHelper.absolutePath(outDir) + ".7z"));
	}
}
