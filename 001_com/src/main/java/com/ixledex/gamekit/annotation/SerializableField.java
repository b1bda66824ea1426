/*
 * Runtime-visible field marker that gives a component field a display label in value and an
 * optional description in desc, which defaults to empty.
 */
package com.ixledex.gamekit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate a serializable field of a component.
 *
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface SerializableField
{
	public String value();
	public String desc() default "";
}
