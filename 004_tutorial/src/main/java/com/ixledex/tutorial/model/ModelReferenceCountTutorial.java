/*
 * Fills five fixed positions with randomly chosen animated models and lets the user load, unload
 * and purge them while the HUD lists reference counts for shaders, textures and models. Each Slot
 * holds at most one ModelInstance: loading takes the model from the asset manager, places it at
 * the slot position and adds it to the shared World, while unloading removes it and destroys it
 * asynchronously. loadTutorial must run first because it creates the world, the model library and
 * the slots that every other method uses. Key presses drive loadRandom, unloadRandom and the asset
 * managers' destroyUnreferenced calls.
 */
package com.ixledex.tutorial.model;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.IComponent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.texture.Texture;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

@Tutorial("Model - Reference counter")
public class ModelReferenceCountTutorial extends TutorialWithCamera 
{
    private ModelLibraryIO modelLibrary;
    private World world;
    /**
     * Created in loadTutorial; a slot counts as empty while its instance is null.
     */
    private Slot[] slots;

    /**
     * An inner class, so each slot reads the enclosing tutorial's assets, modelLibrary,
     * renderOptions and world directly.
     */
    class Slot 
    {
        final Vec3 position;
        ModelInstance instance;

        Slot(Vec3 position) 
        {
            this.position = position;
        }

        void load(String modelName) 
        {
            // Loading an occupied slot does nothing, so callers need not check first.
            if (this.isLoaded())
                return;

            AsyncModel asyncModel = assets.models.use(assets, modelLibrary.find(modelName));
            // The slot's hash code is appended to the model name, so two slots showing the same
            // model get instance names that normally differ.
            this.instance = new ModelInstance(modelName + this.hashCode());
            this.instance.instanciate(asyncModel);
            this.instance.renderOptions = renderOptions;
            // Balances the use() call above, leaving the instance as the holder of the model.
            asyncModel.release();

            // Only the position is set on a fresh Transform, so each model is moved to its slot's
            // x offset.
            Transform t = new Transform();
            t.setPosition(this.position);
            this.instance.getModel().transform(t);
            world.addInstance(this.instance);
        }

        void unload() 
        {
            if (this.instance != null) 
            {
                // The instance leaves the world before it is destroyed, and the field is cleared
                // afterwards so isLoaded reports the slot as free again.
                world.removeInstances(this.instance);
                this.instance.destroyAsync();
                this.instance = null;
            }
        }

        boolean isLoaded() 
        {
            return this.instance != null;
        }
    }

    public ModelReferenceCountTutorial(TutorialSelector scene) throws IOException 
    { 
        super(scene); 
    }

