package ixledex.script.tool;

import com.ixledex.io.Stream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Merger for jar file.
 *
 */
public class JarMerger {

	/**
	 * The highest Deflater level, giving the smallest output at the cost of speed.
	 */
	private static final int COMPRESS_LEVEL = 9; 

	/** The in. */
	private final Collection<Path> ins;

	/** The out. */
	private final Path out;

	/** The keep. */
	private final Predicate<String> keep;

	/**
	 * Constructor.
	 *
	 * @param jarOut the jar output
	 * @param jarsAndPathIn the jar and path input
	 * @param keep the predicate for keeping only wanted entries
	 */
	public JarMerger(Path jarOut, Collection<Path> jarsAndPathIn, Predicate<String> keep) {
		out = jarOut;
		ins = jarsAndPathIn;
		this.keep = keep;
	}

	/**
	 * Run the merge process.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void run() throws IOException {
		// The output is truncated and rewritten on every run. Inputs are merged in collection
		// order, and an entry name already written makes putNextEntry throw a ZipException.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out.toFile()))) {
			zos.setLevel(COMPRESS_LEVEL);
			for (Path in : ins) {
				// Only names ending in ".jar", case-sensitive, are unpacked. A plain file becomes
				// a root entry under its own name, and a folder's content goes at the root without
				// the folder name.
				if (Files.isDirectory(in) || !fileName(in).endsWith(".jar")) {
					addEntryFile(zos, in, Files.isDirectory(in) ? "" : fileName(in));
				} else {
					try (ZipInputStream zis = new ZipInputStream(new FileInputStream(in.toFile()))) {
						ZipEntry entry;
						while ((entry = zis.getNextEntry()) != null) {
							String entryName = entry.getName();
							// Directory entries are dropped. The predicate filters jar entries
							// only; files taken from folders are always added.
							if (isDir(entryName) || !keep.test(entryName)) {
								continue;
							}
							addEntry(zos, entryName, zis);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the entry.
	 *
	 * @param zos the Zip output stream
	 * @param path the path
	 * @param entryName the entry name
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void addEntryFile(ZipOutputStream zos, Path path, String entryName) throws IOException {
		if (Files.isDirectory(path)) {
			List<Path> subPaths;
			try (java.util.stream.Stream<Path> listing = Files.list(path)) {
				subPaths = listing.collect(Collectors.toList());
			}
			for (Path subPath : subPaths) {
				// Entry names are joined with '/' whatever the platform separator.
				addEntryFile(zos, subPath, entryName(entryName, fileName(subPath)));
			}
		} else {
			try (InputStream is = new FileInputStream(path.toFile())) {
				addEntry(zos, entryName, is);
			}
		}
	}

	/**
	 * Gets the entry name.
	 *
	 * @param parentName the parent name, empty if the parent is the root
	 * @param fileName the file name
	 * @return the entry name
	 */
	private static String entryName(String parentName, String fileName) {
		return parentName.isEmpty() ? fileName : parentName + "/" + fileName;
	}

	/**
	 * Adds the entry to the output stream and fill it.
	 *
	 * @param zos the Zip output stream
	 * @param entryName the entry name
	 * @param is the input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void addEntry(ZipOutputStream zos, String entryName, InputStream is) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		try {
			Stream.copy(is, zos);
		} finally {
			// Ends the entry even when the copy fails, before the exception propagates.
			zos.closeEntry();
		}
	}

	/**
	 * Gets the file name.
	 *
	 * @param p the path
	 * @return the file name
	 */
	private static String fileName(Path p) {
		return p.getFileName().toString();
	}

	/**
	 * Checks if is directory.
	 *
	 * @param entryName the entry name
	 * @return true, if is directory
	 */
	private static boolean isDir(String entryName) {
		// Both separators are checked, since entry names may use either.
		return entryName.endsWith("/") || entryName.endsWith("\\");
	}

}
