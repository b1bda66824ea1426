package com.ixledex.material;

import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The source of a material's shader (vertex and fragment code), shared by reference count. The
 * programs are built from it per variant: number of lights, number of clip planes, and the
 * skinning and morphing of the geometry.
 */
public class MaterialShader
{
    private final AssetManager assets;
    private final String name;
    private String vertex;
    private String fragment;
    private int refCount;
    private final HashMap<String, Shader> variants = new HashMap<>();

    public MaterialShader(AssetManager assets, String name)
    {
        this.assets = assets;
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final AssetManager getAssets()
    {
        return assets;
    }

    public final synchronized void use()
    {
        refCount++;
    }

    public final synchronized void release()
    {
        refCount--;
    }

    public final synchronized int getRefCount()
    {
        return refCount;
    }

    /** Sets the source code; the programs built from the previous code are dropped. */
    public final synchronized void set(String vertexCode, String fragmentCode)
    {
        this.vertex = vertexCode;
        this.fragment = fragmentCode;
        variants.clear();
    }

    public final synchronized String getVertex()
    {
        return vertex;
    }

    public final synchronized String getFragment()
    {
        return fragment;
    }

    /** Whether the vertex code declares the attribute of this input. */
    public final synchronized boolean isInputActive(ShaderIn input)
    {
        return vertex != null
            && Pattern.compile("(?m)^\\s*(attribute|in)\\s[^;]*\\b" + Pattern.quote(input.name()) + "\\s*(\\[[^\\]]*\\])?\\s*;").matcher(vertex).find();
    }

    /**
     * Returns the program for the geometry with the given number of lights and clip planes (a
     * negative count means none), or null while the code is not set. A new program is added to
     * the asset manager's shader list, which loads it on the GL thread.
     */
    public final synchronized Shader getShader(GeometryData geometry, int numLights, int numClipPlanes)
    {
        if (vertex == null || fragment == null)
            return null;
        StringBuilder defines = new StringBuilder();
        define(defines, Compiler.NUM_LIGHTS + " " + Math.max(numLights, 0));
        define(defines, Compiler.NUM_CLIP_PLANES + " " + Math.max(numClipPlanes, 0));
        VertexData vertices = geometry != null ? geometry.getVertices() : null;
        if (vertices != null)
        {
            boolean nrmTan = vertices.hasNormals() || vertices.hasTangents();
            if (vertices.hasSkinning())
            {
                define(defines, Compiler.SKIN);
                if (nrmTan)
                    define(defines, Compiler.SKIN_NRMTAN);
            }
            if (vertices.hasMorphing())
            {
                define(defines, Compiler.MORPH);
                if (vertices.hasTexCoords())
                    define(defines, Compiler.MORPH_UV);
                if (nrmTan)
                    define(defines, Compiler.MORPH_NRMTAN);
            }
            if (vertices.hasMorphTargets())
            {
                define(defines, Compiler.MORPHTARGETS);
                if (nrmTan)
                    define(defines, Compiler.MORPHTARGETS_NRMTAN);
            }
        }
        String key = defines.toString();
        Shader shader = variants.get(key);
        if (shader == null)
        {
            shader = new Shader(name, insertDefines(vertex, key), insertDefines(fragment, key));
            variants.put(key, shader);
            if (assets != null && assets.shaders != null)
                assets.shaders.add(this, shader);
        }
        return shader;
    }

    private static void define(StringBuilder b, String define)
    {
        b.append("#define ").append(define).append('\n');
    }

    /** Puts the defines after the #version line, which must stay first. */
    private static String insertDefines(String code, String defines)
    {
        int v = code.indexOf("#version");
        if (v < 0)
            return defines + code;
        int end = code.indexOf('\n', v);
        if (end < 0)
            return code + '\n' + defines;
        return code.substring(0, end + 1) + defines + code.substring(end + 1);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
