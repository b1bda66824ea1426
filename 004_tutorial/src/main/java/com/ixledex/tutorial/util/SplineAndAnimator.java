/*
 * Builds a closed four-point spline around the origin, runs an animator along it, draws the curve,
 * and lets key input restart the run, switch the curve type and change its weight or its play
 * speed. createSplineAnimation runs once, as the field initializer, so each object starts with its
 * own active, looping animator at time zero. processInput fetches the timeline, node, track and
 * spline from that animator on each call and changes them in place. render only draws the spline,
 * and the getters report the values that input changes.
 */
package com.ixledex.tutorial.util;

import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SplineRenderer;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.spline.SplineAnimator;

public class SplineAndAnimator {

  /**
   * Set before the constructor body runs and never reassigned in this class, so every input change
   * builds on the same spline and track.
   */
  private SplineAnimator splineAnimator = createSplineAnimation();
  
  private final SplineRenderer splineRenderer = new SplineRenderer();
  
  public void render(IGLApi glApi) {
    // The flags are set again on every call, before the draw.
    splineRenderer.setRenderPosition(true);
    splineRenderer.setRenderTangent(true);
    splineRenderer.setRenderOrientation(true);
    
    Renderer renderer = Renderer.get();
    // start and end bracket the draw: the shared renderer from Renderer.get() is started with this
    // GL api before splineRenderer draws through it.
    renderer.start(glApi);
    {
      splineRenderer.render(renderer, splineAnimator.getSpline(), null);
    }
    renderer.end();
  }
  
  public void processInput(IGLApi glApi, IInput input) {
    Timeline timeline = splineAnimator.getTimeline();
    AnimNode node = splineAnimator.getNode();
    AnimationTrack track = splineAnimator.getTrack();
    Spline spline = splineAnimator.getSpline();

    // R: restart the animation
    if (input.isKeyClicked(82) > 0) {
      // Time is reset and the animator reactivated together, so the restart does not depend on
      // whether the animator is still active.
      timeline.setTime(0.0);
      splineAnimator.setActive(true);
    }
    // I: cycle through the spline types
    if (input.isKeyClicked(73) > 0) {
      Spline.SplineType[] types = Spline.SplineType.values();
      // Wraps to the first type after the last: with N types, ordinal N-1 gives (N-1+1) % N = 0.
      spline.setType( types[(spline.getType().ordinal() + 1) % types.length] );
    }
    // Weight and speed share the same 0.25 step. With the weight starting at 25, four calls with
    // the keys down give 26. No lower or upper bound is applied.
    float incr = 0.25f;
    // Ctrl + numpad +/-: change the spline weight
    if (input.isKeyPressed(17) > 0) {
      // If + and - are both down, the two changes cancel within one call.
      if (input.isKeyPressed(107) > 0) {
        spline.setWeight(spline.getWeight() + incr);
      }
      if (input.isKeyPressed(109) > 0) {
        spline.setWeight(spline.getWeight() - incr);
      }
    }
    // Shift + numpad +/-: change the animation speed
    if (input.isKeyPressed(16) > 0) {
      if (input.isKeyPressed(107) > 0) {
        // The new speed is read from the node's current speed but written to the track, so it
        // builds on what is playing now: 1.0 becomes 1.25.
        float speed = node.getCurrentSpeed() + incr;
        track.setSpeed(speed);
      }
      if (input.isKeyPressed(109) > 0) {
        float speed = node.getCurrentSpeed() - incr;
        track.setSpeed(speed);
      }
    }
    
  }
  
  public SplineAnimator getSplineAnimator()
  {
    return splineAnimator;
  }
    
  public String getSplineType() {
    return splineAnimator.getSpline().getType().name();
  }

  public float getSplineWeight() {
    return splineAnimator.getSpline().getWeight();
  }
  
  public float getSplineSpeed() {
    return splineAnimator.getNode().getCurrentSpeed();
  }
  
  /**
   * Four control points lie on a circle of radius 40 in the XZ plane at times 0, 3, 6 and 9. Each
   * has a rotation about Y and a tangent pointing toward the next point: cp1 at (+40,0,0) has
   * tangent (0,0,+1), toward cp2 at (0,0,+40). Adding cp1 again at time 12 closes the loop, so the
   * looping track returns to its start. The pos, tan and q objects are reused and overwritten for
   * each point.
   */
  public static final SplineAnimator createSplineAnimation() {
    float size = 40f;
    Vec3 pos = new Vec3();
    Vec3 tan = new Vec3();
    Quat q = new Quat();
    ControlPoint cp1 = new ControlPoint(  createTransform(pos.set(+size, 0, 0), q.setAxisAngle(Vec3.AXIS_Y, -1.5707964f))    , tan.set(0, 0, +1));
    ControlPoint cp2 = new ControlPoint(  createTransform(pos.set(0, 0, +size), q.setAxisAngle(Vec3.AXIS_Y, -3.1415927f))    , tan.set(-1, 0, 0));
    ControlPoint cp3 = new ControlPoint(  createTransform(pos.set(-size, 0, 0), q.setAxisAngle(Vec3.AXIS_Y, +1.5707964f))    , tan.set(0, 0, -1));
    ControlPoint cp4 = new ControlPoint(  createTransform(pos.set(0, 0, -size), q.setAxisAngle(Vec3.AXIS_Y, 0           ))    , tan.set(+1, 0, 0));
    Spline spline = new Spline(Spline.SplineType.Bezier);
    spline.add(cp1, 0);
    spline.add(cp2, 3);
    spline.add(cp3, 6);
    spline.add(cp4, 9);
    spline.add(cp1, 12); // looping spline, same start and end point
    spline.setWeight(25);
    SplineAnimator splineAnimator = new SplineAnimator(spline);
    AnimationTrack track = splineAnimator.getTrack();
    track.setSpeed(1f);
    track.setLoop(true);
    splineAnimator.getTimeline().setTime(0.0);
    splineAnimator.setActive(true);
    return splineAnimator;
  }
  
  /**
   * Sets the position, then the rotation, on a new Transform; each control point gets its own
   * Transform from this.
   */
  public static final Transform createTransform(Vec3 pos, Quat rot) {
    Transform t = new Transform();
    t.setPosition(pos);
    t.setRotation(rot);
    return t;
  }
  
}
