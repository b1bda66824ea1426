/*
 * Turns an expression string into a loaded subclass of PartialFunction whose eval(float[]) runs
 * generated bytecode. The string is parsed and simplified, then a CompilerVisitor fills a
 * CompilerContext with numbered float locals and deferred writers. ASM then writes a class with a
 * String constructor and an eval method that replays those writers in order and returns the result
 * slot. Compiled instances are cached per expression string.
 */
package com.ixledex.expression.compiler;

import app.engine.BytecodeHelper;
import app.engine.ByteCodeClassLoader;
import app.engine.LocalVariable;
import app.engine.MethodBodyWriter;

import com.ixledex.expression.CompilerVisitor;
import com.ixledex.expression.ExpressionParser;
import com.ixledex.expression.Operation;
import com.ixledex.math.MathFunc;
import com.ixledex.procedural.function.PartialFunction;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

public class ExpressionCompiler {
    private final ByteCodeClassLoader loader = new ByteCodeClassLoader();
    private final Map<String, PartialFunction> cache = new HashMap<>();
    private final AtomicInteger classCounter = new AtomicInteger();

    /**
     * The lock is held only for map access, so two threads may both compile the same string; the
     * first one stored wins and the other result is discarded in its favour.
     */
    public PartialFunction evaluable(String expr) {
        PartialFunction c;
        synchronized (this) {
            c = cache.get(expr);
        }
        if (c != null) {
            return c;
        }

        PartialFunction compiled = compile(expr);

        synchronized (this) {
            if ((c = cache.get(expr)) == null) {
                cache.put(expr, compiled);
            } else {
                compiled = c;
            }
        }
        return compiled;
    }


    private PartialFunction compile(String expression) {
        String superName = PartialFunction.class.getName();
        // The counter keeps names unique when hash codes collide or the same expression is
        // compiled twice.
        String className = "CompiledExpression" + MathFunc.abs(expression.hashCode()) + "_" + classCounter.incrementAndGet();
        //parse expression
        Operation expr = ExpressionParser.parse(expression);
        expr = expr.simplify();

        CompilerContext context = new CompilerContext();
        // These two entries reserve slots 0 and 1 before the visitor runs, so that expression
        // values start at slot 2; their writers are null.
        context.addVariable(new LocalVariable("this", className), null, null);
        context.addVariable(new LocalVariable("params", float[].class), null, null);
        CompilerVisitor compilerVisitor = new CompilerVisitor(context);
        int resultId = compilerVisitor.visit(expr);

        // COMPUTE_MAXS and COMPUTE_FRAMES let ASM work out stack sizes and stack map frames, so
        // the writers never declare them.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

        BytecodeHelper.beginClass(w, className, superName);

        MethodVisitor constructor = BytecodeHelper.visitConstructor(w, String.class);

        // The constructor only forwards its String argument, slot 1, to the PartialFunction
        // constructor.
        Array<LocalVariable> arguments = Array.of(new LocalVariable("this", className), new LocalVariable("expression", String.class));
        BytecodeHelper.endMethodBody(
                constructor,
                arguments,
                null,
                (mv) -> {
                    BytecodeHelper.loadThis(mv);
                    BytecodeHelper.loadVar(mv, String.class, 1);
                    BytecodeHelper.invokeSuperConstructor(mv, superName, String.class);
                }
        );

        MethodVisitor evalFct = BytecodeHelper.newMethod(
                w,
                "eval",
                float.class,
                float[].class
        );
        BytecodeHelper.endMethodBody(evalFct, context.getVariables(), float.class, (mv) -> {
            // Replaying in insertion order means every operand's local is stored before any later
            // writer loads it; the null writers of slots 0 and 1 are skipped.
            for (MethodBodyWriter f : context.getInstructions()) {
                if (f != null) {
                    f.accept(mv);
                }
            }
            // The slot returned by the visitor holds the final value, and it is left on the stack
            // as eval's float result.
            BytecodeHelper.loadVar(mv, float.class, resultId);
        });

        byte[] bytecode = w.toByteArray();
        try {
            // The new class is instantiated through its String constructor with the original text;
            // reflection failures are rethrown unchecked.
            Class<?> creator = loader.loadBytecode(className, bytecode);
            return (PartialFunction) Reflection.newInstance(
                    creator.getDeclaredConstructor(String.class),
                    expression
            );
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
