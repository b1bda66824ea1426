/*
 * Reports which OpenGL Java bindings are present by probing the classpath for one known class of
 * each.
 */
package com.ixledex.opengl;

import com.ixledex.util.Array;

public enum GLApiName {
	LWJGL3, JOGAMP, ANDROID, @Deprecated LWJGL;
	
	public static Array<GLApiName> getApiAvailables(){
		final Array<GLApiName> apis = new Array<GLApiName>();
		
		try{
			// Each probe is independent and any Throwable is swallowed, so a missing library only
			// leaves its constant out. Results come back in the order LWJGL3, LWJGL, JOGAMP,
			// ANDROID.
			Class.forName("org.lwjgl.opengl.GL");
			apis.add(LWJGL3);
		} catch (final Throwable t) {
		}
		
		try{
			Class.forName("org.lwjgl.opengl.Display");
			apis.add(LWJGL);
		} catch (final Throwable t) {
		}
		
		try{
			Class.forName("com.jogamp.opengl.GL2");
			apis.add(JOGAMP);
		} catch (final Throwable t) {
		}
		
		try{
			Class.forName("android.opengl.GLES10");
			apis.add(ANDROID);
		} catch (final Throwable t) {
		}
		
		return apis;
	}
	
	public static boolean isSupported (final GLApiName name) {
		// Runs all four probes again on every call.
		return getApiAvailables().contains(name);
	}
}
