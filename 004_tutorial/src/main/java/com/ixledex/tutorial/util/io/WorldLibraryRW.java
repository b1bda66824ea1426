/*
 * Turns parser tag events into world descriptions and writes a library back out with the same
 * tags. Parsing is stateful: a world tag starts a new current world, an instance tag adds a new
 * current instance to it, and a transform inside an instance creates the transform that the pos,
 * rot and scl tags fill. So tags must arrive in the nesting writeWorldLibrary produces: each world
 * before its children, each instance before its model and transform.
 */
package com.ixledex.tutorial.util.io;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.serialize.TransformRW;
import com.ixledex.tutorial.util.io.WorldLibraryIO.Tag;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;

final class WorldLibraryRW implements ITagParser<Tag, WorldLibraryRW.Attrib>{
	
	/**
	 * Constant names are the attribute names used in files.
	 */
	public enum Attrib{
		type,
		name,
		value,
		from,
		;

		public static Attrib findAttrib(String s){
			try{
				return valueOf(s);
			}catch(Throwable t){
				return null;
			}
		}
	}
	
	/**
	 * Worlds collected in document order and handed out by get.
	 */
	private Array<WorldIO> worlds = new Array<>();

	/**
	 * The most recently opened world, instance and transform; later child tags fill these.
	 */
	private WorldIO lastWorld = null;
	private ModelInstanceIO lastInstance = null;
	private Transform lastTransform = null;

	@Override
	public Tag getTag(String s){
		return Tag.findTag(s);
	}

	public <T extends Enum<T>> Class<T>[] getAttributeClasses(){
		return new Class[]{Attrib.class};
	}

