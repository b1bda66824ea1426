package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.model.Model;

import java.util.IdentityHashMap;

/**
 * Animates a model: a timeline, the node giving the key frame time, and the node graphs giving
 * the skeleton and the morph states.
 */
public class AnimGraph implements Cloneable {
	private Timeline timeline = new Timeline();
	private final Params params = new Params();
	private AnimNode keyFrameNode;
	private GraphNode skeletonGraph;
	private GraphNode morphGraph;

	public AnimGraph() {
	}

	/** A graph playing one animation from its start. */
	public static AnimGraph create(Animation animation) {
		AnimationTrack track = new AnimationTrack();
		track.useAnimation(animation);
		return create(new AnimationTrack[] { track }, new Animation[] { animation }, 0);
	}

	/**
	 * A graph playing each animation with its track. The first one gives the key frame time; with
	 * several, the graphs blend them all.
	 */
	public static AnimGraph create(AnimationTrack[] tracks, Animation[] animations, double time) {
		AnimGraph graph = new AnimGraph();
		AnimNode[] nodes = new AnimNode[tracks.length];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = new AnimNode(animations[i], tracks[i]);
		GraphNode root = nodes.length == 1 ? nodes[0] : new GraphNode(nodes);
		graph.keyFrameNode = nodes[0];
		graph.skeletonGraph = root;
		graph.morphGraph = root;
		graph.timeline.setTime(time);
		return graph;
	}

	/**
	 * Advances the timeline and updates every animation node.
	 * 
	 * @return true if the animated state changed
	 */
	public final boolean update(Model model, long deltaTime) {
		boolean changed = timeline.update(deltaTime);
		IdentityHashMap<GraphNode, Boolean> visited = new IdentityHashMap<GraphNode, Boolean>();
		changed |= update(keyFrameNode, model, visited);
		changed |= update(skeletonGraph, model, visited);
		changed |= update(morphGraph, model, visited);
		return changed;
	}

	private final boolean update(GraphNode node, Model model, IdentityHashMap<GraphNode, Boolean> visited) {
		if (node == null || visited.put(node, Boolean.TRUE) != null) return false;
		boolean changed = false;
		if (node instanceof AnimNode) changed = ((AnimNode) node).update(model, timeline);
		for (int i = 0; i < node.getNumInputs(); i++)
			changed |= update(node.getInput(i), model, visited);
		return changed;
	}

	/** The animation nodes look up their animation again on the model. */
	public final void syncAnimation() {
		sync(keyFrameNode, new IdentityHashMap<GraphNode, Boolean>());
		sync(skeletonGraph, new IdentityHashMap<GraphNode, Boolean>());
		sync(morphGraph, new IdentityHashMap<GraphNode, Boolean>());
	}

	private static final void sync(GraphNode node, IdentityHashMap<GraphNode, Boolean> visited) {
		if (node == null || visited.put(node, Boolean.TRUE) != null) return;
		if (node instanceof AnimNode) ((AnimNode) node).sync();
		for (int i = 0; i < node.getNumInputs(); i++)
			sync(node.getInput(i), visited);
	}

	/** Moves the timeline to where the key frame node plays its animation at the given time; the node reads that time at once. */
	public final void setKeyFrameTime(float time) {
		Animation animation = keyFrameNode == null ? null : keyFrameNode.getAnimation();
		if (animation != null) {
			timeline.setTime(keyFrameNode.getTrack().toTimelineTime(animation, time));
			keyFrameNode.seek(timeline);
		} else
			timeline.setTime(time);
	}

	/** Copies the graph with its own timeline, parameters and nodes. */
	@Override
	public AnimGraph clone() {
		AnimGraph clone = new AnimGraph();
		clone.timeline = timeline.clone();
		clone.params.set(params);
		IdentityHashMap<GraphNode, GraphNode> copies = new IdentityHashMap<GraphNode, GraphNode>();
		clone.keyFrameNode = (AnimNode) copy(keyFrameNode, copies);
		clone.skeletonGraph = copy(skeletonGraph, copies);
		clone.morphGraph = copy(morphGraph, copies);
		return clone;
	}

	private static final GraphNode copy(GraphNode node, IdentityHashMap<GraphNode, GraphNode> copies) {
		if (node == null) return null;
		GraphNode copy = copies.get(node);
		if (copy == null) {
			copy = node.clone();
			copies.put(node, copy);
			for (int i = 0; i < node.getNumInputs(); i++)
				copy.setInput(i, copy(node.getInput(i), copies));
		}
		return copy;
	}

	public final Timeline getTimeline() {
		return timeline;
	}

	public final Params getParams() {
		return params;
	}

	public final AnimNode getKeyFrameNode() {
		return keyFrameNode;
	}

	public final void setKeyFrameNode(AnimNode keyFrameNode) {
		this.keyFrameNode = keyFrameNode;
	}

	public final GraphNode getSkeletonGraph() {
		return skeletonGraph;
	}

	public final void setSkeletonGraph(GraphNode skeletonGraph) {
		this.skeletonGraph = skeletonGraph;
	}

	public final GraphNode getMorphGraph() {
		return morphGraph;
	}

	public final void setMorphGraph(GraphNode morphGraph) {
		this.morphGraph = morphGraph;
	}
}
