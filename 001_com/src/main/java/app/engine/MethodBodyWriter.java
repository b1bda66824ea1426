package app.engine;

import java.util.function.Consumer;

import org.objectweb.asm.MethodVisitor;

/** Methodecode-schrijver. */
@FunctionalInterface
public interface MethodBodyWriter extends Consumer<MethodVisitor> {}
