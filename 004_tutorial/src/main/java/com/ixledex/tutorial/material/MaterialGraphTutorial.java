/*
 * Loads the xwing model synchronously and builds a material graph in which a diffuse texture is
 * sampled at panned UV coordinates driven by the built-in time uniform. It compiles that graph
 * into a MaterialShader named "scroller", puts it in a new surface together with the diffuse map
 * taken from material 7, registers the resulting material with the assets and points every
 * geometry of every listed mesh at that material's key.
 */
package com.ixledex.tutorial.material;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.Panner;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.math.Vec2;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.model.ModelLoadingTutorial;

import java.io.IOException;

@Tutorial("Material - Material graph shader")
public class MaterialGraphTutorial extends ModelLoadingTutorial {

    public MaterialGraphTutorial(TutorialSelector scene) throws IOException {
        super(scene);
    }

    @Override
    protected Model loadModel(AssetManager assets) throws IOException {
        ModelLibraryIO modelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));

        // Setup model loading
        ModelReaderSettings settings = modelLibrary.find("xwing");

        // Load models
        Model model = assets.loadModelSync(settings);

        model.setCullBackFace(false, true);

        // Set materials two sided
        Utils.setMaterialsTwoSided(model, true);

        // Load and assign shaders
        Map diffuseMap = model.getMaterial(7).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
        // The graph is built before the compiler runs, because the compiler writes its output into
        // the shader object passed to compile.
        MaterialGraph materialGraph = createMaterialGraph();
        MaterialShader cs = new MaterialShader(assets, "scroller");
        (new com.ixledex.material.graph.compiler.Compiler(materialGraph)).compile(cs);
        Surface surface = new Surface();
        surface.setShader(cs);
        // The graph's Texture2d node reads the Diffuse map type, which is why the diffuse map from
        // material 7 is copied into this surface.
        surface.getMapList().put(diffuseMap);

        Material material = new Material("scroller", false);
        material.addSurface("surface", surface);
        assets.materials.add(material);
        Object materialKey = material.getKey();

        // Link material with all meshes of the model
        for(Mesh mesh : Utils.listMeshes(model, 0, true)) {
            // Every geometry gets the same key, replacing whatever material each one referenced
            // before.
            for (GeometryData geometry : mesh.getGeometries()) {
                geometry.setMaterialKey(materialKey);
            }
        }
        return model;
    }

    /**
     * Data flows from the pixel UV and the time uniform into the panner, from the panner into the
     * texture lookup, and from the texture into the fragment colour.
     */
    private static MaterialGraph createMaterialGraph() {
        PixelUv uv = new PixelUv();

        BuiltInUniform time = new BuiltInUniform(ShaderUniform.BuiltIn.time);
        Panner panner = new Panner();
        // Input slot 0 receives the coordinates to offset and slot 1 receives the time value.
        panner.connect(0, uv);
        panner.connect(1, time);
        // The second speed component is zero, so the offset moves along only the first UV axis.
        panner.setSpeed(new Vec2(0.1f, 0));

        Texture2d texture = new Texture2d(Map.MapType.Diffuse, panner);
        MaterialGraph graph = new MaterialGraph();
        graph.setFragColor(texture);

        return graph;
    }
}
