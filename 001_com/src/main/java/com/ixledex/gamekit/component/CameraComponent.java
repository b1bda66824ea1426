/*
 * Camera settings component. On init it writes its vertical field of view, in degrees, into the
 * perspective projection of the game's scene view. The other lifecycle hooks do nothing.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;

public final class CameraComponent implements IComponent
{

	@SerializableField(value = "Fov", desc = "Field of view in degrees")
	public float fovY = 45f;
	
	@SerializableField(value = "UI Layer", desc = "UI layer on top of the scene graph")
	public UiComponent uiLayer;

	/**
	 *  Owner gameObject
	 */
	private GameObject gameObject;
	
	@Override
	public final void init(GameObject gameObject)
	{
		this.gameObject = gameObject;
		// fovY is applied only here, once at init, so changing the field afterwards does not reach
		// the projection.
		getGameObject().getGameScreen().getGame().getSceneView().getView().projection.getPerspective().setFovY(fovY);
	}

	@Override
	public final GameObject getGameObject()
	{
		return gameObject;
	}

	@Override
	public final void start()
	{
		//do nothing
	}

	@Override
	public final void onActivate()
	{
		//do nothing
	}

	@Override
	public final void onDeactivate()
	{
		//do nothing
	}

	@Override
	public final void onDestroy()
	{
		//do nothing
	}

}
