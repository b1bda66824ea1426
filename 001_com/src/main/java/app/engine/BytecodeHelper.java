package app.engine;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.util.function.Consumer;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Klasse voor hulpfuncties t.b.v. bytecodemanipulaties. */
public final class BytecodeHelper implements Opcodes {
	/** Opbouw van een nieuwe bytecodeklasse. */
	public static void beginClass(ClassWriter writer, String className, String superClassName, String... interfaceNames) {
		// Class file version 1.7; a null superclass becomes java/lang/Object. Interface names are
		// passed unchanged, so they must already use slashes.
		writer.visit(
			Opcodes.V1_7,
			Opcodes.ACC_PUBLIC,  // Vlaggen
			toInternalName(className),  // className en superClassName worden geinternaliseerd.
			null,  // Signatuur
			superClassName != null ? toInternalName(superClassName) : "java/lang/Object",
			interfaceNames
		);
	}
	
	/** Opbouw van een bytecode-constructor. */
	public static MethodVisitor visitConstructor(ClassWriter writer, Class<?>... parameterTypes) {
		// The constructor returns void, so a null return type yields descriptor V.
		return newMethod(writer, "<init>", null, parameterTypes);
	}
	
	/** Opbouw van een functie. */
	public static MethodVisitor newMethod(ClassWriter writer, String funcName, Class<?> returnType, Class<?>... parameterTypes) {
		return writer.visitMethod(
			Opcodes.ACC_PUBLIC,  // Vlaggen
			funcName,
			methodDescriptor(returnType, parameterTypes),
			null,  // Signatuur
			null
		);
	}
	
	/** Sluit een functie af.  Variabelen moeten in dezelfde volgorde worden opgegeven als aan newMethod("...", params...) zijn opgegeven. */
	public static void endMethodBody(MethodVisitor method, Array<LocalVariable> lvars, Class<?> returnType, Consumer<MethodVisitor> methodBodyWriter) {
		method.visitCode();
		Label label0 = new Label();
		method.visitLabel(label0);
		// The body is written between the two labels that bound every local variable's scope.
		methodBodyWriter.accept(method);
		Label label1 = new Label();
		method.visitLabel(label1);
		visitReturn(method, returnType);
		// Slot numbers are list positions, so entries must follow the slot order, starting at 0.
		for(int v = 0; v < lvars.size(); v++) {
			LocalVariable lvar = lvars.get(v);
			method.visitLocalVariable(lvar.name, lvar.descriptor, null, label0, label1, v);
		}
		// Zero sizes rely on the ClassWriter computing max stack and locals itself.
		method.visitMaxs(0, 0);
		method.visitEnd();
	}
	
	/** Schrijft de return-instructie die bij het teruggavetype past; null betekent void. */
	private static void visitReturn(MethodVisitor mv, Class<?> returnType) {
		if(returnType == null)  mv.visitInsn(RETURN);
		else if(returnType == int.class || returnType == boolean.class || returnType == short.class || returnType == byte.class || returnType == char.class)  mv.visitInsn(IRETURN);
		else if(returnType == long.class)  mv.visitInsn(LRETURN);
		else if(returnType == float.class)  mv.visitInsn(FRETURN);
		else if(returnType == double.class)  mv.visitInsn(DRETURN);
		else  mv.visitInsn(ARETURN);
	}
	
	/** Roept een super-constructor aan. */
	public static void invokeSuperConstructor(MethodVisitor method, String superClassName, Class<?>... parameterTypes) {
		// Receiver and arguments must already be on the stack, matching parameterTypes in order.
		String superDescriptor = methodDescriptor(null, parameterTypes);
		method.visitMethodInsn(INVOKESPECIAL, toInternalName(superClassName),  "<init>", superDescriptor);
	}
	
	/** Roept een methode op een statische klasse aan. */
	public static void invokeStatic(MethodVisitor method, Class<MathFunc> staticClass, String methodName, String methodDescr) {
		// Only MathFunc can be passed; the descriptor is used as given.
		method.visitMethodInsn(INVOKESTATIC, toInternalName(staticClass.getName()), methodName, methodDescr);
	}
	
	/** Maakt een bijbehorende methodedescriptor. */
	private static String methodDescriptor(Class<?> returnType, Class<?>... paramTypes) {
		// E.g. (int, float[]) returning float gives "(I[F)F"; a null return type gives V.
		StringBuilder descr = new StringBuilder();
		descr.append('(');
		for(int i = 0; i < paramTypes.length; i++) {
			descr.append( typeDescriptor(paramTypes[i]) );
		}
		descr.append(")");
		if(returnType == null)  descr.append('V');
		else  descr.append( typeDescriptor(returnType) );
		return descr.toString();
	}
	
