/*
 * Static file helpers for installers: creating, copying, unzipping and deleting folder trees,
 * unpacking native libraries from jars, and showing a message on the console and in a dialog. The
 * file methods throw IOException when a step fails, though the two delete methods treat a missing
 * folder as nothing to do.
 */
package ixledex.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * File operations of the installers (JDK only). Paths are given destination first.
 */
public final class Installer {
	/**
	 * isNative matches these endings by case-sensitive suffix.
	 */
	private static final String[] NATIVE_EXTENSIONS = { ".so", ".dll", ".dylib", ".jnilib" };

	private Installer() {
	}

	public static void notifyBox(String message) {
		System.out.println(message);
		JOptionPane.showMessageDialog(null, message);
	}

	/** Unpacks the native libraries held by the jars of the folder into that folder. */
	public static void extractNativesFromDir(File dir) throws IOException {
		// listFiles gives null when dir is not a readable directory, which becomes an exception
		// here.
		File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
		if (jars == null) {
			throw new IOException("Not a directory: " + dir);
		}
		for (File jar : jars) {
			try (ZipFile zip = new ZipFile(jar)) {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (!entry.isDirectory() && isNative(name)) {
						// Only the base name is kept, so natives land flat in dir; entries sharing
						// a base name replace each other, the later copy winning.
						File dst = new File(dir, name.substring(name.lastIndexOf('/') + 1));
						try (InputStream in = zip.getInputStream(entry)) {
							Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		}
	}

	private static boolean isNative(String name) {
		for (String ext : NATIVE_EXTENSIONS) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	public static void mkDir(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir);
		}
	}

	/** Unzips the jar into the folder. */
	public static void extract(File dstDir, File jar) throws IOException {
		try (ZipFile zip = new ZipFile(jar)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File dst = new File(dstDir, entry.getName());
				// Canonical paths resolve any .. in the entry name; an entry that would land
				// outside dstDir aborts the extraction, leaving earlier entries written.
				if (!dst.getCanonicalFile().toPath().startsWith(dstDir.getCanonicalFile().toPath())) {
					throw new IOException("Entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					mkDir(dst);
					continue;
				}
				// A zip need not hold a folder entry for each file, so the parent is created here
				// as well.
				mkDir(dst.getParentFile());
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dst)) {
					in.transferTo(out);
				}
			}
		}
	}

	/** Deletes the folder and all it holds. */
	public static void rmDirRec(File dir) throws IOException {
		// A plain file lists as null and is simply deleted; a path that does not exist is passed
		// over without error.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				rmDirRec(file);
			}
		}
		if (dir.exists() && !dir.delete()) {
			throw new IOException("Cannot delete " + dir);
		}
	}

	/** Deletes the .class files of the tree. */
	public static void rmClassRec(File dir) throws IOException {
		File[] files = dir.listFiles();
		// Only .class files go; folders stay, even when left empty.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				rmClassRec(file);
			} else if (file.getName().endsWith(".class") && !file.delete()) {
				throw new IOException("Cannot delete " + file);
			}
		}
	}

	/** Copies the files of src into dst, and its sub-folders when recursive. */
	public static void copyDir(File dst, File src, boolean recursive) throws IOException {
		File[] files = src.listFiles();
		if (files == null) {
			throw new IOException("Not a directory: " + src);
		}
		// dst is created even when src holds no files, so an empty folder still copies as a
		// folder.
		mkDir(dst);
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					copyDir(new File(dst, file.getName()), file, true);
				}
			} else {
				Files.copy(file.toPath(), new File(dst, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
