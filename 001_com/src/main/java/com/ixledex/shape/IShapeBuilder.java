package com.ixledex.shape;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;

/**
 * The IShapeBuilder interface is a contract for constructing complex shapes.
 *
 * @param <T> the type returned by the build() method.
 */
public interface IShapeBuilder<T> {

    /**
     * Determines whether the shape has UV mapping.
     *
      * @return true if the shape has UV mapping, false otherwise.
     */
    boolean isHasUv();

    /**
     * Checks if the shape has normals.
     *
     * @return true if the shape has normals, false otherwise.
     */
    boolean isHasNrm();

    /**
     * Checks if the shape has color.
     *
     * @return True if the shape has color, false otherwise.
     */
    boolean isHasClr();

    /**
     * Returns the shape culler, which is used to cull the shape.
     *
      * @return a {@code IShapeCuller} object
     */
    IShapeCuller getCuller();

    /**
     * Reserve storage capacity for the shape.
     *
     * @param vertexCount the number of vertices to reserve
     * @param indexCount the number of indices to reserve
     * @param type the polygon type to reserve
     */
    void reserve(int vertexCount, int indexCount, Batch.PolygonType type);

    /**
     * Pushes a new transformation to the matrix stack.
     *
      * @param transform the transformation to push
     */
    void push(Mat4x4 transform);

    /**
     * Pops the top matrix from the stack, and moves back to the previous matrix.
     */
    void pop();
    
    /**
     * Returns the index offset for the vertices that follow.
     *
     * @param type the polygon type of the vertices that follow
     * @return the calculated offset
     */
    int offset(Batch.PolygonType type);

    /**
     * Adds a vertex.
     *
      * @param position the position of the vertex
     * @param uv the UV coordinates of the vertex
     * @param normal the normal of the vertex
     * @param color the color of the vertex
     */
    void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color);

    /**
     * Creates a point geometry.
     *
      * @param vertex the index of the vertex to create the point from
     */
    void point(int vertex);

    /**
     * Draws a line between two vertices.
     *
      * @param vertex1 the first vertex
     * @param vertex2 the second vertex
     */
    void line(int vertex1, int vertex2);

    /**
     * Draws a triangle.
     *
      * @param vertex1 the first vertex of the triangle
     * @param vertex2 the second vertex of the triangle
     * @param vertex3 the third vertex of the triangle
     */
    void triangle(int vertex1, int vertex2, int vertex3);
    
    /**
     * Draws a quad given its four vertex indices.
     *
      * @param vertex1 the index of the first vertex
     * @param vertex2 the index of the second vertex
     * @param vertex3 the index of the third vertex
     * @param vertex4 the index of the fourth vertex
     */
    void quad(int vertex1, int vertex2, int vertex3, int vertex4);

    /**
     * Builds the output based on the type parameter.
     * Returns the output.
      *
      * @return the built output
     */
    T build();
}
