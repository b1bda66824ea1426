/*
 * Assigns each scene object the clipping planes its bounds cross, and culls objects that lie
 * wholly outside any plane. setClippingPlanes stores the shared plane list, and the clip overloads
 * test objects against it. clip(ICullable) does the work and returns the crossing planes. The
 * ModelInstance overloads write that result into the instance's render options, and reset clears
 * them again.
 */
package com.ixledex.scene.clipping;

import com.ixledex.math.Plane;
import com.ixledex.model.ModelInstance;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Collections;
import java.util.List;

public class ClippingManager{

	//==============================================================================================

	private final Array<Plane> clipPlanes = new Array<>();


	public void setClippingPlanes(List<Plane> clipPlanes){

		// The old planes are dropped first, so passing null leaves no planes and every later clip
		// returns an empty list.
		this.clipPlanes.clear();
		if(clipPlanes != null){
			this.clipPlanes.addAll(clipPlanes);
		}
	}

	//----------------------------------------------------------------------------------------------

	public final void clip(List<ModelInstance> toClip){

		for(int i = 0; i < toClip.size(); i++){
			clip(toClip.get(i));
		}
	}

	public final void clip(ModelInstance... toClip){

		for(ModelInstance instance : toClip){
			clip(instance);
		}
	}

	public final void clip(ModelInstance instance){

		List<Plane> planes = clip((ICullable) instance);

		instance.renderOptions.setClipPlanes(planes);
	}

	public final List<Plane> clip(ICullable cullable){

		// Objects that are hidden or already culled skip the plane tests entirely; nothing here
		// clears the culled flag.
		if(!cullable.isVisible() || cullable.isCulled()){
			return Collections.emptyList();
		}

		Array<Plane> intersectedPlanes = null;

		if(!clipPlanes.isEmpty()){
			// The axis-aligned box is built once per object and reused for every plane.
			final IVolume boundingBox = Volumes.asBox(cullable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT)));

			for(int i = 0; i < clipPlanes.size(); i++){
				final Plane curClipPlane = clipPlanes.get(i);

				IntersectTest test = boundingBox.intersectTest(curClipPlane);
				if(test == IntersectTest.Intersect){
					if(intersectedPlanes == null){
						// The capacity is the number of planes left from i onward; with 5 planes
						// and the first hit at i=2, it is 3.
						intersectedPlanes = new Array<>(clipPlanes.size() - i);
					}

					intersectedPlanes.add(curClipPlane);

				}else if(test == IntersectTest.Outside){
					/* The object lies fully outside this plane: it is culled
					 * and no clip planes are returned for it.
					 */
					intersectedPlanes = null;
					// The break leaves the remaining planes untested, and the list gathered so far
					// is discarded.
					cullable.setCulled(true);
					break;
				}
			}
		}

		// Planes the box lies fully inside are never collected.
		return (intersectedPlanes == null ? Collections.emptyList() : intersectedPlanes);
	}

	//----------------------------------------------------------------------------------------------

	public final void reset(List<ModelInstance> toReset){

		for(int i = 0; i < toReset.size(); i++){
			reset(toReset.get(i));
		}
	}

	public final void reset(ModelInstance... toReset){

		for(ModelInstance instance : toReset){
			reset(instance);
		}
	}

	public final void reset(ModelInstance instance){

		instance.renderOptions.setClipPlanes(Collections.emptyList());
	}
}
