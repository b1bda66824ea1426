package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderUniform;

/**
 * Global GLSL code of the built-in uniforms that are not a single value: a light combined with
 * the material is given as a set of uniforms named lightMaterialN_field.
 */
public final class BuiltInStruct
{
    private static final BuiltInStruct[] LIGHT_MATERIALS = new BuiltInStruct[ShaderUniform.BuiltIn.MAX_NUM_LIGHTS];

    /** Code to write among the global declarations. */
    public final String structCode;

    private BuiltInStruct(String structCode)
    {
        this.structCode = structCode;
    }

    /** Returns the uniforms of light index (0 to MAX_NUM_LIGHTS-1) combined with the material. */
    public static synchronized BuiltInStruct lightMaterialStruct(int index)
    {
        if (LIGHT_MATERIALS[index] == null)
        {
            String p = "uniform ", n = " lightMaterial" + index + "_";
            LIGHT_MATERIALS[index] = new BuiltInStruct(
                p + Compiler.V_P + " vec4" + n + "position;\n"
                + p + Compiler.C_P + " vec3" + n + "ambient;\n"
                + p + Compiler.C_P + " vec3" + n + "diffuse;\n"
                + p + Compiler.C_P + " vec3" + n + "specular;\n"
                + p + Compiler.W_P + " float" + n + "shininess;\n"
                + p + Compiler.W_P + " vec3" + n + "attenuation;\n"
                + p + Compiler.N_P + " vec3" + n + "spotDirection;\n"
                + p + Compiler.W_P + " float" + n + "spotCosCutoff;\n"
                + p + Compiler.W_P + " float" + n + "spotExponent;\n"
                + p + Compiler.W_P + " float" + n + "spot;\n");
        }
        return LIGHT_MATERIALS[index];
    }
}
