package com.ixledex.renderer.shape;

import com.ixledex.light.Lights;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.builder.BatchShapeBuilder;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.Frustum;

/**
 * Each call builds a fresh Batch from the shapes, renders it once and frees it.
 */
public class ShapeRenderer
{
	/**
	 * Renders a shape to the current context.
	 *
	 * @param api the api to render with
	 * @param drawLines passed to the batch builder
	 */
	public static void renderShape(IGLApi api, boolean drawLines, Lights<?> lights, IShapeRepresentation... shapes)
	{
		// No frustum is passed, and the builder type comes from hasNormals being false.
		final Batch batch = toBatch(Batch.CreateType.DEFAULT, false, drawLines, shapes);
		batch.render(api, batch.hasTexCoords(), false, false, lights);
		batch.free();
	}

	/**
	 * Renders a shape to the current context with a texture.
	 *
	 * @param api the api to render with
	 * @param texture the texture to bind
	 * @param type passed to the batch builder
	 * @param shapes the shapes to render
	 */
	public static void renderShape(IGLApi api, TextureID texture, int type, Lights<?> lights, IShapeRepresentation... shapes)
	{
		// Here the caller's raw builder type goes straight to the builder, with no frustum.
		Batch batch = buildBatch(Batch.CreateType.DEFAULT, null, type, false, shapes);

		final IGL gl = api.getGL();
		// Texture targets are enabled and disabled only on the fixed pipeline. The texture itself
		// is bound in both cases.
		final boolean fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);

		if (fixedPipeline)
			gl.glEnable(texture.target);

		texture.bind(gl);
		batch.render(api, batch.hasTexCoords(), false, false, lights);

		if (fixedPipeline)
			gl.glDisable(texture.target);

		batch.free();
	}

	/**
	 * Renders a shape with the given renderer.
	 *
	 * @param renderer the renderer to use
	 * @param hasNormals selects the builder type
	 * @param drawLines passed to the batch builder
	 * @param shapes the shapes to render
	 */
	public static void renderShape(Renderer renderer, boolean hasNormals, boolean drawLines, Lights<?> lights, IShapeRepresentation... shapes)
	{
		// Shape batch
		final Batch batch = toBatch(Batch.CreateType.DEFAULT, hasNormals, drawLines, shapes);
		// The renderer gets a null in place of a texture, and the batch is freed right after.
		renderer.render(batch, null, batch.hasTexCoords(), false, lights, 1);
		batch.free();
	}

	/**
	 * Same as the frustum overload with a null frustum.
	 */
	public static Batch toBatch(Batch.CreateType createType, boolean hasNormals, boolean drawLines, IShapeRepresentation... shapes)
	{
		return toBatch(createType, null, hasNormals, drawLines, shapes);
	}

	public static Batch toBatch(Batch.CreateType createType, Frustum frustum, boolean hasNormals, boolean drawLines, IShapeRepresentation... shapes)
	{
		// Maps hasNormals to builder type 2 and anything else to 0.
		int type = hasNormals ? 2 : 0;
		return buildBatch(createType, frustum, type, drawLines, shapes);
	}

	private static Batch buildBatch(Batch.CreateType createType, Frustum frustum, int type, boolean drawLines, IShapeRepresentation... shapes)
	{
		// All shapes are combined into one aggregation and built into a single batch.
		return Aggregation.of(shapes).build(new BatchShapeBuilder(createType.create(), type, false, drawLines, frustum));
	}
}
