/*
 * Reads an AnimGraph from tag callbacks and writes one back out as tags. On read, the params tags
 * set typed graph parameters. The keyframe, skeleton, morph and input tags either build a
 * GraphNode through the Serializer or reuse one already built under the same id, attach it to the
 * graph or to its parent, and push it on the serializer context. Field tags then apply to that
 * node, and parseTagEnd pops the context. On write, params come first, then the three root graphs;
 * writeNode numbers each node the first time it is seen and writes only the id on later visits, so
 * a shared node is stored once. The id map and the context belong to the instance.
 */
package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Reflection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Read/Write data of {@link AnimGraph}.
 * This class is not thread safe.
 */
public class AnimGraphRW
	implements ITagParser<AnimGraphRW.Tag, Enum<?>>
{
	public static enum Tag
	{
		params,
		paramBool,
		paramInt,
		paramFloat,

		keyframe,
		skeleton,
		morph,

		field,
		input,

		track,
		animation;

		/**
		 * Tag.valueOf throws for an unknown or null name; catching Throwable turns both cases into
		 * a null result.
		 */
		public final static Tag fromString(String value) {
			Tag tag;
			try
			{
				tag = Tag.valueOf(value);
			}
			catch(Throwable t) {
				tag = null;
			}
			return tag;
		}
	};

	public AnimGraph animGraph = new AnimGraph();

	private final Serializer serializer;
	private final Serializer.Context context;
	/**
	 * Maps ids read from the input to nodes built earlier on this instance, so a later tag with
	 * the same id links to that same object instead of a copy.
	 */
	private final HashMap<Integer, GraphNode> nodesById = new HashMap<Integer, GraphNode>();

	public AnimGraphRW()
	{
		serializer = new Serializer();
		context = serializer.createContext();
	}


	@Override
	public Tag getTag(String tagName) {
		return Tag.fromString(tagName);
	}

	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses()
	{
		// The cast is unchecked; Serializer.Attrib is the only enum offered for attribute names.
		return (Class<T>[]) (new Class<?>[] { Serializer.Attrib.class });
	}

	@Override
	public void parseTag(Tag tag, TagAttributes<Tag, Enum<?>> attribs)
	{
		switch(tag)
		{
			case params:
				break;
			case paramBool:
				{
					String name = attribs.getAttribValueAsString(Serializer.Attrib.name);
					boolean value = ParserUtils.parseBool(attribs.getAttribValueAsString(Serializer.Attrib.value));
					animGraph.getParams().setBool(name, value);
				}
				break;
			case paramInt:
				{
					String name = attribs.getAttribValueAsString(Serializer.Attrib.name);
					int value = ParserUtils.parseInt(attribs.getAttribValueAsString(Serializer.Attrib.value));
					animGraph.getParams().setInt(name, value);
				}
				break;
			case paramFloat:
				{
					String name = attribs.getAttribValueAsString(Serializer.Attrib.name);
					float value = ParserUtils.parseFloat(attribs.getAttribValueAsString(Serializer.Attrib.value));
					animGraph.getParams().setFloat(name, value);
				}
				break;
			case keyframe:
			case skeleton:
			case morph:
			case input:
				{
					String idString = attribs.getAttribValueAsString(Serializer.Attrib.id);
					// A missing id becomes -1. That value is never stored, so such a node is
					// always built anew and cannot be shared. A non-numeric id makes
					// Integer.parseInt throw NumberFormatException.
					int id = (idString != null) ? Integer.parseInt(idString) : -1;

					//do we define a new node? Otherwise the node is already created and restored
					GraphNode node = nodesById.get(id);
					GraphNode newNode = node;
					if (newNode == null)
					{
						String type = attribs.getAttribValueAsString(Serializer.Attrib.type);
						if (type != null) {
							type = Serializer.classNameForCompatibility(type);
						}
						try {
							// Checked failures are wrapped in a RuntimeException, because parseTag
							// declares no checked exceptions; runtime exceptions are rethrown
							// unchanged.
							newNode = (GraphNode)serializer.parseField(context, null, null, type, null, attribs);
						}
						catch(Throwable t) {
							if (t instanceof RuntimeException) {
								throw ((RuntimeException)t);
							}
							else {
								throw new RuntimeException(t);
							}
						}

						String name = attribs.getAttribValueAsString(Serializer.Attrib.name);
						if (name != null) {
							newNode.setName(name);
						}

						if (id != -1) {
							nodesById.put(id, newNode);
						}
					}

					//set node in the graph, depends on tag
					switch(tag)
					{
						case keyframe:
							animGraph.setKeyFrameNode((AnimNode)newNode);
							break;
						case skeleton:
							animGraph.setSkeletonGraph(newNode);
							break;
						case morph:
							animGraph.setMorphGraph(newNode);
							break;
						case input:
							{
								int index = Integer.parseInt(attribs.getAttribValueAsString(Serializer.Attrib.index));
								// The parent is the node on top of the context, pushed when the
								// enclosing node tag was parsed.
								GraphNode parent = (GraphNode)context.peekObject();
								// Grows the parent by calling its no-argument addInput until the
								// index fits. For example, with 2 inputs and index 3, addInput
								// runs twice and leaves 4. If the parent's class does not declare
								// addInput itself, the error is swallowed and setInput receives
								// the index as it is.
								if (parent.getNumInputs() <= index)
								{
									try
									{
										Method addInput = parent.getClass().getDeclaredMethod("addInput");
										while(parent.getNumInputs() <= index)
										{
											Reflection.invoke(parent, addInput);
										}
									}
									catch(Throwable t) {
									}
								}
								parent.setInput(index, newNode);
							}
							break;
						default:
							break;
					}

					// The node stays on the context until its end tag, so nested field and input
					// tags apply to it.
					context.pushObject(newNode);
					// A reused node also gets a null field pushed, whereas a newly built node
					// pushes only the object; parseTagEnd still calls pop once.
					if (node != null) {
						context.pushField(null);
					}

				}
				break;

			case field:
				serializer.parseField(context, attribs);
				break;
			default:
				break;
		}
	}

	@Override
	public void parseTagContains(Tag tag, TagContains<Tag, Enum<?>> content) {
	}

	@Override
	public void parseTagEnd(Tag tag, TagAttributes<Tag, Enum<?>> attribs)
	{
		switch(tag)
		{
			case params:
				break;
			case paramBool:
			case paramInt:
			case paramFloat:
				break;
			case keyframe:
			case skeleton:
			case morph:
			case input:
			case field:
				// Each node tag and each field tag ends with one context pop, which keeps the
				// stack balanced with the pushes in parseTag.
				context.pop();
				break;

			case track:
			case animation:
				break;
		}
	}

	@Override
	public void parseEnd() {
	}

	public final AnimGraph get() {
		return animGraph;
	}


	///////////////////////////////////////////////////////

	public final static void writeAnimGraph(ITagWriter writer, AnimGraph animGraph, boolean writeDefaultValues)
		throws IOException
	{
		// Each call uses a fresh instance and an empty id map, so ids start at 0 in every written
		// graph.
		AnimGraphRW rw = new AnimGraphRW();
		HashMap<GraphNode, Integer> nodes = new HashMap<GraphNode, Integer>();
		rw.write(writer, animGraph, nodes, writeDefaultValues);
	}

	public final void write(ITagWriter writer, AnimGraph animGraph,
			                    HashMap<GraphNode, Integer> nodes, boolean writeDefaultValues)
		throws IOException
	{
		AnimNode keyFrame = null;
		GraphNode skeletonGraph =  null;
		GraphNode morphGraph = null;
		Params params = animGraph.getParams();

		// The params block is written only when the graph has at least one parameter.
		if (params.getNumParams() > 0)
		{
			writer.writeTag(Tag.params);
			for(String key : params.keySet())
			{
				// The three checks are independent, so a key that reports more than one type is
				// written once for each type.
				if (params.isBool(key))
				{
					boolean value = params.getBool(key);
					writer.writeTag(Tag.paramBool);
					writer.writeTagAttribute(Serializer.Attrib.name, key);
					writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeBool(value));
					writer.endTag();
				}
				if (params.isInt(key))
				{
					int value = params.getInt(key);
					writer.writeTag(Tag.paramInt);
					writer.writeTagAttribute(Serializer.Attrib.name, key);
					writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeInt(value));
					writer.endTag();
				}
				if (params.isFloat(key))
				{
					float value = params.getFloat(key);
					writer.writeTag(Tag.paramFloat);
					writer.writeTagAttribute(Serializer.Attrib.name, key);
					writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeFloat(value));
					writer.endTag();
				}
			}

			writer.endTag();
		}

		if ((keyFrame = animGraph.getKeyFrameNode()) != null)
		{
			writer.writeTag(Tag.keyframe);
			writeNode(writer, keyFrame, nodes, writeDefaultValues);
			writer.endTag();
		}

		if ((skeletonGraph = animGraph.getSkeletonGraph()) != null)
		{
			writer.writeTag(Tag.skeleton);
			writeNode(writer, skeletonGraph, nodes, writeDefaultValues);
			writer.endTag();
		}

		if ((morphGraph = animGraph.getMorphGraph()) != null)
		{
			writer.writeTag(Tag.morph);
			writeNode(writer, morphGraph, nodes, writeDefaultValues);
			writer.endTag();
		}
	}

	private final void writeNode(ITagWriter writer, GraphNode node,
			                    HashMap<GraphNode, Integer> nodes, boolean writeDefaultValues)
		 throws IOException
	{
		// Did we write already the node? Get the id of this node or NULL.
		Integer nodeId = nodes.get(node);
		if (nodeId != null)
		{
			writer.writeTagAttribute(Serializer.Attrib.id, TagUtil.writeInt(nodeId));
		}
		else {
			String name = node.getName();
			if (name != null) {
				writer.writeTagAttribute(Serializer.Attrib.name, name);
			}

			// The id is the map size before insertion, so ids run 0, 1, 2 in first-write order.
			// For example, the keyframe root gets 0 and its first non-null input gets 1. This
			// matches the ids that parseTag stores in nodesById.
			nodeId = nodes.size();
			nodes.put(node, nodeId);

			writer.writeTagAttribute(Serializer.Attrib.id, TagUtil.writeInt(nodeId));

			// The node's own fields are written before its input tags, so the child tags appear
			// inside the node's tag after its data.
			serializer.write(context, writer, node);

			int numInputs = node.getNumInputs();
			for(int index=0; index<numInputs;++index)
			{
				GraphNode n = node.getInput(index);
				// Null inputs are skipped, so on read those indices are never passed to setInput.
				if (n != null)
				{
					writer.writeTag(Tag.input);
					writer.writeTagAttribute(Serializer.Attrib.index, TagUtil.writeInt(index));

					writeNode(writer, n, nodes, writeDefaultValues);

					writer.endTag();
				}
			}
		}
	}


}
