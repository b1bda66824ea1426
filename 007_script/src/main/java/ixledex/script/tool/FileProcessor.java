package ixledex.script.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Simple variables processing.
 * <p/>
 * Files ending with the build suffix are copied without that suffix, with their keys replaced by the given values.
 *
 */
public class FileProcessor implements Runnable {

	/** The extension of the files to process. */
	private static final String EXT = "build";

	/**
	 * Main of the library.
	 *
	 * @param args the arguments
	 * @category ENTRY_POINT
	 * @category System
	 */
	public static void main(String[] args) {
		// At least three arguments are required, so at least one -key=value pair must follow the
		// two folders.
		if(args.length < 3) {
			System.out.println("Usage: " + FileProcessor.class.getSimpleName() + " <input_folder> <output_folder> [-key=<value>]");
			System.exit(1);
		}
		System.out.println("Utility   " + FileProcessor.class.getSimpleName());
		System.out.println("Author    Sam Rivera");
		System.out.println("Email     sam.rivera@tools.example");
		System.out.println("Site      http://tools.example/");
		System.out.println("Copyright @ 2008-2019 Sam Rivera");
		System.out.println();

		Path src = Paths.get(args[0]);
		Path dst = Paths.get(args[1]);
		HashMap<String, String> keyValues = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			String arg = args[i];
			int separator = arg.indexOf("=");
			// separator > 1 requires a non-empty key after the dash. For example, "-a=b" gives
			// separator 2, key "a" and value "b", while "-=b" is dropped. Arguments without a
			// leading dash or an '=' are ignored, and a later duplicate key overwrites the earlier
			// one.
			if (arg.startsWith("-") && separator > 1) {
				String key = arg.substring(1, separator);
				String value = arg.substring(separator + 1);
				keyValues.put(key, value);
			}
		}
		FileProcessor processor = new FileProcessor(src, dst, keyValues);
		processor.run();
		processor.printReport();
	}

	/** The source folder or file. */
	public final Path src;
	public final Path dst;
	public final HashMap<String, String> replacements;
	public long startTime;
	public long endTime;

	/** The num folder processed. */
	public int numFolderProcessed = 0;
	/** The num file copied. */
	public int numFileCopied = 0;
	/** The num file processed. */
	public int numFileProcessed = 0;
	/** The num errors. */
	public int numErrors = 0;

	/**
	 * Launch the process.
	 *
	 * @param src the source folder or file
	 * @param dst the destination folder
	 * @param replacements the keys to replace by their values
	 * @category Builder
	 */
	public FileProcessor(Path src, Path dst, HashMap<String, String> replacements) {
		this.src = src;
		this.dst = dst;
		this.replacements = replacements;
	}

	/** Start the process. */
	@Override
	public void run() {
		// nanoTime only measures the time elapsed between start and end; it is not a wall-clock
		// time.
		startTime = System.nanoTime();
		try {
			processFolder(src, dst);
		} catch (IOException e) {
			// Failures while creating the destination abort the whole run unchecked, while
			// failures on a single file are only counted in processFolder.
			throw new RuntimeException(e);
		}
		endTime = System.nanoTime();
	}

	/**
	 * Process the files to build.
	 *
	 * @param src the source folder or file
	 * @param dst the destination folder
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @category Builder
	 */
	private void processFolder(Path src, Path dst) throws IOException {
		List<Path> srcFiles;
		// A folder is listed one level deep only. A single file is kept when its name ends with
		// a period and the suffix, as in listFiles. Anything else gives no
		// files, but the destination is still created.
		if (Files.isDirectory(src)) {
			srcFiles = listFiles(src, EXT);
		} else if (FileHelper.name(src).toLowerCase().endsWith("." + EXT)) {
			srcFiles = Collections.singletonList(src);
		} else {
			srcFiles = Collections.emptyList();
		}
		// Counted once per call, even when src is a single file or nothing matched.
		numFolderProcessed++;

		Files.createDirectories(dst);
		for (Path srcFile : srcFiles) {
			try {
				// A failing file is logged and counted, and the remaining files are still
				// processed.
				processFile(dst, srcFile);
			} catch (IOException e) {
				e.printStackTrace();
				numErrors++;
			}
		}
	}

	/**
	 * Process a file.
	 *
	 * @param dstFolder the destination folder
	 * @param srcFile the source file
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @category Builder
	 */
	private void processFile(Path dstFolder, Path srcFile) throws IOException {
		String filename = FileHelper.name(srcFile);
		// Strips the suffix and its period. For example, "config.xml.build" has 16 characters,
		// minus 5 + 1 leaves "config.xml". This relies on the name having that suffix.
		Path dstFile = dstFolder.resolve(filename.substring(0, filename.length() - EXT.length() - 1));		
		try (BufferedReader in = new BufferedReader(new FileReader(srcFile.toFile()));
				BufferedWriter out = new BufferedWriter(new FileWriter(dstFile.toFile()))) {
			// Counts every written file, whether or not any key matched.
			numFileCopied++;
			boolean counted = false;
			for (;;) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				// Keys are literal text, not patterns. They are applied in HashMap order, each on the
				// result of the previous one, so a value containing another key may or may not be
				// replaced again.
				for (Map.Entry<String, String> entry : replacements.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (line.contains(key)) {
						// numFileProcessed counts a file once, on its first line containing any key.
						if (!counted) {
							numFileProcessed++;
							counted = true;
						}
						line = line.replace(key, value);
					}
				}
				out.write(line);
				// newLine writes the platform separator, so the original line endings are not kept and
				// a final newline is always added.
				out.newLine();
			}
			out.flush();
		}
	}

	/** Prints the report. */
	private void printReport() {
		System.out.printf("Folder processed: %d\n", numFolderProcessed);
		System.out.printf("Path copied: %d\n", numFileCopied);
		System.out.printf("Path processed: %d\n", numFileProcessed);
		if (numErrors > 0) {
			System.err.printf("Errors: %d\n", numErrors);
			System.err.printf("ERROR: There was some error during the process !\n");
		} else {
			System.out.printf("No error !\n");
		}
	}

	/**
	 * Gets the files of the folder path according the extension.
	 *
	 * @param folder the folder path
	 * @param extension the extensions without the period, example : "py"
	 * @return the list
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @category Files Utilities
	 */
	private static List<Path> listFiles(Path folder, String extension) throws IOException {
		final String ext = "." + extension.toLowerCase();
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(file -> {
				return !Files.isDirectory(file) && FileHelper.name(file).toLowerCase().endsWith(ext);
			}).collect(Collectors.toList());
		}
	}
	
}
