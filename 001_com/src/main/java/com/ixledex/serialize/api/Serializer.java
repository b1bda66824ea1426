/*
 * Converts object graphs to and from tag attributes and nested "field" tags, and back again. On
 * write, write() dispatches on the runtime type. Built-in value types become one attribute, with
 * an optional type attribute holding a TypeCode name. Lists, maps and object arrays become a count
 * or key-class attribute plus one child tag per element. Other objects go through an ISerializer
 * taken from the Context, then from this instance's registry, then from BeanExtractor. On read, a
 * tag parser calls parseField once per field tag. It resolves the type, builds the value, stores
 * it into the parent through the IFieldAccess on top of the Context stack, then pushes the value
 * and an access for its children onto the Context's two stacks, which Context.pop unwinds in step.
 */
package com.ixledex.serialize.api;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser.TagAttributes;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color3;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.util.Iterables;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.function.Function;

public class Serializer {
    /**
     * When true, classes with no registered serializer fall back to BeanExtractor on both write
     * and read, and untyped fields on read take their type from the parent serializer's
     * getFieldType.
     */
    private boolean allowDefaultSerializer = true;
    /**
     * Global registry keyed by the exact class, shared by every Context; a Context's own registry
     * is consulted before it.
     */
    private final HashMap<Class<?>, ISerializer<?>> serializers = new HashMap<>();
    /**
     * Optional rename table applied to incoming field names before they reach the parent; null
     * means names are used as read.
     */
    private HashMap<String, String> fieldNameMap;

    public Serializer() {
        // KeyFrame support is built in, so every instance can round-trip KeyFrame objects without
        // extra registration.
        registerSerializable(new KeyFrameSerializer());
    }

    /**
     * One serializer per class: registering a second one for the same class replaces the first.
     */
    public final void registerSerializable(ISerializer<?> serializable) {
        serializers.put(serializable.getSerializeClass(), serializable);
    }

    /**
     * Context-local serializers win over global ones, so one operation can override a class's
     * format without changing this shared instance.
     */
    public final ISerializer<?> getSerializable(final Context context, final Class<?> clazz) {
        ISerializer<?> serializer = findSerializer(context.serializers, clazz);
        if (serializer == null) serializer = findSerializer(serializers, clazz);
        return serializer;
    }

    /**
     * Tries an exact key match first, then takes the first serializer whose class is a supertype
     * of clazz; HashMap iteration order is unspecified, so if several supertypes match, which one
     * wins is not fixed.
     */
    private static ISerializer<?> findSerializer(final HashMap<Class<?>, ISerializer<?>> set, final Class<?> clazz) {
        ISerializer<?> serializer = set.get(clazz);
        if (serializer == null) {
            for (final ISerializer<?> serial : set.values()) {
                if (serial.getSerializeClass().isAssignableFrom(clazz)) {
                    serializer = serial;
                    break;
                }
            }
        }
        return serializer;
    }

	/**
	 * Resolves a type name in three stages: the context's class mappers, whose HashSet order is
	 * unspecified; then loading the name as a class after the prefix remap; and only if loading
	 * throws, a search of context then global serializers for one whose getSerializeType equals
	 * the name. Returns null when all three fail.
	 */
	private final Class<?> findClass(final Context context, final String name) {
		Class<?> clazz = null;
        for (final Function<String, Class<?>> mapper : context.classMappers) {
            clazz = mapper.apply(name);
            if (clazz != null) return clazz;
        }
        try {
            clazz = ParserUtils.forName(classNameForCompatibility(name));
        } catch (Exception e) {
            for (final ISerializer<?> serializable : Iterables.concat(context.serializers.values(), serializers.values())) {
                if (serializable.getSerializeType().equals(name)) {
                    clazz = serializable.getSerializeClass();
                    break;
                }
            }
        }
        return clazz;
	}

	public final static String classNameForCompatibility(final String className) {
        // Names that start with this nine-character package prefix are moved under com.ixledex:
        // substring(9) keeps everything after the prefix and appends it to the new root. Null and
        // other names pass through unchanged.
        return (className != null && className.startsWith("jouvieje.")) ? "com.ixledex." + className.substring(9) : className;
    }

