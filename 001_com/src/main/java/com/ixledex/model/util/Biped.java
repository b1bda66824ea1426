/*
 * Describes a two-legged skeleton as named joint groups (head, torso, left and right arms and
 * legs) plus left/right joint pairs, and mirrors joint motions with them. Each mirror operation
 * first converts the motion to absolute transforms, then swaps and reflects the keys of paired
 * joints, then converts back to relative, so keys are never edited in relative form. mirror
 * reflects across a plane given by the caller and also reflects torso and head keys in place.
 * mirrorArm and mirrorLeg reflect only paired limb joints, across a plane with an x-axis normal
 * that follows a connection joint over time. motionToModel wraps a motion in a standalone Model.
 */
package com.ixledex.model.util;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;

import java.util.HashSet;
import java.util.Iterator;

public final class Biped
{
	public final BipedPart head;
	public final BipedPart torso;
	public final BipedPart armR;
	public final BipedPart armL;
	public final BipedPart legR;
	public final BipedPart legL;

	/**
	 * Joint names whose animated position places the mirror plane for mirrorArm and mirrorLeg.
	 */
	public final String	armConnection;
	public final String	legConnection;

	/**
	 * Left/right joint pairs; findSymmetry matches a part's joints to these pairs by name.
	 */
	public final HashSet<BipedSymmetry> symmetries;
	
	/**
	 * Fixed normal of every plane built in mirrorKeysAgainst.
	 */
	private final Vec3 xAxis;
	
	public static final class BipedSymmetry
	{
		public final String jointNameL;
		public final String jointNameR;
		
		public BipedSymmetry(String jointNameL, String jointNameR)
		{
			this.jointNameL= jointNameL;
			this.jointNameR= jointNameR;
		}

		@Override
		public final boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			
			final BipedSymmetry that = (BipedSymmetry) obj;
			
			if (this.jointNameL != that.jointNameL) return false;
			if (this.jointNameR != that.jointNameR) return false;

