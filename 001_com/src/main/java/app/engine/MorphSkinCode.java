/*
 * Produces the vertex-shader code that turns raw mesh attributes into the compiler's position,
 * normal, tangent and UV variables. It either blends two frames, sums four weighted morph targets
 * or copies the attributes unchanged, then optionally applies four-bone skinning. The four
 * constructor flags decide which attribute families take part at all. createBlock registers every
 * attribute and uniform with the preprocessor define that guards it and declares the output
 * variables; getCode later emits the GLSL that assigns those same compiler variables, and
 * skinningCode supplies the per-bone body of the skinning section. A flag-guarded input changed in
 * one method needs the matching change in the other, or the shader reads an undeclared name.
 */
package app.engine;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;

/**
 * @hidden
 */
public final class MorphSkinCode implements LazyCode {
    /**
     * Each flag, when true, makes createBlock request that attribute family and declare its output
     * variable, and makes getCode emit its assignment in every branch; when false, neither
     * happens. uvSet2 has no morph inputs, so it is only ever copied.
     */
    private final boolean hasNormals;
    private final boolean hasTangents;
    private final boolean hasUvs;
    private final boolean hasUvSet2;

    public MorphSkinCode(boolean hasNormals, boolean hasTangents, boolean hasUvs, boolean hasUvSet2) {
        this.hasNormals = hasNormals;
        this.hasTangents = hasTangents;
        this.hasUvs = hasUvs;
        this.hasUvSet2 = hasUvSet2;
    }