    @Override
    protected void loadTutorial() throws IOException 
    {
        this.world = new World(assets);
        this.modelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));

        // Slots are spaced 100 units apart along x, at -200, -100, 0, 100 and 200.
        float size = 100f;
        this.slots = new Slot[] {
            new Slot(new Vec3(0f, 0f, 0f)),
            new Slot(new Vec3(size, 0f, 0f)),
            new Slot(new Vec3(-size, 0f, 0f)),
            new Slot(new Vec3(2f * size, 0f, 0f)),
            new Slot(new Vec3(-2f * size, 0f, 0f))
        };

        // Each loadRandom call fills one empty slot while any remain, so five calls on five empty
        // slots leave every slot loaded.
        for (int i = 0; i < this.slots.length; i++)
            this.loadRandom();
    }

    @Override
    protected IBoundable getCameraVolume() 
    { 
        return this.world; 
    }

    private final void loadRandom() 
    { 
        Slot slot = this.randomSlot();

        // When the random slot is taken, the first empty slot in array order is used instead: with
        // slots 0, 1 and 2 loaded and slot 2 drawn, slot 3 is chosen; if none is empty, nothing
        // loads.
        if (slot.isLoaded()) 
        {
            slot = null;

            for (int i = 0; i < this.slots.length; i++) 
            {
                Slot cur = this.slots[i];
                if (!cur.isLoaded()) 
                {
                    slot = cur;
                    break;
                }
            }
        }

        if (slot != null)
            slot.load(this.randomModelName());
    }

    private final void unloadRandom() 
    { 
        Slot slot = this.randomSlot();

        // Mirror of loadRandom: an empty random pick falls back to the first loaded slot, and
        // nothing happens when every slot is empty.
        if (!slot.isLoaded()) 
        {
            slot = null;

            for (int i = 0; i < this.slots.length; i++) 
            {
                Slot cur = this.slots[i];
                if (cur.isLoaded()) 
                {
                    slot = cur;
                    break;
                }
            }
        }

        if (slot != null)
            slot.unload();
    }

    private final Slot randomSlot() 
    {
        // The index ranges from 0 to slots.length - 1, here 0 to 4.
        int index = MathFunc.random().nextInt(this.slots.length);
        return this.slots[index];
    }

    private final String randomModelName() 
    {
        // The chosen name is passed to modelLibrary.find in Slot.load and also starts the instance
        // name.
        String[] modelNames = new String[] { "justin(mixamo)", "mia(mixamo)", "vincent(mixamo)", "vincent2(mixamo)" };
        int index = MathFunc.random().nextInt(modelNames.length);
        return modelNames[index];
    }

    @Override
    protected void renderTutorial(IGLApi gl, View view, Frustum frustum) 
    {
        this.world.update(this.pause ? 0L : this.scene.getTimer().getTimePassedMillis(), frustumCulling ? frustum : null);
        this.world.render(gl, renderOptions);
    
        // The HUD is drawn on every frame here, with no printUi check.
        this.renderUi(gl, view);
    }

    private void renderUi(IGLApi gl, View view) 
    {
        IFont font = this.scene.getFont();
        if (font == null) return;

        IComponent c = gl.getSceneTarget().getComponent();
        int width = c.getSize().width;
        int height = c.getSize().height;
        ViewHelper.beginOrtho(gl, view.viewport);
        
        Vec3 pos = new Vec3();
        int numShaders = assets.shaders.size();

        String textures = "";
        // One line per texture held by the texture manager, name followed by its current reference
        // count; an empty result switches the HUD to the "No texture loaded" line.
        for (Texture texture : assets.textures.textureIterable())
            textures += texture.name + ": " + texture.getRefCount() + "\n";

        String models = "";
        for (AsyncModel model : assets.models.assets())
            models += model.getID() + ": " + model.getRefCount() + "\n";

        // Bottom-left text.
        String botLeft = "";
        botLeft += "FPS=" + TutorialSelector.percent(this.scene.getTimer().getFPS()) + "\n";
        font.render(gl, new FontPacket(botLeft, Anchor.BotLeft, TextAlign.OnLine, pos.set(10, 10, 0)), false);

        // Top-right text.
        String topRight = "";
        // Each section falls back to a fixed message when its count is zero or its list is empty.
        topRight += (numShaders == 0 ? "No shader loaded\n" : "Num shaders: " + numShaders + "\n");
        topRight += (textures.length() == 0 ? "\nNo texture loaded\n" : "\nTexture references\n" + textures);
        topRight += (models.length() == 0 ? "\nNo model loaded\n" : "\nModel references\n" + models);
        // Anchored top-right, 10 units in from the component's width and height.
        font.render(gl, new FontPacket(topRight, Anchor.TopRight, TextAlign.OnLine, pos.set(width - 10, height - 10, 0)), false);

        // Top-left text.
        String topLeft = "";
        // Hints appear only when the action can do something: loading needs a free slot, and
        // unloading needs at least one instance, which the world gains only through Slot.load.
        if (this.world.getNumInstances() < this.slots.length)
            topLeft += "L: load random model\n";
        if (this.world.getNumInstances() > 0)
            topLeft += "U: unload random model\n";
        topLeft += "T: unload unreferenced textures\n";
        topLeft += "M: unload unreferenced models\n";
        topLeft += "Space: pause" + TutorialSelector.b(this.pause) + "\n";
        font.render(gl, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);

        ViewHelper.endOrtho(gl);
    }

    @Override
    public final void unload(IGLApi gl) 
    { 
        // The world and its instances are released before the base class unload.
        this.world.destroy(gl);
        super.unload(gl);
    }

    @Override
    protected void processInput(IGLApi gl, IInput input)
    {
        // Base input handling runs first; the four key checks below are independent, so several
        // can fire in one frame, in the order load, unload, model purge, texture purge.
        super.processInput(gl, input);

        // 'L'
        if (input.isKeyClicked(76) > 0)
            this.loadRandom();

        // 'U'
        if (input.isKeyClicked(85) > 0)
            this.unloadRandom();

        // 'M'
        if (input.isKeyClicked(77) > 0)
            this.assets.models.destroyUnreferenced(gl);

        // 'T'
        if (input.isKeyClicked(84) > 0)
            this.assets.textures.destroyUnreferenced(gl);
    }
}
