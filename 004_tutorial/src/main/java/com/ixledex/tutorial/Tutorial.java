/*
 * Runtime type annotation holding the title each tutorial shows in the selector's numbered list.
 */
package com.ixledex.tutorial;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tutorial {
	String value();
}
