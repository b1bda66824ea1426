package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The code of a {@link Block} in one shader stage, with what it reads, declares and needs.
 */
public class CodeBlock
{
    /** Fixed code, or null when the code is built by {@link #lazyCode}. */
    private final String code;
    private final LazyCode lazyCode;

    /** Uniforms used, by name, with the define they depend on (or null). */
    public final Map<String, String> uniforms = new LinkedHashMap<>();
    /** Attributes used, by name, with the define they depend on (or null). */
    public final Map<String, String> attributes = new LinkedHashMap<>();
    /** Names of the variables the code reads. */
    public final Array<String> variables = new Array<>();
    /** Names of the variables the code declares. */
    public final Array<String> declarations = new Array<>();
    /** Names of the varyings the code writes. */
    public final Array<String> varyings = new Array<>();
    /** Global code (struct types, struct uniforms) written before the declarations. */
    public final Array<String> structures = new Array<>();
    /** Functions written before main. */
    public final Array<String> functions = new Array<>();
    /** Extensions the code needs. */
    public final Array<String> extensions = new Array<>();
    /** Minimum GLSL versions the code needs. */
    public final Array<Integer> versions = new Array<>();
    /** Outputs of the stage written by the code. */
    public final Array<Output> outputs = new Array<>();
    /** Blocks this code depends on. */
    public final Array<Block> blocks = new Array<>();

    public CodeBlock(String code)
    {
        this.code = code;
        this.lazyCode = null;
    }

    public CodeBlock(LazyCode lazyCode)
    {
        this.code = null;
        this.lazyCode = lazyCode;
    }

    private CodeBlock(String code, LazyCode lazyCode)
    {
        this.code = code;
        this.lazyCode = lazyCode;
    }

    /** Returns a copy of this code block with the given code (or its own code if null). */
    final CodeBlock withCode(String newCode)
    {
        CodeBlock c = newCode != null ? new CodeBlock(newCode) : new CodeBlock(code, lazyCode);
        c.uniforms.putAll(uniforms);
        c.attributes.putAll(attributes);
        c.variables.addAll(variables);
        c.declarations.addAll(declarations);
        c.varyings.addAll(varyings);
        c.structures.addAll(structures);
        c.functions.addAll(functions);
        c.extensions.addAll(extensions);
        c.versions.addAll(versions);
        c.outputs.addAll(outputs);
        c.blocks.addAll(blocks);
        return c;
    }

    /**
     * Makes this code depend on the given block: the block is added to the shader and this code
     * reads its variable.
     *
     * @return false if the dependency was already there
     */
    public final boolean dependsOn(Compiler compiler, Block block)
    {
        if (blocks.contains(block))
            return false;
        blocks.add(block);
        String name = compiler.getVariable(block).name;
        if (!variables.contains(name))
            variables.add(name);
        return true;
    }

    /** Returns the code text. */
    public final String getCode(Compiler compiler, Block block, ShaderScope scope)
    {
        return code != null ? code : lazyCode.getCode(compiler, block, scope);
    }
}
