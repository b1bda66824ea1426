package com.ixledex.renderer;

/**
 * Draws one kind of target in the current pass.
 */
public interface IRenderer<R>
{
	void render(R target);
}