			return true;
		}
		@Override
		public final int hashCode()
		{
			// Combines both joint names; a null name throws here.
			long h = 1;
			h = 31*h + this.jointNameL.hashCode();
			h = 31*h + this.jointNameR.hashCode();
			return (int)(h ^ (h >>> 32));
		}
	}
	
	public static final class BipedPart
	{
		public final HashSet<String> jointNames;

		public BipedPart()
		{
			this.jointNames= new HashSet<String>();
		}
	}

	public Biped(String armConnection, String legConnection)
	{
		this.armConnection= armConnection;
		this.legConnection= legConnection;
		
		this.head	= new BipedPart();
		this.torso	= new BipedPart();
		this.armR	= new BipedPart();
		this.armL	= new BipedPart();
		this.legR	= new BipedPart();
		this.legL	= new BipedPart();
		
		this.symmetries= new HashSet<BipedSymmetry>();
		
		this.xAxis= new Vec3(1,0,0);
	}

	public final void mirror(Skeleton inSkeleton, Plane mirrorPlane)
	{
		final int numMotions= inSkeleton.getNumMotions();
		for(int i=0; i < numMotions; i++) this.mirror(inSkeleton.getMotion(i), mirrorPlane);
	}

	/**
	 * Mirrors the motion across the given plane, swapping the keys of symmetric joints.
	 */
	public final void mirror(JointMotion motion, Plane mirrorPlane)
	{
		// Pairs are gathered per limb, so each pair is swapped only once even when both of its
		// joints are listed.
		final HashSet<BipedSymmetry> symLeg	= this.collectSymmetries(this.legL, this.legR);
		final HashSet<BipedSymmetry> symArm= this.collectSymmetries(this.armL, this.armR);

		motion.relativeToAbsolute();
		
		mirrorSymmetries(motion, symLeg, mirrorPlane);
		mirrorSymmetries(motion, symArm, mirrorPlane);
		// Torso and head joints have no partner, so only their own keys are reflected.
		mirrorPart(motion, this.torso, mirrorPlane);
		mirrorPart(motion, this.head, mirrorPlane);
		
		motion.absoluteToRelative();
	}
	
	private static void mirrorSymmetries(JointMotion motion, HashSet<BipedSymmetry> symmetries, Plane mirrorPlane)
	{
		for(BipedSymmetry symmetry: symmetries)
		{
			Joint jL= motion.getJoint(symmetry.jointNameL);
			Joint jR= motion.getJoint(symmetry.jointNameR);
			
			// The left keys are saved before being overwritten, so the right joint receives the
			// reflected original left keys rather than its own.
			final KeyFrame<Transform> keyFrameL= jL.keys;
			jL.keys= mirrorKeys(jR.keys, mirrorPlane);
			jR.keys= mirrorKeys(keyFrameL, mirrorPlane);
		}
	}
	
	private static void mirrorPart(JointMotion motion, BipedPart part, Plane mirrorPlane)
	{
		for(String jointName : part.jointNames)
		{
			Joint j= motion.getJoint(jointName);
			mirrorKeys(j.keys, mirrorPlane);
		}
	}
	
	private static KeyFrame<Transform> mirrorKeys(KeyFrame<Transform> keyFrame, Plane mirrorPlane)
	{
		final int numKeys= keyFrame.size();
		for(int i=0; i< numKeys; i++)
		{
			final Transform keyValue= keyFrame.getValueAt(i);
			mirrorTransform(keyValue, mirrorPlane);
			keyFrame.setValueAt(i, keyValue);
		}
		return keyFrame;
	}
	
	private static void mirrorTransform(Transform trans, Plane mirrorPlane)
	{
		// Both position and rotation are reflected, each through a fresh buffer used as input and
		// output.
		Vec3 position= new Vec3();
		trans.getPosition(position);
		mirrorPlane.mirrorPoint(position, position);
		trans.setPosition(position);
	
		Quat rotation= new Quat();
		trans.getRotation(rotation);
		mirrorPlane.mirrorOrientation(rotation, rotation);
		trans.setRotation(rotation);
	}

	private final HashSet<BipedSymmetry> collectSymmetries(BipedPart partA, BipedPart partB)
	{
		BipedSymmetry symmetry;
		HashSet<BipedSymmetry> partSymmetries= new HashSet<BipedSymmetry>();
		
		for(String jointName: partA.jointNames)
		{
			// findSymmetry returns the stored pair object, so a pair reached through both its left
			// and right joint is the same instance and the set keeps it once; a second swap would
			// undo the first.
			if( (symmetry=this.findSymmetry(jointName)) != null )
				partSymmetries.add(symmetry);
		}
		for(String jointName: partB.jointNames)
		{
			if( (symmetry=this.findSymmetry(jointName)) != null )
				partSymmetries.add(symmetry);
		}
		
		return partSymmetries;
	}
	
	private final BipedSymmetry findSymmetry(String jointName)
	{
		// Linear scan that returns the first pair containing the name, or null for an unpaired
		// joint.
		Iterator<BipedSymmetry> symIt= this.symmetries.iterator();
		BipedSymmetry symmetry;
		while(symIt.hasNext())
		{
			symmetry= symIt.next();
			if( symmetry.jointNameL.equals(jointName) || symmetry.jointNameR.equals(jointName) )
				return symmetry;
		}
		return null;
	}

	/**
	 * Mirrors the right and left arm across the plane with an x-axis normal
	 * through the position of the 'armConnection' joint.
	 */
	public final void mirrorArm(Skeleton inSkeleton)
	{
		final int numMotions= inSkeleton.getNumMotions();
		for(int i=0; i < numMotions; i++) this.mirrorArm(inSkeleton.getMotion(i));
	}

	public final void mirrorArm(JointMotion motion)
	{
		motion.relativeToAbsolute();
		
		HashSet<BipedSymmetry> symmetries= this.collectSymmetries(this.armL, this.armR);
		mirrorSymmetriesAbout(motion, symmetries, this.armConnection);
		
		motion.absoluteToRelative();
	}

	public final void mirrorLeg(Skeleton inSkeleton)
	{
		final int numMotions= inSkeleton.getNumMotions();
		for(int i=0; i < numMotions; i++) this.mirrorLeg(inSkeleton.getMotion(i));
	}

	public final void mirrorLeg(JointMotion motion)
	{
		motion.relativeToAbsolute();
		
		HashSet<BipedSymmetry> symmetries= collectSymmetries(legL, legR);
		mirrorSymmetriesAbout(motion, symmetries, legConnection);
		
		motion.absoluteToRelative();
	}

	private final void mirrorSymmetriesAbout(JointMotion motion, HashSet<BipedSymmetry> symmetries, String jointNameKeyFrame)
	{
		// Keys of the connection joint, sampled at each limb key's time to place the mirror plane.
		KeyFrame<Transform> keyFrame= motion.getJoint(jointNameKeyFrame).keys;

		for(BipedSymmetry symmetry: symmetries)
		{
			final Joint jL= motion.getJoint(symmetry.jointNameL);
			final Joint jR= motion.getJoint(symmetry.jointNameR);
			
			final KeyFrame<Transform> keyFrameL= jL.keys;
			jL.keys= this.mirrorKeysAgainst(jR.keys, keyFrame);
			jR.keys= this.mirrorKeysAgainst(keyFrameL, keyFrame);
		}
	}
	
	private final KeyFrame<Transform> mirrorKeysAgainst(KeyFrame<Transform> keyFrame, KeyFrame<Transform> mirrorKeyFrame)
	{
		// Scratch objects reused across all keys of one call.
		final KeyRange<Transform> keyRange= new KeyRange<Transform>();
		
		final int numKeys= keyFrame.size();
		final Transform mirrorTransform= new Transform();
		final Vec3 mirrorPosition= new Vec3();
		final Plane mirrorPlane= new Plane();
		
		for(int i=0; i< numKeys; i++)
		{
			KeyData<Transform> keyValue= keyFrame.getIndex(i);
			
			// Samples the connection joint at this key's time, then builds the plane through that
			// position with the x-axis normal.
			mirrorKeyFrame.getKeyRange(keyRange, keyValue.time);
			keyRange.getValue(mirrorTransform);
			
			mirrorTransform.getPosition(mirrorPosition);
				mirrorPlane.setFromNormal(xAxis, mirrorPosition);
			mirrorTransform(keyValue.value, mirrorPlane);
			
			// Writes the reflected key back into the same key frame, which the caller then assigns
			// as the partner joint's keys.
			keyFrame.setIndex(i, keyValue);
		}
		
		return keyFrame;
	}
	
	/*
	 * Utilities
	 */
	public static final Model motionToModel(Motion motion)
	{
		// The model gets a fresh asset manager and holds only a skeleton and an animation, no
		// meshes.
		Model model= new Model( new AssetManager() );
		
		// Animation and Skeleton
		model.skeleton= new Skeleton(motion.jointMotion);
		model.skeleton.addMotion(motion.jointMotion);
		// Bind pose matrices are made after the motion has been added.
		model.skeleton.makeBindPoseMatrices();
		
		model.addAnimation(motion.animation);
		// The animation is also made the active one.
		model.getAnimationContext().setAnimation(motion.animation);
		
		return model;
	}
}
