/*
 * Builds and runs a separable screen-space blur with OpenGL shaders. The constructor generates
 * GLSL for a horizontal pass and, when the kernel is wider than one texel, a vertical pass,
 * compiling each into a shader that draws a full-screen quad; any failure leaves the filter
 * uninitialized. blur then renders the source straight into the destination, or into a temporary
 * target and from there into the destination, reusing one framebuffer object. The horizontal pass
 * can also average the samples of a multisample texture and apply caller-supplied per-sample GLSL.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureLoader;

import java.io.IOException;

public final class Filter implements IDestroyable {
    /**
     * Prepended when GLSL 1.30 features are needed; the defines let the attribute/varying syntax
     * of the shared vertex source compile under version 130.
     */
    public static final String VERTEX_GL3_PREPENDER = "#version 130\n" +
            "#define attribute in\n" +
            "#define varying out\n" +
            "#line 0\n";
    /**
     * Maps texture2D and gl_FragColor onto their 1.30 forms and declares the output variable that
     * gl_FragColor now aliases.
     */
    public static final String FRAGMENT_GL3_PREPENDER = "#version 130\n" +
            "#define varying in\n" +
            "#define texture2D texture\n" +
            "#define gl_FragColor fragColor\n" +
            "out vec4 fragColor;\n" +
            "#line 0\n";
    private final Kernel kernel;
    private final int filterSize;
    /**
     * Multisample count after clamping to [1, maximum supported]; above 1 the first pass reads a
     * sampler2DMS with texelFetch.
     */
    private final int samples;
    private final Batch quadBatch;
    private Framebuffer framebuffer;
    private Shader blurShader;
    private Shader secondPassShader;
    private ShaderUniform<Vec2> textureSizeUniform;
    private ShaderUniform<Vec2> secondTextureSizeUniform;
    /**
     * Shared by both size uniforms, so the value set once in blur feeds both passes.
     */
    private final Vec2 textureSizeVec = new Vec2();

    public Filter(IGLApi glApi, Kernel kernel, int filterSize, int multiSamples, int components) {
        this(glApi, kernel, filterSize, multiSamples, components, null);
    }

    /**
     * @param kernel       type of kernel
     * @param filterSize   size of kernel, for {@link Kernel#gaussian} an even size is raised to the next odd number
     * @param samples      number of samples in case of a multiSample texture input
     * @param components   number of color components [1,4]
     * @param sampleCode   code to specify how to handle every sample; the first "#SAMPLE#" is replaced by the
     *                     fetched sample and the first "#OUT#" by the result variable
     */
    public Filter(IGLApi glApi, Kernel kernel, int filterSize, int samples, int components, String sampleCode) {
        this(glApi, kernel, filterSize, samples, components, false, sampleCode);
    }

    public Filter(IGLApi glApi, Kernel kernel, int filterSize, int samples, int components,
                  boolean useBilinear, String sampleCode) {
        final IGL gl = glApi.getGL();

        // Gaussian needs an odd width so the Pascal row has a center tap: 4 becomes 5.
        if (kernel == Kernel.gaussian && (filterSize & 1) == 0) {
            filterSize = filterSize + 1; // odd filterSize, if even is given.
        }
        // With a single tap there is nothing to blend, so the log-exp path is turned off.
        if (filterSize == 1) {
            useBilinear = false;
        }
        // assign fields
        this.samples = MathFunc.clamp(samples, 1, TextureLoader.getMaxSamples(gl));
        this.kernel = kernel;
        this.filterSize = filterSize;

        // A 2x2 quad placed at (-1,-1) spans -1..1 on both axes and so covers the whole screen in
        // clip space.
        quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false,
                new IShapeRepresentation[]{
                        new Quad(
                                new Vec3(2,0,0),
                                new Vec3(0,2,0),
                                Vec2.ZERO
                        ).at(new Vec3(-1,-1,0))
                }
        );

        // The component count picks the GLSL type of the accumulator; anything outside 1..4 is
        // rejected.
        ShaderType componentTypes = null;
        switch (components) {
            case 1:
                componentTypes = ShaderType.Float;
                break;
            case 2:
                componentTypes = ShaderType.vec2;
                break;
            case 3:
                componentTypes = ShaderType.vec3;
                break;
            case 4:
                componentTypes = ShaderType.vec4;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // Multisample input forces the GLSL 1.30 prelude because sampler2DMS and texelFetch need
        // it.
        final boolean versionSupportsGL3 = this.samples > 1 || IxleDex.get().getGlslVersion() >= 130;
        final String vertexShaderCode, fragmentShaderCode1, fragmentShaderCode2;
        try {
            final String head = versionSupportsGL3 ? VERTEX_GL3_PREPENDER :"";
            vertexShaderCode = head + "#line 0\n" + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));
            fragmentShaderCode1 = (versionSupportsGL3 ? FRAGMENT_GL3_PREPENDER : "") + buildFragmentSource(componentTypes, sampleCode, true, useBilinear);
        } catch (IOException e) {
            Log.printStack(e);
            // Returning here leaves blurShader null, so isInitialized reports false and blur
            // throws.
            return;
        }

        final Shader metaShader = new Shader(null, vertexShaderCode, fragmentShaderCode1);
        textureSizeUniform = new ShaderUniform<>("textureSize", ShaderType.vec2);
        metaShader.getState().addUniform(textureSizeUniform);

        // On load failure the shader is unloaded and the filter stays uninitialized.
        if (!metaShader.load(glApi)) {
            metaShader.unload(glApi);
            return;
        } else {
            metaShader.setVertexCode(null);
            metaShader.setFragmentCode(null);
        }

        // Only a kernel wider than one texel needs the vertical second pass and thus a temporary
        // render target.
        final boolean requiresTmpRt = this.filterSize > 1;
        Shader secondPassShader = null;
        if (requiresTmpRt) {
            fragmentShaderCode2 = (versionSupportsGL3 ? FRAGMENT_GL3_PREPENDER : "") + buildFragmentSource(componentTypes, sampleCode, false, useBilinear);

            secondPassShader = new Shader(null, vertexShaderCode, fragmentShaderCode2);
            secondTextureSizeUniform = new ShaderUniform<>("textureSize", ShaderType.vec2);
            secondPassShader.getState().addUniform(secondTextureSizeUniform);

            if (!secondPassShader.load(glApi)) {
                metaShader.unload(glApi);
                secondPassShader.unload(glApi);
                return;
            } else {
                metaShader.setVertexCode(null);
                secondPassShader.setFragmentCode(null);
            }
        }
        // The fields are set only after every shader has loaded, so a failure at either load
        // leaves both shader fields null.
        blurShader = metaShader;
        if (requiresTmpRt) {
            this.secondPassShader = secondPassShader;
        }
        framebuffer = new Framebuffer();
    }

    /**
     * Emits a complete fragment shader for one pass: the horizontal pass steps one texel in x and
     * is the only pass that reads multisample data or runs the caller's sample code, while the
     * vertical pass steps one texel in y.
     */
    private final String buildFragmentSource(ShaderType componentTypes, String sampleCode,
                                             final boolean horizontalPass, final boolean useBilinearTrick) {
        // Pads the accumulator up to vec4, e.g. a vec2 blur becomes vec4(blur, 0.0, 0.0).
        final String fragOut;
        switch (componentTypes) {
            case Float:
                fragOut = "vec4(blur, 0.0, 0.0, 0.0)";
                break;
            case vec2:
                fragOut = "vec4(blur, 0.0, 0.0)";
                break;
            case vec3:
                fragOut = "vec4(blur, 0.0)";
                break;
            default:
                fragOut = "blur";
                break;
        }

        String fragmentSource;
        fragmentSource = ((horizontalPass && samples > 1) ?
                "#extension GL_ARB_texture_multisample : enable\n" +
                        "uniform sampler2DMS srcImage;\n":
                "uniform sampler2D srcImage;\n") +
                "uniform vec2 textureSize;\n" +
                "varying vec2 vUv;\n" +
                "void main() {\n" +
                (horizontalPass ?
                        "\tvec2 uvStep = vec2(1.0 / textureSize.x, 0.0);\n" :
                        "\tvec2 uvStep = vec2(0.0, 1.0 / textureSize.y);\n");

        // Multisample input is resolved here by averaging: with 4 samples each sample's blur is
        // summed and scaled by 0.25.
        if (horizontalPass && samples > 1) {
            // With one tap the per-sample code is repeated once per sample with literal indices
            // instead of a GLSL loop.
            if (filterSize == 1) {
                // special case for filterSize==1: samples can be unrolled

                fragmentSource += "\t"+componentTypes+" blur = "+componentTypes+"(0.0);\n";
                for(int i=0; i<samples; i++) {
                    fragmentSource += buildSampleCode(componentTypes, horizontalPass ? sampleCode : null, Integer.toString(i), useBilinearTrick);
                }
                fragmentSource += "\tblur *= "+(1f/samples)+";\n\tgl_FragColor = "+fragOut+";\n}\n";
            } else {
                // Wider kernels put the whole kernel inside a loop over sampleId, so each sample
                // gets its own blur before being added to blurSum.
                fragmentSource += "\t"+componentTypes+" blurSum = "+componentTypes+"(0.0);\n" +
                        "for(int sampleId = 0; sampleId < "+samples+"; sampleId++) {\n" +
                        "\t"+componentTypes+" blur = "+componentTypes+"(0.0);\n" +
                        buildSampleCode(componentTypes, horizontalPass ? sampleCode : null, "sampleId", useBilinearTrick) +
                        "\tblurSum += blur;\n" +
                        "} "+componentTypes+" blur = blurSum * "+(1f/samples)+";\n\tgl_FragColor = "+fragOut+";\n}\n";
            }
        } else {
            fragmentSource += "\t"+componentTypes+" blur = "+componentTypes+"(0.0);\n" +
                    buildSampleCode(componentTypes, horizontalPass ? sampleCode : null, null, useBilinearTrick) +
                    "\tgl_FragColor = "+fragOut+";\n}\n";

        }
        return fragmentSource;
    }

    /**
     * Returns the GLSL statements that accumulate into blur for one pass; a non-null sampleIndex
     * selects texelFetch on that multisample index. Offsets are expressed in units of uvStep,
     * which the enclosing shader defines.
     */
    private final String buildSampleCode(ShaderType componentType, String sampleCode, String sampleIndex, boolean useBilinearTrick) {
        String fragmentShaderCode = "";

        if(filterSize == 1) {
            fragmentShaderCode += injectSample(fetchSample("vUv", sampleIndex), "\tblur += #SAMPLE#;\n", componentType, sampleCode);
        } else {
            switch (kernel) {
                case box:
                    // Starts half the kernel to the left: size 3 gives -1.0 * uvStep, so the taps
                    // land at -1, 0 and +1.
                    fragmentShaderCode += "\tvec2 blurUv = vUv - " + ((filterSize-1) * 0.5f) + " * uvStep;\n";
                    // The log-exp path keeps blur as log(sum of weight * exp(sample)) instead of a
                    // plain average; the first two taps seed it and each later tap is folded in
                    // with weight 1.0 on the running value.
                    if (useBilinearTrick) {
                        fragmentShaderCode += "\tfloat weight = " + (1.0f / filterSize) + ";\n";

                        fragmentShaderCode += "\t" + componentType + " sample1;\n\t" + componentType + " sample2;\n" +
                                injectSample(fetchSample("blurUv", sampleIndex), "\tsample1 = #SAMPLE#;\n", componentType, sampleCode) +
                                "\tblurUv += uvStep;\n" +
                                injectSample(fetchSample("blurUv", sampleIndex), "\tsample2 = #SAMPLE#;\n", componentType, sampleCode) +
                                "\tblurUv += uvStep;\n" +

                                "\tblur = " + blendLogExp("weight", "sample1", "weight", "sample2") + ";\n";

                        for (int i = 2; i < filterSize; i++) {
                            fragmentShaderCode += injectSample(fetchSample("blurUv", sampleIndex),
                                    "\tblur = " + blendLogExp("1.0", "blur", "weight", "#SAMPLE#") + ";\n", componentType, sampleCode) +
                                    "\tblurUv += uvStep;\n";
                        }
                    } else {
                        for (int i = 0; i < filterSize; i++) {
                            fragmentShaderCode += injectSample(fetchSample("blurUv", sampleIndex), "\tblur += #SAMPLE#;\n", componentType, sampleCode) +
                                    "\tblurUv += uvStep;\n";
                        }
                        // Plain box: the sum of all taps times 1/filterSize, e.g. 0.2 for size 5.
                        fragmentShaderCode += "\tblur *= " + (1.0f / filterSize) + ";\n";
                    }
                    break;
                case gaussian:
                    // Only the center and one side are kept because the row is symmetric; size 5
                    // gives 3 entries.
                    final int pascalSubdivisions = (filterSize - 1) / 2 + 1; // process only one half of pascal triangle
                    final float[] offsets = new float[pascalSubdivisions];
                    final float[] weights = new float[pascalSubdivisions];
                    final int[] pascalRow = MathFunc.pascal(filterSize);
                    final int sumPascals = MathFunc.sum(pascalRow);

                    // collect offsets and weights of one half, from the center outwards
                    int offsetLength = 0;
                    // Walks the row from its middle entry toward index 0, so offsets come out 0,
                    // 1, 2 and weights fall off from the center; with a row of 1 4 6 4 1 (sum 16)
                    // the weights are 6/16, 4/16, 1/16.
                    for (int pascal = pascalSubdivisions - 1; pascal >= 0; pascal--) {
                        final float weight = (float) pascalRow[pascal] / sumPascals;
                        offsets[offsetLength] = offsetLength;
                        weights[offsetLength] = weight;
                        offsetLength++;
                    }

                    // optimize filter size, if possible
                    final boolean isFilterSizeOptimized;
                    final float[] optOffsets, optWeights;
                    final int optOffsetsLength;
                    // Merging relies on plain weighted sums, so it is skipped for the log-exp path
                    // and whenever caller sample code runs.
                    if ((isFilterSizeOptimized = !useBilinearTrick && sampleCode == null)) {
                        final int halfOptSize = (filterSize - 1) / 2 /*count half size*/;
                        // Keeps the center plus one entry per pair of outer taps, rounding up:
                        // size 5 gives 2 entries and size 7 gives 3.
                        final int optOffsetsLength2 = halfOptSize / 2 + (halfOptSize % 2) /*ceil*/ + 1;
                        final float[] optOffsets2 = new float[optOffsetsLength2];
                        final float[] optWeights2 = new float[optOffsetsLength2];

                        // force pascal[0] and weights[0] to 0 index
                        optOffsets2[0] = offsets[0];
                        optWeights2[0] = weights[0];

                        // correct other elements
                        for(int offsetLen2=1; offsetLen2<optOffsetsLength2; offsetLen2++) {
                            /* optimizes offsets & weights by merging neighbors (where 2nd neighbor may
                             * be in range, else we assign just 1st neighbor) */
                            int lhsOff, whsOff;
                            // Pairs offsets (1,2), (3,4) and so on; when the second of a pair is
                            // past the row, the single tap is kept. For size 5, offsets 1 and 2
                            // with weights 4/16 and 1/16 merge into offset 1.2 with weight 5/16.
                            if ((whsOff=(lhsOff=2 * (offsetLen2-1) + 1) + 1) >= pascalSubdivisions) {
                                optOffsets2[offsetLen2] = offsets[lhsOff];
                                optWeights2[offsetLen2] = weights[lhsOff];
                            } else {
                                final float off1 = offsets[lhsOff];
                                final float off2 = offsets[whsOff];
                                final float weight1 = weights[lhsOff];
                                final float weight2 = weights[whsOff];
                                final float weightSum = weight1 + weight2;
                                optOffsets2[offsetLen2] = (off1*weight1 + off2*weight2) / weightSum;
                                optWeights2[offsetLen2] = weightSum;
                            }
                        }

                        optOffsets = optOffsets2;
                        optWeights = optWeights2;
                        optOffsetsLength = optOffsetsLength2;
                    } else {
                        optOffsets = offsets;
                        optWeights = weights;
                        optOffsetsLength = offsetLength;
                    }

                    // calculate
                    if (useBilinearTrick) {
                        // Builds a full symmetric list from -max to +max so taps can be folded in
                        // order; 3 one-sided entries give 5.
                        final float[] blurOffsets = new float[2*optOffsetsLength-1];
                        final float[] blurWeights = new float[2*optOffsetsLength-1];

                        // build final arrays from -max to max
                        int dst = 0;
                        for(int off=optOffsetsLength-1; off>0; off--) {
                            blurOffsets[dst] = -optOffsets[off];
                            blurWeights[dst] = optWeights[off];
                            dst++;
                        }
                        // Copies the center and the positive side after the mirrored negatives,
                        // starting at index optOffsetsLength - 1.
                        System.arraycopy(optOffsets, 0, blurOffsets, optOffsetsLength - 1, 0 + optOffsetsLength);
                        System.arraycopy(optWeights, 0, blurWeights, optOffsetsLength - 1, 0 + optOffsetsLength);

                        fragmentShaderCode += "\t" + componentType + " sample1;\n\t" + componentType + " sample2;\n" +
                                injectSample(fetchSample("vUv + "+scaleTerm(blurOffsets[0], !isFilterSizeOptimized)+"uvStep", sampleIndex), "\tsample1 = #SAMPLE#;\n", componentType, sampleCode) +
                                        injectSample(fetchSample("vUv + "+scaleTerm(blurOffsets[1], !isFilterSizeOptimized)+"uvStep", sampleIndex), "\tsample2 = #SAMPLE#;\n", componentType, sampleCode) +

                                        "\tblur = " + blendLogExp(Float.toString(blurWeights[0]), "sample1",
                                        Float.toString(blurWeights[1]), "sample2") + ";\n";

                        for (int off = 2; off < 2*optOffsetsLength-1; off++) {
                            fragmentShaderCode +=
                                    injectSample(fetchSample("vUv + "+scaleTerm(blurOffsets[off], !isFilterSizeOptimized)+"uvStep", sampleIndex),
                                            "\tblur = " + blendLogExp("1.0", "blur",
                                                    Float.toString(blurWeights[off]), "#SAMPLE#") + ";\n",
                                            componentType, sampleCode);
                        }
                    } else {
                        // Linear path: negative side, then center, then positive side, each tap
                        // scaled by its weight.
                        for (int off = optOffsetsLength - 1; off > 0; off--) {
                            fragmentShaderCode += injectSample(fetchSample("vUv - "+scaleTerm(optOffsets[off], !isFilterSizeOptimized)+"uvStep", sampleIndex),
                                    "\tblur += #SAMPLE# * " + optWeights[off] + ";\n", componentType, sampleCode);
                        }
                        fragmentShaderCode += injectSample(fetchSample("vUv", sampleIndex),
                                "\tblur += #SAMPLE# * " + optWeights[0] + ";\n", componentType, sampleCode);
                        for (int off = 1; off < optOffsetsLength; off++) {
                            fragmentShaderCode += injectSample(fetchSample("vUv + "+scaleTerm(optOffsets[off], !isFilterSizeOptimized)+"uvStep", sampleIndex),
                                    "\tblur += #SAMPLE# * " + optWeights[off] + ";\n", componentType, sampleCode);
                        }
                    }
                    break;
            }
        }
        return fragmentShaderCode;
    }

    /**
     * Formats an offset as a GLSL multiplier of uvStep: zero yields nothing, merged fractional
     * offsets keep their decimals, and unmerged whole offsets print as integers.
     */
    private static String scaleTerm(float value, boolean doScale) {
        if (value == 0f) {
            return "";
        } else if (doScale) {
            return ((int) value) + " * ";
        } else {
            return value + " * ";
        }
    }

    /**
     * Multisample reads turn the uv into integer texel coordinates by multiplying with
     * textureSize; otherwise a normal texture lookup is used.
     */
    private static String fetchSample(String position, String sampleIndex) {
        return (sampleIndex != null) ?
                "texelFetch(srcImage, ivec2((" + position + ") * textureSize), " + sampleIndex + ")":
                "texture2D(srcImage, " + position + ")";
    }

    /**
     * With caller code, a scoped blurSample variable is declared, the first #SAMPLE# and #OUT# in
     * that code become the fetch and the variable, and the assignment then reads blurSample.
     * Without it, fetches for Float, vec2 and vec3 are wrapped in a constructor so the vec4
     * texture result fits the accumulator type.
     */
    private static final String injectSample(String fetchSample, String assignOutFragmentSource, ShaderType componentTypes, String userSampleCode) {
        if (userSampleCode != null) {
            return  "\t{\n\t"+componentTypes+" blurSample;\n\t"+
                    userSampleCode.replaceFirst("#SAMPLE#", fetchSample).replaceFirst("#OUT#", "blurSample") +
                    "\n" + assignOutFragmentSource.replace("#SAMPLE#", "blurSample") + "\t}\n";
        } else {
            return (componentTypes != ShaderType.Float && componentTypes != ShaderType.vec2 && componentTypes != ShaderType.vec3) ? assignOutFragmentSource.replace("#SAMPLE#", fetchSample) : assignOutFragmentSource.replace("#SAMPLE#", componentTypes + "(" + fetchSample + ")");
        }
    }

    /**
     * Returns value1 + log(weight1 + weight2 * exp(value2 - value1)), which equals log(weight1 *
     * exp(value1) + weight2 * exp(value2)) while exponentiating only the difference.
     */
    private static final String blendLogExp(String weight1, String value1, String weight2, String value2) {
        return "(" + value1 + " + log(" + weight1 + " + (" + weight2 + " * exp(" + value2 + " - " + value1 + "))))";
    }

    /**
     * @return true, if filter is built and ready to be used by {@link #blur}
     */
    public final boolean isInitialized() {
        return blurShader != null;
    }

    /**
     * @return current filter for this instance
     */
    public final Kernel getFilter() {
        return kernel;
    }

    /**
     * @return current size of filter for this instance. 1 means no blur effect
     */
    public final int getFilterSize() {
        return filterSize;
    }

    /**
     * @return true, if additional tmpRenderTarget is required by {@link #blur}
     */
    public final boolean isRequireTmpRT() {
        return secondPassShader != null;
    }

    /**
     * blurs srcTex and renders into dstFbo.
     * @param glApi GL access
     * @param src source to apply filter
     * @param internalTmp fbo with same size as srcTex and dstFbo. Null, if not needed (see {@link #isRequireTmpRT()})
     * @param dst target of the filtered image, same size as src
     */
    public final void blur(IGLApi glApi, RenderTarget src, RenderTarget internalTmp, RenderTarget dst) {
        final IGL gl = glApi.getGL();
        final int width = src.getWidth(), height = src.getHeight();
        // Sizes are checked first because the viewport and the textureSize uniform assume one size
        // for every target.
        if(width != dst.getWidth() || height != dst.getHeight()) {
            throw new IllegalArgumentException();
        }
        // internalTmp is only read when a second pass exists, so it may be null otherwise.
        if(isRequireTmpRT() && (width != internalTmp.getWidth() || height != internalTmp.getHeight())) {
            throw new IllegalArgumentException();
        }

        if(!isInitialized()) {
            throw new IllegalStateException();
        }

        // render

        Renderer r = Renderer.get();
        r.start(glApi);
        // Depth test and writes are off for the full-screen quad; the state is reset to default at
        // the end.
        r.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);

        // textureSize lets the shaders turn one texel into a uv step and map uv to texel
        // coordinates for multisample fetches.
        textureSizeUniform.setValue(textureSizeVec.set(width, height));

        if (secondPassShader == null) {
            framebuffer.attach(gl, dst, GLEnums.Attachment.Color0);
            if(!framebuffer.init(gl, width, height)) {
                throw new IllegalStateException();
            }

            framebuffer.start(gl);

            gl.glViewport(0,0, width, height);

            src.getTexture().bind(gl);
            r.render(quadBatch, null, blurShader, 1);
            src.getTexture().unbind(gl);
            framebuffer.dettach(gl, GLEnums.Attachment.Color0);

            framebuffer.end(gl);
        } else {
            // Same vector object as the first uniform, already holding width and height.
            secondTextureSizeUniform.setValue(textureSizeVec);
            {
                // First pass: horizontal blur, plus any multisample resolve, from src into
                // internalTmp.
                framebuffer.attach(gl, internalTmp, GLEnums.Attachment.Color0);
                if(!framebuffer.init(gl, width, height)) {
                    throw new IllegalStateException();
                }

                framebuffer.start(gl);

                gl.glViewport(0,0, width, height);

                src.getTexture().bind(gl);
                r.render(quadBatch, null, blurShader, 1);
                src.getTexture().unbind(gl);

                framebuffer.end(gl);
            }
            {
                // Second pass: vertical blur from internalTmp into dst; the viewport set in the
                // first pass still fits because all sizes are equal.
                framebuffer.attach(gl, dst, GLEnums.Attachment.Color0);
                if (!framebuffer.init(gl, width, height)) {
                    throw new IllegalStateException();
                }

                framebuffer.start(gl);

                internalTmp.getTexture().bind(gl);
                r.render(quadBatch, null, secondPassShader, 1);
                internalTmp.getTexture().unbind(gl);

                framebuffer.dettach(gl, GLEnums.Attachment.Color0);
                framebuffer.end(gl);
            }
        }

        r.setRenderState(RenderState.RENDERSTATE_DEFAULT);

        r.end();
    }

    @Override
    public final void destroy(IGLApi gl) {
        // quadBatch is built before any early return in the constructor, while the framebuffer and
        // shaders may be null after a failed setup.
        quadBatch.free();
        quadBatch.destroy(gl);
        if(framebuffer != null) {
            framebuffer.destroy(gl);
        }
        if(blurShader != null) {
            blurShader.unload(gl);
        }
        if(secondPassShader != null) {
            secondPassShader.unload(gl);
        }
    }

    public enum Kernel {
        box,
        gaussian,
    }
}