	@Override
	public void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributs){
		
		switch(tag){
			case instance:
				lastInstance = new ModelInstanceIO(attributs.getAttribValueAsString(Attrib.name));
				lastInstance.setInstancedFromInstance(attributs.getAttribValueAsString(Attrib.from));
				// An instance tag before any world tag throws NullPointerException.
				lastWorld.getModelInstances().add(lastInstance);
				break;
				
			case model_library:{
				String library = attributs.getAttribValueAsString(Attrib.value);
				if(library != null){
					lastWorld.getModelLibraries().add(library);
				}
			}break;

			case texture_library:{
				String library = attributs.getAttribValueAsString(Attrib.value);
				if(library != null){
					lastWorld.getTextureLibraries().add(library);
				}
			}break;

			case spline_library:{
				String library = attributs.getAttribValueAsString(Attrib.value);
				if(library != null){
					lastWorld.getSplineLibraries().add(library);
				}
			}break;

			case animgraph_library:{
				String library = attributs.getAttribValueAsString(Attrib.value);
				if(library != null){
					lastWorld.getAnimGraphLibraries().add(library);
				}
			}break;
				
			case materialgraph_library:{
				String library = attributs.getAttribValueAsString(Attrib.value);
				if(library != null){
					lastWorld.getMaterialGraphLibraries().add(library);
				}
			}break;
				
			case model:{
				String modelName = attributs.getAttribValueAsString(Attrib.value);
				
				// The model value is stored even when the attribute is absent.
				lastInstance.setInstancedFromModel(modelName);
			}break;
				
			case pos:{
				// A value that does not parse leaves the position unchanged; scale behaves the
				// same.
				Vec3 pos = TagUtil.parseVec3(attributs.getAttribValueAsString(Attrib.value));
				if(pos != null){
					lastTransform.setPosition(pos);
				}
			}break;
				
			case rot:{
				// The type attribute is passed along with the value to say how the rotation is
				// written.
				Quat q = TransformRW.parseRot(
						attributs.getAttribValueAsString(Attrib.value),
						attributs.getAttribValueAsString(Attrib.type));
				
				if(q != null){
					lastTransform.setRotation(q);
				}
			}break;
				
			case scl:{
				Vec3 scl = TagUtil.parseVec3(attributs.getAttribValueAsString(Attrib.value));
				if(scl != null){
					lastTransform.setScale(scl);
				}
			}break;
				
			case world:
				lastWorld = new WorldIO();
				lastWorld.setName(attributs.getAttribValueAsString(Attrib.name));
				worlds.add(lastWorld);
				break;
				
			case transform:{
				// Only a transform whose tag at position 1 of the path is instance gets a new
				// Transform; any other clears the current one.
				switch(attributs.getTagAt(1)){
					case instance:
						lastTransform = new Transform();
						lastInstance.setTransform(lastTransform);
						break;	
					default:
						lastTransform = null;
						break;
				}
			}break;
				
			// The worlds tag and the deprecated animation tag carry nothing to store.
			default:
				break;
		}
	}

	@Override
	public void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains){
		// ignore
	}

	@Override
	public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes){
		// ignore
	}

	public void parseEnd(){
		// ignore
	}

	public Array<WorldIO> get(){
		return this.worlds;
	}

	/**
	 * Writes worlds, then for each world its model, texture, spline, animation-graph and
	 * material-graph libraries, then its instances, matching what parseTag reads. The writer is
	 * closed even if writing fails.
	 */
	public static final void writeWorldLibrary(OutputStream os, boolean xml, WorldLibraryIO worlds) throws IOException
	{
		ITagWriter writer = getTagWriter(os, xml);
		try{
			writer.writeTag(Tag.worlds);
			for(WorldIO world: worlds.getEntries()){
				
				writer.writeTag(Tag.world);
				writer.writeTagAttribute(Attrib.name, world.getName());
				
				for(String library: world.getModelLibraries()){
					writer.writeTag(Tag.model_library);
					writer.writeTagAttribute(Attrib.value, library);
					writer.endTag();
				}

				for(String library: world.getTextureLibraries()){
					writer.writeTag(Tag.texture_library);
					writer.writeTagAttribute(Attrib.value, library);
					writer.endTag();
				}
				
				for(String library: world.getSplineLibraries()){
					writer.writeTag(Tag.spline_library);
					writer.writeTagAttribute(Attrib.value, library);
					writer.endTag();
				}
				
				for(String library: world.getAnimGraphLibraries()){
					writer.writeTag(Tag.animgraph_library);
					writer.writeTagAttribute(Attrib.value, library);
					writer.endTag();
				}
				
				for(String library: world.getMaterialGraphLibraries()){
					writer.writeTag(Tag.materialgraph_library);
					writer.writeTagAttribute(Attrib.value, library);
					writer.endTag();
				}
				
				for(ModelInstanceIO instance: world.getModelInstances()){
					addInstance(writer, instance);
				}
				
				writer.endTag();
			}
			writer.endTag();
		}finally{
			writer.close();
		}
	}
	
	/**
	 * The from attribute is written only when set, the model tag always, and the transform only
	 * when present.
	 */
	private static final void addInstance(ITagWriter writer, ModelInstanceIO instance) throws IOException
	{
		writer.writeTag(Tag.instance);
		writer.writeTagAttribute(Attrib.name, instance.getInstanceName());
		if(instance.getInstancedFromInstance() != null){
			writer.writeTagAttribute(Attrib.from, instance.getInstancedFromInstance());
		}
		
		writer.writeTag(Tag.model);
		writer.writeTagAttribute(Attrib.value, instance.getInstancedFromModel());
		writer.endTag();
		
		if(instance.getTransform() != null){
			TransformRW.writeTransform(writer, instance.getTransform());
		}
		
		writer.endTag();
	}
	
	protected static final ITagWriter getTagWriter(OutputStream os, boolean xml) throws IOException
	{
		ITagWriter tw;
		
		// The xml flag alone picks the writer type.
		if(xml){
			tw = new XmlWriter(os);
		}else{
			tw = new JsonWriter(os);
		}
		return tw;
	}
}
