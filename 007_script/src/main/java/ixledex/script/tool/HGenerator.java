package ixledex.script.tool;

import com.ixledex.io.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Run javah for each mentioned file of the class path.
 */
public class HGenerator {

	/** The Class file suffix name. */
	private static final String CLASS_ENDS = ".class";
	
	/** The folder where are stored the compiled classes. */
	private final Path classDir;
	
	/** The folder where the headers are generated. */
	private final Path hDir;
	
	/** The classpath. */
	private final String classpath;

	/** The tool. */
	private CommandTools tools;

	/**
	 * Launch the process.
	 *
	 * @param classDir the folder where are stored the classes
	 * @param hDir the folder where the headers are generated
	 * @param classpath the classpath
	 * @category Builder
	 */
	public HGenerator(Path classDir, Path hDir, String classpath) {
		this.classDir = classDir;
		this.hDir = hDir;
		this.classpath = classpath;
		this.tools = new CommandTools();
	}
	
	/**
	 * Process the class file.
	 *
	 * @param fileClass the file class of the java class to process
	 * @category Builder
	 */
	public void process(String fileClass) {
		Path src = classDir.resolve(fileClass);
		Path dst = hDir.resolve(fileClass);
		// The up-to-date check resolves dst with the same relative name as the class file.
		if(Files.exists(dst) && FileHelper.isUpToDate(src.toFile(), dst.toFile())) {
			Log.println("destination file is uptodate, processing skipped");
			return;
		}
		// Formating of the class file into a dotted class name
		fileClass = fileClass.replace("/", ".").replace("\\", ".");
		// This check runs after the up-to-date test, so a skipped path never reaches it.
		if (!fileClass.endsWith(CLASS_ENDS)) {
			throw new IllegalArgumentException("not a class file");
		}
		// For example, "a/b/C.class" gives the class name "a.b.C".
		String fileClass2 = fileClass.substring(0, fileClass.length() - CLASS_ENDS.length());
		int index = fileClass2.lastIndexOf("$");
		// A purely numeric segment after the last '$', as in "a.B$1", marks an anonymous class and
		// is skipped. Named nested classes such as "a.B$Inner" are still processed.
		if (index > 0) {
			// anonymous inner classes are skipped
			String nombre = fileClass2.substring(index + 1);
			Integer i;
			try {
				i = Integer.parseInt(nombre);
			} catch (NumberFormatException e) {
				i = null;
			}
			if (i != null) {
				return;
			}
		}
		tools.javah(hDir, classDir, classpath, new String[] { fileClass2 });
	}
	
}
