package ixledex.script.tool;

import com.ixledex.io.Stream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Copies the sources to a destination folder, inserting the license in place of the
 * license token, replacing the version token and optionally dropping the
 * <b>@on</b>/<b>@off</b> markup lines.
 *
 */
public class SourceProcessor implements Runnable, Recursion.RecursiveProcess {

	/** The license token. */
	private static final String LICENSE_TOKEN = "/* $LICENSE$ */";

	/** The version token. */
	private static final String VERSION_TOKEN = "$VERSION$";
	
	/** Option: wrap the inserted license into a comment block. */
	private static final boolean LICENSEACTION_ADDCOMMENTDELIMITER = true;

	/**
	 * Main of the library.
	 *
	 * @param args the arguments
	 * @category ENTRY_POINT
	 * @category System
	 */
	public static void main(String[] args) {
		// Fewer than two arguments, or "-help" first, prints the usage and exits with status 0.
		if (args.length < 2 || args.length > 0 && args[0].equals("-help")) {
			System.out.println("Usage: " + SourceProcessor.class.getSimpleName()
					+ " <input_folder> <output_folder> [-license=<license>] [-version=<version>] -r");
			System.exit(0);
		}
		System.out.println("Utility   " + SourceProcessor.class.getSimpleName());
		System.out.println("Author    Sam Rivera");
		System.out.println("Email     sam.rivera@tools.example");
		System.out.println("Site      http://tools.example/");
		System.out.println("Copyright @ 2008-2019 Sam Rivera");
		System.out.println();

		Path src = Paths.get(args[0]);
		Path dst = Paths.get(args[1]);
		// The default license name is resolved as a path first, then as a file name in the source
		// folder (see getLicenseFile).
		String license = "LICENSE_TERMS";
		String version = null;
		boolean recursive = false;
		boolean preprocess = false;
		for (int i = 2; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-license=")) {
				license = arg.substring("-license=".length());
			} else if (arg.startsWith("-version=")) {
				version = arg.substring("-version=".length());
			} else if (arg.equals("-r")) {
				recursive = true;
			} else if (arg.equals("-p")) {
				preprocess = true;
			} else {
				// Any other argument exits with status 1 before anything is processed.
				unrecognizeArg(arg);
			}
		}
		SourceProcessor preprocessor = new SourceProcessor(src, dst, recursive, preprocess, license, version);
		preprocessor.run();
		preprocessor.printReport();
	}

	/**
	 * Unrecognize a not treated argument.
	 * 
	 * @param arg the unrecognized argument
	 */
	private static void unrecognizeArg(String arg) {
		System.out.println("Unrecognized argument: " + arg);
		System.out.println("Usage: " + SourceProcessor.class.getSimpleName() + " -help");
		System.exit(1);
	}

	/** The source folder. */
	private final Path src;
	private final Path dst;
	private final boolean recursive;
	private final boolean preprocess;
	private final String license;
	private final String version;

	/** The num file copied. */
	private int numFileCopied = 0;
	/** The num file processed. */
	private int numFileProcessed = 0;
	/** The num file source. */
	private int numFileJava = 0;
	/** The num file ignored. */
	private int numFileIgnored = 0;
	/** The num errors. */
	private int numErrors = 0;

	/**
	 * Constructor of the source code processor.
	 * 
	 * @param src        the source folder
	 * @param dst        the destination folder
	 * @param recursive  the recursive option for the source folder
	 * @param preprocess the preprocess option for dropping code according to
	 *                   @on/@off markups
	 * @param license    the license to apply to the sources, if it is not null
	 * @param version    the version replacing the version token, if it is not null
	 */
	public SourceProcessor(Path src, Path dst, boolean recursive, boolean preprocess, String license, String version) {
		this.src = src;
		this.dst = dst;
		this.recursive = recursive;
		this.preprocess = preprocess;
		this.license = license;
		this.version = version;
	}

	/** Start the process. */
	@Override
	public void run() {
		// Execution of the task
		Recursion recursion = new Recursion(src, recursive, this);
		// Errors thrown by processFile are counted by the recursion and added here.
		recursion.getTask().run();
		numErrors += recursion.getNumErrors();
	}

	@Override
	public void processEnd() {
	}

	@Override
	public void processFile(Path src, String path) throws IOException {
		String filename = FileHelper.name(src);

		// A file named like the license, ignoring case, is the license source itself and is not
		// copied.
		if (license != null && filename.equalsIgnoreCase(license)) {
			// ignore the path has it is the source of the license file
			numFileIgnored++;
			return;
		}

		// Mirrors the relative folder under dst; createDirectories does nothing when the folders
		// already exist.
		Path fileOut = this.dst.resolve(path).resolve(filename);
		Files.createDirectories(fileOut.getParent());
		numFileCopied++;

		if (filename.endsWith(".java")) {
			numFileJava++;
		}

		// These images are copied byte for byte, since the line reader and writer would alter
		// their bytes. The names are matched by ending, without a period and case-sensitively.
		if (filename.endsWith("png") || filename.endsWith("tga")) {
			Stream.copy(src.toFile(), fileOut.toFile());
			return;
		}

		BufferedReader in = new BufferedReader(new FileReader(src.toFile()));
		BufferedWriter out = new BufferedWriter(new FileWriter(fileOut.toFile()));
		boolean counted = false;
		loop: for (;;) {
			String line = in.readLine();
			if (line == null) {
				break;
			}

			// The token must be the whole trimmed line. That line is replaced by the license text,
			// so the version and markup handling below do not apply to it.
			if (license != null && isStringEquals(line.trim(), LICENSE_TOKEN)) {
				if (!counted) {
					counted = true;
					numFileProcessed++;
				}
				if (LICENSEACTION_ADDCOMMENTDELIMITER) {
					out.write("/* ");
					out.newLine();
				}
				// The license file is reopened for every token line, and version tokens inside the
				// license text are replaced too.
				BufferedReader inLicense = new BufferedReader(new FileReader(getLicenseFile().toFile()));
				for (;;) {
					String lineLicense = inLicense.readLine();
					if (lineLicense == null) {
						break;
					}
					if (LICENSEACTION_ADDCOMMENTDELIMITER) {
						out.write(" * ");
					}
					if (this.version != null) {
						lineLicense = lineLicense.replace(VERSION_TOKEN, this.version);
					}
					out.write(lineLicense);
					out.newLine();
				}
				inLicense.close();
				if (LICENSEACTION_ADDCOMMENTDELIMITER) {
					out.write(" */");
					out.newLine();
				}
				continue loop;
			}

			// Replaces every version token on the line; the file is counted once, whichever token
			// came first.
			if (this.version != null && line.contains(VERSION_TOKEN)) {
				if (!counted) {
					counted = true;
					numFileProcessed++;
				}
				line = line.replace(VERSION_TOKEN, this.version);
			}

			// the @on/@off markup lines are emptied
			if (preprocess) {
				String trim = line.trim();
				if (trim.equals("/* @on */")) {
					line = "";
				} else if (trim.startsWith("/* @off(") && line.endsWith(") */")) {
					line = "";
				}
			}

			out.write(line);
			out.newLine();
		}
		out.flush();
		in.close();
		out.close();
	}

	/**
	 * Gets the license file.
	 *
	 * @return the license file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private Path getLicenseFile() throws IOException {
		// A license given as an existing path is used directly. Otherwise the first regular file
		// at the top level of src with that name, ignoring case, is used.
		Path filePath = Paths.get(this.license);
		if(Files.exists(filePath)) {
			return filePath;
		}
		try (java.util.stream.Stream<Path> files = Files.list(src)) {
			return files.filter(path -> {
				return Files.isRegularFile(path);
			}).filter(file -> {
				return FileHelper.name(file).equalsIgnoreCase(this.license);
			}).findFirst().orElse(null);
		}
	}

	/** Prints the report. */
	public final void printReport() {
		System.out.printf("Path copied: %d\n", numFileCopied);
		System.out.printf("Path processed: %d\n", numFileProcessed);
		System.out.printf("Path source: %d\n", numFileJava);
		System.out.printf("Path ignored: %d\n", numFileIgnored);
		// More than one ignored file means several files matched the license name.
		if (numFileIgnored > 1) {
			System.out.printf("WARNING: Too many file may be ignored !\n");
		}
		if (numErrors > 0) {
			System.err.printf("Errors: %d\n", numErrors);
			System.err.printf("ERROR: There was some error during the process !\n");
		} else {
			System.out.printf("No error !\n");
		}
	}
	
	/**
	 * Gets the number of errors the recursion thrown.
	 *
	 * @return the num errors
	 */
	public final int getNumErrors() {
		return numErrors;
	}

	/**
	 * Compares two strings, checking their lengths first.
	 * 
	 * @param s1 the first string
	 * @param s2 the second string
	 * @return true, if the strings are equal
	 */
	private static boolean isStringEquals(String s1, String s2) {
		if (s1.length() != s2.length()) {
			return false;
		}
		return s1.equals(s2);
	}

}
