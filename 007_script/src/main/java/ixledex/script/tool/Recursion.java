package ixledex.script.tool;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Recursion tool.
 *
 */
public final class Recursion implements Task.TaskProcessor<Boolean> {

	/** The recursive process. */
	public interface RecursiveProcess {

		/**
		 * Process file.
		 *
		 * @param file the file
		 * @param path the relative path
		 * @throws Exception the exception
		 */
		public void processFile(Path file, String path) throws Exception;
		
		/**
		 * The end of the recursion.
		 */
		public void processEnd();
		
	}

	/** The Task. */
	private final Task<Boolean> task;

	/** The folder. */
	private final Path folder;

	/** The recusrive. */
	private final boolean recursive;
	
	/** The process to apply on the files. */
	private final RecursiveProcess process;

	/** The extensions to filter. */
	private String[] exts;

	// Counters
	/** The num folder processed. */
	private int numFolderProcessed = 0;
	/** The num file processed. */
	private int numFileProcessed = 0;
	/** The num errors. */
	private int numErrors = 0;

	/**
	 * Constructor of a recursive tool.
	 *
	 * @param folder the folder root of the recursion
	 * @param recursive the recursive option, if you want to process the sub folders
	 * @param process the process to apply on the files
	 */
	public Recursion(Path folder, boolean recursive, RecursiveProcess process) {
		// The task calls back processTask on this instance. The counters are plain fields and are
		// never reset, so they accumulate if the task runs again.
		task = new Task<>(this);
		this.folder = folder;
		this.recursive = recursive;
		this.process = process;
		// An empty array accepts every extension (see filterExtension).
		this.exts = new String[0];
	}
	
	/**
	 * Sets the extension of the files to process.
	 *
	 * @param exts the new extensions
	 */
	public void setFileExtension(List<String> exts) {
		this.exts = new String[exts.size()];
		for(int i = 0; i < this.exts.length; i++) {
			String ext = exts.get(i);
			// Lowercased because the file extension is lowercased before comparison, which makes
			// matching case-insensitive.
			this.exts[i] = ext.toLowerCase();
		}
	}

	/**
	 * Start the recursive process.
	 *
	 * @param task the task
	 * @return always true
	 * @see com.ixledex.threading.Task.TaskProcessor#processTask(com.ixledex.threading.Task)
	 * @category Task Processor
	 */
	@Override
	public final Boolean processTask(Task<Boolean> task) {
		// The root is walked with an empty relative path, so its own files get "" and first-level
		// sub folders get their bare name.
		process("");
		// Called once after the whole tree, even when some files failed.
		process.processEnd();
		return Boolean.TRUE;
	}

	/**
	 * End of the recursive process.
	 */
	public void processEnd() {
	}

	/**
	 * Process the root folder.
	 *
	 * @param path the path
	 * @category Process
	 */
	private void process(String path) {
		processFolder(folder, path);
	}
	
	/**
	 * Recursive function which process the files of the folder.
	 *
	 * @param folder the folder
	 * @param path the relative path of the folder
	 */
	private void processFolder(Path folder, String path) {
		numFolderProcessed++;
		for (Path file : FileHelper.list(folder)) {
			if (Files.isDirectory(file)) {
				if (recursive) {
					// Relative paths grow as "a", then "a" + separator + "b". Without the
					// recursive option, sub folders are neither walked nor counted.
					processFolder(file, path.isEmpty() ? FileHelper.name(file) : (path + FileHelper.FILE_SEPARATOR + FileHelper.name(file)));
				}
			} else {
				final String ext = new Stream(FileHelper.absolutePath(file)).getExtension().toLowerCase();
				if (filterExtension(ext)) {
					continue;
				}
				numFileProcessed++;
				// Any Throwable from one file is logged and counted, and the walk goes on with the
				// next file.
				try {
					process.processFile(file, path);
				} catch (Throwable t) {
					Log.printStack(t);
					numErrors++;
				}
			}
		}
	}
	
	/**
	 * Apply the filtering to the file according the extensions stored in {@link #exts}.
	 *
	 * @param ext the extension to filter, not null
	 * @return true, if the extension is filtered
	 */
	private boolean filterExtension(String ext) {
		// Returns true to skip the file, so an empty list skips nothing.
		if (exts.length == 0) {
			return false;
		}
		for (String e : exts) {
			if (e.equals(ext)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the task.
	 *
	 * @return the task
	 */
	public Task<Boolean> getTask() {
		return task;
	}

	/**
	 * Gets the number of folder processed during the recursion.
	 *
	 * @return the num folder processed
	 */
	public int getNumFolderProcessed() {
		return numFolderProcessed;
	}
	
	/**
	 * Gets the number of file processed during the recursion.
	 *
	 * @return the num file processed
	 */
	public int getNumFileProcessed() {
		return numFileProcessed;
	}

	/**
	 * Gets the number of errors the recursion thrown.
	 *
	 * @return the num errors
	 */
	public int getNumErrors() {
		return numErrors;
	}
	
}
