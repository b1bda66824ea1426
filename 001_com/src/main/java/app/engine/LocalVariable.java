/*
 * Holds a local variable's name and JVM type descriptor for endMethodBody. The string constructor
 * wraps a class name as an object descriptor.
 */
package app.engine;

/** Lokale-variabelebeschrijving. */
public final class LocalVariable {
	/** Naam en beschrijving (type). */  public final String name, descriptor;
	
	public LocalVariable(String name, Class<?> type) {
		this.name = name;
		this.descriptor = BytecodeHelper.typeDescriptor(type);
	}
	
	public LocalVariable(String name, String typeInternalName) {
		this.name = name;
		this.descriptor = BytecodeHelper.objectDescriptor(typeInternalName);
	}
}