    /**
     * Names written in the type attribute for built-in value types; reading uses TypeCode.valueOf
     * on that text, so renaming a constant makes stored data with the old name unreadable as that
     * type.
     */
    public enum TypeCode {
        Boolean,
        Booleans,
        Int,
        Ints,
        Float,
        Floats,
        Vec2,
        Vec3i,
        Vec3,
        Vec3Array,
        Vec4,
        Color3,
        String
    }
    /**
     * Attribute keys written by this class; their name() strings are also used as plain map keys
     * when attributes are handed to ISerializer.alloc.
     */
    public enum Attrib {
        type,
        name,
        value,
        index,
        id,
        @Deprecated
        time
    }

    /**
     * Writes obj into the value attribute and also writes its type attribute.
     */
    public final void write(final Context context, final ITagWriter tagWriter, final Object obj) throws IOException {
        write(context, tagWriter, obj, true);
    }
    
    public final void write(final Context context, final ITagWriter tagWriter, final Object obj, final boolean writeType) throws IOException {
        write(context, tagWriter, Attrib.value, obj, writeType);
    }
    
    /**
     * A type attribute is only allowed next to the value attribute, and containers and
     * serializer-backed objects also demand the value attribute, because they add child tags under
     * the current tag.
     */
    public final void write(final Context context, final ITagWriter tagWriter, final Enum<?> attribute, final Object obj, final boolean writeType) throws IOException {
        if (writeType
            && attribute != Attrib.value)
            throw new IllegalArgumentException();
        // Null becomes the literal text "null", which parseFieldValue recognizes and stores as
        // null without parsing.
        if (obj == null) {
            tagWriter.writeTagAttribute(attribute, "null");
            return;
        }
        final Class<?> cls = obj.getClass();
        if (obj instanceof String) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.String.name());
            tagWriter.writeTagAttribute(attribute, (String) obj);
        } else if (obj instanceof Boolean) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Boolean.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeBool((Boolean) obj));
        } else if (obj instanceof boolean[]) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Booleans.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeBools((boolean[]) obj));
        } else if (obj instanceof Integer) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Int.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeInt((Integer) obj));
        } else if (obj instanceof int[]) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Ints.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeInts((int[]) obj));
        } else if (obj instanceof Float) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Float.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeFloat((Float) obj));
        } else if (obj instanceof float[]) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Floats.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeFloats((float[]) obj));
        } else if (obj instanceof Vec2) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Vec2.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeVec2((Vec2) obj));
        } else if (obj instanceof Vec3i) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Vec3i.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeVec3i((Vec3i) obj));
        } else if (obj instanceof Vec3) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Vec3.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeVec3((Vec3) obj));
        } else if (obj instanceof Vec3Array) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Vec3Array.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeFloats(((Vec3Array) obj).raw()));
        } else if (obj instanceof Vec4) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Vec4.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeVec4((Vec4) obj));
        } else if (obj instanceof Color3) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, TypeCode.Color3.name());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeColor3((Color3) obj));
        } else if (obj instanceof List) {
            if (attribute != Attrib.value) throw new IllegalArgumentException();
            final List<?> list = (List<?>) obj;
            int len = list.size();
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, cls.getName());
            tagWriter.writeTagAttribute(attribute, TagUtil.writeInt(len));
            for (int i = 0; i < len; ++i) {
                final Object value = list.get(i);
                if (value == null) continue;
                tagWriter.writeTag("field");
                tagWriter.writeTagAttribute(Attrib.name, TagUtil.writeInt(i));
                write(context, tagWriter, value);
                tagWriter.endTag();
            }
        } else if (obj instanceof Map) {
            if (attribute != Attrib.value) throw new IllegalArgumentException();
            final Map<?, ?> map = (Map<?, ?>) obj;
            // An empty map writes only its type and no value attribute, so on read no key class is
            // looked up and keys would be treated as strings.
            if (map.isEmpty()) {
                if (writeType) tagWriter.writeTagAttribute(Attrib.type, cls.getName());
                return;
            }
            // Every key must be a String, or every key must belong to one enum class. A second
            // enum class counts as unknown, and the loop stops as soon as a mix is known. For
            // example, keys "a" and an enum constant give keyStr=1 and keyEnum=1, which throws.
            Class<?> enumType = null;
            int keyStr = 0, keyEnum = 0, keyUnknown = 0;
            for (final Object key : map.keySet()) {
                if (key instanceof String) {
                    keyStr++;
                } else {
                    Class<?> keyCls = key.getClass();
                    if (keyCls.isEnum()) {
                        if (enumType != null && enumType != keyCls) keyUnknown++;
                        else enumType = keyCls;
                        keyEnum++;
                    } else {
                        keyUnknown++;
                    }
                }
                if (keyUnknown != 0 || (keyStr != 0 && keyEnum != 0)) break;
            }
            if (keyUnknown != 0 || (keyStr != 0 && keyEnum != 0)) throw new UnsupportedOperationException("Serializer only supports Map with key type String or Enum");
            // Copying into a TreeMap orders the entries by natural key order (lexicographic for
            // strings, ordinal for enums), so the output does not depend on the source map's
            // iteration order.
            final TreeMap<?, ?> sortedMap = new TreeMap<>(map);
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, cls.getName());
            // For enum-keyed maps the value attribute carries the enum class name. The reader
            // resolves it with findClass and turns each child name back into a constant with
            // Enum.valueOf. String-keyed maps write no value attribute.
            if (enumType != null) {
                tagWriter.writeTagAttribute(attribute, enumType.getName());
            }
            for (Entry<?, ?> entry : sortedMap.entrySet()) {
                final Object key = entry.getKey();
                final Object value = entry.getValue();
                tagWriter.writeTag("field");
                tagWriter.writeTagAttribute(Attrib.name, key instanceof Enum ? ((Enum<?>) key).name() : key.toString());
                write(context, tagWriter, value);
                tagWriter.endTag();
            }
        } else if (cls.isEnum()) {
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, cls.getName());
            tagWriter.writeTagAttribute(attribute, ((Enum<?>) obj).name());
        } else if (cls.isArray()) {
            String typeName = cls.getName();
            if (typeName.startsWith("[L")) typeName = "[" + typeName.substring(2);
            if (typeName.endsWith(";")) typeName = typeName.substring(0, typeName.length() - 1);
            if (Enum[].class.isAssignableFrom(cls)) {
                if (writeType) tagWriter.writeTagAttribute(Attrib.type, typeName);
                tagWriter.writeTagAttribute(attribute, TagUtil.writeEnums((Enum<?>[]) obj));
                return;
            }
            if (attribute != Attrib.value) throw new IllegalArgumentException();
            int len = Array.getLength(obj);
            if (writeType) tagWriter.writeTagAttribute(Attrib.type, typeName);
            tagWriter.writeTagAttribute(attribute, TagUtil.writeInt(len));
            for (int i = 0; i < len; ++i) {
                final Object value = Array.get(obj, i);
	            if (value == null) continue;
	            tagWriter.writeTag("field");
	            tagWriter.writeTagAttribute(Attrib.name, TagUtil.writeInt(i));
	            write(context, tagWriter, value);
	            tagWriter.endTag();
            }
        } else {
            // Any other object needs a registered serializer, or a bean-derived one when the
            // default serializer is allowed; otherwise writing fails with the class name in the
            // message.
            if (attribute != Attrib.value) throw new IllegalArgumentException();
            ISerializer serializable = getSerializable(context, cls);
            if (serializable == null && allowDefaultSerializer) serializable = BeanExtractor.serializerOf(cls);
            if (serializable == null) throw new UnsupportedOperationException("Class not registered: " + cls);
            serialize(context, tagWriter, serializable, obj, writeType);
        }
    }
    
	/**
	 * Same as the full overload, always writing the serializer's type name.
	 */
	public final <T> void serialize(final Context context, final ITagWriter tagWriter, final ISerializer<T> serializable, T object) throws IOException {
		serialize(context, tagWriter, serializable, object, true);
    }
    
	@SuppressWarnings("unchecked")
	public final <T> void serialize(final Context context, final ITagWriter tagWriter, final ISerializer<T> serializable, T object, final boolean writeSerializationType) throws IOException {
        // The type text is getSerializeType, not necessarily a class name; findClass falls back to
        // matching it against registered serializers when it cannot be loaded as a class.
        if (writeSerializationType) tagWriter.writeTagAttribute(Attrib.type, serializable.getSerializeType());
        // Extra attributes share the object's own tag; on read, parseFieldValue collects the tag's
        // attributes again and passes them to alloc.
        final Map<Object, String> attributes = serializable.getAttributes(object);
        if (attributes != null) {
            for (Entry<Object, String> entry : attributes.entrySet()) {
            	tagWriter.writeTagAttribute(entry.getKey(), entry.getValue());
            }
        }
        // Fields are written in ordinal order, which a serializer can rely on when one field's
        // setter needs an earlier field already set. Null and default values are omitted, so on
        // read those fields keep whatever alloc or the constructor gave them.
        for (int i = 0, n = serializable.getNumFields(); i < n; ++i) {
            final String fieldName = serializable.getFieldName(i);
            Object value = serializable.getField(object, fieldName);
            if (value == null || serializable.isDefaultValue(fieldName, value)) continue;
            tagWriter.writeTag("field");
            tagWriter.writeTagAttribute(Attrib.name, fieldName);
            write(context, tagWriter, value);
            tagWriter.endTag();
        }
    }

	public final void parseField(final Context context, final TagAttributes<?, Enum<?>> tagAttributes) {
		// The parent object is the one pushed by the enclosing tag; every tag needs a name, and
		// either a value or a type.
		final Object object = context.objects.peek();
		final String name, value;
		String type;
		if ((name = tagAttributes.getAttribValueAsString(Attrib.name)) == null) throw new RuntimeException("name attribute missing");
		value = tagAttributes.getAttribValueAsString(Attrib.value);
        // Types are remapped before use so the legacy package prefix in stored data still
        // resolves.
        if ((type = tagAttributes.getAttribValueAsString(Attrib.type)) != null) {
            type = classNameForCompatibility(type);
        }
        if (value == null && type == null) throw new RuntimeException("value or type attribute missing");
        Object fieldValue = null;
        try {
            // Failures are logged and not rethrown. A null access is pushed so this tag still adds
            // one entry to each stack, since Context.pop needs both stacks at equal size.
            fieldValue = parseField(context, object, name, type, value, tagAttributes);
        } catch (Throwable e) {
        	Log.printStack(e);
        	context.fieldAccesses.push(null);
        }
        context.objects.push(fieldValue);
	}

	public final Object parseField(final Context context, final Object object, final String fieldName, final String type, final String value, final TagAttributes<?, Enum<?>> tagAttributes) throws Throwable {
		String name;
		// A mapped name replaces the stored field name before it reaches the parent access.
		if (fieldNameMap != null && (name = fieldNameMap.get(fieldName)) != null) {
			return parseFieldValue(context, object, name, null, type, value, tagAttributes);
		}
		return parseFieldValue(context, object, fieldName, null, type, value, tagAttributes);
	}

	/**
	 * Parses a value of a known class with no parent name or object, so type inference from a
	 * parent is skipped.
	 */
	public final Object parseField(final Context context, final Class<?> clazz, final String type, final String value, final TagAttributes<?, Enum<?>> tagAttributes) throws Throwable {
		return parseFieldValue(context, null, null, clazz, type, value, tagAttributes);
	}

	/**
	 * Core of reading. It takes the type from the type attribute (TypeCode first, then class), or
	 * else infers it from the parent, and parses or allocates the value. It then stores the value
	 * into the parent access and pushes the access for this value's children.
	 */
	private final Object parseFieldValue(final Context context, final Object object, final String fieldName, final Class<?> clazz, final String type, final String value, final TagAttributes<?, Enum<?>> tagAttributes) throws Throwable {
    	IFieldAccess fieldAccess = null;
    	Object fieldValue = null;
        // The top access belongs to the parent tag; it is null when the parent was a leaf value or
        // failed.
        if (!context.fieldAccesses.isEmpty()) {
            fieldAccess = context.fieldAccesses.peek();
        }
        ContainerFieldAccess containerFieldAccess = null;
        // A "null" value skips all type handling, leaving fieldValue null, which is still assigned
        // to the parent below.
        if (!"null".equals(value)) {
        	Class<?> typeClass = clazz;
        	TypeCode typeCode = null;
            if (type != null) {
            	String className = type;
            	// Restores the JVM form of an array name: "[com.x.Foo" becomes "[Lcom.x.Foo;" so
            	// the class can be loaded.
            	if (className.startsWith("[")) {
            		if (!className.startsWith("[L")) className = "[L" + className.substring(1);
            		if (!className.endsWith(";")) className += ";";
            	}
            	try {
                    typeCode = TypeCode.valueOf(className);
                } catch (Exception ignored) {}
            	// A valueOf failure only means the text is not a TypeCode; it is then resolved as
            	// a class, with plain "Map" accepted as java.util.Map.
            	if (typeCode == null) { // Maybe a class
                	typeClass = findClass(context, className);
                	if (typeClass == null && className.equals("Map")) typeClass = Map.class;
            	}
            }
        	// Untyped fields take their type from the parent: the component type for arrays, or
        	// the field type declared by the parent's serializer, which requires the parent access
        	// to be a ContainerFieldAccess holding an ISerializer.
        	if (typeClass == null && object != null) {
        		final Class<?> objectClass = object.getClass();
        		if (objectClass.isArray()) {
        			typeClass = objectClass.getComponentType();
        		} else if (allowDefaultSerializer && fieldAccess != null) {
        			ContainerFieldAccess cfa = (ContainerFieldAccess) fieldAccess;
        			ISerializer<?> serializable = (ISerializer<?>) cfa.extra;
        			int n = serializable.getNumFields(), valueIdx = -1;
        			for (int i = 0; i < n; ++i) {
        				if (!fieldName.equals(serializable.getFieldName(i))) continue;
        				valueIdx = i;
        				break;
        			}
        			typeClass = serializable.getFieldType(valueIdx);
        		}
        	}
        	// A TypeCode decides the parse directly; each case mirrors one branch of write().
        	if (typeCode != null) {
        		switch (typeCode) {
        		case Int: {
        			fieldValue = ParserUtils.parseInt(value);
        		} break;
        		case Ints: {
        			fieldValue = TagUtil.parseInts(value);
        		} break;
        		case Float: {
        			fieldValue = ParserUtils.parseFloat(value);
        		} break;
        		case Floats: {
        			fieldValue = TagUtil.parseFloats(value);
        		} break;
        		case Boolean: {
        			fieldValue = ParserUtils.parseBool(value);
        		} break;
        		case Booleans: {
        			fieldValue = TagUtil.parseBools(value);
        		} break;
        		case Vec2: {
        			fieldValue = TagUtil.parseVec2(value);
        		} break;
        		case Vec3: {
        			fieldValue = TagUtil.parseVec3(value);
        		} break;
        		case Vec3i: {
        			fieldValue = TagUtil.parseVec3i(value);
        		} break;
        		case Vec3Array: {
        			fieldValue = new Vec3Array(TagUtil.parseFloats(value));
        		} break;
        		case Vec4: {
        			fieldValue = TagUtil.parseVec4(value);
        		} break;
        		case Color3: {
        			fieldValue = TagUtil.parseColor3(value);
        		} break;
        		case String: {
        			fieldValue = value;
        		} break;
        		}
        	} else if (typeClass != null) {
        		if (typeClass == String.class) {
        			fieldValue = value;
        		} else if (typeClass == Integer.class || typeClass == int.class) {
        			fieldValue = ParserUtils.parseInt(value);
        		} else if (typeClass == int[].class) {
        			fieldValue = TagUtil.parseInts(value);
        		} else if (typeClass == Float.class || typeClass == float.class) {
        			fieldValue = ParserUtils.parseFloat(value);
        		} else if (typeClass == float[].class) {
        			fieldValue = TagUtil.parseFloats(value);
        		} else if (typeClass == Boolean.class || typeClass == boolean.class) {
        			fieldValue = ParserUtils.parseBool(value);
        		} else if (typeClass == boolean[].class) {
        			fieldValue = TagUtil.parseBools(value);
        		} else if (typeClass == Vec2.class) {
        			fieldValue = TagUtil.parseVec2(value);
        		} else if (typeClass == Vec3.class) {
        			fieldValue = TagUtil.parseVec3(value);
        		} else if (typeClass == Vec3i.class) {
        			fieldValue = TagUtil.parseVec3i(value);
        		} else if (typeClass == Vec3Array.class) {
        			fieldValue = new Vec3Array(TagUtil.parseFloats(value));
        		} else if (typeClass == Vec4.class) {
        			fieldValue = TagUtil.parseVec4(value);
        		} else {
        	        final boolean isList = List.class.isAssignableFrom(typeClass);
        	        final boolean isMap = Map.class.isAssignableFrom(typeClass);
    	            // An existing list or map on the parent is reused and filled in place. Nulling
    	            // fieldAccess then stops it from being set back onto the parent. Otherwise a
    	            // new one is built with the no-arg constructor, so the stored type must be a
    	            // concrete class.
    	            if (isList || isMap) {
    	            	if (fieldAccess != null && (fieldValue = fieldAccess.getField(fieldName)) != null) {
    	                    fieldAccess = null;
    	                }
    	            	if (fieldValue == null) {
    	            		fieldValue = typeClass.newInstance();
    	            	}
    	            	Class<?> keyClass = null;
    	            	// For maps, the value attribute names the enum key class written by
    	            	// write(); with no value, keys stay strings.
    	            	if (isMap && value != null) {
    	            		keyClass = findClass(context, value);
    	            	}
    	            	containerFieldAccess = new ContainerFieldAccess(fieldValue, keyClass, isMap ? 2 : 1);
        	        } else if (typeClass.isEnum()) {
        	        	fieldValue = Enum.valueOf(typeClass.asSubclass(Enum.class), value);
        	        } else if (typeClass.isArray()) {
        	            final Class<?> valueClass = typeClass.getComponentType();
        	            if (Enum[].class.isAssignableFrom(typeClass)) {
        	            	fieldValue = TagUtil.parseEnums(valueClass.asSubclass(Enum.class), value);
        	            } else {
            	            final int len = ParserUtils.parseInt(value);
            	            fieldValue = Array.newInstance(valueClass, len);
            	            containerFieldAccess = new ContainerFieldAccess(fieldValue, valueClass, 0);
        	            }
        	        } else {
        				// The tag's attributes are passed to alloc as they were written by
        				// getAttributes, with name and type dropped and value kept only when
        				// present.
        				ISerializer serializable = getSerializable(context, typeClass);
        				if (serializable != null) {
	        				final HashMap<String, String> persputes = new HashMap<>();
	        				tagAttributes.getAttributes(persputes);
	        				final HashMap<Object, String> attributes = new HashMap<>();
	        				for (Entry<String, String> entry : persputes.entrySet()) {
	        					attributes.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
	        				}
	        				if (value != null) attributes.put(Attrib.value.name(), value);
	        				else attributes.remove(Attrib.value.name());
	        				attributes.remove(Attrib.name.name());
	        				attributes.remove(Attrib.type.name());
	        				fieldValue = serializable.alloc(attributes, fieldAccess, fieldName);
        				} else {
        					// Bean fallback objects are created with the no-arg constructor, and
        					// their fields are then set by child tags through the bean serializer.
        					if (!allowDefaultSerializer) throw new UnsupportedOperationException("Class not registered: " + typeClass);
        					serializable = BeanExtractor.serializerOf(typeClass);
        					fieldValue = typeClass.newInstance();
        				}
        	        	containerFieldAccess = new ContainerFieldAccess(fieldValue, serializable, 3);
        			}
        		}
        	} else {
        		// Reached when there is no type attribute and no type can be inferred from a
        		// parent.
        		throw new IllegalStateException();
        	}
        }
        if (fieldAccess != null) {
            fieldAccess.setField(fieldName, fieldValue);
        }
        // Leaf values push a null access; containers and objects push their access, so nested
        // field tags find it on top of the stack.
        context.fieldAccesses.push(containerFieldAccess);
        return fieldValue;
	}

    /**
     * Stores a KeyFrame as two parallel float arrays, key times and Percent values, read back with
     * the keys rebuilt first.
     */
    static final class KeyFrameSerializer implements ISerializer {
		@Override public final Class<KeyFrame> getSerializeClass() { return KeyFrame.class; }
	    @Override public final String getSerializeType() { return getSerializeClass().getName(); }
		@Override public final int getNumFields() { return 2; }
		@Override public final String getFieldName(int ordinal) {
			switch (ordinal) {
			case 0: return "times";
			case 1: return "values";
			default: throw new IllegalStateException();
			}
		}
		@Override public final Class<?> getFieldType(int ordinal) {
			switch (ordinal) {
			case 0: return float[].class;
			case 1: return float[].class;
			default: throw new IllegalStateException();
			}
		}
		/**
		 * Empty or null arrays count as default, so an empty KeyFrame writes no child fields.
		 */
		@Override public final boolean isDefaultValue(String name, Object value) {
			switch (name) {
			case "times":
			case "values": {
				float[] floats = (float[]) value;
				if (floats != null && floats.length != 0) return false;
				return true;
			}
			default:
				return false;
			}
		}
		@Override public final void setFieldActive(String name, boolean active) { if (!active) throw new UnsupportedOperationException(); }
		@Override public final boolean isFieldActive(String name) { return true; }
		@Override public final boolean setField(Object object, String name, Object value) throws Exception {
			KeyFrame kf = (KeyFrame) object;
			switch (name) {
			// Each time inserts a key holding a fresh Percent at position i; values are filled in
			// afterwards by the "values" field.
			case "times": {
				float[] times = (float[]) value;
				for (int i = 0; i < times.length; ++i) {
					kf.insertOrdered(times[i], new Percent(), i);
				}
			} return true;
			case "values": {
				float[] values = (float[]) value;
				// Values apply only when their count equals the current key count, which holds
				// because serialize writes "times" (ordinal 0) before "values". For example, times
				// [0, 1] then values [0.2, 0.8] sets both keys, while three values would be
				// ignored.
				if (kf.size() != values.length) return true;
				for (int i = 0; i < values.length; ++i) {
					kf.setValueAt(i, new Percent(values[i]));
				}
			} return true;
			default: return false;
			}
		}
		@Override public final Object getField(Object object, String name) {
			KeyFrame kf = (KeyFrame) object;
			switch (name) {
			case "times": {
				int size = kf.size();
				float[] times = new float[size];
				for (int i = 0; i < size; ++i) {
					times[i] = kf.getTimeAt(i);
				}
				return times;
			}
			case "values": {
				int size = kf.size();
				float[] values = new float[size];
				for (int i = 0; i < size; ++i) {
					// Assumes every stored value is a Percent, matching what setField inserts.
					values[i] = ((Percent) kf.getValueAt(i)).get();
				}
				return values;
			}
			default: return null;
			}
		}
		@Override public final Map<Object, String> getAttributes(Object object) { return null; }
		/**
		 * Attributes are ignored because KeyFrameSerializer.getAttributes writes none; keys are
		 * added later through setField.
		 */
		@Override public final KeyFrame alloc(Map attributes, IFieldAccess access, String tagName) throws Exception {
			return new KeyFrame<>();
		}
	}

	public final Context createContext() { return new Context(); }

    /**
     * Per-operation state: a stack of parsed objects and a parallel stack of accesses for their
     * children, plus serializers and class mappers local to this operation. Only createContext can
     * construct it.
     */
    public static class Context {
        private final com.ixledex.util.Array<Object> objects = new com.ixledex.util.Array<>();
        private final com.ixledex.util.Array<IFieldAccess> fieldAccesses = new com.ixledex.util.Array<>();
        private final HashMap<Class<?>, ISerializer<?>> serializers = new HashMap<>();
        private final HashSet<Function<String, Class<?>>> classMappers = new HashSet<>();

        private Context() {}

        public void pushObject(final Object obj) { objects.push(obj); }
        public void pushField(final IFieldAccess fieldAccess) { fieldAccesses.push(fieldAccess); }
        public Object peekObject() { return objects.peek(); }
        public void pop() {
            // Both stacks must stay in step; each parsed tag pushes exactly one entry onto each,
            // so a mismatch means a push was missed.
            if (objects.size() != fieldAccesses.size()) throw new IllegalStateException();
            objects.pop();
            fieldAccesses.pop();
        }

        public void registerSerializable(ISerializer<?> serializable) { serializers.put(serializable.getSerializeClass(), serializable); }
        public void registerClassMapper(Function<String, Class<?>> mapper) { classMappers.add(mapper); }
    }

    public interface IFieldAccess {
        Object getField(String name);
        void setField(String name, Object value);
    }

    /**
     * Routes child reads and writes into a container by kind: 0 array, 1 list, 2 map, 3
     * ISerializer-backed object. For maps, extra is the enum key class or null for string keys;
     * for kind 3, it is the serializer.
     */
    static final class ContainerFieldAccess implements IFieldAccess {
        private final Object target;
        private final Object extra;
        private final int kind;

        @Override public final Object getField(String fieldName) {
            if (fieldName == null) throw new IllegalArgumentException();
            switch (kind) {
            case 0: // Array
                // Field names of arrays and lists are decimal indices as written by write().
                return Array.get(target, ParserUtils.parseInt(fieldName));
            case 1: // List
                return ((List<?>) target).get(ParserUtils.parseInt(fieldName));
            case 2: { // Map
            	Object key = fieldName;
            	Class<?> enumClass = (Class<?>) extra;
            	// Enum-keyed maps convert the field name to a constant so lookups match the keys
            	// stored by setField.
            	if (enumClass != null) key = Enum.valueOf(enumClass.asSubclass(Enum.class), fieldName);
            	return ((Map<?, ?>) target).get(key);
            }
            case 3: { // ISerializer
                @SuppressWarnings("unchecked")
				ISerializer<Object> serializable = (ISerializer<Object>) extra;
                return serializable.getField(target, fieldName);
            }
            }
            return null;
        }

        @Override public final void setField(String fieldName, Object fieldValue) {
        	switch (kind) {
            case 0: // Array
                Array.set(target, ParserUtils.parseInt(fieldName), fieldValue);
                break;
            case 1: { // List
            	@SuppressWarnings("unchecked")
                final List<Object> list = (List<Object>) target;
                final int index = ParserUtils.parseInt(fieldName);
                while (list.size() <= index) list.add(null);
                list.set(index, fieldValue);
            } break;
            case 2: { // Map
            	@SuppressWarnings("unchecked")
                final Map<Object, Object> map = (Map<Object, Object>) target;
            	Object key = fieldName;
            	Class<?> enumClass = (Class<?>) extra;
            	if (enumClass != null) key = Enum.valueOf(enumClass.asSubclass(Enum.class), fieldName);
            	map.put(key, fieldValue);
            } break;
            case 3: { // ISerializer
                @SuppressWarnings("unchecked")
				ISerializer<Object> serializable = (ISerializer<Object>) extra;
	            try {
	            	serializable.setField(target, fieldName, fieldValue);
	            } catch (Exception e) {
	            	// Serializer failures never propagate; only those whose cause is
	            	// UnsupportedOperationException are left unlogged.
	            	if (!(e.getCause() instanceof UnsupportedOperationException)) {
	            		Log.printStack(e);
	            	}
	            }
            } break;
            }
        }

        public ContainerFieldAccess(Object target, Object extra, int kind) {
        	this.target = target;
        	this.extra = extra;
        	this.kind = kind;
        }
    }

	/**
	 * Read by both write and parse paths to decide the bean fallback.
	 */
	public boolean isAllowDefaultSerializer() { return allowDefaultSerializer; }
	public void setAllowDefaultSerializer(boolean allowDefaultSerializer) { this.allowDefaultSerializer = allowDefaultSerializer; }
	/**
	 * The map is kept, not copied, so later changes to it affect parsing.
	 */
	public void setFieldNameMap(HashMap<String, String> fieldNameMap) { this.fieldNameMap = fieldNameMap; }
}