	/* Maakt een bijbehorende descriptor. */
	public static String typeDescriptor(Class<?> type) {
		if(type == Boolean.TYPE)  return "Z";
		if(type == Byte.TYPE)  return "B";
		if(type == Character.TYPE)  return "C";
		if(type == Short.TYPE)  return "S";
		if(type == Integer.TYPE)  return "I";
		if(type == Long.TYPE)  return "J";
		if(type == Float.TYPE)  return "F";
		if(type == Double.TYPE)  return "D";
		// Arrays recurse on the component type: String[][] gives "[[Ljava/lang/String;".
		if(type.isArray())  return "[" + typeDescriptor(type.getComponentType());
		return objectDescriptor(type.getName());
	}
	
	/** Maakt een object descriptor. */
	public static String objectDescriptor(String fullName) {
		// Accepts dotted or slashed names: java.lang.String gives "Ljava/lang/String;".
		return "L" + toInternalName(fullName) + ";";
	}
	
	/** Maakt een naam intern. */
	private static String toInternalName(String fullName) {
		return fullName.replace(".", "/");
	}
	
	/** Pusht een float-constante op de stack. */
	public static final void pushFloat(MethodVisitor mv, float val) {
		// 0, 1 and 2 have their own opcodes; other values, including NaN, load from the constant
		// pool.
		if((val != 0 || Float.floatToRawIntBits(val) != 0) && val != 1 && val != 2)  mv.visitLdcInsn(val);
		else switch((int)val) {
			case 0: mv.visitInsn(FCONST_0); break;
			case 1: mv.visitInsn(FCONST_1); break;
			case 2: mv.visitInsn(FCONST_2); break;
			default: throw new IllegalStateException();
		}
	}
	
	/** Pusht een int-constante op de stack. */
	private static void pushInt(MethodVisitor mv, int val) {
		// E.g. 100 uses BIPUSH, 1000 SIPUSH, 40000 the constant pool.
		if(val >= -1 && val <= 5)  mv.visitInsn(ICONST_0 + val);  // ICONST_M1 t/m ICONST_5 liggen aaneengesloten
		else if(val >= -128 && val <= 127)  mv.visitIntInsn(BIPUSH, val);  // 8-bit
		else if(val >= -32768 && val <= 32767)  mv.visitIntInsn(SIPUSH, val);  // 16-bit
		else mv.visitLdcInsn(val);
	}

	/** Laadt een variabele op de stack. */
	public static void loadVar(MethodVisitor mv, Class<?> type, int index) {
		// Boolean, byte, char and short all use int instructions, as the JVM holds them as int on
		// the stack.
		if(type == int.class || type == boolean.class || type == short.class || type == byte.class || type == char.class)  mv.visitVarInsn(ILOAD, index);
		else if(type == long.class)  mv.visitVarInsn(LLOAD, index);
		else if(type == float.class)  mv.visitVarInsn(FLOAD, index);
		else if(type == double.class)  mv.visitVarInsn(DLOAD, index);
		else  mv.visitVarInsn(ALOAD, index);
	}
	
	/** Laadt een element uit de array in lokale variabele 1 op de stack. */
	public static void loadArrayElement(MethodVisitor mv, Class<?> type, int arrayIndex) {
		// Expects the array in local slot 1, with this in slot 0; boolean arrays throw
		// UnsupportedOperationException.
		mv.visitVarInsn(ALOAD, 1);  // Push de array
		BytecodeHelper.pushInt(mv, arrayIndex);
		if(type == boolean.class)  throw new UnsupportedOperationException();
		else if(type == short.class)  mv.visitInsn(SALOAD);
		else if(type == byte.class)  mv.visitInsn(BALOAD);
		else if(type == char.class)  mv.visitInsn(CALOAD);
		else if(type == int.class)  mv.visitInsn(IALOAD);
		else if(type == long.class)  mv.visitInsn(LALOAD);
		else if(type == float.class)  mv.visitInsn(FALOAD);
		else if(type == double.class)  mv.visitInsn(DALOAD);
		else  mv.visitInsn(AALOAD);
	}
	
	/** Laadt een aan "this" gebonden variabele op de stack. */
	public static void loadThis(MethodVisitor mv) {
		mv.visitVarInsn(ALOAD, 0);
	}

	/** Schrijft een variabele vanaf de stack weg. */
	public static void storeVar(MethodVisitor epsilon, Class<?> type, int index) {
		if(type == int.class || type == boolean.class || type == short.class || type == byte.class || type == char.class)  epsilon.visitVarInsn(ISTORE, index);
		else if(type == long.class)  epsilon.visitVarInsn(LSTORE, index);
		else if(type == float.class)  epsilon.visitVarInsn(FSTORE, index);
		else if(type == double.class)  epsilon.visitVarInsn(DSTORE, index);
		else  epsilon.visitVarInsn(ASTORE, index);
	}
}
