/*
 * Describes a world in a form that can be saved and loaded: a name, instance descriptions and
 * lists of library names by kind. It is either built empty and filled by a parser through its
 * getters, or built from a live World by snapshotting each instance with ModelInstanceIO.create.
 * load goes the other way, creating a World and adding what each description produces. sort orders
 * the instances and every library list.
 */
package com.ixledex.tutorial.util.io;

import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.util.Collections;
import java.util.Objects;

public final class WorldIO implements Comparable<WorldIO>{

    private String name;
    private final Array<ModelInstanceIO> modelInstances = new Array<>();
    private final Array<String> modelLibraries = new Array<>();

    private final Array<String> textureLibraries = new Array<>();

    private final Array<String> splineLibraries = new Array<>();
    private final Array<String> animGraphLibraries = new Array<>();
    private final Array<String> materialGraphLibraries = new Array<>();

    public WorldIO(){}

    /**
     * Only the name and instances are copied; the library lists stay empty.
     */
    public WorldIO(World world){
        this();

        this.name = world.getName();
        for(ModelInstance instance: world.instancesIterator()){
            modelInstances.add(ModelInstanceIO.create(instance));
        }
    }

    @Override
    public final String toString() {
        return this.name;
    }

    @Override
    public int compareTo(WorldIO o) {
        // A null name on either side throws NullPointerException.
        return this.name.compareTo(o.name);
    }

    public final String getName(){
        return this.name;
    }

    public final void setName(String name){
        this.name = name;
    }

    /**
     * Returns the live list; the parser appends to it directly.
     */
    public final Array<ModelInstanceIO> getModelInstances(){
        return this.modelInstances;
    }

    public final ModelInstanceIO getModelInstance(String name){
        for(ModelInstanceIO instance: this.modelInstances){
            // Objects.equals lets a null name match an instance with a null name; the first match
            // wins.
            if(Objects.equals(name, instance.getInstanceName())){
                return instance;
            }
        }
        return null;
    }

    public final Array<String> getModelLibraries(){
        return this.modelLibraries;
    }

    public final Array<String> getTextureLibraries(){
        return this.textureLibraries;
    }

    public final Array<String> getSplineLibraries() {
        return this.splineLibraries;
    }

    public final Array<String> getAnimGraphLibraries() {
        return animGraphLibraries;
    }

    public final Array<String> getMaterialGraphLibraries() {
        return materialGraphLibraries;
    }

    /**
     * Appends without checking for duplicates; the other link methods behave the same.
     */
    public final void linkModelLibrary(String name){
        this.modelLibraries.add(name);
    }

    public final void linkTextureLibrary(String name){
        this.textureLibraries.add(name);
    }

    public final void linkSplineLibrary(String name) {
        this.splineLibraries.add(name);
    }

    public final void linkAnimGraphLibrary(String name) {
        this.animGraphLibraries.add(name);
    }

    public final void linkMaterialGraphLibrary(String name) {
        this.materialGraphLibraries.add(name);
    }

    public final World load(AssetManager assets){
        World world = new World(assets);
        world.setName(this.name);

        for(ModelInstanceIO xmlInstance: this.modelInstances){
            // Descriptions that yield null are skipped. A duplicate or empty instance name makes
            // addInstance throw, which aborts the whole load.
            ModelInstance instance = xmlInstance.instanciate(world);
            if(instance != null){
                world.addInstance(instance);
            }
        }
        // Zero time and no frustum: instances update once without culling, and the sorted list is
        // built.
        world.update(0, null);
        return world;
    }

    /**
     * Each list is sorted in place by its natural order.
     */
    public final void sort(){
        Collections.sort(this.modelInstances);
        Collections.sort(this.modelLibraries);
        Collections.sort(this.textureLibraries);
        Collections.sort(this.splineLibraries);
        Collections.sort(this.animGraphLibraries);
        Collections.sort(this.materialGraphLibraries);
    }
}
