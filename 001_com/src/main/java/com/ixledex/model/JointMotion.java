/*
 * Holds a skeleton whose joints refer to their parent by array index, with -1 for a root, and
 * carry key-framed Transform values. read and write convert it to and from a stream, storing names
 * as indices into a shared string table. The evaluation methods walk the joints in array order and
 * combine each joint with its parent's entry in the same output array, so they need every parent
 * to come before its children. relativeToAbsolute and absoluteToRelative convert keys between
 * parent-relative and accumulated form, and filterJoints calls both around removing joints.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryStack;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public final class JointMotion implements Cloneable
{
	public static final String BIND_POSE = "bind-pose";


	String name;
	public final Joint[] joints;



	public JointMotion (String name, Joint[] joints)
	{
		this.name = name;
		this.joints = joints;
	}
	
	static final JointMotion read (IByteInputStream in, String[] strings) throws IOException
	{
		int f_name_version;
		
		String name = null;
		// A leading byte of zero or less means the motion has no name; a value of 2 or more is
		// passed to Model.readString as its flag.
		if ( (f_name_version=in.readByte()) > 0 )
		{
			name = Model.readString(in, strings, f_name_version >= 2);
			// An equal string is replaced by the constant itself, so a == comparison with
			// BIND_POSE holds for a motion that was read.
			if ( name.equals(BIND_POSE) )
				name = BIND_POSE;
		}

		int numJoints;
		// A negative count makes the array creation throw NegativeArraySizeException.
		Joint[] joints = new Joint[numJoints=in.readInt()];
		
		for (int n=0 ; n < numJoints ; n++)
			joints[n] = Joint.read(in, strings);
		
		return new JointMotion(name, joints);
	}
	
	final void write (IByteOutputStream out, Array<String> strings) throws IOException
	{
		// Always writes version 2, so read takes the indexed-name path; each joint is then written
		// as version byte, name index, parent index and keys, in the order Joint.read must consume
		// them.
		out.writeByte( (byte) 2 ); // version
		
		out.writeInt(strings.indexOf(this.name));

		{
			int numJoints = this.joints.length;
			
			out.writeInt(numJoints);
			
			for (int n=0 ; n < numJoints ; n++)
			{
				Joint joint = this.joints[n];
				
				out.writeByte( (byte) 1 ); // joint version
				out.writeInt(strings.indexOf(joint.name));
				out.writeInt(joint.parent);
				KeyFrame.write(out, joint.keys, Transform.class);
			}
		}
	}
	
	/**
	 * Deep copy through Joint.clone for every joint; only the name string is shared.
	 */
	@Override
	public final JointMotion clone ()
	{
		Joint[] joints = new Joint[this.joints.length];
		
		for (int n=0 ; n < joints.length ; n++)
			joints[n] = this.joints[n].clone();
		
		return new JointMotion(this.name, joints);
	}
	
	/**
	 * Copies only names and parent indices, so the result has the same hierarchy without the
	 * source keys.
	 */
	public final JointMotion duplicateHierarchy (String name)
	{
		Joint[] joints = new Joint[this.joints.length];
		
		for (int n=0 ; n < joints.length ; n++)
		{
			Joint src = this.joints[n];
			Joint dst = new Joint(src.name);
			
			dst.parent = src.parent;
			joints[n] = dst;
		}
		
		return new JointMotion(name, joints);
	}
	
	@Override
	public final String toString ()
	{
		return this.name;
	}
	
	public final String getName ()
	{
		return this.name;
	}
	
	public final int getNumJoints ()
	{
		return this.joints.length;
	}
	
	public final void listKeyTimes (Set<Float> keyTimes, Animation anim)
	{
		for (Joint joint : this.joints)
			joint.keys.listKeyTimes(keyTimes, anim);
	}
	
	public final void listKeyTimes (Set<Float> keyTimes)
	{
		for (Joint joint : this.joints)
			joint.keys.listKeyTimes(keyTimes);
	}
	
	public final Joint getJoint (String name)
	{
		for (Joint joint : this.joints)
		{
			if ( joint.name.equals(name) )
				return joint;
		}
		return null;
	}
	
	/**
	 * Compares by identity, so an equal but distinct joint gives -1.
	 */
	public final int indexOf (Joint jnt)
	{
		for (int n=0 ; n < this.joints.length ; n++)
		{
			if ( this.joints[n] == jnt )
				return n;
		}
		return -1;
	}
	
	public final int indexOf (String name)
	{
		for (int n=0 ; n < this.joints.length ; n++)
		{
			if ( this.joints[n].name.equals(name) )
				return n;
		}
		return -1;
	}
	
	/**
	 * Returns direct children only; an unknown joint gives an empty array.
	 */
	public final Array<Joint> getChilds (Joint parent)
	{
		Array<Joint> results = new Array<Joint>();
		
		final int parentIndex = indexOf(parent);
		
		if ( parentIndex >= 0 )
		{
			for (Joint jnt : this.joints)
			{
				if ( jnt.parent >= 0 )
				{
					if ( jnt.parent == parentIndex )
						results.add(jnt);
				}
			}
		}
		return results;
	}
	
	/**
	 * Parents come earlier in the array, so each parent is already converted when its children are
	 * processed, and the values accumulate down the chain.
	 */
	public final void relativeToAbsolute ()
	{
		final Transform tmp1 = new Transform();
		
		final int numJoints = this.joints.length;
		final Set<Float> times = new TreeSet<Float>();
		final KeyRange range = new KeyRange();
		
		for (int n=0 ; n < numJoints ; n++)
		{
			Joint jnt = this.joints[n];
			if ( jnt.parent >= 0 )
			{
				Joint parent = this.joints[jnt.parent];
				
				times.clear();
				parent.keys.listKeyTimes(times);
				// Adds the parent's key times to the child's keys so the child also has a key
				// wherever the parent's value changes.
				jnt.keys.insertTimes(times);
				
				KeyData data;
				
				// s is taken after insertTimes, so the loop also converts the keys that were just
				// inserted.
				for (int i=0, s=jnt.keys.size() ; i < s ; i++)
				{
					data = jnt.keys.getIndex(i);
					
					parent.keys.getKeyRange(range, data.time);
					
					// The parent's value is interpolated at the child's key time, then
					// pre-multiplied onto the child value in place.
					final Transform a = (Transform) range.getValue(tmp1);
					Transform b = (Transform) data.value;
					
					b.multiply(a, b);
					
					jnt.keys.setIndex(i, data);
				}
			}
		}
	}
	
	/**
	 * Leaves are removed from the tree one layer at a time, so every child is converted while its
	 * parent's keys are still absolute; converting a parent first would make its children use
	 * relative values.
	 */
	public final void absoluteToRelative ()
	{
		Transform tmp1 = new Transform();
		Mat4x4 tmp2 = new Mat4x4();
		Mat4x4 tmp3 = new Mat4x4();
		
		Tree<Joint> tree = buildTree();
		
		for (;;)
		{
			Array<Tree<Joint>> leafes = new Array<Tree<Joint>>();
			leafes.addElements(Trees.leafs(tree));
			
			if ( leafes.isEmpty() )
				break;
			
			// The root holds null; once it is the only leaf, every joint has been processed.
			if ( leafes.size() == 1 && leafes.get(0) == tree )
				break;
			
			for (int n=0 ; n < leafes.size() ; n++)
			{
				Tree<Joint> leaf = leafes.get(n);
				tree.removeNode(leaf);
				
				Joint jnt = leaf.get();
				if ( jnt != null && jnt.parent >= 0 )
				{
					Joint parent = this.joints[jnt.parent];
					for (int i=0 ; i < jnt.keys.size() ; i++)
					{
						KeyData data = jnt.keys.getIndex(i);
						
						((Transform) data.value).getMatrix(tmp2);
						parent.keys.getValue(tmp1, data.time);
						
						tmp1.getMatrix(tmp3);
						tmp3.inverse(tmp3);
						// Computes inverse(parent) * child, which is the child relative to its
						// parent at that key time.
						tmp3.multiply(tmp3, tmp2);
						
						((Transform) data.value).setMatrix(tmp3);
						jnt.keys.setIndex(i, data);
					}
				}
			}
		}
	}
	
	/**
	 * Walks from the joint up to its root, pre-multiplying each joint's matrix, so the result is
	 * root * ... * joint * the initial content of matrix; pass identity to get the joint alone.
	 */
	public final void getAbsoluteMatrix (Mat4x4 matrix, int jointIdx, float time)
	{
		Transform sum = MemoryStack.useTransform();
		Mat4x4 tmp = MemoryStack.useMat();
		
		while (jointIdx >= 0)
		{
			this.joints[jointIdx].keys.getValue(sum, time);
			sum.getMatrix(tmp);
			matrix.multiply3x4(tmp, matrix);
			
			// Continues with the parent joint.
			jointIdx = this.joints[jointIdx].parent;
		}
		
		// Each temporary borrowed from MemoryStack is returned here, paired with its use call.
		MemoryStack.freeTransform(sum);
		MemoryStack.freeMat(tmp);
	}
	
	/**
	 * matrices must hold at least one preallocated entry per joint, and each parent's entry is
	 * filled before its children's.
	 */
	public final void getAbsoluteMatrices (Mat4x4[] matrices, float time)
	{
		Transform sum = MemoryStack.useTransform();
		
		for (int n=0, num=this.joints.length ; n < num ; n++)
		{
			Joint jnt = this.joints[n];
			
			jnt.keys.getValue(sum, time);
			
			Mat4x4 matrix = matrices[n];
			sum.getMatrix(matrix);
			
			if ( jnt.parent >= 0 )
				matrix.multiply3x4(matrices[jnt.parent], matrix);
		}
		
		MemoryStack.freeTransform(sum);
	}
	
	public final void getAbsoluteKeys (Transform[] keys, float time)
	{
		Transform sum = MemoryStack.useTransform();
		
		for (int n=0, num=this.joints.length ; n < num ; n++)
		{
			Joint jnt = this.joints[n];
			
			jnt.keys.getValue(sum, time);
			
			Transform transform = keys[n];
			
			transform.set(sum);
			
			if ( jnt.parent >= 0 )
				transform.multiply(keys[jnt.parent], transform);
		}
		
		MemoryStack.freeTransform(sum);
	}
	
	public final void getRelativeKeys (Transform[] keys, AnimNode node)
	{
		Transform transform;
		Joint jnt;
		
		for (int n=0, num=this.joints.length ; n < num ; n++)
		{
			jnt = this.joints[n];
			transform = keys[n];
			jnt.keys.getValue(transform, node);
		}
	}
	
	public final void getRelativeKeys (Transform[] keys, float time)
	{
		Transform transform;
		Joint jnt;
		
		for (int n=0, num=this.joints.length ; n < num ; n++)
		{
			jnt = this.joints[n];
			transform = keys[n];
			jnt.keys.getValue(transform, time);
		}
	}
	
	/**
	 * Once one joint differs, all later joints are written without comparing, because any of them
	 * may depend on it; the result tells whether any matrix changed.
	 */
	final boolean updateAbsoluteMatrices (Mat4x4[] matrices, Transform[] keys)
	{
		Mat4x4 tmp = MemoryStack.useMat();
		boolean changed = false;
		
		for (int n=0, num=this.joints.length ; n < num ; n++)
		{
			Joint jnt = this.joints[n];
			
			keys[n].getMatrix(tmp);
			
			if ( jnt.parent >= 0 )
				tmp.multiply3x4(matrices[jnt.parent], tmp);
			
			Mat4x4 matrix = matrices[n];
			
			if ( changed || !matrix.equals(tmp) )
			{
				changed = true;
				matrix.set(tmp);
			}
		}
		
		MemoryStack.freeMat(tmp);
		
		return changed;
	}
	
	/**
	 * mapping sends each old index to its new one and must cover every index; a missing entry
	 * returns null, and unboxing it throws NullPointerException.
	 */
	final void reorderJoints (HashMap<Integer,Integer> mapping)
	{
		Joint[] joints = new Joint[this.joints.length];
		
		for (int n=0 ; n < joints.length ; n++)
		{
			Joint jnt = this.joints[n];
			
			if ( jnt.parent >= 0 )
				jnt.parent = mapping.get(jnt.parent);
			
			joints[mapping.get(n)] = jnt;
		}

		// The field is final, so the reordered joints are copied back into the existing array.
		for (int n=0 ; n < this.joints.length ; n++)
			this.joints[n] = joints[n];
	}
	
	/**
	 * Every joint is first attached under a null root and then moved under its parent; a failed
	 * move throws IllegalStateException.
	 */
	final Tree<Joint> buildTree ()
	{
		final int numJoints = this.joints.length;

		Tree<Joint> tree = new Tree<Joint>(null);
		
		for ( int n=0 ; n < numJoints ; n++ )
			tree.connect(this.joints[n]);
		
		for ( int n=0 ; n < numJoints ; n++ )
		{
			Joint jnt = this.joints[n];
			if ( jnt.parent >= 0 )
			{
				if ( !tree.reconnect(this.joints[jnt.parent],jnt) )
					throw new IllegalStateException();
			}
		}
		
		return tree;
	}
	
	/**
	 * keep maps old index to new index and must produce 0 to keep.size()-1. This motion's keys and
	 * parent indices are changed in place, and the result shares these joints.
	 */
	final JointMotion filterJoints (boolean global, HashMap<Integer,Integer> keep)
	{
		final int numJoints = this.joints.length;
		
		if ( global )
			this.relativeToAbsolute();
		
		Joint[] results = new Joint[keep.size()];
		
		for (int n=0 ; n < numJoints ; n++)
		{
			Integer index = null;
			if ( (index=keep.get(n)) != null )
			{
				Joint jnt = this.joints[n];
				Integer parent;
				
				if ( jnt.parent >= 0 )
				{
					parent = keep.get(jnt.parent);
					
					if ( parent == null && !global )
						throw new IllegalArgumentException("global must be true to filter internal bones");
					
					int parentIdx = jnt.parent;
					
					// Climbs to the nearest kept ancestor: in chain 0, 1, 2 with keep {0:0, 2:1},
					// joint 2 skips 1 and gets parent 0; with no kept ancestor it becomes a root.
					while (parent == null)
					{
						if ( (parentIdx=this.joints[parentIdx].parent) >= 0 )
							parent = keep.get(parentIdx);
						else
							parent = Integer.valueOf(-1);
					}
					
					jnt.parent = parent;
				}
				else
				{
					jnt.parent = -1;
				}
				
				results[index] = jnt;
			}
		}
		
		JointMotion result = new JointMotion(this.name, results);
		
		if ( global )
			result.absoluteToRelative();
		
		return result;
	}
	
	/**
	 * Checks direct parents only: true when a selected joint's parent is not selected.
	 */
	final boolean hasUnselectedParent (boolean[] selected)
	{
		boolean unselParent = false;
		
		for (int n=0 ; n < this.joints.length ; n++)
		{
			Joint jnt = this.joints[n];
			
			if ( jnt.parent >= 0 )
			{
				if ( selected[n] && !selected[jnt.parent] )
				{
					unselParent = true;
					break;
				}
			}
		}
		return unselParent;
	}
}
