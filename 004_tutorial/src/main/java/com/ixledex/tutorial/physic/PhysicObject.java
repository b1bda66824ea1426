/*
 * Adds debug drawing of the object's collision objects to the game object lifecycle.
 */
package com.ixledex.tutorial.physic;

import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.renderer.Renderer;

interface PhysicObject extends GameObject
{
	void renderDebug(Renderer renderer,Lights lights,PhysicRenderer physicRenderer);
}
