package com.ixledex.material.graph.compiler;

/**
 * Marks a graph node that writes a built-in GL output (a discard, gl_ClipDistance...) instead of
 * a value for the fragment outputs.
 */
public interface PredefinedGLOutput
{
}
