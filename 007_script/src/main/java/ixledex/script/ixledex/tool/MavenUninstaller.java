/*
 * Removes one version from a Maven repository tree under the web site's maven2 folder. A recursive
 * walk finds every directory named after the version. For each one, the version entry is dropped
 * from the sibling maven-metadata.xml, the md5 and sha1 files are regenerated, and the version
 * directory is deleted.
 */
package ixledex.script.ixledex.tool;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

public class MavenUninstaller implements Runnable
{
	private static final String METADATA_FILENAME = "maven-metadata.xml";
	private static final String METADATA_FILENAME_MD5 = METADATA_FILENAME + ".md5";
	private static final String METADATA_FILENAME_SHA1 = METADATA_FILENAME + ".sha1";
	
	public static void main(String args[])
	{
		String version = "1.3.5-07042019";
		new MavenUninstaller(version).run();
	}

	private final String version;
	
	public MavenUninstaller(String version)
	{
		super();
		this.version = version;
	}

	public final void run()
	{
		Tools.runScript(()->removeArtifactVersion(DeployConf.WEB_SITE_DIR.resolve("maven2")));
	}
	
	private void removeArtifactVersion(Path dir) throws IOException
	{
		for(Path d : FileHelper.listDirs(dir))
		{
			// A matching directory is handled and not descended into, while every other directory
			// is searched further, so the version is removed from each artifact that has it.
			if(FileHelper.name(d).equals(version))
			{
				Path metadata = d.getParent().resolve(METADATA_FILENAME);
				// The metadata is rewritten before the checksums are regenerated, so the new md5
				// and sha1 match the filtered file.
				filterMetadataVersion(metadata);
				
				Path metadataMd5 = d.getParent().resolve(METADATA_FILENAME_MD5);
				Tools.delete(metadataMd5);
				Tools.md5sum(new Path[] { metadata });

				Path metadataSha1 = d.getParent().resolve(METADATA_FILENAME_SHA1);
				Tools.delete(metadataSha1);				
				Tools.sha1sum(new Path[] { metadata });

				Tools.rmDirRec(d);
			}
			else
			{
				removeArtifactVersion(d);
			}
		}
	}

	private final void filterMetadataVersion(Path metadataPath) throws IOException
	{
		// A line is dropped only if, after trimming, it equals this tag exactly; for example, an
		// indented <version>1.3.5-07042019</version> line is removed, but a line that also holds
		// other text stays.
		String versionTag = "<version>" + version + "</version>";
		Array<String> lines = new Array<>(); 
		
		// All kept lines are read into memory first, because the same file is deleted and written
		// again afterwards.
		try(BufferedReader br = new BufferedReader(new FileReader(metadataPath.toFile())))
		{
			for(String line; (line = br.readLine()) != null; ) {
				if(line.trim().equals(versionTag))
				{
					continue;
				}
				lines.add(line);
			}
		}
		
		Tools.delete(metadataPath);
		
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(metadataPath.toFile())))
		{
			for(String line : lines)
			{
				bw.write(line);
				bw.newLine();
			}
		}
	}
}
