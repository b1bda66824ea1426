package com.ixledex.serialize.api;

import java.util.Map;

/**
 * Describes how the {@link Serializer} creates an object of a class and reads and writes its
 * named fields.
 */
public interface ISerializer<T> {
	Class<T> getSerializeClass();

	/** The type name written in the type attribute. */
	String getSerializeType();

	/** Creates an object from the tag attributes. */
	T alloc(Map<String, String> attributes, Serializer.IFieldAccess access, String tagName) throws Exception;

	/** The attributes to write in the object tag, or null. */
	@SuppressWarnings("rawtypes")
	Map getAttributes(T object);

	int getNumFields();

	Class<?> getFieldType(int index);

	String getFieldName(int index);

	Object getField(T object, String name);

	/** Whether the value is the default value of the field, which is not written. */
	boolean isDefaultValue(String name, Object value);

	boolean setField(T object, String name, Object value) throws Exception;

	/** An inactive field is left out of the indexed fields. */
	void setFieldActive(String name, boolean active);

	boolean isFieldActive(String name);
}
