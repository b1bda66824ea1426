package com.ixledex.gamekit;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.util.Reflection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Objects;

public final class MessageReceiver {

	static final class CacheKey {
		
		private final Class<?> receiverClass;
		private final String methodName;
		
		public CacheKey(Class<?> receiverClass, String methodName) {
			this.receiverClass = receiverClass;
			this.methodName = methodName;
		}
		
		@Override
		public final boolean equals(Object obj) {
			// Method cache is keyed by receiver class plus method name, not by component instance.
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			CacheKey other = (CacheKey) obj;
			// Classes are compared by identity, which matches equality for the same loaded class.
			if (other.receiverClass != receiverClass) {
				return false;
			}
			if (!Objects.equals(other.methodName, methodName)) {
				return false;
			}
			return true;
		}
		
		@Override
		public final int hashCode() {
			// Widened to long, so the additions cannot overflow before the high half is folded
			// into the int result.
			long result = 1 + (31 + receiverClass.hashCode());
			result = result + (31 * result + Objects.hashCode(methodName));
			return (int)(result ^ (result >> 32));
		}

	}

	/**
	 * Shared by all receivers. Failed lookups are not stored, so they are tried again on every
	 * send.
	 */
	private static final HashMap<CacheKey, Method> methodCache = new HashMap<>();
	private final IComponent component;
	private final String methodName;

	private static final Method findMethod(IComponent component, String methodName) {
		Class<?> componentClass = component.getClass();
		Method method = methodCache.get(new CacheKey(componentClass, methodName));
		if (method == null) {
			try {
				method = Reflection.getMethod(componentClass, methodName);
				methodCache.put(new CacheKey(componentClass, methodName), method);
			} catch (Throwable fault) {
				// Resolution failures are reported against the component's owner object.
				component.getGameObject().log(fault);
			}
		}
		// Null after a logged failure, and onMessageSend then does nothing.
		return method;
	}
	
	public MessageReceiver(GameObject object, Class<? extends IComponent> componentClass, String methodName) {
		this(object.getComponent(componentClass), methodName);
	}
	
	public MessageReceiver(IComponent component, String methodName) {
		this.component = component;
		this.methodName = methodName;
	}

	/**
	 * Invokes the named method on the component; failures are logged through its GameObject.
	 */
	protected final void onMessageSend() {
		Method method;
		if ((method = findMethod(component, methodName)) != null) {
			try {
				Reflection.invoke(component, method);
			} catch (Throwable fault) {
				// Invocation failures are forwarded through the same GameObject logging path as other component errors.
				component.getGameObject().log(fault);
			}
		}
	}
	
}
