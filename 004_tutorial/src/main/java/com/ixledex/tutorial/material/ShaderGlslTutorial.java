/*
 * Loads the "spawn" model with two-sided materials and replaces the shader of every material's
 * default surface with hand-written GLSL that colours pixels by their normal scaled by a float
 * uniform. The shared uniform object in colorScalaParam links the other methods. loadTutorial
 * creates it, processInput changes its value when the plus or minus key is clicked, keeping it
 * between 0 and 1, and renderUi shows it as a percentage. Both of those methods check the field
 * for null, because it stays unset until loadTutorial has run.
 */
package com.ixledex.tutorial.material;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.IComponent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.model.ModelLoadingTutorial;

import java.awt.event.KeyEvent;
import java.io.IOException;

@Tutorial("Material - GLSL Shader")
public class ShaderGlslTutorial extends ModelLoadingTutorial {
    /**
     * A single uniform instance added to every surface, so changing its value affects all
     * materials at once.
     */
    private ShaderUniform<Percent> colorScalaParam;

    public ShaderGlslTutorial(TutorialSelector scene) throws IOException {
        super(scene);
    }

    @Override
    protected Model loadModel(AssetManager assets) throws IOException {
        // Read model configuration file
        ModelLibraryIO xmlModelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));

        // Setup model loading
        ModelReaderSettings xmlModel = xmlModelLibrary.find("spawn");

        // Load models
        Model model = assets.loadModelSync(xmlModel);

        model.setCullBackFace(false, true);

        // Set materials two sided
        Utils.setMaterialsTwoSided(model, true);

        // Return model
        return model;
    }

    /**
     * The generator is cleared before super.loadTutorial loads the model. The shader loop runs
     * afterwards because it reads the model field assigned during that load.
     */
    @Override
    protected void loadTutorial() throws IOException {
        // Unset shader generator
        assets.setShaderGenerator(null);

        // Load model
        super.loadTutorial();

        // Setup shader strings
        final Object position = ShaderIn.vertex;
        // These objects are concatenated into the GLSL source, so the source uses their string
        // forms as the attribute and uniform names.
        final Object normal = ShaderIn.normal;
        final Object modelViewProjectionMatrix = ShaderUniform.BuiltIn.modelviewProjMatrix;
        final Object normalMatrix = ShaderUniform.BuiltIn.normalMatrix;
        // This one name is used both in the fragment source and for the ShaderUniform, so the two
        // must stay identical for the value to reach the shader.
        final String colorScale = "colorScale";

        // Setup shader names
        final String shaderName = "GLSLDemoShader";

        // Setup vertex shader
        final String vertexShader =
                  "attribute vec3 " + position + ";\n"
                + "attribute vec3 " + normal + ";\n"
                + "uniform mat4 " + modelViewProjectionMatrix + ";\n"
                + "uniform mat3 " + normalMatrix + ";\n"
                + "varying vec3 vNormal;\n"
                + "void main() {\n"
                + "vNormal = " + normalMatrix + " * normal;\n"
                + "gl_Position = " + modelViewProjectionMatrix + " * vec4(" + position + ", 1.0);\n"
                + "}\n";

        // Setup fragment shader
        final String fragmentShader =
                  "varying vec3 vNormal;\n"
                + "uniform float " + colorScale + ";\n"
                + "void main() {\n"
                + "gl_FragColor = vec4(normalize(vNormal) * " + colorScale + ", 1.0);\n"
                + "}\n";

        // Setup shader uniform
        colorScalaParam = new ShaderUniform(colorScale, ShaderType.Float);
        // Starting at 1.0 gives full intensity, which the UI shows as 100%.
        colorScalaParam.setValue(new Percent(1.0f));

        // Setup material shader
        MaterialShader shader = new MaterialShader(this.assets, shaderName);
        shader.set(vertexShader, fragmentShader);

        // Set material shader
        for (int i = 0; i < model.getNumMaterials(); i++) {
            // Each material's default surface receives the same shader object and the same uniform
            // object.
            SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
            surface.getShaderState().addUniform(colorScalaParam);
            surface.setShader(shader);
        }
    }

    @Override
    protected void renderUi(IGLApi glApi, View view) {
        super.renderUi(glApi, view);

        // Check for font
        IFont font = scene.getFont();
        // Returning here, before beginOrtho, means no endOrtho is needed on this path.
        if (font == null) {
            return;
        }

        // Get target
        IComponent c = glApi.getSceneTarget().getComponent();
        // The width places the text anchor 10 units in from the right edge.
        int width = c.getSize().width;

        // Get gl
        IGL gl = glApi.getGL();

        // Begin ortho
        ViewHelper.beginOrtho(glApi, view.viewport);

        // Get position
        Vec3 pos = new Vec3();

        // Build text
        String text = "";

        // Draw log
        if (gl.isSupported(GLApiExt.shader)) {
            // Add shader text
            if (colorScalaParam != null) {
                // The cast truncates toward zero, so for example a value of 0.756 is shown as 75.
                int intensity = (int) (colorScalaParam.getValue().get() * 100.0f);
                text += "Intensity: " + intensity + "% (+/-)\n";
            }
        }
        else {
            // When shaders are unsupported only this message is drawn. When they are supported but
            // the uniform is still null, the text stays empty.
            text += "Shader not loaded\n";
        }

        // Render text
        font.render(glApi, new FontPacket(text, Anchor.BotRight, TextAlign.OnLine, pos.set(width - 10, 10.0f, 0.0f)), false);

        // End ortho
        ViewHelper.endOrtho(glApi);
    }

    @Override
    protected void processInput(IGLApi glApi, IInput input) {
        super.processInput(glApi, input);

        // Process input
        if (colorScalaParam != null) {
            // The Percent is changed in place and then passed back through updateValue.
            Percent intensity = colorScalaParam.getValue();

            // Any click count above zero triggers a single 0.1 step, however many clicks occurred.
            if (input.isKeyClicked(KeyEvent.VK_ADD) > 0) {
                intensity.add(0.1f);
                // For example, 0.95 plus 0.1 gives 1.05, which is clamped to 1.0.
                if (intensity.get() > 1.0f) {
                    intensity.set(1.0f);
                }

                colorScalaParam.updateValue(intensity);
            }
            if (input.isKeyClicked(KeyEvent.VK_SUBTRACT) > 0) {
                intensity.subtract(0.1f);
                // For example, 0.05 minus 0.1 gives -0.05, which is clamped to 0.0. This also
                // catches float drift below zero after repeated 0.1 steps.
                if (intensity.get() < 0.0f) {
                    intensity.set(0.0f);
                }

                colorScalaParam.updateValue(intensity);
            }
        }
    }
}
