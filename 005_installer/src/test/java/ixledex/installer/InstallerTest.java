/*
 * Tests the installer's file helpers on fresh temporary folders. A helper builds zip archives
 * whose entries hold their own names as bytes. One test checks that native libraries are pulled
 * out of a jar without their directory paths while class files are left out. The other extracts a
 * jar, deletes a folder and the class files recursively, then copies a folder with and without its
 * subfolders.
 */
package ixledex.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry's content is its own name, so reading a file back shows which entry it came from.
	 * Only the parent folder must already exist.
	 */
	private File jar(File dir, String name, String... entries) throws Exception {
		File jar = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
				zip.closeEntry();
			}
		}
		return jar;
	}

	@Test
	public void extractsNativesFlatIntoTheFolder() throws Exception {
		File lib = tmp.newFolder("lib");
		// The two libraries sit under nested paths and a class file comes with them. The
		// assertions expect the libraries at the top of lib and no class file.
		jar(lib, "natives.jar", "linux/x64/org/lwjgl/liblwjgl.so", "win/lwjgl.dll", "org/lwjgl/Sys.class");
		Installer.extractNativesFromDir(lib);
		assertTrue(new File(lib, "liblwjgl.so").isFile());
		assertTrue(new File(lib, "lwjgl.dll").isFile());
		assertFalse(new File(lib, "Sys.class").exists());
	}

	@Test
	public void extractThenRemoveClassesAndCopyFonts() throws Exception {
		File src = tmp.newFolder("src");
		Installer.extract(src, jar(tmp.getRoot(), "a.jar", "com/x/A.java", "com/x/A.class", "META-INF/MANIFEST.MF", "fonts/f/a.fnt"));
		Installer.rmDirRec(new File(src, "META-INF"));
		Installer.rmClassRec(src);
		// The content equals the entry name, so the source file came through extraction unchanged.
		assertEquals("com/x/A.java", new String(Files.readAllBytes(new File(src, "com/x/A.java").toPath())));
		assertFalse(new File(src, "com/x/A.class").exists());
		assertFalse(new File(src, "META-INF").exists());

		File flat = new File(tmp.getRoot(), "flat");
		// The fonts folder holds only the subfolder f. With false nothing is copied, yet the
		// target folder must exist, since list() on a missing folder gives null rather than an
		// empty array.
		Installer.copyDir(flat, new File(src, "fonts"), false);
		assertArrayEquals(new String[0], flat.list());
		File deep = new File(tmp.getRoot(), "deep");
		Installer.copyDir(deep, new File(src, "fonts"), true);
		assertTrue(new File(deep, "f/a.fnt").isFile());
	}
}
