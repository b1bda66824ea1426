package app.engine;

/** ClassLoader voor bytecode. */
public final class ByteCodeClassLoader extends ClassLoader {
	/**
	 * Laadt bytecode.
	 * 
	 * @return  Geladen class.
	 */
	public final Class<?> loadBytecode(String className, byte[] classCode) {
		// Defining the same class name twice in one loader throws LinkageError.
		return defineClass(className, classCode, 0, classCode.length);
	}
}
