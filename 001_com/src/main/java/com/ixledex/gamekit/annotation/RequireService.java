package com.ixledex.gamekit.annotation;

import com.ixledex.gamekit.IService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the services a script component may get with getService.
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface RequireService
{
	public Class<? extends IService>[] value();
}
