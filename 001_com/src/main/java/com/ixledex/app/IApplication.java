/*
 * Contract for a window hosting a scene target: init it with settings, run it to show it, adjust
 * title, size, location and fullscreen, then destroy or exit.
 */
package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.ISceneTarget;

public interface IApplication extends Runnable
{
	void init(ISceneTarget sceneTarget, ApplicationSettings settings);
	
	ISceneTarget getSceneTarget();
	
	void setTitle(String title);
	
	void setAppSize(Size size);
	
	Size getAppSize();
	
	void setAppLocation(Point point);
	
	Point getAppLocation();
	
	void setFullscreenMode(FullscreenMode settings);
	
	FullscreenMode getFullscreenMode();
	
	void destroy();
	
	void exit();
}
