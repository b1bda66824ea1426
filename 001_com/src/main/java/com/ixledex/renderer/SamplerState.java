/*
 * Keeps texture bindings in a map keyed by sampler name, with single-name updates, merges from
 * another state and removal of one name, all names or the names another state holds.
 */
package com.ixledex.renderer;

import com.ixledex.texture.TextureID;

import java.util.HashMap;

public final class SamplerState
{
	public final HashMap<String, TextureID> bindings = new HashMap<>();

	/**
	 * Replaces the whole map with another state's entries; the TextureID objects themselves are
	 * shared.
	 */
	protected final void set( final SamplerState state )
	{
		this.bindings.clear();
		this.bindings.putAll( state.bindings );
	}

	public final void bindSampler( final String name, final TextureID texId )
	{
		this.bindings.put( name, texId );
	}

	public final void bindSamplers( final SamplerState other )
	{
		this.bindings.putAll( other.bindings );
	}

	public final void unbindSampler( final String name )
	{
		this.bindings.remove( name );
	}

	public final void unbindSamplers()
	{
		this.bindings.clear();
	}

	/**
	 * Removes by name only, whatever texture the other state binds to it; an empty other state
	 * returns at once.
	 */
	public final void unbindSamplers( final SamplerState other )
	{
		if( other.bindings.isEmpty() )
		{
			return;
		}

		for( final String s : other.bindings.keySet() )
		{
			this.bindings.remove( s );
		}
	}

}
