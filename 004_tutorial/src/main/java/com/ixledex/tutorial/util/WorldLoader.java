/*
 * Builds a World of model instances in two ways. loadWorld creates five instances in code from one
 * model-library entry. loadWorld2 reads the instances from a world description, after first
 * loading every model library that description lists. Both choose animations through setAnimation,
 * which defers the choice until an instance has loaded. setTransform places an instance's model at
 * once.
 */
package com.ixledex.tutorial.util;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.tutorial.util.io.WorldIO;
import com.ixledex.tutorial.util.io.WorldLibraryIO;

import java.io.IOException;

public class WorldLoader {

  public static World loadWorld(AssetManager assets) throws IOException {
    
    String modelName = "laracroft";
    
    ModelLibraryIO modelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));
    // The async model handle taken here is released once all five instances have been made from
    // it.
    AsyncModel asyncModel = assets.models.use(assets, modelLibrary.find("laracroft"));

    // Create a lara instance
    ModelInstance inst0 = new ModelInstance("Lara(0)");
    inst0.instanciate(asyncModel);
    // Create 2 more lara from the same model
    ModelInstance inst1 = new ModelInstance("Lara(1)");
    inst1.instanciate(asyncModel);

    ModelInstance inst2 = new ModelInstance("Lara(2)");
    inst2.instanciate(asyncModel);

    // Create 2 more from a model instance
    ModelInstance inst3 = new ModelInstance("Lara(3)");
    // inst3 and inst4 copy inst0 rather than the model, so inst0 must already be instanciated.
    inst3.instanciate(inst0);
    ModelInstance inst4 = new ModelInstance("Lara(4)");
    inst4.instanciate(inst0);
    
    // Released only after every instance has been made from it, either directly or through inst0.
    asyncModel.release();
    
    setTransform(inst0, new Vec3(0, 0, 0), new Quat().setAxisAngle(Vec3.AXIS_Y, -1.5707964f));
    setTransform(inst1, new Vec3(100, 0, -100), new Quat().setAxisAngle(Vec3.AXIS_Y, -0.7853982f));
    setTransform(inst2, new Vec3(-100, 0, -100), new Quat().setAxisAngle(Vec3.AXIS_Y, -2.3561945f));
    setTransform(inst3, new Vec3(50, 0, -50), new Quat().setAxisAngle(Vec3.AXIS_Y, -0.7853982f));
    setTransform(inst4, new Vec3(-50, 0, -50), new Quat().setAxisAngle(Vec3.AXIS_Y, -2.3561945f));
    
    // Only inst0 to inst2 get animations here, so inst3 and inst4 keep whatever animation they
    // came with. "lower" and "upper" are looked up as sub-models through Utils.getModel.
    setAnimation(inst0, "lower", 7);
    setAnimation(inst0, "upper", 12);
    setAnimation(inst1, "lower", 2);
    setAnimation(inst1, "upper", 4);
    setAnimation(inst2, "lower", 8);
    setAnimation(inst2, "upper", 7);
    
    World world = new World(assets);
    world.addInstance(inst0);
    world.addInstance(inst1);
    world.addInstance(inst2);
    world.addInstance(inst3);
    world.addInstance(inst4);
    return world;
  }

  public World loadWorld2(AssetManager assets) throws IOException {
    WorldIO worldIO = WorldLibraryIO.read(new Stream("/InstanciationXml.world.xml")).find("world");

    for(String name : worldIO.getModelLibraries()) {
      // Every listed library is loaded into assets before worldIO.load runs.
      // ModelInstanceIO.instanciate looks models up in those assets and returns null for one that
      // is missing.
      ModelLibraryIO.read(new Stream("/"+name+".model.xml")).load(assets);
    }
    
    World world = worldIO.load(assets);

    {
      ModelInstance instance = world.getInstance("Lara(0)");
      setAnimation(instance, "lower", 7);
      setAnimation(instance, "upper", 12);
    }
    {
      ModelInstance instance = world.getInstance("Lara(3)");
      setAnimation(instance, "lower", 8);
      setAnimation(instance, "upper", 7);
    }
    {
      ModelInstance instance = world.getInstance("Lara(4)");
      setAnimation(instance, "lower", 2);
      setAnimation(instance, "upper", 4);
    }

    return world;
  }

  public static void setTransform(ModelInstance instance, Vec3 pos, Quat rot) {
    Transform t = new Transform();
    t.setPosition(pos);
    t.setRotation(rot);
    // Applied to the instance's model immediately, unlike setAnimation, which waits for loading.
    instance.getModel().transform(t);
  }

  public static void setAnimation(ModelInstance instance, String modelName, int animID) {
    // The callback runs when the instance reports it has loaded, so the sub-models and their
    // animations can be found. A given name selects a sub-model by name, and a null name falls
    // back to the first child.
    instance.onLoad( loadedInstance -> {
      Model modelInstance = instance.getModel();
      
      Model model;
      if (modelName != null) {
        model = Utils.getModel(modelInstance, modelName);
      } else {
        model = modelInstance.getChilds().get(0);
      }
      
      if (model != null) {
        AnimationContext context = model.getAnimationContext();
        context.setAnimation(model.getAnimation(animID));
      } else {
        // A missing sub-model is logged and skipped rather than thrown.
        Log.println("Model not found: "+modelName);
      }
    });
  }

}
