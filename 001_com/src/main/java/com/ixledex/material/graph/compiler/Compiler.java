package com.ixledex.material.graph.compiler;

import app.engine.FragmentOutputCode;
import app.engine.VertexPositionNode;
import app.engine.ShaderLinkage;
import app.engine.ShaderResources;
import app.engine.VaryingPassNode;
import app.engine.MorphSkinCode;

import com.ixledex.IxleDex;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.MathFunc;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public final class Compiler
{
    private final MaterialGraph graph;
    private final int requestedGlslVersion;
    private Integer glslVersion;


    // ================================
    // region Fields
    // ================================

    // Precisions
    public static final ShaderPrecision V_P = ShaderPrecision.HIGHP;
    public static final ShaderPrecision N_P = ShaderPrecision.MEDIUMP;
    public static final ShaderPrecision UV_P = ShaderPrecision.MEDIUMP;
    public static final ShaderPrecision W_P = ShaderPrecision.MEDIUMP;
    public static final ShaderPrecision C_P = ShaderPrecision.LOWP;

    /**
     * Under GL_ES each ShaderPrecision token expands to the matching qualifier. On desktop GLSL it
     * expands to nothing, so the same declarations compile in both.
     */
    private static final String precisionHeader = "#ifdef GL_ES\n"
            + "#define " + ShaderPrecision.HIGHP + " highp\n"
            + "#define " + ShaderPrecision.MEDIUMP + " mediump\n"
            + "#define " + ShaderPrecision.LOWP + " lowp\n"
            + "#else\n"
            + "#define " + ShaderPrecision.HIGHP + " \n"
            + "#define " + ShaderPrecision.MEDIUMP + " \n"
            + "#define " + ShaderPrecision.LOWP + " \n"
            + "#endif\n\n";

    public static final String SKIN = "IXLEDEX_SKINNING";
    public static final String SKIN_NRMTAN = "IXLEDEX_SKINNING_NRMTAN";

    public static final String MORPH = "IXLEDEX_MORPHING";
    public static final String MORPH_UV = "IXLEDEX_MORPHING_UV";
    public static final String MORPH_NRMTAN = "IXLEDEX_MORPHING_NRMTAN";

    public static final String MORPHTARGETS = "IXLEDEX_MORPHTARGETS";
    public static final String MORPHTARGETS_NRMTAN = "IXLEDEX_MORPHTARGETS_NRMTAN";

    public static final String MAX_NUM_LIGHTS = "IXLEDEX_MAX_NUM_LIGHTS";
    public static final String NUM_LIGHTS = "IXLEDEX_NUM_LIGHTS";

    /**
     * Example: index 2 gives "#if IXLEDEX_NUM_LIGHTS > 2", so the guarded code needs at least
     * three lights.
     */
    public static final String LIGHT_START(int index) { return "#if IXLEDEX_NUM_LIGHTS > " + index + "\n"; }
    public static final String LIGHT_ELSE = "#else\n";
    public static final String LIGHT_END = "#endif\n";

    public static final String MAX_NUM_CLIP_PLANES = "IXLEDEX_MAX_NUM_CLIP_PLANES";
    public static final String NUM_CLIP_PLANES = "IXLEDEX_NUM_CLIP_PLANES";

    /**
     * Same pattern as LIGHT_START, keyed on the number of clip planes.
     */
    public static final String CLIP_PLANE_START(int index) { return "#if IXLEDEX_NUM_CLIP_PLANES > " + index + "\n"; }
    public static final String CLIP_PLANE_ELSE = "#else\n";
    public static final String CLIP_PLANE_END = "#endif\n";

    /**
     * The built-in sampler uniforms handed out for a map by {@link #getTexture2DUnit} and {@link #getTexture3DUnit}
     */
    private final Uniform diffuseMapUniform = new Uniform(BuiltIn.diffuseMap);
    /**
     * Declared by hand because it reuses the diffuseMap name with a samplerCube type.
     */
    private final Uniform diffuseCubeUniform = new Uniform(ShaderType.samplerCube, ShaderPrecision.NOP, -1, BuiltIn.diffuseMap.name(), null);
    private final Uniform diffuse2MapUniform = new Uniform(BuiltIn.diffuse2Map);
    private final Uniform normalMapUniform = new Uniform(BuiltIn.normalMap);
    private final Uniform heightMapUniform = new Uniform(BuiltIn.heightMap);
    private final Uniform opacityMapUniform = new Uniform(BuiltIn.opacityMap);
    private final Uniform reflectMapUniform = new Uniform(BuiltIn.reflectMap);
    private final Uniform reflectCubemapUniform = new Uniform(BuiltIn.reflectCubemap);
    private final Uniform refractMapUniform = new Uniform(BuiltIn.refractMap);
    private final Uniform refractCubemapUniform = new Uniform(BuiltIn.refractCubemap);
    private final Uniform specularMapUniform = new Uniform(BuiltIn.specularMap);
    private final Uniform emissionMapUniform = new Uniform(BuiltIn.emissionMap);
    private final Uniform lightmapMapUniform = new Uniform(BuiltIn.lightmapMap);

    // Helpers

    /**
     * Variable name of each object (node or block)
     */
    private final HashMap<Object, String> outputNames;

    /**
     * Variable of each object (node or block)
     */
    private final HashMap<Object, Variable> variablesByOwner;

    /**
     * A list of all varying names used
     */
    private final HashSet<String> usedVaryingNames;

    /**
     * Used varying by their name. Varyings are check before added in {@link #getOrCreateVarying(String, ShaderType, ShaderPrecision, int)} and {@link #setVarying(String, ShaderType, ShaderPrecision, int)}
     */
    private final HashMap<String, Varying> varyingsByName;

    /**
     * The list of all blocks that will be used to write shader code
     */
    private final Array<Block> blocks;

    /**
     * Result scope of each node
     */
    private final HashMap<GraphNode, ShaderScope> nodeScopes;

    /**
     * Result scope of each block
     */
    private final HashMap<Block, ShaderScope> blockScopes;

    /**
     * Cross scope nodes. Their result is passed to the fragment shader by a separate block
     */
    private final HashSet<GraphNode> crossScopeNodes;

    /**
     * A list of all active alternatives
     */
    private final HashSet<Block> activeAlternatives;

    /**
     * The maximum registered light index, written to the max lights define
     */
    private int maxLightIndex;

    /**
     * The maximum registered clip plane index, written to the max clip planes define
     */
    private int maxClipPlaneIndex;

    /**
     * Ordered blocks, defines and resources of the vertex and fragment shaders
     */
    private final ShaderLinkage shaderResources;

    /**
     * The resulting vertex text of shader, filled by calling {@link #buildShaderSource()}
     */
    private String vertexCode;

    /**
     * The resulting fragment text of shader, filled by calling {@link #buildShaderSource()}
     */
    private String fragmentCode;

    // endregion

    // ================================
    // region Pre-defined common variables
    // ================================

    private Variable tbnVar;

    /**
     * Vertex position ({@link ShaderType#vec4})
     */
    public final Variable positionVar;

    /**
     * Vertex normal ({@link ShaderType#vec3})
     */
    public final Variable normalVar;

    /**
     * Vertex tangent ({@link ShaderType#vec3})
     */
    public final Variable tangentVar;

    /**
     * Position in modelview space ({@link ShaderType#vec3}) in vertex scope
     */
    public final Variable vMvVertVar;

    /**
     * Vertex uv ({@link ShaderType#vec2})
     */
    public final Variable uvVar;

    /**
     * Vertex second uv set ({@link ShaderType#vec2})
     */
    public final Variable uvSet2Var;

    // endregion

    // ================================
    // region Pre-defined common blocks
    // ================================

    /**
     * Normal in vertex scope, copied from {@link #normalVar}
     */
    public final Block normal;

    /**
     * Tangent space matrix in vertex scope, built from {@link #nMvVert} and {@link #tangentVar}
     */
    public final Block tbn;

    /**
     * Vertex position, built from the position modifier of the graph
     */
    public final Block position;

    /**
     * Position in modelview space in vertex scope. Its alternative moves it to tangent space
     */
    public final Block vEyeMvVert;

    /**
     * {@link #vEyeMvVert} passed to fragment scope
     */
    public final Block vEyeFrag;

    /**
     * Position in fragment scope, copied from {@link #vEyeFrag}. Its alternative passes the modelview position through its own varying
     */
    public final Block vMvFrag;

    /**
     * Normal transformed by the normal matrix in vertex scope
     */
    public final Block nMvVert;

    /**
     * Normalized {@link #nMvVert} in fragment scope. Its alternative moves it to tangent space
     */
    public final Block nEyeFrag;

    /**
     * Dot product of the modelview normal and the view direction, computed in vertex scope and passed to fragment scope
     */
    public final Block faceSide;

    /**
     * uv attribute passed to fragment scope
     */
    public final Block uv;

    /**
     * Three component uv attribute passed to fragment scope
     */
    public final Block uv3;

    /**
     * Second uv set passed to fragment scope
     */
    public final Block uvSet2;

    /**
     * Direction to each light in modelview space, in vertex scope
     */
    public final Block[] lightsDirMvVert;

    /**
     * {@link #lightsDirMvVert} passed to fragment scope, built by {@link #createLightDirVaryingBlock(int)}
     */
    public final Block[] lightsDirMv;

    /**
     * Light directions in fragment scope, built by {@link #createLightDirEyeBlock(int)}.
     * Use alternative when {@link #isBlockActif(Block)}
     */
    public final Block[] lightsDirEye;

    public final Block[] halfVectorsMvVert;

    public final Block[] halfVectorsEyeFrag;

    // endregion


    // ================================
    // region Constructor
    // ================================

    /**
     * Call {@link #Compiler(MaterialGraph, int)} with the glsl version of the engine
     */
    public Compiler(MaterialGraph graph)
    {
        // Uses the engine's version as the requested minimum. Blocks may still raise it in
        // buildShaderSource.
        this(graph, IxleDex.get().getGlslVersion());
    }

    /**
     * Creates the predefined variables and blocks
     */
    public Compiler(MaterialGraph graph, int glslVersion)
    {
        this.graph = graph;
        this.requestedGlslVersion = glslVersion;

        // Helpers
        outputNames = new HashMap<>();
        variablesByOwner = new HashMap<>();
        this.usedVaryingNames = new HashSet<>();
        this.varyingsByName = new HashMap<>();
        blocks = new Array<>();
        nodeScopes = new HashMap<>();
        this.crossScopeNodes = new HashSet<>();
        blockScopes = new HashMap<>();
        activeAlternatives = new HashSet<>();
        // -1 means nothing was registered, which makes the emitted maximum 0.
        maxLightIndex = -1;
        maxClipPlaneIndex = -1;
        shaderResources = new ShaderLinkage();

        // Variables
        vMvVertVar = new Variable("positionMvVar", ShaderType.vec3, V_P);
        positionVar = new Variable("positionVar", ShaderType.vec4, V_P);
        normalVar = new Variable("normalVar", ShaderType.vec3, N_P);
        tangentVar = new Variable("tangentVar", ShaderType.vec3, N_P);
        uvVar = new Variable("uvVar", ShaderType.vec2, UV_P);
        uvSet2Var = new Variable("uvSet2Var", ShaderType.vec2, UV_P);

        // Blocks
        {
            Block block = new Block();
            Variable vertVar = getOrCreateVariable(block, ShaderType.vec3, N_P);
            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t")
                    .append(vertVar.declaration())
                    .append(" = ").append(normalVar)
                    .append(";\n")
                    .toString());
            block.vertex.variables.add(normalVar.name);
            block.vertex.declarations.add(vertVar.name);
            this.normal = block;
        }

        {
            Block block = new Block();

            // The predefined blocks must be built in dependency order. getVariable fails unless
            // the referenced block has already created its variable.
            Variable nrmMvVar = getVariable(normal);
            Variable nrmFragVar = getOrCreateVariable(block, nrmMvVar.type, N_P);

            // The normal is renormalized only when SKIN_NRMTAN is defined. Otherwise the normal
            // matrix product is used as is.
            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t")
                    .append(nrmFragVar.declaration())
                    .append(" = ").append(BuiltIn.normalMatrix)
                    .append(" * ").append(nrmMvVar)
                    .append(";\n")

                    .append("#ifdef " + SKIN_NRMTAN + "\n")
                    .append("\t").append(nrmFragVar)
                    .append(" = ").append("normalize")
                    .append("(").append(nrmFragVar)
                    .append(");\n")
                    .append("#endif\n")

                    .toString());
            block.vertex.uniforms.put(BuiltIn.normalMatrix.name(), null);
            block.vertex.dependsOn(this, normal);
            block.vertex.declarations.add(nrmFragVar.name);

            this.nMvVert = block;
        }

        {
            Block block = new Block();

            tbnVar = getOrCreateVariable(block, ShaderType.mat3, N_P);
            Variable nrmMvFragVar = getVariable(nMvVert);

            // The matrix columns are tangent, bitangent and normal in modelview space. The
            // bitangent is cross(normal, tangent) scaled by the tbnOrientation uniform. tbnVar is
            // assigned here, before any alternative calls getTbnVar.
            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t").append(tbnVar.declaration())
                    .append("; {\n\t\t").append(nrmMvFragVar.precision).append(" vec3 nrmMv = ").append(nrmMvFragVar).append(";\n\t\t")
                    .append(tangentVar.precision).append(" vec3 tanMv = normalize(").append(BuiltIn.normalMatrix).append(" * ").append(tangentVar)
                    .append(");\n\t\t").append(tbnVar)
                    .append(" = mat3(tanMv, cross(nrmMv, tanMv) * float(")
                    .append(BuiltIn.tbnOrientation)
                    .append("), nrmMv)")
                    .append(";\n\t}")
                    .toString());
            block.vertex.dependsOn(this, nMvVert);
            block.vertex.variables.add(tangentVar.name);
            block.vertex.uniforms.put(BuiltIn.normalMatrix.name(), null);
            block.vertex.uniforms.put(BuiltIn.tbnOrientation.name(), null);
            block.vertex.declarations.add(tbnVar.name);

            this.tbn = block;
        }

        // Built before the view position block, which reads its variable.
        position = new VertexPositionNode(graph.getPositionModifier(), graph.isScreenSpace(), graph.isPositionModifierInEyeSpace()).getBlock(this, ShaderScope.Vertex);

        // View Matrix Position
        {
            Block block = new Block();

            ShaderType type = ShaderType.vec3;
            Variable vertVar = getVariable(position);
            Variable vEdtVar = getOrCreateVariable(block, type, V_P);

            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t")
                    .append(vMvVertVar.declaration())
                    .append(" = vec3(").append(BuiltIn.modelviewMatrix).append(" * ").append(vertVar.name).append(")")
                    .append(";\n")
                    .append("\t").append(vEdtVar.declaration()).append(" = ").append(vMvVertVar)
                    .append(";\n")
                    .toString());
            block.vertex.uniforms.put(BuiltIn.modelviewMatrix.name(), null);
            block.vertex.dependsOn(this, position);
            block.vertex.declarations.add(vMvVertVar.name);
            block.vertex.declarations.add(vEdtVar.name);

            // view matrix position in tangent eye
            Block alternative = block.withCode(new StringBuilder(block.vertex.getCode(this, block, null))
                    .append("\t").append(vEdtVar.name).append(" *= ").append(getTbnVar()).append(";\n")
                    .toString(), null);
            // v *= tbn multiplies the row vector, which gives (dot(v, tangent), dot(v, bitangent),
            // dot(v, normal)), that is v in tangent space. Requiring tbnVar means this alternative
            // activates only when the tbn block was collected.
            alternative.vertex.variables.add(getTbnVar().name);
            block.alternative = alternative;

            this.vEyeMvVert = block;
        }

        // View Vertex Expand
        {
            Block block = new Block();
            Variable vertVar = getVariable(vEyeMvVert);

            Varying vEyeVar = createVarying(vertVar.type, vertVar.precision, -1);

            Variable vEdtVar = getOrCreateVariable(block, vEyeVar.type, vEyeVar.precision);

            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t")
                    .append(vEyeVar.name)
                    .append(" = ").append(vertVar.name)
                    .append(";\n")
                    .toString());
            block.vertex.dependsOn(this, vEyeMvVert);
            block.vertex.varyings.add(vEyeVar.name);

            block.fragment = new CodeBlock(new StringBuilder()
                    .append("\t").append(vEdtVar.declaration())
                    .append(" = ").append(vEyeVar.name)
                    .append(";\n")
                    .toString());
            block.fragment.variables.add(vEyeVar.name);
            block.fragment.declarations.add(vEdtVar.name);

            this.vEyeFrag = block;
        }

        // Position in fragment scope
        {
            Block block = new Block();
            Variable vertVar = getVariable(vEyeFrag);
            Variable fragVar = getOrCreateVariable(block, vertVar.type, vertVar.precision);

            block.fragment = new CodeBlock(new StringBuilder()
                    .append("\t")
                    .append(fragVar.declaration())
                    .append(" = ").append(vertVar.name)
                    .append(";\n")
                    .toString());
            block.fragment.dependsOn(this, vEyeFrag);
            block.fragment.declarations.add(fragVar.name);

            // modelview position sent from the vertex shader
            Block block2 = new Block();
            Varying worldVar = createVarying(vertVar.type, vertVar.precision, -1);

            block2.vertex = new CodeBlock(new StringBuilder()
                    .append("\t").append(worldVar.name).append(" = ").append(vMvVertVar.name).append(";\n")
                    .toString());
            block2.vertex.dependsOn(this, vEyeMvVert);
            block2.vertex.variables.add(getTbnVar().name);
            block2.vertex.varyings.add(worldVar.name);

            block2.fragment = new CodeBlock(new StringBuilder()
                    .append("\t").append(fragVar.declaration()).append(" = ")
                    .append(worldVar.name)
                    .append(";\n")

                    .toString());
            block2.fragment.variables.add(worldVar.name);
            block2.fragment.declarations.add(fragVar.name);

            block.alternative = block2;

            this.vMvFrag = block;
        }

        // Face side
        {
            Block block = new Block();
            Variable vectorVar = getVariable(nMvVert);
            Variable dotVar = getOrCreateVariable(block, ShaderType.Float, vectorVar.precision);
            final Varying faceSideVarying = createVarying(dotVar.type, dotVar.precision, -1);
            // In modelview space the eye is at the origin, so -normalize(position) points toward
            // the eye. The dot product is positive when the normal faces the viewer.
            block.vertex = new CodeBlock(new StringBuilder()
                            .append("\t").append(dotVar.declaration()).append(" = ").append("dot(").append(vectorVar.name).append(", ").append("-normalize(").append(vMvVertVar).append("))")
                            .append(";\n")
                            .append("\t").append(faceSideVarying.name).append(" = ").append(dotVar.name)
                            .append(";\n")
                            .toString());
            block.vertex.dependsOn(this, nMvVert);
            block.vertex.dependsOn(this, vEyeMvVert);
            block.vertex.declarations.add(dotVar.name);
            block.vertex.varyings.add(faceSideVarying.name);

            block.fragment = new CodeBlock(new StringBuilder()
                            .append("\t").append(dotVar.declaration())
                            .append(" = ").append(faceSideVarying.name)
                            .append(";\n")
                            .toString());
            block.fragment.variables.add(faceSideVarying.name);
            block.fragment.declarations.add(dotVar.name);

            this.faceSide = block;
        }

        // Normal Expand Eye
        {
            // normal mv
            Block vertexBlock = new Block();
            Variable vertVar = getVariable(nMvVert);

            Varying nMvFragVar = createVarying(vertVar.type, vertVar.precision, -1);

            Variable nFragVar = getOrCreateVariable(vertexBlock, nMvFragVar.type, nMvFragVar.precision);

            vertexBlock.vertex = new CodeBlock(new StringBuilder()
                    .append("\t")
                    .append(nMvFragVar.name)
                    .append(" = ").append(vertVar.name)
                    .append(";\n")
                    .toString());
            vertexBlock.vertex.dependsOn(this, nMvVert);
            vertexBlock.vertex.varyings.add(nMvFragVar.name);

            vertexBlock.fragment = new CodeBlock(new StringBuilder()
                    .append("\t").append(nFragVar.declaration())
                    .append(" = ")
                    .append("normalize")
                    .append("(").append(nMvFragVar.name)
                    .append(");\n")
                    .toString());
            vertexBlock.fragment.variables.add(nMvFragVar.name);
            vertexBlock.fragment.declarations.add(nFragVar.name);

            // Tangent eye
            {
                // Reuses both code halves of the main block and appends the tangent space
                // multiplication to the vertex half. The fragment half still normalizes the
                // varying.
                Block block = vertexBlock.withCode(new StringBuilder(vertexBlock.vertex.getCode(this, vertexBlock, null))
                        .append("\t").append(nMvFragVar.name).append(" *= ").append(getTbnVar()).append(";\n")
                        .toString(), vertexBlock.fragment.getCode(this, vertexBlock, null));
                block.vertex.variables.add(getTbnVar().name);
                vertexBlock.alternative = block;
            }

            this.nEyeFrag = vertexBlock;
        }

        // UV Coord
        {
            Block block = new Block();

            Varying uvVarying = createVarying(ShaderType.vec2, this.uvVar.precision, -1);
            Variable fragVar = getOrCreateVariable(block, uvVarying.type, uvVarying.precision);
            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t").append(uvVarying.name).append(" = ").append(this.uvVar)
                    .append(";\n")
                    .toString());
            block.vertex.variables.add(this.uvVar.name);
            block.vertex.varyings.add(uvVarying.name);

            block.fragment = new CodeBlock(new StringBuilder()
                    .append("\t").append(fragVar.declaration())
                    .append(" = ").append(uvVarying.name)
                    .append(";\n")
                    .toString());
            block.fragment.variables.add(uvVarying.name);
            block.fragment.declarations.add(fragVar.name);

            this.uv = block;
        }

        // UV3 Coord
        {
            Block block = new Block();

            // A vec3 attribute reusing the uv name. Being a user attribute, it takes precedence in
            // findAttribute.
            final Attribute attribute = new Attribute(ShaderType.vec3, ShaderIn.uv.precision, -1, ShaderIn.uv.name(), null);
            block.userAttributes.add(attribute);

            Varying uv3Varying = createVarying(attribute.type, attribute.precision, attribute.length);
            Variable fragVar = getOrCreateVariable(block, attribute.type, attribute.precision);
            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t").append(uv3Varying.name).append(" = ").append(attribute.name)
                    .append(";\n")
                    .toString());
            block.vertex.attributes.put(attribute.name, null);
            block.vertex.varyings.add(uv3Varying.name);

            block.fragment = new CodeBlock(new StringBuilder()
                    .append("\t").append(fragVar.declaration())
                    .append(" = ").append(uv3Varying.name)
                    .append(";\n")
                    .toString());
            block.fragment.variables.add(uv3Varying.name);
            block.fragment.declarations.add(fragVar.name);

            this.uv3 = block;
        }

        // UV2 Coord
        {
            Block block = new Block();
            Varying uvVarying = createVarying(ShaderType.vec2, this.uvSet2Var.precision, -1);
            Variable fragVar = getOrCreateVariable(block, uvVarying.type, uvVarying.precision);
            block.vertex = new CodeBlock(new StringBuilder()
                    .append("\t").append(uvVarying.name).append(" = ").append(this.uvSet2Var)
                    .append(";\n")
                    .toString());
            block.vertex.variables.add(this.uvSet2Var.name);
            block.vertex.varyings.add(uvVarying.name);

            block.fragment = new CodeBlock(new StringBuilder()
                    .append("\t").append(fragVar.declaration())
                    .append(" = ").append(uvVarying.name)
                    .append(";\n")
                    .toString());
            block.fragment.variables.add(uvVarying.name);
            block.fragment.declarations.add(fragVar.name);

            this.uvSet2 = block;
        }

        // Order matters: lightsDirMv reads lightsDirMvVert, lightsDirEye reads both, and the half
        // vector blocks read lightsDirMvVert. Each array must be assigned before the next line
        // runs. Four lights, indices 0 to 3.
        this.lightsDirMvVert = new Block[]{createLightPositionBlock(0), createLightPositionBlock(1), createLightPositionBlock(2), createLightPositionBlock(3)};
        this.lightsDirMv = new Block[]{createLightDirVaryingBlock(0), createLightDirVaryingBlock(1), createLightDirVaryingBlock(2), createLightDirVaryingBlock(3)};
        this.lightsDirEye = new Block[]{createLightDirEyeBlock(0), createLightDirEyeBlock(1), createLightDirEyeBlock(2), createLightDirEyeBlock(3)};

        this.halfVectorsMvVert = new Block[]{createHalfVectorMvVertBlock(0), createHalfVectorMvVertBlock(1), createHalfVectorMvVertBlock(2), createHalfVectorMvVertBlock(3)};
        this.halfVectorsEyeFrag = new Block[]{createHalfVectorEyeBlock(0), createHalfVectorEyeBlock(1), createHalfVectorEyeBlock(2), createHalfVectorEyeBlock(3)};
    }

    // endregion

    // ================================
    // region Logic
    // ================================

    /**
     * Build the string shaders
     */
    public final Compiler compile() throws CompilerException
    {
        // The steps below depend on each other in this order. Scopes are needed to pick each
        // node's block. Alternatives can only be chosen once all blocks exist. The attribute block
        // reads the active variants. Declarations are checked before ordering. Ordering fills the
        // shaderResources that source generation writes out.
        final GraphNode[] fragmentNodeDestinations;

        // Validate
        if ((fragmentNodeDestinations = graph.getFragDatas()) == null || fragmentNodeDestinations.length == 0)
        {
            // A null or empty fragment output list is rejected before any scope work.
            throw new CompilerException("Color not written");
        }
        else
        {
            final GraphNode positionModifier;
            // The check compares the exact class, so only a VertexPosition itself with its eye
            // space flag set is rejected. A subclass passes this test.
            if ((positionModifier = graph.getPositionModifier()) != null && positionModifier.getClass() == VertexPosition.class && ((VertexPosition)positionModifier).isEyeSpace())
                throw new CompilerException(VertexPosition.class.getSimpleName() + " with world space property can't be connected to position modifier.\nUse MaterialGraph's world space property instead.");
        }

        // Compute present scope of every node and where cross scope node could happend
        assignNodeScopes(graph.getPositionModifier(), graph.getFragDatas());

        // Assign and connect nodes to blocks
        // collectNodeBlocks use getBlock() to get main result (not alternative)
        buildMainBlocks();

        // Choose alternative block from result
        computeActiveAlternatives();

        // Add the attribute block for the used inputs
        addAttributeBlock();

        // Check that all used variables are declared
        checkBlockDeclarations();

        // Sort
        orderBlocks();

        // Write the shader sources
        buildShaderSource();

        return this;
    }

    /**
     * Build the string shaders
     */
    public final void compile(MaterialShader shader) throws CompilerException
    {
        // compile() throws CompilerException on failure before the shader is touched, so the
        // shader only receives a complete pair of sources.
        compile();

        shader.set(vertexCode, fragmentCode);
    }


    public final String getVertexShaderCode()
    {
        return vertexCode;
    }

    public final String getFragmentShaderCode()
    {
        return fragmentCode;
    }


    // region Assign, collect and init

    /**
     * Assigns the scope of the position modifier nodes in vertex scope, then of the fragment nodes in fragment scope
     */
    private final void assignNodeScopes(GraphNode positionNode, GraphNode[] fragNodes)
    {
        // The position modifier tree is scoped first. nodeScopes is memoized, so a node shared
        // with the fragment graph keeps the scope it received here.
        if (positionNode != null)
            assignRootScopes(new GraphNode[]{positionNode}, ShaderScope.Vertex);

        assignRootScopes(fragNodes, ShaderScope.Fragment);
    }

    /**
     * Tests all nodes to assign their scope and store the preferred scope as cross scope if needed
     */
    private final void assignRootScopes(GraphNode[] rootNodes, ShaderScope scope)
    {
        final HashMap<GraphNode, ShaderScope> resultScopes = new HashMap<>();
        final HashMap<GraphNode, ShaderScope> bestScopes = new HashMap<>();

        // First, resolve the resulting scope of every desired node
        for (GraphNode rootNode : rootNodes)
            resolveResultScope(resultScopes, rootNode);

        // Then resolve the best scope of every node (traversing up)
        for (GraphNode rootNode : rootNodes)
            resolveBestScope(bestScopes, rootNode);

        // Then iterate over all nodes; a root computed in vertex scope is a cross scope node
        for (GraphNode rootNode : rootNodes)
        {
            // A fragment root computed in vertex scope needs a varying to reach the fragment
            // shader. PredefinedGLOutput roots never get one.
            if (validateNodeScope(resultScopes, bestScopes, rootNode, scope, scope) == ShaderScope.Vertex && !(rootNode instanceof PredefinedGLOutput))
                this.crossScopeNodes.add(rootNode);
        }
    }

    /**
     * Resolve the result scope of the specified node.  This may recursively
     * visit child nodes.
     */
    private final ShaderScope resolveResultScope(HashMap<GraphNode, ShaderScope> resultScopes, GraphNode node)
    {
        // Memoized per root batch. Inputs are resolved before the node's entry is stored, so the
        // graph is expected to be acyclic.
        ShaderScope ret = resultScopes.get(node);
        if (ret != null)
        {
            // Previously resolved
            return ret;
        }

        // Start with the node's result scope
        ShaderScope resultScope = node.getResultScope();

        // Loop over the sockets and find the intersection
        // of the result scope of all attached input nodes
        for (int i = 0; i < node.getNumInputs(); i++)
        {
            GraphNode input = node.getInput(i).getConnection();
            if (input != null)
            {
                // The node can only be computed where all its inputs are available, hence the
                // intersection with every connected input. Unconnected sockets do not narrow the
                // scope.
                resultScope = resultScope.intersection(resolveResultScope(resultScopes, input));
            }
        }

        resultScopes.put(node, resultScope);
        return resultScope;
    }

    /**
     * Resolve the best scope of the specified node.  This may recursively
     * visit child nodes.
     */
    private final ShaderScope resolveBestScope(HashMap<GraphNode, ShaderScope> bestScopes, GraphNode node)
    {
        ShaderScope ret = bestScopes.get(node);
        if (ret != null)
        {
            // Previously resolved
            return ret;
        }

        // Start with the node's best scope
        ShaderScope bestScope = node.getBestScope();

        // Loop over the sockets and find the intersection
        // of the best scope of all attached input nodes
        for (int i = 0; i < node.getNumInputs(); i++)
        {
            GraphNode input = node.getInput(i).getConnection();
            if (input != null)
            {
                bestScope = bestScope.intersection(resolveBestScope(bestScopes, input));
            }
        }

        bestScopes.put(node, bestScope);
        return bestScope;
    }

    /**
     * Assigns the scope of a node and, recursively, of its inputs. A node whose result and best scopes
     * intersect in a single scope takes that scope, otherwise it takes the requested scope. Inputs
     * whose scope differs from the scope of the node are stored as cross scope nodes.
     *
     * @param node the node to check
     * @param requestedScope the scope of the node which requested this one
     * @param rootScope the scope of the root node, which no node may exceed
     */
    private final ShaderScope validateNodeScope(HashMap<GraphNode, ShaderScope> resultScopes, HashMap<GraphNode, ShaderScope> bestScopes, GraphNode node, ShaderScope requestedScope, ShaderScope rootScope)
    {
        ShaderScope ret = this.nodeScopes.get(node);
        if (ret != null)
            // Previously resolved
            return ret;

        // The result scope of the node should be the intersection
        // of the result scope and the best scope
        ret = resultScopes.get(node);
        // Both maps were filled for every node reachable from the roots by the two resolve passes,
        // so neither lookup returns null here.
        ret = ret.intersection(bestScopes.get(node));

        switch (ret)
        {
            case Vertex:
            case Fragment:
                // A single possible scope overrides the scope the caller asked for. This can place
                // an input in vertex scope under a fragment node.
                requestedScope = ret;
                break;
            case Both:
            // Both and None leave the choice to the requesting node, so such nodes follow their
            // consumer.
            case None:
                // No single scope: keep the requested scope
                break;
            default:
                throw new CompilerException("Internal error");
        }

        // The scope is stored before the inputs are visited. A node reached through several
        // parents is resolved once, and the first parent's request decides its scope.
        this.nodeScopes.put(node, requestedScope);

        // A node's scope may not exceed the scope of its root. For example, a node forced into
        // fragment scope under the vertex root throws WrongShaderScopeException.
        if (rootScope.higherScope(requestedScope) != rootScope)
            throw new WrongShaderScopeException(node);

        for (int i = 0; i < node.getNumInputs(); i++)
        {
            GraphNode input = node.getInput(i).getConnection();
            if (input != null)
            {
                ShaderScope inputScope = validateNodeScope(resultScopes, bestScopes, input, requestedScope, rootScope);

                // treat the input as cross-scope if its scope doesn't match
                if (requestedScope != inputScope)
                {
                    // Any input whose scope differs from its consumer's gets a varying pass later
                    // in collectNodeBlocks.
                    this.crossScopeNodes.add(input);
                }
            }
        }

        return requestedScope;
    }


    /**
     * Collects the blocks of all nodes in their assigned scope, then adds the position block and the fragment output block
     */
    private final void buildMainBlocks()
    {
        final GraphNode positionModifier = graph.getPositionModifier();
        final GraphNode[] fragNodes = graph.getFragDatas();

        if (positionModifier != null)
        {
            // The position tree uses its own visited list, so nodes shared with the fragment trees
            // are visited again. addBlock ignores blocks that are already present.
            final Array<GraphNode> parsed = new Array<>();
            collectNodeBlocks(positionModifier, parsed);
        }

        // add vertex and fragment blocks of root nodes
        final Array<GraphNode> parsedNode = new Array<>();
        for (GraphNode fragNode : fragNodes)
        {
            collectNodeBlocks(fragNode, parsedNode);
        }

        // The position block is always added, even without a position modifier, because the vertex
        // shader always writes a position.
        addBlock(this.position, ShaderScope.Vertex);

        // Fragment output
        FragmentOutputCode fragOutput = new FragmentOutputCode(fragNodes);
        CodeBlock fragOutBlock = new CodeBlock(fragOutput);

        int maxInputNumberUsed = 0;
        for (GraphNode fragNode : fragOutput.inputs)
        {
            // PredefinedGLOutput inputs are written through built-in outputs and need no variable,
            // so they are neither listed nor counted.
            if ((fragNode instanceof PredefinedGLOutput))
            {
                continue;
            }

            final String outVar = getOutputVariableName(fragNode);
            fragOutBlock.variables.add(outVar);
            maxInputNumberUsed++;
        }

        fragOutput.declareOutput(fragOutBlock, 110, ShaderPrecision.LOWP, maxInputNumberUsed);

        Block fragOutNode = new Block();
        fragOutNode.fragment = fragOutBlock;
        addBlock(fragOutNode, ShaderScope.Fragment);
    }

    /**
     * Appends blocks of a GraphNode recursively
     */
    private final void collectNodeBlocks(GraphNode fragNode, Array<GraphNode> parsedNode)
    {
        // Guards against visiting a node twice when several consumers share it.
        if (parsedNode.contains(fragNode))
            return;


        // Retrieve fragment Scope
        ShaderScope scopeCur = this.nodeScopes.get(fragNode);

        if (scopeCur == null)
        {
            failInternal();
        }


        // Add node code block to the queue and get combine scope
        addBlock(fragNode.getBlock(this, scopeCur), scopeCur);

        // Get varying node if necessary
        if (this.crossScopeNodes.contains(fragNode))
        {
            // Create varying
            VaryingPassNode varyingPassNode = new VaryingPassNode(fragNode);

            // The varying pass block is added in fragment scope. Its vertex half is picked up
            // through addBlock's sub-block recursion.
            addBlock(varyingPassNode.getBlock(this, ShaderScope.Fragment), ShaderScope.Fragment);
        }

        // Store visited
        parsedNode.add(fragNode);

        // Parse all link
        for (int i = 0; i < fragNode.getNumInputs(); i++)
        {
            final GraphNode child = fragNode.getInput(i).getConnection();
            if (child != null)
                collectNodeBlocks(child, parsedNode);
        }
    }

    /**
     * Add a block and it's attached blocks to the list of blocks. The blocks will later be sorted and checked for inconsistent or missing definitions of
     * uniforms and attributes.
     */
    private final boolean addBlock(Block block, ShaderScope blockScope)
    {
        // Blocks are unique in the list and the first scope registered for a block is kept.
        // Sub-blocks of both code halves are added recursively with the scope of their half.
        boolean ret = !blocks.contains(block);

        if (ret)
        {
            blocks.add(block);
            blockScopes.put(block, blockScope);

            if (block.vertex != null)
                addBlocksOf(block.vertex, ShaderScope.Vertex);

            if (block.fragment != null)
                addBlocksOf(block.fragment, ShaderScope.Fragment);
        }

        return ret;
    }

    /**
     * Adds all the blocks of a vertex or fragment program of a block
     */
    private final void addBlocksOf(CodeBlock codeBlock, ShaderScope scope)
    {
        for (Block childBlock : codeBlock.blocks)
        {
            addBlock(childBlock, scope);
        }
    }

    // endregion Assign, collect and init


    // region Active Block

    /**
     * Activates each alternative whose sub-blocks are all in the block list and whose used variables are declared by the current blocks
     */
    private void computeActiveAlternatives()
    {
        // A single pass over the blocks. An alternative may rely on declarations from alternatives
        // activated earlier in this loop, but not from ones activated later.
        for (Block block : blocks)
        {
            Block alternative = block.alternative;

            // Did an active alternative block already replace this block?
            if (alternative == null || isBlockActif(alternative))
                continue;

            // Test the alternative block
            boolean active = true;
            if (alternative.vertex != null)
                active &= canUseAlternative(alternative, true);
            if (alternative.fragment != null)
                active &= canUseAlternative(alternative, false);

            // If the alternative is valid then we are going to use it
            if (active)
            {
                activeAlternatives.add(alternative);
            }
        }
    }

    private boolean canUseAlternative(Block alternative, boolean vertShader)
    {
        // Check if alternative code blocks are in the active block list
        final CodeBlock cb = vertShader ? alternative.vertex : alternative.fragment;
        // An alternative is usable only if every block it depends on was already collected.
        // Alternatives never pull new blocks into the list.
        for (final Block blockSubscribers : cb.blocks)
        {
            // Sub block is not in the list, alternative is invalid
            if (!blocks.contains(blockSubscribers))
                return false;
        }

        // Check if the variables of the alternative are declared by the active code blocks
        if (!declarationsAvailable(alternative, vertShader))
            return false;

        return true;
    }

    /**
     * Check if the required variables of the alternative block are defined in the currently active block list
     */
    private boolean declarationsAvailable(Block inactiveBlock, boolean vertShader)
    {
        // Get variables used in vertex or fragment shader
        final CodeBlock cb = vertShader ? inactiveBlock.vertex : inactiveBlock.fragment;
        // Same declaration test as checkBlockVariables, except that the block's own declarations
        // are not excluded.
        final Array<String> requiredVars = new Array<>(cb.variables.size());
        requiredVars.addAll(cb.variables);

        // build a list of all defined variables
        final Array<String> allDeclarations = new Array<>();

        // Check global active code variables
        if (!vertShader)
            inactiveBlock.getGlobalDeclarations(this, allDeclarations);

        // Check active code block variables
        for (final Block activeBlock : blocks)
        {
            Block alt = activeBlock;
            // The alternative being tested is not yet active, so it cannot replace its own main
            // block here. Finding it active would mean the caller skipped the isBlockActif check.
            if (isBlockActif(activeBlock.alternative))
            {
                alt = activeBlock.alternative;
                if (alt == inactiveBlock)
                    throw new IllegalStateException();
            }

            alt.getDeclarations(this, allDeclarations, vertShader);
        }

        // Loop through required variables and declarations and combine the names
        for (final String reqVar : requiredVars)
            if (!allDeclarations.contains(reqVar))
                return false;

        return true;
    }

    // endregion

    // region Correcting

    /**
     * Adds the block which provides the normal, tangent, uv and second uv set inputs used by the vertex code of the active blocks
     */
    private final void addAttributeBlock()
    {
        // Must run after computeActiveAlternatives, because only the variables of the active
        // variant decide which inputs the block below provides. It also runs before
        // checkBlockDeclarations, because this block is what declares normalVar, tangentVar, uvVar
        // and uvSet2Var.
        boolean addNormal = false, addTangent = false, addUV = false, addUV2 = false;

        for (Block block : blocks)
        {
            Block activeBlock = block;
            if (isBlockActif(block.alternative))
                activeBlock = block.alternative;

            if (activeBlock.vertex == null)
                continue;

            // Detect usage
            addNormal |= activeBlock.vertex.variables.contains(this.normalVar.name);
            addTangent |= activeBlock.vertex.variables.contains(this.tangentVar.name);
            addUV |= activeBlock.vertex.variables.contains(this.uvVar.name);
            addUV2 |= activeBlock.vertex.variables.contains(this.uvSet2Var.name);
        }

        final MorphSkinCode expand = new MorphSkinCode(addNormal, addTangent, addUV, addUV2);
        addBlock(expand.createBlock(this), ShaderScope.Vertex);
    }

    /**
     * Detect missing definitions of the used variables
     */
    private final void checkBlockDeclarations()
    {
        for (int i = 0; i < this.blocks.size(); i++)
        {
            final Block block = this.blocks.get(i);
            Block activeBlock = block;
            if (isBlockActif(block.alternative))
                // Overwrites the standard vertex/fragment code of block
                activeBlock = block.alternative;

            if (activeBlock.vertex != null)
            {
                final boolean isVertexShader = true;
                checkBlockVariables(activeBlock, isVertexShader);
            }
            if (activeBlock.fragment != null)
            {
                final boolean isVertexShader = false;
                checkBlockVariables(activeBlock, isVertexShader);
            }
        }
    }

    private final void checkBlockVariables(Block block, boolean vertexShader)
    {
        final CodeBlock cb = vertexShader ? block.vertex : block.fragment;
        // Get used variables
        final Array<String> usedVarNames = new Array<>(cb.variables.size());
        usedVarNames.addAll(cb.variables);
        // Get declared variables of the other blocks
        final Array<String> declaredVars = new Array<>();
        if (!vertexShader)
            block.getGlobalDeclarations(this, declaredVars);
        for (Block activeBlock : blocks)
        {
            Block alternative = activeBlock.alternative;
            if (isBlockActif(alternative))
                // Overwrites the standard vertex/fragment code of block
                activeBlock = alternative;

            // A block cannot satisfy its own reads. Its declarations are skipped so that a
            // variable used only by the block that declares it is reported.
            if (activeBlock != block)
                activeBlock.getDeclarations(this, declaredVars, vertexShader);
        }
        // Check for missing definitions
        final Array<String> missingDefinitions = new Array<>();
        for (String used : usedVarNames)
            if (!declaredVars.contains(used))
                missingDefinitions.add(used);
        if (!missingDefinitions.isEmpty())
        {
            // A missing declaration here is an internal error, since every block should declare or
            // depend on what it reads.
            failInternal();
        }
    }

    /**
     * Orders the blocks based on their dependencies. Blocks depend on other
     * blocks if they use variables which are declared by them.
     * A dependency cycle is an internal error.
     */
    private final void orderBlocks()
    {
        // Order blocks for vertex
        Array<Block> vertexQueue = new Array<>(0);
        for (Block activeBlock : blocks)
        {
            // An active alternative fully replaces its main block, in both halves, from this point
            // on.
            if (isBlockActif(activeBlock.alternative))
                activeBlock = activeBlock.alternative;

            if (activeBlock.vertex != null)
                vertexQueue.add(activeBlock);
        }
        // Vertex blocks must be fully ordered before the fragment queue is ordered.
        // dependenciesSatisfied reads shaderResources.vertexBlocks to find the global declarations
        // that fragment code may use.
        orderBlocksByDependency(shaderResources.vertexBlocks, vertexQueue, true);

        // Order blocks for fragment
        Array<Block> fragmentQueue = new Array<>(0);
        for (Block activeBlock : blocks)
        {
            if (isBlockActif(activeBlock.alternative))
                activeBlock = activeBlock.alternative;

            if (activeBlock.fragment != null)
                fragmentQueue.add(activeBlock);
        }

        // Remove fragment blocks which don't output anything
        // and whose declarations no other block uses
        fragment:
        for (int i = 0; i < fragmentQueue.size(); i++)
        {
            Block block = fragmentQueue.get(i);

            // Only fragment blocks with no outputs are pruning candidates. A block that writes an
            // output is always kept, and vertex blocks are never pruned here.
            if (!block.fragment.outputs.isEmpty())
                continue;

            // Don't remove block if something depends on what it is doing
            for (int j = 0; j < fragmentQueue.size(); j++)
            {
                if (i == j)
                    continue;

                Block candidate = fragmentQueue.get(j);

                // A kept block whose variables name anything this block declares keeps it alive.
                // Only the blocks still in the queue count, so a reader that was already removed
                // no longer protects it.
                for (String depVar : candidate.fragment.variables)
                    if (block.fragment.declarations.contains(depVar))
                        continue fragment;
            }

            // Removing a block can leave another block with no remaining reader, so the scan
            // starts over from index 0 (i becomes 0 after the loop increment). Example: A declares
            // a, B reads a and declares b, and neither has outputs. The first scan keeps A because
            // B reads a, then removes B because nothing reads b. The restarted scan then removes A
            // as well.
            fragmentQueue.remove(i);
            i = -1;
        }
        orderBlocksByDependency(shaderResources.fragmentBlocks, fragmentQueue, false);

        // Checks used resources by each each block
        for (Block activeBlock : shaderResources.vertexBlocks)
            this.checkUniformsAndVaryings(activeBlock.vertex, shaderResources.vertexResources, true);
        for (Block activeBlock : shaderResources.fragmentBlocks)
            this.checkUniformsAndVaryings(activeBlock.fragment, shaderResources.fragmentResources, false);

        // Add the vertex varyings used by the fragment blocks to the fragment resources
        for (Varying varying : shaderResources.vertexResources.varyings)
        {
            // Fragment blocks list the varyings they read in variables, not in varyings. A vertex
            // varying is therefore copied into the fragment resources only when some kept fragment
            // block reads it by name, and it is added once.
            if (shaderResources.fragmentResources.hasVarying(varying.name))
                continue;
            for (Block activeBlock : shaderResources.fragmentBlocks)
            {
                if (activeBlock.fragment.variables.contains(varying.name))
                {
                    shaderResources.fragmentResources.addVarying(varying);
                    break;
                }
            }
        }

        // Sorting happens after every resource is known, so the declaration order in the emitted
        // text depends on sortAll and not on the order of the blocks.
        shaderResources.vertexResources.sortAll();
        shaderResources.fragmentResources.sortAll();
    }

    /**
     * Moves the blocks of the queue to the ordered list once their dependencies are ordered.
     * Fails if, after a pass which ordered nothing, another pass orders nothing.
     * <p>
     * Note: Not the most efficient algorithm.  Can be improved.
     */
    private final void orderBlocksByDependency(Array<Block> ordered, Array<Block> queue, boolean isVertShader)
    {
        boolean minimalStopped = false;
        while (!queue.isEmpty())
        {
            // Remove blocks from queue if they can be added to the ordered list
            int blocks = 0;
            // Walking backwards lets remove(pos) shift only entries that were already visited, so
            // no queued block is skipped within a pass. Several independent blocks can be ordered
            // in the same pass.
            for (int pos = queue.size() - 1; pos >= 0; pos--)
            {
                final Block block = queue.get(pos);
                if (canOrderBlock(ordered, queue, block, isVertShader))
                {
                    CodeBlock resultBlock = isVertShader ? block.vertex : block.fragment;
                    if (resultBlock == null)
                    {
                        failInternal();
                    }
                    ordered.add(block);
                    queue.remove(pos);
                    blocks++;
                }
            }

            // Check if we didn't process any blocks
            if (blocks > 0)
                continue;
            // A pass that orders nothing leaves the queue and the ordered list unchanged, so the
            // following pass cannot order anything either. The second empty pass in a row is
            // treated as a dependency cycle or an undeclared variable and fails.
            if (minimalStopped)
            {
                failInternal();
            }
            else
                minimalStopped = true;
        }
    }

    /**
     * Returns whether or not a block can be added to an ordered block list,
     * so that all dependencies are included.
     */
    private final boolean canOrderBlock(Array<Block> orderedBlocks, Array<Block> queue, Block block, boolean vertexShader)
    {
        // Check that the variables used by the block are declared by the ordered blocks
        if (!dependenciesSatisfied(orderedBlocks, block, vertexShader))
            return false;

        // Verify that the variables used by the block are not
        // declared by any of the remaining blocks.
        if (!noConflictingDeclaration(queue, block, vertexShader))
            return false;

        // Block can be added
        return true;
    }

    /**
     * Returns true if all the variables used by the block are declared by the ordered blocks
     * (and, for fragment code, by the global declarations of the vertex blocks).
     */
    private final boolean dependenciesSatisfied(Array<Block> includedBlocks, Block block, boolean vertShader)
    {
        // Get used variables in vertex or fragment shader
        CodeBlock codeBlock = vertShader ? block.vertex : block.fragment;

        // Get used variables
        final Array<String> vars = new Array<>(codeBlock.variables.size());
        vars.addAll(codeBlock.variables);


        // Get declared variables
        final Array<String> declarations = new Array<>();

        // Check global active code variables
        if (!vertShader)
            for (final Block globalDeclaration : this.shaderResources.vertexBlocks)
            {
                // Fragment code may use names declared globally by vertex blocks, for example
                // varyings. Only vertex blocks that are already ordered count, with each one
                // swapped for its active alternative.
                Block alt = globalDeclaration;

                if (isBlockActif(alt.alternative))
                    // Overwrites the standard vertex/fragment code
                    alt = alt.alternative;

                alt.getGlobalDeclarations(this, declarations);
            }

        // Check active code block variables
        for (final Block activeBlock : includedBlocks)
        {
            activeBlock.getDeclarations(this, declarations, vertShader);
        }

        // Loop through required variables and declarations and combine the names
        final Array<String> missing = new Array<>();
        for (final String reqVar : vars)
        {
            if (!declarations.contains(reqVar))
            {
                missing.add(reqVar);
            }
        }

        // Return if all required variables have a definition
        return missing.isEmpty();
    }

    /**
     * Returns false if a variable used by the block is declared by another block of the queue
     */
    private static boolean noConflictingDeclaration(Array<Block> queue, Block block, boolean isVertexShader)
    {
        CodeBlock cb = isVertexShader ? block.vertex : block.fragment;

        // A block waits while any other queued block still declares a name it uses, even when an
        // ordered block already declares that name. This keeps the last declaring block ahead of
        // every user.
        for (final String uni : cb.variables)
        {
            for (final Block dependsBlock : queue)
            {
                // If reference is same, it's the same
                if (dependsBlock == block)
                    continue;

                final CodeBlock cDepB = isVertexShader ? dependsBlock.vertex : dependsBlock.fragment;
                if (cDepB.declarations.contains(uni))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This resolves the uniforms, attributes and varyings requested by the final list of blocks inside the shader, merging the results into the {@link #shaderResources} list
     */
    private void checkUniformsAndVaryings(CodeBlock block, ShaderResources resources, boolean vertShader)
    {
        // Resolve uniforms
        for (Map.Entry<String, String> uniformVar : block.uniforms.entrySet())
        {
            final String uniformName = uniformVar.getKey();
            final String defineConditional = uniformVar.getValue();

            Uniform uniform;
            if ((uniform = resources.findUniform(uniformName)) == null)
            {
                // Add the new uniform, if valid
                if (!resources.addUniform(findUniform(uniformName, defineConditional)))
                {
                    // addUniform returning false is an internal error, as is a name that
                    // findUniform cannot resolve.
                    failInternal();
                }
            }
            else
            {
                // Conditionals should match
                if (uniform.defineConditional != null)
                {
                    // Rule for merging a uniform already in the resources: if the stored condition
                    // is null, it stays unconditional. If the new request is unconditional, the
                    // stored condition is dropped. If both conditions are equal, nothing changes.
                    // Two different non-null conditions fail. Example: stored "SKIN" plus a new
                    // null request gives an unconditional uniform, and stored "SKIN" plus "MORPH"
                    // fails.
                    if (defineConditional == null || defineConditional.equals(uniform.defineConditional))
                        uniform.defineConditional = defineConditional;
                    else
                        failInternal();
                }
            }
        }

        // Resolve attributes
        if (vertShader)
            for (Map.Entry<String, String> attributeVar : block.attributes.entrySet())
            {
                final String attributeName = attributeVar.getKey();
                final String defineConditional = attributeVar.getValue();

                Attribute attribute;
                if ((attribute = resources.findAttribute(attributeName)) == null)
                {
                    // Add the new attribute, if valid
                    if (!resources.addAttribute(findAttribute(attributeName, defineConditional)))
                    {
                        failInternal();
                    }
                }
                else
                {
                    // Conditionals should match
                    if (attribute.defineConditional != null)
                    {
                        // Attributes follow the same condition merging rule as uniforms.
                        if (defineConditional == null || defineConditional.equals(attribute.defineConditional))
                            attribute.defineConditional = defineConditional;
                        else
                            failInternal();
                    }
                }
            }

        // Resolve varyings
        for (String varyingName : block.varyings)
        {
            if (!resources.hasVarying(varyingName))
            {
                if (!resources.addVarying(requireVarying(varyingName)))
                {
                    failInternal();
                }
            }
        }
    }

    private final Uniform findUniform(String uniformName, String defineConditional)
    {
        for (Block activeBlock : blocks)
        {
            // Check active alternative usability
            if (isBlockActif(activeBlock.alternative))
            {
                activeBlock = activeBlock.alternative;
            }

            // Check user uniforms
            for (final Uniform userUni : activeBlock.userUniforms)
            {
                // User uniforms from the active blocks win over a built-in with the same name. The
                // shared Uniform instance is returned as is and not copied.
                if (userUni.name.equals(uniformName))
                    return userUni;
            }
        }

        // Check built-in inputs
        for (final BuiltIn uni : BuiltIn.values())
        {
            if (uni.name().equals(uniformName))
                return new Uniform(uni.type, uni.precision, uni.arrayLength, uni.name(), defineConditional);
        }

        failInternal();
        return null;
    }

    private final Attribute findAttribute(String attributeName, String defineConditional)
    {
        for (Block activeBlock : blocks)
        {
            // Check active alternative usability
            if (isBlockActif(activeBlock.alternative))
            {
                activeBlock = activeBlock.alternative;
            }

            // Check user attributes
            for (Attribute usrAtt : activeBlock.userAttributes)
            {
                // User attributes are checked first. This lets the vec3 attribute of uv3, which
                // reuses the ShaderIn.uv name, take the place of the built-in uv attribute.
                if (usrAtt.name.equals(attributeName))
                    return usrAtt;
            }
        }

        // Check internal
        for (ShaderIn att : ShaderIn.values())
        {
            if (att.name().equals(attributeName))
                return new Attribute(att.type, att.precision, -1, att.name(), defineConditional);
        }

        failInternal();
        return null;
    }

    private final Varying requireVarying(String name)
    {
        Varying var = this.varyingsByName.get(name);

        // Unknown varying
        if (var == null)
        {
            // Every varying listed by a block must have been registered through createVarying,
            // getVarying or setVarying.
            failInternal();
        }

        return var;
    }


    // endregion

    // region Code generation

    /**
     * Get the current glsl version
     */
    public final int getGlslVersion()
    {
        // Set by buildShaderSource, so this is meaningful only after compile.
        return this.glslVersion;
    }

    public final String texture2DFunc()
    {
        // From GLSL 1.30 the overloaded texture() replaces texture2D and textureCube.
        return glslVersion >= 130 ? "texture" : "texture2D";
    }

    public final String textureCubeFunc()
    {
        return glslVersion >= 130 ? "texture" : "textureCube";
    }

    /**
     * Write all the code of the shader to the string
     */
    private final void buildShaderSource()
    {
        // Vertex code
        Array<Block> vertexBlocks = new Array<>();
        Array<Block> fragmentBlocks = new Array<>();
        vertexBlocks.addAll(shaderResources.vertexBlocks);
        fragmentBlocks.addAll(shaderResources.fragmentBlocks);

        // Build the shader version string
        int glslVersion = requestedGlslVersion;

        // Check for extensions and required glsl version
        HashSet<String> vertexExtensions = new HashSet<>();
        HashSet<String> fragExtensions = new HashSet<>();
        HashSet<String> vertexStructs = new HashSet<>();
        HashSet<String> fragStructs = new HashSet<>();
        HashSet<String> vertexFunctions = new HashSet<>();
        HashSet<String> fragFunctions = new HashSet<>();
        // The version is raised to the highest value any kept block asks for, and is never
        // lowered. Example: requested 120 and a block needing 130 gives 130. It is stored in the
        // field before main code is generated, so version-dependent helpers called during
        // generation see the raised value.
        for (Block block : vertexBlocks)
        {
            for (Integer requiredVersion : block.vertex.versions)
                glslVersion = MathFunc.max(glslVersion, requiredVersion.intValue());
            for (String extension : block.vertex.extensions)
                vertexExtensions.add(extension);
            for (String struct : block.vertex.structures)
                vertexStructs.add(struct);
            for (String function : block.vertex.functions)
                vertexFunctions.add(function);
        }
        for (Block block : fragmentBlocks)
        {
            for (Integer requiredVersion : block.fragment.versions)
                glslVersion = MathFunc.max(glslVersion, requiredVersion.intValue());
            for (String extension : block.fragment.extensions)
                fragExtensions.add(extension);
            for (String struct : block.fragment.structures)
                fragStructs.add(struct);
            for (String function : block.fragment.functions)
                fragFunctions.add(function);
        }

        // Update the shader version
        this.glslVersion = glslVersion;

        // Store all main codes
        StringBuilder vertMain = new StringBuilder();
        StringBuilder fragMain = new StringBuilder();

        // Add main function definition
        vertMain.append("void main()")
                .append(" {")
                .append("\n");

        // Main vertex
        Block codeBlock;
        String code;
        for (Block mainBlock : vertexBlocks)
        {
            if ((code = (codeBlock = mainBlock).vertex.getCode(this, mainBlock, blockScopes.get(codeBlock))).length() > 0)
            {
                vertMain.append(code)
                        .append("\n");
            }
        }

        vertMain.append("}")
                .append("\n");

        // Add main function definition
        fragMain.append("void main()")
                .append(" {")
                .append("\n");
        // Declared at the top of main so that every fragment block can write it, whichever output
        // block finally uses it.
        fragMain.append(ShaderPrecision.LOWP + " vec4 " + "IXLEDEX_FRAGCOLOR_VALUE" + ";")
                .append("\n");

        // Main fragment
        for (Block mainBlock : fragmentBlocks)
        {
            if ((code = (codeBlock = mainBlock).fragment.getCode(this, mainBlock, blockScopes.get(codeBlock))).length() > 0)
            {
                fragMain.append(code)
                        .append("\n");
            }
        }

        fragMain.append("}")
                .append("\n");

        // Shader headers
        StringBuilder vertShader = new StringBuilder();
        StringBuilder fragShader = new StringBuilder();

        vertShader.append("/*").append("\n")
                .append(" * ===================================").append("\n")
                .append(" * Shader generated by Bonzai Engine").append("\n")
                .append(" * http://shadergen.example/").append("\n")
                .append(" * Copyright @ 2007-2019 Alex Sample").append("\n")
                .append(" * ===================================").append("\n")
                .append(" */")
                .append("\n\n");

        fragShader.append("/*").append("\n")
                .append(" * ===================================").append("\n")
                .append(" * Shader generated by Bonzai Engine").append("\n")
                .append(" * http://shadergen.example/").append("\n")
                .append(" * Copyright @ 2007-2019 Alex Sample").append("\n")
                .append(" * ===================================").append("\n")
                .append(" */")
                .append("\n\n");

        // Without a #version directive GLSL assumes 1.10, so the directive is written only above
        // 110. When present it precedes every other line apart from the comment header.
        if (glslVersion > 110)
        {
            vertShader.append("#version ").append(glslVersion)
                    .append("\n");
            vertShader.append("\n");
            fragShader.append("#version ").append(glslVersion)
                    .append("\n");
            fragShader.append("\n");
        }

        // Precision qualifier macros
        vertShader.append(precisionHeader);
        fragShader.append(precisionHeader);

        // The maximum defines are the highest registered index plus one, so they are 0 when
        // nothing was registered. Example: lights 0 and 2 registered gives a maximum of 3.
        Compiler.this.shaderResources.uniqueNames.add(MAX_NUM_LIGHTS + " " + (maxLightIndex + 1));
        Compiler.this.shaderResources.uniqueNames.add(MAX_NUM_CLIP_PLANES + " " + (maxClipPlaneIndex + 1));

        // Append defines
        appendDefines(vertShader, shaderResources);
        // The same define set is written into both shaders.
        appendDefines(fragShader, shaderResources);

        // Append extensions
        for (String extension : vertexExtensions)
        {
            // Each supported extension also defines a macro of its own name, so the #extension
            // line is skipped where the extension is unknown. Extensions come before any
            // declaration, as GLSL requires.
            vertShader.append("#ifdef ").append(extension)
                    .append("\n");
            vertShader.append("#extension ").append(extension).append(" : enable")
                    .append("\n");
            vertShader.append("#endif")
                    .append("\n");
        }
        for (String extension : fragExtensions)
        {
            fragShader.append("#ifdef ").append(extension)
                    .append("\n");
            fragShader.append("#extension ").append(extension).append(" : enable")
                    .append("\n");
            fragShader.append("#endif")
                    .append("\n");
        }

        // Append Struct
        for (String struct : vertexStructs)
        {
            // Structures are written before the declarations so that uniforms of struct type can
            // refer to them.
            vertShader.append(struct).append("\n");
        }
        for (String struct : fragStructs)
        {
            fragShader.append(struct).append("\n");
        }

        // Append variables
        appendDeclarations(vertShader, shaderResources.vertexResources, ShaderScope.Vertex, glslVersion);
        appendDeclarations(fragShader, shaderResources.fragmentResources, ShaderScope.Fragment, glslVersion);

        // Append outputs
        appendOutputs(vertShader, vertexBlocks, ShaderScope.Vertex, glslVersion);
        appendOutputs(fragShader, fragmentBlocks, ShaderScope.Fragment, glslVersion);

        // Append Functions
        for (String function : vertexFunctions)
        {
            // Functions follow the declarations so that they can read uniforms and varyings.
            vertShader.append(function).append("\n");
        }
        for (String function : fragFunctions)
        {
            fragShader.append(function).append("\n");
        }

        // Append main function
        this.vertexCode = vertShader.toString() + vertMain.toString();
        this.fragmentCode = fragShader.toString() + fragMain.toString();
    }

    private static void appendDefines(StringBuilder shaderBuilder, ShaderLinkage shaderResources)
    {
        for (String def : shaderResources.uniqueNames)
        {
            shaderBuilder.append("#define ").append(def)
                    .append("\n");
        }
        // A blank line separates the defines from what follows, and is written only when there are
        // defines.
        if (!shaderResources.uniqueNames.isEmpty())
            shaderBuilder.append("\n");
    }

    private static void appendDeclarations(StringBuilder shaderBuilder, ShaderResources list, ShaderScope scope, int glslVersion)
    {
        if (scope == ShaderScope.Vertex)
        {
            // Add attributes
            {
                String previousCondition = null;
                for (Attribute attribute : list.attributes)
                {
                    String condition = attribute.defineConditional;
                    // A new #ifdef opens only when a non-null condition differs from the one
                    // currently open. The open #ifdef is closed first, and the last one is closed
                    // after the loop.
                    if (condition != null && !Objects.equals(condition, previousCondition))
                    {
                        if (previousCondition != null)
                            shaderBuilder.append("#endif").append("\n");

                        shaderBuilder.append("#ifdef ").append(condition)
                                .append("\n");
                        previousCondition = condition;
                    }

                    shaderBuilder.append(attribute.code(glslVersion, scope)).append("\n");
                }

                if (previousCondition != null)
                {
                    shaderBuilder.append("#endif").append("\n");
                }

                if (!list.attributes.isEmpty())
                    shaderBuilder.append("\n");
            }
        }

        // Add uniform
        {
            String previousCondition = null;
            for (Uniform uniform : list.uniforms)
            {
                String condition = uniform.defineConditional;
                // Uniforms without a precision are not declared here. Only the LightMaterial type
                // may lack one, and any other type without a precision throws.
                if (uniform.precision != null)
                {
                    if (condition != null && !Objects.equals(condition, previousCondition))
                    {
                        if (previousCondition != null)
                            shaderBuilder.append("#endif").append("\n");

                        shaderBuilder.append("#ifdef ").append(condition)
                                .append("\n");
                        previousCondition = condition;
                    }

                    shaderBuilder.append(uniform.code(glslVersion, scope)).append("\n");
                }
                else if (uniform.type != ShaderType.LightMaterial)
                {
                    throw new IllegalStateException();
                }
            }

            if (previousCondition != null)
            {
                shaderBuilder.append("#endif").append("\n");
            }

            if (!list.uniforms.isEmpty())
                shaderBuilder.append("\n");
        }

        // Add varyings
        {
            for (Varying varying : list.varyings)
            {
                shaderBuilder.append(varying.code(glslVersion, scope)).append("\n");
            }

            if (!list.varyings.isEmpty())
                shaderBuilder.append("\n");
        }
    }

    private static void appendOutputs(StringBuilder shaderBuilder, Array<Block> blocks, ShaderScope scope, int glslVersion)
    {
        // Counts the outputs of either scope, despite its name, and only decides the trailing
        // blank line.
        int fragmentOutputs = 0;
        for (Block b : blocks)
        {
            final CodeBlock cb = scope == ShaderScope.Vertex ? b.vertex : b.fragment;
            for (final Output s : cb.outputs)
            {
                // Names starting with gl_ are GLSL built-ins and cannot be redeclared.
                if (s.name.startsWith("gl_"))
                    continue;

                shaderBuilder.append(s.code(glslVersion, scope)).append("\n");
                fragmentOutputs++;
            }
        }
        if (fragmentOutputs > 0)
            shaderBuilder.append("\n");
    }

    // endregion

    // ================================
    // region Output access and generation methods
    // ================================

    protected final boolean isBlockActif(Block block)
    {
        // Null is never active, so callers can pass block.alternative without checking it.
        if (block == null)
            return false;

        return activeAlternatives.contains(block);
    }

    private static final void failInternal()
    {
        throw new CompilerException("Internal error");
    }

    /**
     * Helper method which returns the name of a variable containing the input value of the specified socket. <br>If there is no connection, this method throws a
     * {@link MissingInputException} unless <code>useDefault</code> parameter is true, in which case it returns null
     */
    public final String getInputVariableName(GraphNode node, int inputNum, boolean useDefault)
    {
        GraphNode connection = node.getInput(inputNum).getConnection();
        if (connection == null)
        {
            // With useDefault an unconnected socket gives null instead of throwing.
            if (useDefault)
                return null;

            throw new MissingInputException(node, inputNum);
        }
        return getOutputVariableName(connection);
    }

    /**
     * Helper method which returns the name of a variable containing the output value of the specified socket. If the node doesn't currently have a name for
     * the socket, a variable name is created for it automatically.
     */
    public final String getOutputVariableName(GraphNode node)
    {
        return getOrCreateOutputName(node);
    }

    /**
     * Get the name of an output or create default
     */
    private final String getOrCreateOutputName(Object key)
    {
        if (key == null)
            failInternal();

        String name = outputNames.get(key);
        if (name == null)
        {
            // Nodes and blocks share one counter, so names are l0, l1 and so on, and never repeat
            // because entries are never removed.
            name = "l" + outputNames.size();
            outputNames.put(key, name);
        }

        return name;
    }

    /**
     * Returns the variable of the node connected to the specified input socket. If there is no connection, this method throws a
     * {@link MissingInputException} unless <code>useDefault</code> parameter is true, in which case it returns null
     */
    public final Variable getInputVariable(GraphNode node, int inputNum, boolean useDefault)
    {
        GraphNode connection = node.getInput(inputNum).getConnection();
        if (connection == null)
        {
            if (useDefault)
                return null;

            throw new MissingInputException(node, inputNum);
        }
        return getOutputVariable(connection);
    }

    /**
     * Returns the variable which stores the result from the specified node, throw exception if not present
     */
    public final Variable getOutputVariable(GraphNode node)
    {
        // Unlike getOutputVariableName, this never creates anything. The input's block must
        // already have created its variable.
        return getExistingVariable(node);
    }

    /**
     * Get a variable, throw exception if not present
     */
    public final Variable getVariable(Block block)
    {
        return getExistingVariable(block);
    }

    /**
     * Get a variable, throw exception if not present
     */
    private final Variable getExistingVariable(Object key)
    {
        Variable var = variablesByOwner.get(key);
        if (var == null)
        {
            failInternal();
        }

        return var;
    }

    /**
     * Util for building a block and create variable for processing block
     */
    public final Variable getOrCreateVariable(Block block, ShaderType shaderType, ShaderPrecision shaderPrecision)
    {
        return createOrGetVariable(block, shaderType, shaderPrecision);
    }

    /**
     * Returns the variable which stores the result from the specified node, creating it with the given type and precision if it does not exist yet.
     */
    public final Variable getOrCreateOutputVariable(GraphNode node, ShaderType shaderType, ShaderPrecision shaderPrecision)
    {
        return createOrGetVariable(node, shaderType, shaderPrecision);
    }

    /**
     * Actual creating and storing system
     */
    private final Variable createOrGetVariable(Object key, ShaderType shaderType, ShaderPrecision shaderPrecision)
    {
        Variable var = variablesByOwner.get(key);
        if (var == null)
        {
            // The first call fixes the type and precision. Later calls for the same owner return
            // that variable and ignore the arguments.
            var = new Variable(getOrCreateOutputName(key), shaderType, shaderPrecision);
            variablesByOwner.put(key, var);
        }

        return var;
    }

    /**
     * Register the use of a light to the compiler
     */
    public final void registerLight(int index)
    {
        // Keeps the highest index. Negative indices leave the count unchanged.
        maxLightIndex = MathFunc.max(maxLightIndex, index);
    }

    /**
     * Register the use of a clip plane to the compiler
     */
    public final void registerClippingPlane(int index)
    {
        maxClipPlaneIndex = MathFunc.max(maxClipPlaneIndex, index);
    }

    /**
     * Return the varying of a {@link ShaderIn} value, see {@link #getOrCreateVarying(String, ShaderType, ShaderPrecision, int)}. The varying name is "v" followed by the attribute name
     */
    public final Varying getVarying(ShaderIn attribute, ShaderType shaderType, ShaderPrecision shaderPrecision, int length)
    {
        String attName = attribute.name();
        // Example: ShaderIn.uv gives "vUv".
        String varyingName = "v" + Character.toUpperCase(attName.charAt(0)) + attName.substring(1);
        return getOrCreateVarying(varyingName, shaderType, shaderPrecision, length);
    }

    /**
     * Creates a unique varying name and registers the varying. The name will not colide with other created varying names.
     */
    public final Varying createVarying(ShaderType shaderType, ShaderPrecision shaderPrecision, int length)
    {
        String name = createVaryingName();
        return getOrCreateVarying(name, shaderType, shaderPrecision, length);
    }

    /**
     * Create a varying name to make sure there is no conflict
     */
    public final String createVaryingName()
    {
        int i = varyingsByName.size();
        String name;
        while (true)
        {
            // Starts from the number of registered varyings and skips names already handed out.
            // Example: three varyings registered while v3 is taken gives v4. Names from getVarying
            // or setVarying are not recorded here.
            name = "v" + i++;
            if (!usedVaryingNames.contains(name))
                break;
        }
        usedVaryingNames.add(name);
        return name;
    }

    /**
     * Sets the varying with the provided name, replacing a different varying already registered with that name.
     */
    public final Varying setVarying(String name, ShaderType shaderType, ShaderPrecision shaderPrecision, int length)
    {
        return storeVarying(name, shaderType, shaderPrecision, length, true);
    }

    /**
     * Get the equal varying registered with the provided name or register it. A different varying registered with that name is an internal error.
     */
    protected final Varying getOrCreateVarying(String name, ShaderType shaderType, ShaderPrecision shaderPrecision, int length)
    {
        return storeVarying(name, shaderType, shaderPrecision, length, false);
    }

    /**
     * Add the varying if it does not already exists.
     */
    private final Varying storeVarying(String name, ShaderType shaderType, ShaderPrecision shaderPrecision, int length, boolean configuredByNode)
    {
        // Get varying value
        Varying existing = this.varyingsByName.get(name);
        // Create varying value
        Varying varying = new Varying(shaderType, shaderPrecision, length, name, null);

        // Add new or return correct one
        if (existing == null)
        {
            // A new name is stored. An equal varying returns the stored instance.
            this.varyingsByName.put(name, varying);
        }
        else if (!existing.equals(varying))
        {
            // A different varying under an existing name fails for getOrCreateVarying. setVarying
            // replaces it, including in the resources already built.
            if (!configuredByNode)
                failInternal();

            this.varyingsByName.put(name, varying);

            if (this.shaderResources.vertexResources.hasVarying(name))
                this.shaderResources.vertexResources.replaceVarying(name, varying);

            if (this.shaderResources.fragmentResources.hasVarying(name))
                this.shaderResources.fragmentResources.replaceVarying(name, varying);
        }
        else
            varying = existing;

        return varying;
    }

    public final String getTexture2DUnit(Block block, com.ixledex.material.Map.MapType mapType)
    {
        Uniform uniform = null;

        switch (mapType)
        {
            case Diffuse:
                uniform = this.diffuseMapUniform;
                break;
            case Diffuse2:
                uniform = this.diffuse2MapUniform;
                break;
            case Normal:
                uniform = this.normalMapUniform;
                break;
            case Height:
                uniform = this.heightMapUniform;
                break;
            case Opacity:
                uniform = this.opacityMapUniform;
                break;
            case Reflect:
                uniform = this.reflectMapUniform;
                break;
            case Refract:
                uniform = this.refractMapUniform;
                break;
            case Specular:
                uniform = this.specularMapUniform;
                break;
            case Emission:
                uniform = this.emissionMapUniform;
                break;
            case Lightmap:
                uniform = this.lightmapMapUniform;
                break;
        }

        // Map types without a 2D sampler here give null and leave the block unchanged.
        if (uniform == null)
            return null;

        block.userUniforms.add(uniform);

        return uniform.name;
    }

    public final String getTexture3DUnit(Block block, com.ixledex.material.Map.MapType mapType)
    {
        Uniform uniform = null;

        switch (mapType)
        {
            case Diffuse:
                // Shares the diffuseMap name with the 2D diffuse sampler.
                uniform = this.diffuseCubeUniform;
                break;
            case Reflect:
                uniform = this.reflectCubemapUniform;
                break;
            case Refract:
                uniform = this.refractCubemapUniform;
                break;
        }

        if (uniform == null)
            return null;

        block.userUniforms.add(uniform);

        return uniform.name;
    }

    /**
     * Util method to convert the value of a given variable to a concrete type or not
     */
    public final String impliciteConversion(ShaderType shaderType, Variable var)
    {
        // Do conversions between different data types
        String code = null;

        if (shaderType == ShaderType.vec4)
        {
            switch (var.type)
            {
                case Float:
                    // Widening only. Example: a Float x becomes vec4(vec3(x), 1.0) and a vec2
                    // becomes vec4(v, 0.0, 1.0). Any other pair, including vec4 to vec3, throws.
                    code = "vec4(vec3(" + var + "), 1.0)";
                    break;
                case vec2:
                    code = "vec4(" + var + ", 0.0, 1.0)";
                    break;
                case vec3:
                    code = "vec4(" + var + ", 1.0)";
                    break;
                case vec4:
                    code = var.name;
                    break;
            }
        }
        else if (shaderType == ShaderType.vec3)
        {
            switch (var.type)
            {
                case Float:
                    code = "vec3(" + var + ")";
                    break;
                case vec2:
                    code = "vec3(" + var + ", 0.0)";
                    break;
                case vec3:
                    code = var.name;
                    break;
            }
        }

        if (code == null)
        {
            throw new CompilerException("Implicit conversion from " + var.type + " " + shaderType + " not supported.");
        }

        return code;
    }

    /**
     * Returns whether the type of the variable is float or a float vector
     */
    public final boolean isGenType(Variable var)
    {
        switch (var.type)
        {
            case Float:
            case vec2:
            case vec3:
            case vec4:
                return true;
        }
        return false;
    }

    /**
     * Only Vertex and Fragment are accepted. Both and None throw WrongShaderScopeException for the
     * node.
     */
    public static final void assignCodeWithScope(GraphNode node, Block block, CodeBlock codeBlock, ShaderScope scope)
    {
        switch (scope)
        {
            case Vertex:
                block.vertex = codeBlock;
                return;
            case Fragment:
                block.fragment = codeBlock;
                return;
            default:
                throw new WrongShaderScopeException(node);
        }
    }

    private final Variable getTbnVar()
    {
        // Null only before the tbn block is built in the constructor.
        if (this.tbnVar == null)
        {
            throw new RuntimeException();
        }

        return this.tbnVar;
    }

    private final Block createLightPositionBlock(int num)
    {
        final Block block = new Block();
        final Variable dirVar = getOrCreateVariable(block, ShaderType.vec3, Compiler.V_P);

        block.vertex = new CodeBlock(new StringBuilder()
                .append("\t").append(dirVar.declaration())
                .append(" = vec3(").append("lightMaterial").append(num).append("_position").append(")").append(" - ").append(this.vMvVertVar)
                .append(" * ").append("lightMaterial").append(num).append("_position").append(".w")
                .append(";\n")
                .toString());
        block.vertex.dependsOn(this, vEyeMvVert);
        block.vertex.structures.add(BuiltInStruct.lightMaterialStruct(num).structCode);
        block.vertex.uniforms.put(BuiltIn.lightMaterial(num).name(), null);
        block.vertex.declarations.add(dirVar.name);

        return block;
    }

    private final Block createLightDirVaryingBlock(int num)
    {
        final Block block = new Block();
        final Variable dirMvVar = getVariable(lightsDirMvVert[num]);
        final Varying dirMvVarying = createVarying(dirMvVar.type, dirMvVar.precision, -1);
        // The fragment copy shares its variable name with the alternative in
        // createLightDirEyeBlock, so readers see one name whichever variant is active.
        final Variable dirAto = getOrCreateVariable(block, dirMvVar.type, dirMvVar.precision);

        block.vertex = new CodeBlock(new StringBuilder()
                .append("\t").append(dirMvVarying.name).append(" = ").append(dirMvVar)
                .append(";\n")
                .toString());
        block.vertex.dependsOn(this, lightsDirMvVert[num]);
        block.vertex.varyings.add(dirMvVarying.name);

        block.fragment = new CodeBlock(new StringBuilder()
                .append("\t").append(dirAto.declaration())
                .append(" = ").append(dirMvVarying.name)
                .append(";\n")
                .toString());
        block.fragment.variables.add(dirMvVarying.name);
        block.fragment.declarations.add(dirAto.name);

        return block;
    }

    private final Block createLightDirEyeBlock(int num)
    {
        // Fragment side
        final Block block = new Block();
        final Variable dirMvAto = getVariable(lightsDirMv[num]);
        final Variable dirAto = getOrCreateVariable(block, dirMvAto.type, dirMvAto.precision);

        block.fragment = new CodeBlock(new StringBuilder()
                .append("\t").append(dirAto.declaration())
                .append(" = ").append(dirMvAto)
                .append(";\n")
                .toString());
        // The alternative sends the direction already in tangent space through its own varying. It
        // is only chosen when the tbn block is present, since it needs tbnVar declared.
        block.fragment.dependsOn(this, lightsDirMv[num]);
        block.fragment.declarations.add(dirAto.name);

        // Alternative: direction moved to tangent space in vertex scope
        final Block block2 = new Block();
        final Variable dirMvVar = getVariable(lightsDirMvVert[num]);
        final Varying dirMvVarying = createVarying(dirMvVar.type, dirMvVar.precision, -1);

        block2.vertex = new CodeBlock(new StringBuilder()
                .append("\t").append(dirMvVarying.name).append(" = ").append(dirMvVar)
                .append(";\n")
                .append("\t").append(dirMvVarying.name).append(" *= ").append(getTbnVar())
                .append(";\n")
                .toString());
        block2.vertex.dependsOn(this, lightsDirMvVert[num]);
        block2.vertex.variables.add(getTbnVar().name);
        block2.vertex.varyings.add(dirMvVarying.name);

        block2.fragment = new CodeBlock(new StringBuilder()
                .append("\t").append(dirAto.declaration())
                .append(" = ").append(dirMvVarying.name)
                .append(";\n")
                .toString());
        block2.fragment.variables.add(dirMvVarying.name);
        block2.fragment.declarations.add(dirAto.name);

        block.alternative = block2;

        return block;
    }

    private final Block createHalfVectorMvVertBlock(int num)
    {
        final Block block = new Block();
        final Variable dirMvVar = getVariable(lightsDirMvVert[num]);
        final Variable dirMvEyeVar = getOrCreateVariable(block, ShaderType.vec3, Compiler.V_P);

        block.vertex = new CodeBlock(new StringBuilder()
                .append("\t").append(dirMvEyeVar.declaration())
                .append(" = ").append("normalize").append("(").append(dirMvVar).append(")")
                .append(" - ").append("normalize").append("(").append(this.vMvVertVar).append(")")
                .append(";\n")
                .toString());
        block.vertex.dependsOn(this, lightsDirMvVert[num]);
        block.vertex.dependsOn(this, vEyeMvVert);
        block.vertex.declarations.add(dirMvEyeVar.name);

        return block;
    }

    private final Block createHalfVectorEyeBlock(int num)
    {
        final Block block = new Block();
        final Variable dirMvVar = getVariable(halfVectorsMvVert[num]);
        final Varying dirMvVarying = createVarying(dirMvVar.type, dirMvVar.precision, -1);
        final Variable dirAto = getOrCreateVariable(block, dirMvVarying.type, dirMvVarying.precision);

        block.vertex = new CodeBlock(new StringBuilder()
                .append("\t").append(dirMvVarying.name).append(" = ").append(dirMvVar)
                .append(";\n")
                .toString());
        block.vertex.dependsOn(this, halfVectorsMvVert[num]);
        block.vertex.varyings.add(dirMvVarying.name);

        block.fragment = new CodeBlock(new StringBuilder()
                .append("\t").append(dirAto.declaration())
                .append(" = ").append(dirMvVarying.name)
                .append(";\n")
                .toString());
        block.fragment.variables.add(dirMvVarying.name);
        block.fragment.declarations.add(dirAto.name);

        // Tangent eye alternative
        Block block2 = block.withCode(
                new StringBuilder(block.vertex.getCode(this, block, null))
                        .append("\t").append(dirMvVarying.name).append(" *= ").append(getTbnVar())
                        .append(";\n")
                        .toString(),

                block.fragment.getCode(this, block, null));

        // Reading tbnVar gates this alternative on the tbn block, as with the other tangent space
        // alternatives.
        block2.vertex.variables.add(getTbnVar().name);

        block.alternative = block2;

        return block;
    }

    // endregion

}
