/*
 * Keeps a stack of 4x4 matrices drawn from a StackPool, where a null entry stands for no matrix.
 * Pushes store pooled copies rather than the caller's matrix, set and multiply change the top in
 * place, and pop and clear return entries to the pool.
 */
package com.ixledex.opengl.helper;

import com.ixledex.math.Mat4x4;
import com.ixledex.memory.StackPool;

public class MatrixStack {
    private final StackPool<Mat4x4> stack = new StackPool<>(Mat4x4::new);

    public final void clear() {
        while(!this.isEmpty()) {
            this.pop();
        }
    }

    public final void push(final Mat4x4 matrix) {
        Mat4x4 m;
        if(matrix != null) {
            m = stack.alloc();
            m.set(matrix);
        } else {
            m = null;
        }
        stack.push(m);
    }

    /**
     * Duplicates the top so later changes can be undone by pop; returns the new copy, or null when
     * the top is null or the stack is empty.
     */
    public final Mat4x4 push() {
        Mat4x4 src = this.peek();
        final Mat4x4 dst;
        if(src != null) {
            dst = stack.alloc();
            dst.set(src);
            src = dst;
        } else src = dst = null;
        stack.push(src);
        return dst;
    }

    public final void set(final Mat4x4 matrix) {
        Mat4x4 m;
        if(matrix != null) {
            m = this.peek();
            if(m == null) {
                m = stack.alloc();
                stack.set(m);
            }
            m.set(matrix);
        } else {
            m = this.peek();
            if(m != null) {
                stack.set(null);
                stack.free(m);
            }
        }
    }

    /**
     * Combines the top with matrix in place through Mat4x4.multiply(top, matrix); a null top is
     * replaced by a pooled copy of matrix, and a null matrix leaves the top unchanged.
     */
    public final Mat4x4 multiply(final Mat4x4 matrix) {
        Mat4x4 m = this.peek();
        if(matrix != null) {

            if (m == null) {
                m = stack.alloc();
                m.set(matrix);
                stack.set(m);
            } else {
                m.multiply(m, matrix);
            }
        }
        return m;
    }

    public final Mat4x4 multiply3x4(final Mat4x4 matrix) {
        Mat4x4 m = this.peek();
        if(matrix != null) {
            if (m == null) {
                m = stack.alloc();
                m.set(matrix);
                stack.set(m);
            } else {
                m.multiply3x4(m, matrix);
            }
        }
        return m;
    }

    public final Mat4x4 peek() {
        if (stack.isEmpty()) return null;
        return stack.peek();
    }

    /**
     * The returned instance has already been handed back to the pool.
     */
    public final Mat4x4 pop() {
        if (stack.isEmpty()) throw new IllegalStateException();
        final Mat4x4 prev = stack.pop();
        if(prev != null) stack.free(prev);
        return prev;
    }

    public final int depth() {
        return stack.size();
    }

    public final boolean isEmpty() {
        return stack.isEmpty();
    }
}
