package com.ixledex.serialize.api;

/**
 * Indexed access to the fields of the objects of a class.
 */
public interface IExtractor<T> {
	Class<T> getType();

	int getNumFields();

	String getFieldName(int index);

	Class<?> getFieldType(int index);

	/** @return the index of the named field, -1 if none */
	int getFieldIndex(String name);

	Object getFieldValue(T object, int index);

	/** @return false if the field cannot be set */
	boolean setFieldValue(T object, int index, Object value) throws Exception;

	/** Whether the value equals the field value of a new object. */
	boolean isDefaultFieldValue(int index, Object value);
}
