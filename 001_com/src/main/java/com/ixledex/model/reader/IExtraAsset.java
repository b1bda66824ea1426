package com.ixledex.model.reader;

import com.ixledex.light.Light;
import com.ixledex.math.Transform;
import com.ixledex.spline.Spline;

/** Receives the assets a model file holds beside its meshes. */
public interface IExtraAsset {

	void onReadCamera(String name, Transform transform);

	void onReadLight(String name, Light light);

	void onReadSpline(String name, Spline spline);
}
