package ixledex.script.tool;

import com.ixledex.io.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Processing of all conditions by removing them from an already processed sources. 
 *
 */
public class SourceProcessorRemover implements Runnable, Recursion.RecursiveProcess {

	/**
	 * Main of the library.
	 *
	 * @param args the arguments
	 * @category ENTRY_POINT
	 * @category System
	 */
	public static void main(String[] args) {
		// Only the input folder is required; "-help" as first argument exits with status 0.
		if (args.length < 1 || args.length > 0 && args[0].equals("-help")) {
			System.out.println("Usage: " + SourceProcessorRemover.class.getSimpleName() + " <input_folder> -r -t");
			System.exit(0);
		}
		System.out.println("Utility   " + SourceProcessorRemover.class.getSimpleName());
		System.out.println("Author    Sam Rivera");
		System.out.println("Email     sam.rivera@tools.example");
		System.out.println("Site      http://tools.example/");
		System.out.println("Copyright @ 2008-2019 Sam Rivera");
		System.out.println();

		Path src = Paths.get(args[0]);
		// A missing input path exits with status 1 through the usage message.
		if(!Files.exists(src)) {
			unrecognizeArg("<input_folder>");
		}
		boolean recursive = false;
		boolean test = false;
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-r")) {
				recursive = true;
			} else if (arg.equals("-t")) {
				test = true;
			} else {
				unrecognizeArg(arg);
			}
		}
		SourceProcessorRemover processor = new SourceProcessorRemover(src, recursive, test);
		processor.run();
		processor.printReport();
	}

	/**
	 * Unrecognize a not treated argument.
	 * 
	 * @param arg the unrecognized argument
	 */
	private static void unrecognizeArg(String arg) {
		System.out.println("Unrecognized argument: " + arg);
		System.out.println("Usage: " + SourceProcessorRemover.class.getSimpleName() + " -help");
		System.exit(1);
	}

	/** The source folder. */
	private final Path src;
	private final boolean recursive;
	private final boolean test;

	/** The num file processed. */
	private int numFileProcessed = 0;
	/** The num file source. */
	private int numFileJava = 0;
	/** The num file ignored. */
	private int numFileIgnored = 0;
	/** The num errors. */
	private int numErrors = 0;

	/**
	 * Constructor of the source code processor remover, which discards the processing
	 * of the conditions of already processed sources.
	 * 
	 * @param src the source folder
	 * @param recursive the recursive option for processing the source folder
	 * @param test test mode
	 */
	public SourceProcessorRemover(Path src, boolean recursive, boolean test) {
		this.src = src;
		this.recursive = recursive;
		this.test = test;
	}

	/** Start the process. */
	@Override
	public void run() {
		// Execution of the task
		Recursion recursion = new Recursion(src, recursive, this);
		recursion.getTask().run();
		numErrors += recursion.getNumErrors();
	}

	@Override
	public void processEnd() {
	}

	@Override
	public void processFile(Path src, String path) throws IOException {
		String filename = FileHelper.name(src);
		// Only names ending in ".java", case-sensitive, are handled; other files are counted as
		// ignored.
		if (!filename.endsWith(".java")) {
			numFileIgnored++;
			return;
		}
		numFileJava++;

		// readAllLines decodes UTF-8 and throws on malformed input, which the recursion counts as
		// an error.
		List<String> linesIn = Files.readAllLines(src);
		List<String> linesOut = linesIn.stream().filter(line -> {
			final String trim = line.trim();
			return !(trim.equals("/* @on */") || (trim.startsWith("/* @off(") && trim.endsWith(") */")));
		}).collect(Collectors.toList());
		// The file is touched only when at least one line was removed; in test mode it is only
		// logged.
		if (linesIn.size() != linesOut.size() ) {
			numFileProcessed++;
			if (test) {
				Log.println("Processing " + src);
			} else {
				// Rewrites the source in place as UTF-8, with the platform line separator after
				// every line, including the last.
				Files.write(src, linesOut);
			}
		}
	}

	/** Prints the report. */
	public final void printReport() {
		System.out.printf("Path processed: %d\n", numFileProcessed);
		System.out.printf("Path source: %d\n", numFileJava);
		System.out.printf("Path ignored: %d\n", numFileIgnored);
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

}