    /**
     * Returns a block with only a vertex part. The value stored beside each uniform or attribute
     * name is the define under which getCode reads it, and null is used for the inputs that every
     * branch of getCode reads.
     */
    public final Block createBlock(Compiler compiler) { // prepare vertex inputs
        // Passing this ties the block to getCode below, which supplies its code text.
        CodeBlock vertexBlock = new CodeBlock(this);
        // t is the blend factor between vertex and vertex2 in the IXLEDEX_MORPHING variant.
        vertexBlock.uniforms.put(ShaderUniform.BuiltIn.t.name(), "IXLEDEX_MORPHING");
        // vertex2 is the frame that getCode mixes with vertex.
        vertexBlock.attributes.put(ShaderIn.vertex2.name(), "IXLEDEX_MORPHING");
        // The four weights pair one-to-one with targetPos0..3 and with the targetNrm and targetTan
        // 0..3 attributes below; getCode adds each target times its weight to the base attribute.
        vertexBlock.uniforms.put(ShaderUniform.BuiltIn.targetWeight0.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.uniforms.put(ShaderUniform.BuiltIn.targetWeight1.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.uniforms.put(ShaderUniform.BuiltIn.targetWeight2.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.uniforms.put(ShaderUniform.BuiltIn.targetWeight3.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.attributes.put(ShaderIn.targetPos0.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.attributes.put(ShaderIn.targetPos1.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.attributes.put(ShaderIn.targetPos2.name(), "IXLEDEX_MORPHTARGETS");
        vertexBlock.attributes.put(ShaderIn.targetPos3.name(), "IXLEDEX_MORPHTARGETS");
        // skinIDs and skinWeights each carry four components, one per bone; skinningCode indexes
        // skinMatrices with the int of each ID component and scales that bone's contribution by
        // the matching weight component.
        vertexBlock.uniforms.put(ShaderUniform.BuiltIn.skinMatrices.name(), "IXLEDEX_SKINNING");
        vertexBlock.attributes.put(ShaderIn.skinIDs.name(), "IXLEDEX_SKINNING");
        vertexBlock.attributes.put(ShaderIn.skinWeights.name(), "IXLEDEX_SKINNING");
        // The base position is registered with null because all three branches of getCode read it;
        // positionVar is declared here and assigned in getCode.
        vertexBlock.attributes.put(ShaderIn.vertex.name(), null);
        vertexBlock.declarations.add(compiler.positionVar.name);
        if (hasNormals) {
            vertexBlock.attributes.put(ShaderIn.normal.name(), null);
            // normal2 and the normal targets use their own _NRMTAN defines, so positions can morph
            // while normals stay as the base normal; getCode emits that fallback in an #else.
            vertexBlock.attributes.put(ShaderIn.normal2.name(), "IXLEDEX_MORPHING_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetNrm0.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetNrm1.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetNrm2.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetNrm3.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.declarations.add(compiler.normalVar.name);
        }
        if (hasTangents) {
            vertexBlock.attributes.put(ShaderIn.tangent.name(), null);
            vertexBlock.attributes.put(ShaderIn.tangent2.name(), "IXLEDEX_MORPHING_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetTan0.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetTan1.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetTan2.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.attributes.put(ShaderIn.targetTan3.name(), "IXLEDEX_MORPHTARGETS_NRMTAN");
            vertexBlock.declarations.add(compiler.tangentVar.name);
        }
        if (hasUvs) {
            vertexBlock.attributes.put(ShaderIn.uv.name(), null);
            // Only two-frame blending morphs UVs; the morph-target branch copies uv unchanged, so
            // no UV targets are requested.
            vertexBlock.attributes.put(ShaderIn.uv2.name(), "IXLEDEX_MORPHING_UV");
            vertexBlock.declarations.add(compiler.uvVar.name);
        }
        if (hasUvSet2) {
            vertexBlock.attributes.put(ShaderIn.uvSet2.name(), null);
            vertexBlock.declarations.add(compiler.uvSet2Var.name);
        }

        Block block = new Block();
        block.vertex = vertexBlock;
        return block;
    }

    /**
     * Builds three exclusive branches. IXLEDEX_MORPHING wins over IXLEDEX_MORPHTARGETS,
     * and with neither defined the attributes are copied unchanged. The skinning section follows
     * all three, so skinning applies to the already morphed values.
     */
    @Override
    public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
        // These locals alias the compiler's shared output variables. declaration() is emitted for
        // the first assignment in each branch, while the Variable itself is appended where the
        // skinning section reads or overwrites a value a branch has already declared.
        final Variable positionVar = compiler.positionVar;
        final Variable normalVar = compiler.normalVar;
        final Variable tangentVar = compiler.tangentVar;
        final Variable uvVar = compiler.uvVar;
        final Variable uvSet2Var = compiler.uvSet2Var;

        // Each preprocessor branch declares every enabled output exactly once, so whichever branch
        // the defines select, the skinning section and later code find the same set of variables.
        StringBuilder code = new StringBuilder(1024);
        // In the blending branch, mix(a, b, t) yields a + (b - a) * t, so vertex.x = 2, vertex2.x
        // = 6 and t = 0.25 give a position x of 3, with w fixed at 1.0. In the morph-target branch
        // each output is the base plus four target offsets times their weights; vertex.y = 1,
        // targetPos0.y = 0.5, targetWeight0 = 0.4 and the other weights 0 give 1.2. Normals and
        // tangents follow the same pattern only under their _NRMTAN defines and otherwise copy the
        // base attribute; tangent2 is wrapped in vec3() before mixing.
        code.append("#ifdef IXLEDEX_MORPHING\n" + "\t").
                append(positionVar.declaration()).
                append(" = vec4(mix(").append(ShaderIn.vertex).
                append(", ").append(ShaderIn.vertex2).
                append(", ").append(ShaderUniform.BuiltIn.t).
                append("), 1.0);\n").
                append(hasNormals ? new StringBuilder("#ifdef IXLEDEX_MORPHING_NRMTAN\n" + "\t").
                        append(normalVar.declaration()).
                        append(" = mix(").append(ShaderIn.normal).
                        append(", ").append(ShaderIn.normal2).
                        append(", ").append(ShaderUniform.BuiltIn.t).
                        append(");\n" + "#else\n" + "\t").
                        append(normalVar.declaration()).
                        append(" = ").append(ShaderIn.normal).
                        append(";\n" + "#endif\n").toString() : "").
                append(hasTangents ? new StringBuilder("#ifdef IXLEDEX_MORPHING_NRMTAN\n" + "\t").
                        append(tangentVar.declaration()).
                        append(" = mix(").append(ShaderIn.tangent).
                        append(", vec3(").append(ShaderIn.tangent2).
                        append("), ").append(ShaderUniform.BuiltIn.t).
                        append(");\n" + "#else\n" + "\t").
                        append(tangentVar.declaration()).
                        append(" = ").append(ShaderIn.tangent).
                        append(";\n" + "#endif\n").toString() : "").
                append(hasUvs ? new StringBuilder("#ifdef IXLEDEX_MORPHING_UV\n" + "\t").
                        append(uvVar.declaration()).
                        append(" = mix(").append(ShaderIn.uv).
                        append(", ").append(ShaderIn.uv2).
                        append(", ").append(ShaderUniform.BuiltIn.t).
                        append(");\n" + "#else\n" + "\t").
                        append(uvVar.declaration()).
                        append(" = ").append(ShaderIn.uv).
                        append(";\n" + "#endif\n").toString() : "").
                append(hasUvSet2 ? new StringBuilder("\t").append(uvSet2Var.declaration()).
                        append(" = ").append(ShaderIn.uvSet2).
                        append(";\n").toString() : "").
                append("#elif defined IXLEDEX_MORPHTARGETS\n" + "\t").
                append(positionVar.declaration()).
                append(" = vec4(").append(ShaderIn.vertex).
                append("\n" + "\t\t+ ").append(ShaderIn.targetPos0).
                append(" * ").append(ShaderUniform.BuiltIn.targetWeight0).
                append("\n" + "\t\t+ ").append(ShaderIn.targetPos1).
                append(" * ").append(ShaderUniform.BuiltIn.targetWeight1).
                append("\n" + "\t\t+ ").append(ShaderIn.targetPos2).
                append(" * ").append(ShaderUniform.BuiltIn.targetWeight2).
                append("\n" + "\t\t+ ").append(ShaderIn.targetPos3).
                append(" * ").append(ShaderUniform.BuiltIn.targetWeight3).
                append("\n" + "\t, 1.0);\n").
                append(hasNormals ? new StringBuilder("#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n" + "\t").
                        append(normalVar.declaration()).
                        append(" = ").append(ShaderIn.normal).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetNrm0).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight0).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetNrm1).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight1).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetNrm2).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight2).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetNrm3).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight3).
                        append("\n" + "\t;\n" + "#else\n" + "\t").
                        append(normalVar.declaration()).
                        append(" = ").append(ShaderIn.normal).
                        append(";\n" + "#endif\n").toString() : "").
                append(hasTangents ? new StringBuilder("#ifdef IXLEDEX_MORPHTARGETS_NRMTAN\n" + "\t").
                        append(tangentVar.declaration()).
                        append(" = ").append(ShaderIn.tangent).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetTan0).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight0).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetTan1).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight1).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetTan2).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight2).
                        append("\n" + "\t\t+ ").append(ShaderIn.targetTan3).
                        append(" * ").append(ShaderUniform.BuiltIn.targetWeight3).
                        append("\n" + "\t;\n" + "#else\n" + "\t").
                        append(tangentVar.declaration()).
                        append(" = ").append(ShaderIn.tangent).
                        append(";\n" + "#endif\n").toString() : "").
                append(hasUvs ? new StringBuilder("\t").append(uvVar.declaration()).
                        append(" = ").append(ShaderIn.uv).
                        append(";\n").toString() : "").
                append(hasUvSet2 ? new StringBuilder("\t").append(uvSet2Var.declaration()).
                        append(" = ").append(ShaderIn.uvSet2).
                        append(";\n").toString() : "").
                append("#else\n" + "\t").
                append(positionVar.declaration()).
                append(" = vec4(").append(ShaderIn.vertex).
                append(", 1.0);\n").
                append(hasNormals ? new StringBuilder("\t").append(normalVar.declaration()).
                        append(" = ").append(ShaderIn.normal).
                        append(";\n").toString() : "").
                append(hasTangents ? new StringBuilder("\t").append(tangentVar.declaration()).
                        append(" = ").append(ShaderIn.tangent).
                        append(";\n").toString() : "").
                append(hasUvs ? new StringBuilder("\t").append(uvVar.declaration()).
                        append(" = ").append(ShaderIn.uv).
                        append(";\n").toString() : "").
                append(hasUvSet2 ? new StringBuilder("\t").append(uvSet2Var.declaration()).
                        append(" = ").append(ShaderIn.uvSet2).
                        append(";\n").toString() : "").
                append("#endif\n" + "#ifdef IXLEDEX_SKINNING\n" + "\t{\n" + "\t").
                append(Compiler.V_P).
                append(" vec4 skinPos = vec4(0.0);\n" + "\t").
                append(Compiler.V_P).
                append(" vec4 attribPos = ").append(positionVar).
                append(";\n").
                append((hasNormals || hasTangents) ? new StringBuilder("#ifdef IXLEDEX_SKINNING_NRMTAN\n").
                        append(hasNormals ? new StringBuilder("\t").append(Compiler.N_P).
                                append(" vec4 skinNrm = vec4(0.0);\n" + "\t").
                                append(Compiler.N_P).
                                append(" vec4 attribNrm = vec4(").append(normalVar).
                                append(", 0.0);\n").toString() : "").
                        append(hasTangents ? new StringBuilder("\t").append(Compiler.N_P).
                                append(" vec4 skinTan = vec4(0.0);\n" + "\t").
                                append(Compiler.N_P).
                                append(" vec4 attribTan = vec4(").append(tangentVar).
                                append(", 0.0);\n").toString() : "").
                        append("#endif\n").toString() : "").
                append(skinningCode()).
                append("\t").append(positionVar).
                append(" = vec4(vec3(skinPos) / skinPos.w, 1.0);\n").
                append((hasNormals || hasTangents) ? new StringBuilder("#ifdef IXLEDEX_SKINNING_NRMTAN\n").
                        append(hasNormals ? new StringBuilder("\t").append(normalVar).
                                append(" = vec3(skinNrm);\n").toString() : "").
                        append(hasTangents ? new StringBuilder("\t").append(tangentVar).
                                append(" = vec3(skinTan);\n").toString() : "").
                        append("#endif\n").toString() : "").
                append("\t}\n" + "#endif\n");
        // In the skinning section attribPos holds the already morphed position, and skinningCode
        // accumulates the weighted bone transforms into skinPos. The result is then divided by
        // skinPos.w: with affine matrices and weights summing to 0.5, skinPos.w is 0.5 and the
        // division doubles xyz back to full scale. Normals and tangents enter with w = 0, so
        // matrix translation drops out and no division is applied. The enclosing braces keep
        // skinPos, attribPos and the other temporaries local.
        return code.toString();
    }

    /**
     * Emits four identical blocks, one per component x, y, z, w of skinIDs and skinWeights, so a
     * vertex is influenced by at most four bones; a zero weight still reads its matrix but adds
     * nothing. The text relies on skinPos and attribPos having been declared by getCode just
     * before it is inserted, and, under IXLEDEX_SKINNING_NRMTAN, on skinNrm/attribNrm and
     * skinTan/attribTan as well.
     */
    private String skinningCode() {
        String code = "";
        for (int i = 0; i < 4; i++) {
            String component;
            // Maps the loop index to its swizzle: i = 2 gives .z, so the third bone uses skinIDs.z
            // and skinWeights.z.
            switch (i) {
                case 0:
                    component = ".x";
                    break;
                case 1:
                    component = ".y";
                    break;
                case 2:
                    component = ".z";
                    break;
                default:
                    component = ".w";
                    break;
            }
            // Each bone gets its own brace scope, so weight and skinMatrix can be declared four
            // times without name clashes.
            code += "\t{\n";
            code += "\t\t" + Compiler.W_P + " float weight = " + ShaderIn.skinWeights + component + ";\n";
            // Precision and type come from the skinMatrices uniform's description, so the local
            // matches the array element it copies. The ID component is converted with int()
            // because the array index must be an integer.
            code += "\t\t" + ShaderUniform.BuiltIn.skinMatrices.precision
                    + " " + ShaderUniform.BuiltIn.skinMatrices.type
                    + " skinMatrix = " + ShaderUniform.BuiltIn.skinMatrices + "[int(" + ShaderIn.skinIDs + component + ")];\n";
            code += "\t\tskinPos += (skinMatrix * attribPos) * weight;\n";
            // The normal and tangent accumulation sits under the same IXLEDEX_SKINNING_NRMTAN
            // guard as their declarations in getCode; changing one guard without the other would
            // reference undeclared names in one variant.
            if (hasNormals || hasTangents) {
                code += "#ifdef IXLEDEX_SKINNING_NRMTAN\n";
                code += hasNormals ? "\t\tskinNrm += (skinMatrix * attribNrm) * weight;\n" : "";
                code += hasTangents ? "\t\tskinTan += (skinMatrix * attribTan) * weight;\n" : "";
                code += "#endif\n";
            }
            code += "\t}\n";
        }
        return code;
    }
}
