/*
 * Installs a shader generator built from a default config on the asset manager, then starts
 * loading the "F40" model entry from the tutorial model library.
 */
package com.ixledex.tutorial.material;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.model.ModelLoadingAsyncTutorial;

import java.io.IOException;

@Tutorial("Material - Shader generation")
public class ShaderGenerationTutorial extends ModelLoadingAsyncTutorial {

    public ShaderGenerationTutorial(TutorialSelector scene) throws IOException {
        super(scene);
    }

    /**
     * The generator is set before the load is started, so it is already in place when
     * assets.models.use runs. The AsyncModel is returned without waiting for the load to finish.
     */
    @Override
    protected AsyncModel loadModelAsync() throws IOException {
        // Setup shader generator config
        ShaderGeneratorConfig shaderConfig = new ShaderGeneratorConfig();

        // Set the shader generator
        assets.setShaderGenerator(new ShaderGenerator(shaderConfig));

        // Read model configuration file
        ModelLibraryIO xmlModelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));

        // Setup model loading
        ModelReaderSettings xmlModel = xmlModelLibrary.find("F40");

        // Load models
        return assets.models.use(assets, xmlModel);
    }
}
