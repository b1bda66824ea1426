/*
 * Builds, one value at a time, the float local variables that make up a compiled expression's eval
 * method. Three parallel arrays share one index: the variable's name and type, its constant value
 * (null when it is not a constant) and the writer that emits its bytecode. Each public load or
 * operation method reserves the next index, records a deferred writer and returns that index, so
 * later operations refer to earlier results by index. The writers only emit code when
 * ExpressionCompiler replays them in order, which is also when an unknown operator throws.
 */
package com.ixledex.expression.compiler;

import app.engine.BytecodeHelper;
import app.engine.LocalVariable;
import app.engine.MethodBodyWriter;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Indexes 0 and 1 are taken by ExpressionCompiler for this and params, so expression values start
 * at index 2, and each index is also the local slot passed to storeVar and loadVar.
 */
public class CompilerContext {
    private final Array<LocalVariable> variables = new Array<>();
    private final Array<Float> constants = new Array<>();
    private final Array<MethodBodyWriter> instructions = new Array<>();

    CompilerContext() {
    }

    /**
     * Callers must add to all three arrays together so the shared index stays aligned; c and w may
     * be null.
     */
    final void addVariable(LocalVariable v, Float c, MethodBodyWriter w) {
        variables.add(v);
        constants.add(c);
        instructions.add(w);
    }

    /**
     * The value is kept in constants so pushOperand can inline it, yet the writer still stores it
     * into its own local.
     */
    public int loadFloat(float value) {
        int index = variables.size();
        addVariable(
                new LocalVariable("v" + index, float.class),
                value,
                (mv) -> {
                    BytecodeHelper.pushFloat(mv, value);
                    BytecodeHelper.storeVar(mv, float.class, index);
                }
        );
        return index;
    }

    /**
     * The writer reads array element param and stores it in the new local; param is a position in
     * the input array, not a variable index.
     */
    public int loadParam(int param) {
        int index = variables.size();
        addVariable(
                new LocalVariable("v" + index, float.class),
                null,
                (mv) -> {
                    BytecodeHelper.loadArrayElement(mv, float.class, param);
                    BytecodeHelper.storeVar(mv, float.class, index);
                }
        );
        return index;
    }

    /**
     * An operator other than + or - is not rejected here; the IllegalStateException comes later,
     * while the method body is written.
     */
    public int unaryOperator(String op, int operand0) {
        int index = variables.size();
        addVariable(
                new LocalVariable("v" + index, float.class),
                null,
                (mv) -> {
                    pushOperand(mv, operand0);

                    switch (op) {
                        case "+":
                            break;
                        case "-":
                            //neg
                            mv.visitInsn(Opcodes.FNEG);
                            break;
                        default:
                            throw new IllegalStateException();

                    }
                    BytecodeHelper.storeVar(mv, float.class, index);
                }
        );
        return index;
    }

    /**
     * Operands are pushed left then right, so - and / compute operand0 - operand1 and operand0 /
     * operand1; ^ calls MathFunc.pow with signature (FF)F. Example: if slot 2 holds param 0 and
     * slot 3 holds constant 2, binaryOperation("*", 2, 3) returns 4 and emits load v2, push 2f,
     * FMUL, store v4.
     */
    public int binaryOperation(String op, int operand0, int operand1) {
        int index = variables.size();
        addVariable(
                new LocalVariable("v" + index, float.class),
                null,
                (mv) -> {
                    pushOperand(mv, operand0);
                    pushOperand(mv, operand1);

                    switch (op) {
                        case "+":
                            //add
                            mv.visitInsn(Opcodes.FADD);
                            break;
                        case "-":
                            //sub
                            mv.visitInsn(Opcodes.FSUB);

                            break;
                        case "*":
                            //mult
                            mv.visitInsn(Opcodes.FMUL);
                            break;
                        case "/":
                            //div
                            mv.visitInsn(Opcodes.FDIV);
                            break;
                        case "^":
                            //call MathFunc.pow
                            BytecodeHelper.invokeStatic(
                                    mv,
                                    MathFunc.class,
                                    "pow",
                                    buildSignature(2)
                            );

                            break;
                        default:
                            throw new IllegalStateException();
                    }
                    BytecodeHelper.storeVar(mv, float.class, index);
                }
        );
        return index;
    }

    /**
     * "mult" is expanded inline as a left-to-right chain of FMUL, so it needs numParams of at
     * least 2 and reads params[0] and params[1] unconditionally. Any other name becomes a static
     * call to that MathFunc method taking numParams floats.
     */
    public int functionOperation(String function, int numParams, int[] params) {
        int index = variables.size();
        addVariable(
                new LocalVariable("v" + index, float.class),
                null,
                (mv) -> {
                    if ("mult".equals(function)) {
                        pushOperand(mv, params[0]);
                        pushOperand(mv, params[1]);

                        //mult
                        mv.visitInsn(Opcodes.FMUL);

                        for (int i = 2; i < numParams; i++) {
                            pushOperand(mv, params[i]);
                            //mult
                            mv.visitInsn(Opcodes.FMUL);
                        }
                    } else {
                        // Every entry of params is pushed, while the signature uses numParams, so
                        // the two must agree or the call does not match the stack.
                        for (int p : params) {
                            pushOperand(mv, p);
                        }
                        String signature = buildSignature(numParams);
                        BytecodeHelper.invokeStatic(
                                mv,
                                MathFunc.class,
                                function,
                                signature
                        );
                    }
                    BytecodeHelper.storeVar(mv, float.class, index);

                }
        );
        return index;
    }

    /**
     * A recorded constant is pushed directly instead of loaded from its local; entries added with
     * a null constant, including slots 0 and 1, are loaded with a float load.
     */
    private void pushOperand(MethodVisitor mv, int operand0) {
        Float c0;
        if ((c0 = constants.get(operand0)) != null) {
            BytecodeHelper.pushFloat(mv, c0);
        } else {
            BytecodeHelper.loadVar(mv, float.class, operand0);
        }
    }

    /**
     * Produces a descriptor of length float parameters returning float: 2 gives (FF)F and 0 gives
     * ()F.
     */
    private static String buildSignature(int length) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');
        for (int i = 0; i < length; i++) {
            buffer.append('F');
        }
        buffer.append(')');
        buffer.append('F');
        return buffer.toString();
    }

    /**
     * Both getters return the live arrays, so what the caller sees reflects every variable added
     * so far.
     */
    protected Array<LocalVariable> getVariables() {
        return variables;
    }

    protected Array<MethodBodyWriter> getInstructions() {
        return instructions;
    }
}
