/*
 * Reads and writes material graphs as tag streams: as an ITagParser it takes tag callbacks,
 * rebuilds nodes through the Serializer and wires them into a MaterialGraph, and the static
 * writeMaterialGraph walks a graph back out as the same tags. Nodes carry integer ids. When
 * writing, the first visit to a node writes it in full and later visits write only its id; when
 * reading, the nodes map turns such an id back into the node built earlier. The serializer context
 * is a stack shared by parseTag and parseTagEnd: node tags push their node, input tags connect to
 * the node on top, and closing tags pop.
 */
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.util.HashMap;

public class MaterialGraphRW
  implements ITagParser<MaterialGraphRW.Tag, Enum<?>> {
  // Material graph structure
  public MaterialGraph materialGraph = new MaterialGraph();
  
  // Serializing
  private final Serializer.Context context;
  private final Serializer serializer;
  
  // Misc
  private final HashMap<Integer, GraphNode> nodes = new HashMap<Integer, GraphNode>();
  
  public MaterialGraphRW() {
    HashMap<String, String> nameMap = new HashMap<>();
    // Registers a field name mapping from worldSpace to eyeSpace with the serializer before its
    // context is created.
    nameMap.put("worldSpace", "eyeSpace");
    serializer = new Serializer();
    serializer.setFieldNameMap(nameMap);
    context = serializer.createContext();
  }
  
  // MatGraph element tags
  public static enum Tag {
    screenSpace,
    positionModifierInEyeSpace, 
    @Deprecated
    positionModifierInWorldSpace,
    positionModifier, 
    color, 
    field, 
    input;
    
    /**
     * Returns null instead of throwing when the name is not a constant (valueOf throws
     * IllegalArgumentException) or is null.
     */
    public static Tag fromString(String name) {
      try {
        return valueOf(name); 
      } catch (Throwable t) {
        return null;
      }
    }
  }
  
  // ITagParser
  @Override
  public Tag getTag(String rawTag) {
    return Tag.fromString(rawTag);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
    // Defined attributes
    return (Class<T>[]) new Class<?>[] {
        Serializer.Attrib.class
    };
  }
  
  /**
   * Handles one opening tag. For color, positionModifier and input, the node is either looked up
   * by id or built new. Color and positionModifier make it a root of the graph, input connects it
   * to the node on top of the context, and in each of these cases the node is then pushed so
   * nested field and input tags apply to it.
   */
  @SuppressWarnings("incomplete-switch")
  @Override
  public void parseTag(Tag tag, TagAttributes<Tag, Enum<?>> attribs) {
    
    GraphNode existingNode = null;
    GraphNode readNode = null;
    
    switch(tag) {
      // Operations
      case color:
      case positionModifier:
      case input:
        // Read/create the node
        int id = -1;
        String stringValue = attribs.getAttribValueAsString(Serializer.Attrib.id);
        if(stringValue != null) {
          id = Integer.parseInt(stringValue);
        }
        existingNode = nodes.get(id);
        if(existingNode == null) {
          // Read new node
          String type = attribs.getAttribValueAsString(Serializer.Attrib.type);
          if(type != null) {
            type = Serializer.classNameForCompatibility(type);
          }
          try {
            readNode = (GraphNode)serializer.parseField(context, null, null, type, null, attribs);
          } catch (Throwable ex) {
            // parseTag declares no checked exceptions, so checked failures from parseField are
            // wrapped, while runtime ones pass through unchanged.
            if(ex instanceof RuntimeException) {
              throw (RuntimeException)ex;
            } else {
              throw new RuntimeException(ex);
            }
          }
          // If we read a new node, store it under the given ID.
          stringValue = attribs.getAttribValueAsString(Serializer.Attrib.name);
          if(stringValue != null) {
            readNode.setName(stringValue); 
          }
          if(id != -1) {
            nodes.put(id, readNode);
          }
        } else {
          // Reference existing node
          readNode = existingNode;
        }
        // If we are root operation, store this as MatGraph operation. Otherwise connect.
        switch(tag) {
          case color:
            materialGraph.setFragColor(readNode);
            break;
          case positionModifier:
            materialGraph.setPositionModifier(readNode);
            break;
          case input:
            // The index attribute is required here: a missing or non-numeric value makes parseInt
            // throw NumberFormatException. The node on top is the enclosing tag's node, pushed
            // when that tag opened, e.g. an input tag with index 1 nested in the color tag of node
            // 0 connects the node read here to input 1 of node 0.
            int inputIdx = Integer.parseInt(attribs.getAttribValueAsString(Serializer.Attrib.index));
            ((GraphNode)context.peekObject()).connect(inputIdx, readNode);
            break;
        }
        // Push the node; a referenced node also gets an empty field pushed
        context.pushObject(readNode);
        if(existingNode != null) {
          context.pushField(null);
        }
        break;
        
      // Fields
      case field:
        // Field tags are parsed by the serializer against the shared context, whose top holds the
        // enclosing node.
        serializer.parseField(context, attribs);
        break;
        
      // Switches
      case screenSpace:
        materialGraph.setScreenSpace(true);
        break;
      case positionModifierInEyeSpace:
      // The deprecated world-space tag is still accepted and sets the same eye-space flag; write
      // only emits positionModifierInEyeSpace.
      case positionModifierInWorldSpace:
        materialGraph.setPositionModifierInEyeSpace(true);
        break;
    }
  }
  
  @Override
  public void parseTagContains(Tag tag, TagContains<Tag, Enum<?>> contains) {
  }

  /**
   * Pops the context once for each closing field, input, positionModifier or color tag; switch
   * tags push nothing and pop nothing.
   */
  @SuppressWarnings("incomplete-switch")
  @Override
  public void parseTagEnd(Tag tag, TagAttributes<Tag, Enum<?>> attribs) {
    switch(tag) {
      case field:
      case input:
      case positionModifier:
      case color:
        context.pop();
        break;
    }
  }

  @Override
  public void parseEnd() {
  }
  
  public final MaterialGraph get() {
    return materialGraph;
  }
  
  /**
   * Uses a fresh instance and an empty id map, so ids start at 0 for every call.
   */
  public static final void writeMaterialGraph(ITagWriter tagWriter, MaterialGraph mg, boolean bakeValues) throws IOException {
    MaterialGraphRW serializer = new MaterialGraphRW();
    HashMap<GraphNode, Integer> nodes = new HashMap<GraphNode, Integer>();
    serializer.write(tagWriter, mg, nodes, bakeValues);
  }

  // MatGraph
  public final void write(ITagWriter tagWriter, MaterialGraph mg, HashMap<GraphNode, Integer> nodes, boolean bakeValues) throws IOException {

    // Switch tags are written before the root trees, and one nodes map serves both roots, so a
    // node reachable from both the position modifier and the color is written in full under the
    // position modifier and only referenced under color.
    GraphNode positionModifier = mg.getPositionModifier();
    GraphNode fragColor = mg.getFragColor();

    
    // Metadata
    if(mg.isPositionModifierInEyeSpace()) {
      tagWriter.writeTag(Tag.positionModifierInEyeSpace);
      tagWriter.endTag();
    }
    if(mg.isScreenSpace()) {
      tagWriter.writeTag(Tag.screenSpace);
      tagWriter.endTag();
    }
    
    // Root graph operations
    if(positionModifier != null) {
      tagWriter.writeTag(Tag.positionModifier);
      writeNode(tagWriter, positionModifier, nodes, bakeValues);
      tagWriter.endTag();
    }
    
    if(fragColor != null) {
      tagWriter.writeTag(Tag.color);
      writeNode(tagWriter, fragColor, nodes, bakeValues);
      tagWriter.endTag();
    }
  }

  // GraphNode
  private final <T extends GraphNode> void writeNode(ITagWriter tagWriter, T node, HashMap<T, Integer> nodes, boolean bakeValues) throws IOException {
    // Is node already written?
    Integer identifier = nodes.get(node);
    // A node already in the map is written as an id attribute alone on the current tag; the reader
    // finds it in its own nodes map by that id.
    if(identifier != null) {
      // YES, just write reference
      tagWriter.writeTagAttribute(Serializer.Attrib.id, TagUtil.writeInt(identifier));
      return;
    }
    
    // NO, write the node itself

    // Identifier for operation, will be serialized as reference
    int operationId = nodes.size();
    nodes.put(node, operationId);
    tagWriter.writeTagAttribute(Serializer.Attrib.id, TagUtil.writeInt(operationId));

    // Serialize fields
    ISerializer fieldSerializer = BeanExtractor.serializerOf(node.getClass());
    // The input count is left out of the fields; connections are written as input tags below
    // instead.
    fieldSerializer.setFieldActive("numInputs", false);
    
    // When node has name, roughly check whether node's name is equal to a matching MathFunction constant name
    String nodeName = node.getName();
    if(nodeName != null) {
      boolean writeName = true;
      int numFields = fieldSerializer.getNumFields();
      for(int i = 0; i < numFields; i++) {
        String fieldName = fieldSerializer.getFieldName(i);
        if(fieldName.equals("function")) {
          Object fieldValue = fieldSerializer.getField(node, fieldName);
          if(fieldValue != null) {
            // The name is skipped only when the function field's runtime class is exactly
            // MathFunction and its constant name equals the node name, e.g. a node named after the
            // constant held in its function field writes no name attribute.
            if(fieldValue.getClass() == MathFunction.class &&
               nodeName.equals(((MathFunction)fieldValue).name())) {
              writeName = false;
              break;
            }
          }
        }
      }
      if(writeName) {
        tagWriter.writeTagAttribute(Serializer.Attrib.name, nodeName);
      }
    }
    
    serializer.serialize(context, tagWriter, fieldSerializer, node);
    
    // Connections
    int numInputs = node.getNumInputs();
    // Each connected input becomes a nested input tag holding its index and then the connected
    // node's id and content; unconnected inputs write nothing.
    for(int i = 0; i < numInputs; i++) {
      GraphNode connectedNode = node.getInput(i).getConnection();
      if(connectedNode != null) {
        tagWriter.writeTag(Tag.input);
        tagWriter.writeTagAttribute(Serializer.Attrib.index, TagUtil.writeInt(i));
        writeNode(tagWriter, (T) connectedNode, nodes, bakeValues);
        tagWriter.endTag();
      }
    }
  }
}
