/*
 * Holds the storable description of one model instance: its name, the model id or instance name it
 * was made from, and an optional transform. create captures these from a live ModelInstance.
 * instanciate rebuilds a ModelInstance inside a World, copying from another instance when a source
 * instance name is set and otherwise from a model in the world's assets. Instances print and
 * compare by name, so sorted collections order them by name.
 */
package com.ixledex.tutorial.util.io;

import com.ixledex.io.log.Log;
import com.ixledex.math.Transform;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;

public final class ModelInstanceIO implements Comparable<ModelInstanceIO>
{

  // _________________________________________________________________________________________________
  // VARIABLES

  private final String instanceName;

  /**
   * create fills at most one of these two. instanciate checks the instance source first, so if
   * both are set the model is ignored.
   */
  private String instancedFromModel;
  private String instancedFromInstance;
  
  /**
   * When null, instanciate applies no transform.
   */
  private Transform transform;

  // _________________________________________________________________________________________________
  // CONSTRUCTOR

  public ModelInstanceIO(String instanceName)
  {
    this.instanceName = instanceName;

    this.instancedFromModel = null;
    this.instancedFromInstance = null;

    this.instancedFromModel = null;
    this.instancedFromInstance = null;

    this.transform = null;
  }

  // _________________________________________________________________________________________________
  // IMPLEMENTATION (Object)

  @Override
  public String toString()
  {
    return instanceName;
  }

  @Override
  public int compareTo(ModelInstanceIO o)
  {
    // Throws a NullPointerException if either name is null.
    return this.instanceName.compareTo(o.instanceName);
  }

  // _________________________________________________________________________________________________
  // GETTERS / SETTERS

  public final String getInstanceName()
  {
    return instanceName;
  }

  public final void setInstancedFromModel(String fromModel)
  {
    this.instancedFromModel = fromModel;
  }

  public final String getInstancedFromModel()
  {
    return this.instancedFromModel;
  }

  public final void setInstancedFromInstance(String fromInstance)
  {
    this.instancedFromInstance = fromInstance;
  }

  public final String getInstancedFromInstance()
  {
    return this.instancedFromInstance;
  }
  
  public final void setTransform(Transform transform)
  {
    this.transform = transform;
  }
  
  public final Transform getTransform() 
  {
    return transform;
  }

  // _________________________________________________________________________________________________
  // METHODS

  protected static ModelInstanceIO create(ModelInstance modelInstance)
  {
    ModelInstanceIO xmlInstance = new ModelInstanceIO(modelInstance.getInstanceName());
    // An instance created neither way leaves both sources null.
    if(modelInstance.isCreatedFromModel())
    {
      xmlInstance.instancedFromModel = modelInstance.getFromModel().getID();
    }
    else if(modelInstance.isCreatedFromInstance())
    {
      xmlInstance.instancedFromInstance = modelInstance.getFromInstance().getInstanceName();
    }
    Transform transform = modelInstance.getTransform(new Transform());
    xmlInstance.transform = transform;
    return xmlInstance;
  }

  public final ModelInstance instanciate(World world)
  {
    ModelInstance instance = new ModelInstance(instanceName);
    if(instancedFromInstance != null) // Instance coming from another instance
    {
      // The source must already be in the world, so an instance copied from another has to be
      // instanciated after its source.
      ModelInstance instanceFrom = world.getInstance(instancedFromInstance);
      if(instanceFrom == null)
      {
        Log.printf("Instance not found: %s\n", new Object[] {instancedFromInstance});
        // Returns null instead of throwing; callers must check the result.
        return null;
      }
      instance.instanciate(instanceFrom);
    }
    else // Instance coming from a model
    {
      AssetManager assets = world.assets;
      AsyncModel asyncModel = assets.models.get(instancedFromModel);
      if(asyncModel == null)
      {
        Log.printf("Model not found: %s\n", new Object[] {instancedFromModel});
        return null;
      }
      instance.instanciate(asyncModel);
    }
    
    if (transform != null)
    {
      // Applied after instanciation, so it lands on the new copy's model.
      instance.getModel().transform(transform);
    }

    return instance;
  }

}
