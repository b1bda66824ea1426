package com.ixledex.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers over java.lang.reflect. Members found in the class hierarchy are made accessible.
 */
public final class Reflection
{
	private Reflection()
	{}

	/** "name" gives "setName". */
	public static String setterOfMethodName(final String propertyName)
	{
		if(propertyName.isEmpty())
		{return "set";}
		return "set"+Character.toUpperCase(propertyName.charAt(0))+propertyName.substring(1);
	}

	/** The fields declared by the class and all its superclasses. */
	public static Array<Field> getAllFields(Class<?> cls)
	{
		final Array<Field> fields = new Array<Field>();
		for(; cls != null; cls = cls.getSuperclass())
		{
			for(final Field field : cls.getDeclaredFields())
			{fields.add(field);}
		}
		return fields;
	}

	/** The field named name in the class or its superclasses. */
	public static Field getField(Class<?> cls, final String name) throws NoSuchFieldException
	{
		for(Class<?> c = cls; c != null; c = c.getSuperclass())
		{
			try
			{
				final Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch(final NoSuchFieldException e)
			{}
		}
		throw new NoSuchFieldException(cls.getName()+"."+name);
	}

	public static void setFieldValue(final Object object, final Field field, final Object value) throws IllegalArgumentException, IllegalAccessException
	{
		field.setAccessible(true);
		field.set(object, value);
	}

	/** The method with exactly these parameter types in the class or its superclasses. */
	public static Method getMethod(final Class<?> cls, final String name, final Class<?>... parameterTypes) throws NoSuchMethodException
	{
		for(Class<?> c = cls; c != null; c = c.getSuperclass())
		{
			try
			{
				final Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			}
			catch(final NoSuchMethodException e)
			{}
		}
		return cls.getMethod(name, parameterTypes);
	}

	/** The methods of the class and its superclasses that carry the annotation. */
	public static Array<Method> findMethodWithAnnotation(Class<?> cls, final Class<? extends Annotation> annotation)
	{
		final Array<Method> methods = new Array<Method>();
		for(; cls != null; cls = cls.getSuperclass())
		{
			for(final Method method : cls.getDeclaredMethods())
			{
				if(method.isAnnotationPresent(annotation))
				{
					method.setAccessible(true);
					methods.add(method);
				}
			}
		}
		return methods;
	}

	public static Object invoke(final Object object, final Method method, final Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{return method.invoke(object, args);}

	public static Constructor<?>[] getConstructors(final Class<?> cls)
	{return cls.getConstructors();}

	/**
	 * The first constructor, of any access, whose parameters accept arguments of the given types,
	 * or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Constructor<T> getConstructor(final Class<T> cls, final Class<?>... argTypes)
	{
		next:
		for(final Constructor<?> constructor : cls.getDeclaredConstructors())
		{
			final Class<?>[] parameters = constructor.getParameterTypes();
			if(parameters.length != argTypes.length)
			{continue;}
			for(int i = 0; i < parameters.length; i++)
			{
				if(!wrap(parameters[i]).isAssignableFrom(wrap(argTypes[i])))
				{continue next;}
			}
			return (Constructor<T>) constructor;
		}
		return null;
	}

	/** The wrapper class of a primitive type, else the class itself. */
	public static Class<?> wrap(final Class<?> cls)
	{
		if(!cls.isPrimitive())
		{return cls;}
		if(cls == int.class) return Integer.class;
		if(cls == float.class) return Float.class;
		if(cls == boolean.class) return Boolean.class;
		if(cls == long.class) return Long.class;
		if(cls == double.class) return Double.class;
		if(cls == short.class) return Short.class;
		if(cls == byte.class) return Byte.class;
		if(cls == char.class) return Character.class;
		return Void.class;
	}

	public static <T> T newInstance(final Constructor<T> constructor, final Object... args) throws InstantiationException, IllegalAccessException, InvocationTargetException
	{
		constructor.setAccessible(true);
		return constructor.newInstance(args);
	}

	public static <T> T newInstance(final Class<T> cls) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{return newInstance(cls.getDeclaredConstructor());}
}
