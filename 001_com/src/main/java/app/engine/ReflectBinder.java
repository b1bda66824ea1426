/*
 * Applies values to objects by reflection: it sets properties through setters or same-named
 * fields, invokes named methods, loads classes by name and constructs instances from a single
 * argument. Lookups go through four caches: classes by name, public methods by class, and
 * parameter types by method and by constructor. Text values are converted to the target parameter
 * or field type by WidgetTagParser.parseValue before use. Failures are logged; the property
 * setters and invokeMethod return false, while loadClass and createInstance rethrow them as
 * RuntimeException. Only getCachedMethods is synchronized; the other caches are plain HashMaps
 * updated without locks.
 */
package app.engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.util.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ReflectBinder {
	/**
	 * Keyed by the path exactly as passed in. A failed lookup throws before the put, so failures
	 * are never cached.
	 */
	private final HashMap<String, Class<?>>	classCache = new HashMap<String, Class<?>>();
	private final HashMap<Class<?>, Method[]>	methodCache = new HashMap<Class<?>, Method[]>();
	private final HashMap<Method, Class<?>[]>	paramTypeCache = new HashMap<Method, Class<?>[]>();
	private final HashMap<Constructor<?>, Class<?>[]>	constructorParamCache = new HashMap<Constructor<?>, Class<?>[]>();

	public ReflectBinder() {
	}

	private synchronized Method[] getCachedMethods(Class<?> cls) {
		Method[] result = methodCache.get(cls);
		if (result == null) {
			// getMethods returns only public methods, inherited ones included, in no specified
			// order; that order decides which overload the search loops below pick first.
			result = cls.getMethods();
			methodCache.put(cls, result);
		}
		return result;
	}

	private Class<?>[] getCachedParameterTypes(Method method) {
		Class<?>[] result = paramTypeCache.get(method);
		if (result == null) {
			result = method.getParameterTypes();
			paramTypeCache.put(method, result);
		}
		return result;
	}

	private Class<?>[] getCachedConstructorParameterTypes(Constructor<?> c) {
		Class<?>[] result = constructorParamCache.get(c);
		if (result == null) {
			result = c.getParameterTypes();
			constructorParamCache.put(c, result);
		}
		return result;
	}

	/**
	 * Picks the first public setter for propertyName that has one parameter accepting the value's
	 * runtime class, a primitive parameter taking its boxed value. If none matches, setterMethod
	 * stays null, the invoke throws, and the field of the same name is tried instead. Returns false
	 * only when both routes fail, after logging both errors.
	 */
	public final boolean setProperty(Object object, String propertyName, Object value) {
		try {
			String setterMethodName = Reflection.setterOfMethodName(propertyName);
			Method setterMethod = null;
			for (Method testSetter : getCachedMethods(object.getClass())) {
				if (testSetter.getName().equals(setterMethodName)) {
					Class<?>[] parameters = getCachedParameterTypes(testSetter);
					if (parameters.length == 1) {
						// A null value accepts the first one-parameter setter found, whatever its
						// parameter type.
						if (value == null || Reflection.wrap(parameters[0]).isAssignableFrom(value.getClass())) {
							setterMethod = testSetter;
							break;
						}
					}
				}
			}

			Reflection.invoke(object, setterMethod, value);
			return true;
		} catch (Throwable t1) {
			try {
				Field field = Reflection.getField(object.getClass(), propertyName);
				Reflection.setFieldValue(object, field, value);
				return true;
			} catch (Throwable t2) {
				Log.printStack(t1);
				Log.printStack(t2);
				return false;
			}
		}
	}

	/**
	 * A null value asks for a zero-argument setter; otherwise the first one-parameter match is
	 * used and the text is converted to that parameter's type. The field fallback converts the
	 * text to the field's type instead.
	 */
	protected final boolean setPropertyFromText(Object object, String propertyName, String value, UI ui) {
		try {
			boolean noArg = value == null;
			String setterMethodName = Reflection.setterOfMethodName(propertyName);
			Method setterMethod = null;
			Method backupMethod = null;
			for (Method testSetter : getCachedMethods(object.getClass())) {
				if (testSetter.getName().equals(setterMethodName)) {
					// A match here depends only on parameter count, not type, so the first
					// overload with the right count wins.
					if (matchesArgCount(testSetter, noArg)) {
						setterMethod = testSetter;
						break;
					}
				} else if (backupMethod == null && testSetter.getName().contentEquals(propertyName)) {
					if (matchesArgCount(testSetter, noArg)) {
						backupMethod = testSetter;
					}
				}
			}

			// If neither was found, setterMethod stays null, the following call throws, and
			// control moves to the field fallback.
			if (setterMethod == null) {
				setterMethod = backupMethod;
			}

			if (noArg) {
				Reflection.invoke(object, setterMethod);
				return true;
			}

			Class<?>[] parameters = getCachedParameterTypes(setterMethod);
			Object convertedValue = WidgetTagParser.parseValue(value, parameters[0], ui, propertyName);
			Reflection.invoke(object, setterMethod, convertedValue);
			return true;
		} catch (Throwable t1) {
			try {
				Field field = Reflection.getField(object.getClass(), propertyName);
				Object parsedValue = WidgetTagParser.parseValue(value, field.getType(), ui, propertyName);
				Reflection.setFieldValue(object, field, parsedValue);
				return true;
			} catch (Throwable t2) {
				Log.printStack(t1);
				Log.printStack(t2);
				return false;
			}
		}
	}

	private boolean matchesArgCount(Method testSetter, boolean noArg) {
		Class<?>[] parameters = getCachedParameterTypes(testSetter);
		// Since && binds tighter than ||, this holds for one parameter when a value is given, or
		// for zero parameters when none is.
		if (parameters.length == 1 && !noArg || parameters.length == 0 && noArg) {
			return true;
		}
		return false;
	}

	/**
	 * A null value always selects a zero-argument overload, so null can never be passed as an
	 * argument here. A non-null value needs a one-parameter overload assignable from its class, or
	 * the primitive of its boxed class.
	 */
	public final boolean invokeMethod(Object object, String methodName, Object value) {
		try {
			boolean noArg = value == null;
			Method setterMethod = null;
			for (Method testSetter : getCachedMethods(object.getClass())) {
				if (testSetter.getName().equals(methodName)) {
					Class<?>[] parameters = getCachedParameterTypes(testSetter);
					if (!noArg && parameters.length == 1 && Reflection.wrap(parameters[0]).isAssignableFrom(value.getClass())) {
						setterMethod = testSetter;
						break;
					} else if (noArg && parameters.length == 0) {
						setterMethod = testSetter;
						break;
					}
				}
			}

			// A missing match leaves setterMethod null; the resulting exception is logged and the
			// method returns false.
			if (noArg) {
				Reflection.invoke(object, setterMethod);
			} else {
				Reflection.invoke(object, setterMethod, value);
			}
			return true;
		} catch (Throwable t) {
			Log.printStack(t);
			return false;
		}

	}

	@SuppressWarnings("rawtypes")
	public final Class loadClass(String path) {
		try {
			Class<?> c = classCache.get(path);
			if (c != null) {
				return c;
			}
			c = ParserUtils.forName(path);
			classCache.put(path, c);
			return c;
		} catch (Throwable t) {
			Log.printStack(t);
			throw new RuntimeException(t);
		}
	}

	public final Object createInstance(Class<?> cls, UI ui, String firstArg) {
		try {
			boolean noArg = firstArg == null;
			// A null argument uses the class's no-argument constructor, and nothing is converted.
			if (noArg) {
				return Reflection.newInstance(cls);
			}

			Object object;
			Constructor<?>[] constructors = Reflection.getConstructors(cls);

			Constructor<?> c = null;
			boolean hasUi = false;

			// The first one-parameter constructor is preferred, whatever its type. Failing that, a
			// two-parameter constructor is used whose first parameter accepts a UI, meaning UI
			// itself or a supertype of it. If neither exists, c is null and the call below throws.
			for (Constructor<?> testC : constructors) {
				Class<?>[] parameters = getCachedConstructorParameterTypes(testC);
				if (parameters.length == 1) {
					c = testC;
					break;
				}
			}

			if (c == null) {
				for (Constructor<?> testC : constructors) {
					Class<?>[] parameters = getCachedConstructorParameterTypes(testC);
					if (parameters.length == 2 && parameters[0].isAssignableFrom(UI.class)) {
						c = testC;
						hasUi = true;
						break;
					}
				}
			}

			Class<?>[] parameters = getCachedConstructorParameterTypes(c);
			// The text is converted to the type of the non-UI parameter, with no property name
			// passed to the parser.
			Object cvtFirstArg = WidgetTagParser.parseValue(firstArg, parameters[hasUi ? 1 : 0], ui, null);

			if (hasUi)
				object = Reflection.newInstance(c, ui, cvtFirstArg);
			else
				object = Reflection.newInstance(c, cvtFirstArg);

			return object;
		} catch (Throwable t) {
			Log.printStack(t);
			throw new RuntimeException(t);
		}
	}
}
