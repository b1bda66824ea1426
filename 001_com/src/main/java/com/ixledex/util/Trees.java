/*
 * Provides static tree algorithms for any node type that exposes its children by index: callback
 * walks, lazy pre-order and post-order iterables, mapping one tree into a tree of another type,
 * searching, and ancestor paths. Every walk uses an explicit Array as a stack instead of
 * recursion. The pre-order walks push children from last to first so they are popped left to
 * right. mapFilter shares a Traversal with an ITreeFunction so the mapping function can read the
 * mapped parent of the node it is converting. Child lookups compare nodes by identity.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public class Trees {

  private Trees() {
  }

  /**
   * A mapping function that mapFilter hands the live Traversal before mapping starts and null once
   * it ends. During apply it can call getParent() to see the already-mapped parent of the current
   * node, which is null for the root.
   */
  public static interface ITreeFunction<T, R> extends Function<T, R> {
	public void setContext(Traversal<T, R> t);
  }

  public static final <T extends ITree<T>> void visit(T root, Predicate<T> visitor) {
	traverse(root, visitor, true);
  }

  /**
   * Same walk, but the root itself is never passed to the visitor: its children are pushed at once
   * and each starts its own pruned walk.
   */
  public static final <T extends ITree<T>> void visitIgnoreRoot(T root, Predicate<? extends T> visitor) {
	@SuppressWarnings("unchecked") Predicate<T> wildCardPredicate = (Predicate<T>) visitor;
	traverse(root, wildCardPredicate, false);
  }

  // Children of a node are only visited when the visitor returns true for that node.
  @SuppressWarnings("unchecked")
  private static final <T extends ITree<T>, U extends T> void traverse(T root,
	  Predicate<U> visitor, boolean processRoot) {
	Array<T> stack = new Array<T>();
	T node = root;
	// popNext switches the loop between two steps, popping and testing a node or expanding the
	// node just tested. A true result sets it false so the next pass pushes that node's children;
	// false keeps it true so the subtree is skipped.
	boolean popNext;
	if (processRoot) {
	  stack.push(node);
	  popNext = true;
	} else {
	  // Without the root, the first pass expands the root's children without ever testing the
	  // root.
	  popNext = false;
	}
	while (true) {
	  if (popNext) {
		if (!stack.isEmpty()) {
		  node = stack.pop();
		  popNext = !visitor.test((U) node);
		} else {
		  break;
		}
	  } else {
		pushChildren(stack, node);
		popNext = true;
	  }
	}
  }

  private static <T extends ITree<T>> void pushChildren(Array<T> stack, T node) {
	// Children go on in reverse so child 0 is popped first: for children A, B the stack gets B
	// then A, giving left-to-right order.
	for (int i = node.getNumChilds() - 1; i >= 0; i--) {
	  stack.push(node.getChild(i));
	}
  }

  /**
   * Pre-order walk that passes a value down the tree, visiting every node with no pruning. Each
   * node receives the value its parent's visitor call returned, and the root receives
   * rootAccumulate. Example: with (n, d) -> d + 1 and rootAccumulate 0, the root gets 0, its
   * children 1 and its grandchildren 2.
   */
  public static final <T extends ITree<T>, U> void visit(T root, U rootAccumulate,
	  BiFunction<T, U, U> visitor) {
	Array<T> nodes = new Array<T>();
	// Kept in step with nodes, so the entry at each position is the value for the node at the same
	// position.
	Array<U> accumulates = new Array<U>();
	nodes.push(root);
	accumulates.push(rootAccumulate);
	while (!nodes.isEmpty()) {
	  T node = nodes.pop();
	  U accumulate = accumulates.pop();
	  U newAccumulate = visitor.apply(node, accumulate);
	  for (int i = node.getNumChilds() - 1; i >= 0; i--) {
		nodes.push(node.getChild(i));
		accumulates.push(newAccumulate);
	  }
	}
  }

  public static final <T extends ITree<T>> Iterable<T> list(T root) {
	return new PreOrderIterable<T>(root, true, null);
  }

  public static final <T extends ITree<T>> Iterable<T> list(T root, boolean processRoot) {
	return new PreOrderIterable<T>(root, processRoot, null);
  }

  public static final <T extends ITree<T>> Iterable<T> listFilter(T root, Predicate<T> filter) {
	return new PreOrderIterable<T>(root, true, filter);
  }

  /**
   * Iterates the subtree rooted at the argument in post-order: children come before their parent,
   * and the argument comes last.
   */
  public static final <T extends ITree<T>> Iterable<T> listUp(T leaf) {
	return new PostOrderIterable<T>(leaf);
  }

  public static final <V> Iterable<V> listValues(Tree<V> root) {
	return listValues(root, true);
  }

  public static final <V> Iterable<V> listValues(Tree<V> root, boolean processRoot) {
	// The pre-order nodes are mapped lazily to their values; processRoot false leaves out the
	// root's value.
	return Iterables.map(list(root, processRoot), node -> node.getValue());
  }

  public static final <T extends ITree<T>, U extends ITree<U>> U map(T root, Function<T, U> map) {
	return mapFilter(root, map, null);
  }

  /**
   * Applies map to each source node in pre-order and attaches the result under the mapped image of
   * its source parent. A node rejected by filter is dropped with its whole subtree, because its
   * children are never pushed. If the root is rejected the result is null.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static final <T extends ITree<T>, U extends ITree<U>> U mapFilter(T root, Function<T, U> map,
	  Predicate<T> filter) {
	Traversal<T, U> t = new Traversal<T, U>();
	U mapRoot = null;
	boolean isCtx = false;
	if (map instanceof ITreeFunction<?, ?>) {
	  ITreeFunction<T, U> ctxTreeMap = (ITreeFunction<T, U>) map;
	  isCtx = true;
	  ctxTreeMap.setContext((Traversal) t);
	}
	// stack holds source nodes still to map; stack2 holds, in step, the mapped node each one goes
	// under. null marks the root, whose image becomes the return value.
	t.stack.push(root);
	t.stack2.push(null);
	while (!t.stack.isEmpty()) {
	  T fromNode = t.stack.pop();
	  U toParent = t.stack2.pop();
	  if (filter == null || filter.test(fromNode)) {
		// Set before apply so that an ITreeFunction reading getParent() sees this node's mapped
		// parent.
		t.parent = toParent;
		U toNode = map.apply(fromNode);
		if (toParent == null) {
		  mapRoot = toNode;
		} else {
		  // Children are pushed in reverse and popped in order, so addChild receives each parent's
		  // children in source order.
		  toParent.addChild(toNode);
		}
		for (int i = fromNode.getNumChilds() - 1; i >= 0; i--) {
		  T fromChild = fromNode.getChild(i);
		  t.stack.push(fromChild);
		  t.stack2.push(toNode);
		}
	  }
	}
	// Clearing the context keeps the function from holding this traversal after the call.
	if (isCtx) {
	  ((ITreeFunction<?, ?>) map).setContext(null);
	}
	return mapRoot;
  }

  /**
   * Depth-first pre-order search: the first match in left-to-right order wins, and null means
   * nothing in the subtree matched.
   */
  public static final <T extends ITree<T>> T find(T node, Predicate<T> predicate) {
	Array<T> q = new Array<T>();
	q.push(node);
	while (!q.isEmpty()) {
	  node = q.pop();
	  if (predicate.test(node)) {
		return node;
	  }
	  pushChildren(q, node);
	}
	return null;
  }

  public static final <V> Tree<V> findValue(Tree<V> root, V value) {
	return find(root, node -> {
	  // Values are compared by identity, so an equal but distinct value object does not match.
	  return value == node.getValue();
	});
  }

  public static final <V> Iterable<Tree<V>> leafs(Tree<V> root) {
	return listFilter(root, node -> {
	  // Leaves are nodes with no children, returned in pre-order, which for leaves is left to
	  // right.
	  return node.getNumChilds() == 0;
	});
  }

  /**
   * Edges from ancestor down to node. The result is 0 for the same node and -1 when node is
   * outside ancestor's subtree, because pathFrom then returns an empty path.
   */
  public static final <T extends ITree<T>> int distance(T ancestor, T node) {
	return pathFrom(ancestor, node).size() - 1;
  }

  /**
   * True for any proper descendant, not only direct children, since distance counts every edge.
   */
  public static final <T extends ITree<T>> boolean isParentOf(T parent, T child) {
	return distance(parent, child) > 0;
  }

  /**
   * Walks like PostOrderIterator but stops once node is on top, so the stack then holds exactly
   * the chain from ancestor to node. If last is a child of current, the next child is pushed, or
   * current is popped after its final child. Otherwise the walk descends into child 0. A leaf is
   * popped on its second time on top, since a node is never its own child. Example, R with
   * children A, B and node B: [R], [R,A], [R], [R,B], giving distance 1.
   */
  public static final <T extends ITree<T>> Array<T> pathFrom(T ancestor, T node) {
	Array<T> path = new Array<T>();
	path.push(ancestor);
	T last = null;
	T current;
	while (!path.isEmpty() && (current = path.peek()) != node) {
	  if (last != null && indexOfChild(last, current) < 0) {
		int index = indexOfChild(current, last);
		if (index >= 0 && index + 1 < current.getNumChilds()) {
		  T next = current.getChild(index + 1);
		  path.push(next);
		} else {
		  path.pop();
		}
	  } else if (current.getNumChilds() > 0) {
		path.push(current.getChild(0));
	  }
	  last = current;
	}
	return path;
  }

  /**
   * Identity search over the children; returns -1 for a null parent or a child not among them.
   */
  public static final int indexOfChild(ITree<?> parent, ITree<?> child) {
	if (parent == null) {
	  return -1;
	}
	final int numChilds = parent.getNumChilds();
	for (int i = 0; i < numChilds; i++) {
	  if (parent.getChild(i) == child) {
		return i;
	  }
	}
	return -1;
  }

  /**
   * Mutable state of one mapFilter run, exposed to an ITreeFunction through getParent().
   */
  public static class Traversal<T, U> {

	protected final Array<T> stack = new Array<T>();
	protected final Array<U> stack2 = new Array<U>();
	protected U parent;

	public final U getParent() {
	  return parent;
	}

  }

  /**
   * Lazy post-order iterator using the same stack walk as pathFrom. A node is emitted when it is
   * popped, which happens only after all its children have been emitted.
   */
  static final class PostOrderIterator<T extends ITree<T>> implements Iterator<T> {

	private T root;
	private boolean includeRoot;
	private Predicate<T> filter;
	private final Array<T> stack;
	private T last;
	private T nextObject;

	public PostOrderIterator(T root) {
	  this.stack = new Array<T>();
	  this.stack.push(root);
	}

	@Override
	public final boolean hasNext() {
	  // nextObject holds one popped node until next() takes it, so repeated hasNext calls do not
	  // advance the walk.
	  while (nextObject == null && !stack.isEmpty()) {
		T current = stack.peek();
		if (last != null && indexOfChild(last, current) < 0) {
		  int index = indexOfChild(current, last);
		  if (index >= 0 && index + 1 < current.getNumChilds()) {
			T next = current.getChild(index + 1);
			stack.push(next);
		  } else {
			current = stack.pop();
			nextObject = current;
		  }
		} else if (current.getNumChilds() > 0) {
		  T next = current.getChild(0);
		  stack.push(next);
		}
		last = current;
	  }
	  return nextObject != null;
	}

	@Override
	public final T next() {
	  // hasNext fills nextObject if it is empty; a null after that means the walk is finished.
	  hasNext();
	  T n = nextObject;
	  nextObject = null;
	  if (n == null) {
		throw new NoSuchElementException();
	  }
	  return n;
	}

	@Override
	public final void remove() {
	  throw new UnsupportedOperationException();
	}

  }

  static final class PostOrderIterable<T extends ITree<T>> implements Iterable<T> {

	private final T root;

	public PostOrderIterable(T root) {
	  this.root = root;
	}

	@Override
	public final Iterator<T> iterator() {
	  return new PostOrderIterator<T>(root);
	}
  }

  /**
   * Lazy pre-order iterator: the node just popped is kept in current, and its children are pushed
   * only on the following hasNext pass.
   */
  static final class PreOrderIterator<T extends ITree<T>> implements Iterator<T> {

	private final T root;
	private final boolean includeRoot;
	private final Predicate<T> filter;
	private final Array<T> stack;
	private T nextObject;

	private T current;

	public PreOrderIterator(T root, boolean includeRoot, Predicate<T> filter) {
	  this.root = root;
	  this.includeRoot = includeRoot;
	  this.filter = filter;
	  this.stack = new Array<T>();
	  this.stack.push(root);
	}

	@Override
	public final boolean hasNext() {
	  while (nextObject == null) {
		if (current != null) {
		  for (int i = current.getNumChilds() - 1; i >= 0; i--) {
			T child = current.getChild(i);
			stack.push(child);
		  }
		  current = null;
		}
		if (stack.isEmpty()) {
		  break;
		} else {
		  T node = stack.pop();
		  // The root is excluded by identity. A node rejected by the filter is skipped alone:
		  // current is set either way, so its children are still expanded.
		  if ((includeRoot || node != root) && (filter == null || filter.test(node))) {
			nextObject = node;
		  }
		  current = node;
		}
	  }
	  return nextObject != null;
	}

	@Override
	public final T next() {
	  hasNext();
	  T n = nextObject;
	  nextObject = null;
	  if (n == null) {
		throw new NoSuchElementException();
	  }
	  return n;
	}

	@Override
	public final void remove() {
	  throw new UnsupportedOperationException();
	}

  }

  static final class PreOrderIterable<T extends ITree<T>> implements Iterable<T> {

	private final T root;
	private final boolean includeRoot;
	private final Predicate<T> filter;

	public PreOrderIterable(T root, boolean includeRoot, Predicate<T> filter) {
	  this.root = root;
	  this.includeRoot = includeRoot;
	  this.filter = filter;
	}

	@Override
	public final Iterator<T> iterator() {
	  return new PreOrderIterator<T>(root, includeRoot, filter);
	}
  }

}
