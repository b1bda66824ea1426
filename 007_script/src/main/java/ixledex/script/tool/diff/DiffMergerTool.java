/*
 * Copies text files from an input folder to an output folder, rewriting lines by the rules of a
 * diffmerge XML file. main parses arguments, and run loads the rules, walks the folders and then
 * checks that each rule was used. printReport prints the counters gathered along the way. Files
 * are matched to rules by bare name, so same-named files in different subfolders share one
 * DiffMergeFile and its repeat counts.
 */
package ixledex.script.tool.diff;

import ixledex.script.tool.diff.DiffMerge.DiffMergeFile;
import ixledex.script.tool.diff.DiffMerge.DiffMergeModifier;
import ixledex.script.tool.diff.DiffMerge.DiffMergeParam;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class DiffMergerTool implements Runnable {

	public static void main(String[] args) {

		// Fewer than three arguments, or a first argument of -help, prints usage and exits with
		// status 1.
		if (args.length < 3 || (args.length > 0 && args[0].equals("-help"))) {
			System.out.println("Usage: " + DiffMergerTool.class.getSimpleName() + " <input_folder> <output_folder> <xml> [-exts=<>] [-R]");
			System.exit(1);
		}

		System.out.println("Utility   " + DiffMergerTool.class.getSimpleName());
		System.out.println("Author    Alex Sample");
		System.out.println("Email     alex.sample@mail.example");
		System.out.println("Site      http://tools.example/");
		System.out.println("Copyright @ 2010-2019 Alex Sample");
		System.out.println();

		File src = new File(args[0]);
		File dst = new File(args[1]);
		File xml = new File(args[2]);
		List<String> exts = null;
		boolean recursive = false;

		for (int i = 3; i < args.length; i++) {

			String arg = args[i];

			// Takes a semicolon-separated list such as java;XML and stores it lowercased, so
			// matching ignores case. A later -exts replaces an earlier one.
			if (arg.startsWith("-exts=")) {
				arg = arg.substring("-exts=".length());
				exts = new Array<String>();
				StringTokenizer extensions = new StringTokenizer(arg, ";");
				while (extensions.hasMoreTokens()) {
					exts.add(extensions.nextToken().toLowerCase());
				}

			} else if (arg.startsWith("-R")) {
				recursive = true;

			} else {
				System.out.println("Unknown argument: " + arg);
				System.exit(1);
			}
		}

		DiffMergerTool processor = new DiffMergerTool(src, dst, xml, exts, recursive);
		processor.run();
		processor.printReport();
	}

	/* fields */

	private final File src;
	private final File dst;
	private final File xml;
	private final List<String> extensions;
	private final boolean recursive;
	private DiffMerge diffMerge;

	/* statistics */

	private int numFolderProcessed = 0;
	private int numFileProcessed = 0;
	private int numLineProcessed = 0;
	private int numErrors = 0;

	/* methods */

	public DiffMergerTool(File src, File dst, File xml, List<String> extensions, boolean recursive) {
		this.src = src;
		this.dst = dst;
		this.xml = xml;
		this.extensions = extensions;
		this.recursive = recursive;
	}

	@Override
	public void run() {
		try {
			this.diffMerge = DiffMerge.read(this.xml);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Error: " + e.getMessage());
			System.exit(1);
			return;
		}

		this.processFolder(this.src, this.dst);

		// Checks each rule entry whose name passes the extension filter, including names never met
		// in the tree. The finally block prints unapplied modifiers, and then the
		// IllegalStateException leaves run, so main never reaches printReport.
		for (DiffMergeFile mergeFile : this.diffMerge.getFiles()) {

			String filename = mergeFile.name;
			String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
			if (this.extensions != null && !this.extensions.contains(ext)) {
				continue;
			}

			try {
				mergeFile.assertModifiersComplete();
			} finally {
				for (DiffMergeModifier modifier : mergeFile.getModifiers()) {
					if (!modifier.isProcessed()) {
						System.out.println("Modifier not applied in " + mergeFile.name + " : ");
						for (DiffMergeParam param : modifier.getParams()) {
							System.out.println(" param: " + param.name + " -> [" + param.value + "]");
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the destination first, then handles plain files, then recurses into subfolders under
	 * matching names in dst. A folder that cannot be listed, or a file failing with IOException,
	 * is counted as an error and skipped.
	 */
	private void processFolder(File src, File dst) {

		this.numFolderProcessed++;

		dst.mkdirs();

		File[] srcFiles = listFiles(src);
		if (srcFiles == null) {
			System.out.println("Error: cannot list folder " + src);
			this.numErrors++;
			return;
		}
		for (File srcFile : srcFiles) {
			try {
				this.processFile(dst, srcFile);
			} catch (IOException e) {
				e.printStackTrace();
				this.numErrors++;
			}
		}

		if (this.recursive) {
			for (File srcFolder : listFolders(src)) {
				String folderName = srcFolder.getName();
				this.processFolder(srcFolder, new File(dst, folderName));
			}
		}
	}

	private void processFile(File folder, File file) throws IOException {

		String filename = file.getName();
		// The extension is the text after the last dot, lowercased: Foo.JAVA gives java, and a
		// name without a dot is used whole. Filtered-out files are not copied at all.
		String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
		if (this.extensions != null && !this.extensions.contains(ext)) {
			return;
		}

		DiffMergeFile merge = this.diffMerge.find(filename);

		try (BufferedReader in = new BufferedReader(new FileReader(file));
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(folder, filename)))) {

		while (true) {
			String line = in.readLine();
			if (line == null) {
				break;
			}

			// When process returns lines they replace the input line; otherwise the line is copied
			// unchanged.
			Iterable<String> iter = (merge != null) ? merge.process(line) : null;
			if (iter != null) {
				for (String l : iter) {
					out.write(l);
					// newLine writes the platform separator, so output line endings may differ
					// from the input and the last line always gets one.
					out.newLine();
					// Counts output lines, so one input line expanded with before and after counts
					// as three.
					this.numLineProcessed++;
				}
			} else {
				out.write(line);
				out.newLine();
				this.numLineProcessed++;
			}

		}
		}
		// Only reached when the whole file was copied without an exception.
		this.numFileProcessed++;
	}

	private void printReport() {
		System.out.printf("Folder processed: %d\n", this.numFolderProcessed);
		System.out.printf("File processed: %d\n", this.numFileProcessed);
		System.out.printf("Line processed: %d\n", this.numLineProcessed);
		if (this.numErrors > 0) {
			System.err.printf("Errors: %d\n", this.numErrors);
			System.err.printf("ERROR: There was some error during the process !\n");
		} else {
			System.out.printf("No error !\n");
		}

	}

	/* file utils */

	private static File[] listFolders(File folder) {
		return folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				return file.isDirectory();
			}
		});
	}

	private static File[] listFiles(File folder) {
		return folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				return !file.isDirectory();
			}
		});
	}
}
