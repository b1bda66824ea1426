/*
 * Gives indexed access to the JavaBean properties of a class through IExtractor, keeping only
 * properties that have a getter, a setter and a type, in the order the Introspector reports them.
 * The constructor records the values of a fresh no-argument instance as defaults, and
 * isDefaultFieldValue compares against them. serializerOf wraps the extractor in an
 * ExtractorSerializer and turns an introspection failure into an IllegalArgumentException.
 */
package com.ixledex.serialize.api;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

/**
 * Extracts the JavaBean properties of a class: those having both a getter and a setter.
 */
public final class BeanExtractor<T> implements IExtractor<T> {
	private final Class<T> type;
	private final PropertyDescriptor[] properties;
	/** The property values of a new object, null when the class cannot be created. */
	private final Object[] defaults;

	public BeanExtractor(Class<T> type) throws IntrospectionException {
		this.type = type;
		PropertyDescriptor[] all = Introspector.getBeanInfo(type).getPropertyDescriptors();
		// Kept descriptors are packed to the front of the same array, and n counts them. For
		// example, the read-only "class" property has no setter, so it is skipped.
		int n = 0;
		for (PropertyDescriptor p : all)
			if (p.getReadMethod() != null && p.getWriteMethod() != null && p.getPropertyType() != null)
				all[n++] = p;
		properties = Arrays.copyOf(all, n);
		Object[] values = null;
		try {
			// Needs a public no-argument constructor. If that constructor is missing or fails, or
			// if a getter throws (which getFieldValue wraps as IllegalStateException), defaults
			// stays null.
			T object = type.getConstructor().newInstance();
			values = new Object[n];
			for (int i = 0; i < n; i++)
				values[i] = getFieldValue(object, i);
		} catch (ReflectiveOperationException | RuntimeException e) {
			values = null;
		}
		defaults = values;
	}

	/** A serializer of the bean properties of the class. */
	public static <T> ISerializer<T> serializerOf(Class<T> type) {
		try {
			return new ExtractorSerializer<T>(new BeanExtractor<T>(type));
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
	}

	@Override
	public final Class<T> getType() {
		return type;
	}

	@Override
	public final int getNumFields() {
		return properties.length;
	}

	@Override
	public final String getFieldName(int index) {
		return properties[index].getName();
	}

	@Override
	public final Class<?> getFieldType(int index) {
		return properties[index].getPropertyType();
	}

	@Override
	public final int getFieldIndex(String name) {
		for (int i = 0; i < properties.length; i++)
			if (properties[i].getName().equals(name))
				return i;
		return -1;
	}

	@Override
	public final Object getFieldValue(T object, int index) {
		Method getter = properties[index].getReadMethod();
		try {
			return getter.invoke(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getter.toString(), e);
		}
	}

	@Override
	public final boolean setFieldValue(T object, int index, Object value) throws Exception {
		Class<?> fieldType = properties[index].getPropertyType();
		// A null cannot be passed to a primitive setter, so the call is refused rather than
		// attempted.
		if (value == null && fieldType.isPrimitive()) return false;
		properties[index].getWriteMethod().invoke(object, value);
		return true;
	}

	@Override
	public final boolean isDefaultFieldValue(int index, Object value) {
		// With no defaults, no value counts as default; deepEquals compares array values by
		// content.
		return defaults != null && Objects.deepEquals(defaults[index], value);
	}
}
