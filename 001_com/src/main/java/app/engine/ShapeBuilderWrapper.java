/*
 * Implements IShapeBuilder by forwarding every call unchanged to the builder passed to the
 * constructor, returning whatever the delegate returns. Because the class is not final, a subclass
 * can override chosen methods while the rest keep forwarding, so call order and state such as the
 * push and pop transform stack stay with the delegate.
 */
package app.engine;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class ShapeBuilderWrapper implements IShapeBuilder {
	/**
	 * Receives every call; the constructor does not check it, so a null delegate fails on the
	 * first forwarded call.
	 */
	private final IShapeBuilder delegate;

	@Override
	public void reserve(int vertexCount, int indexCount, Batch.PolygonType type) {
		delegate.reserve(vertexCount, indexCount, type);
	}

	@Override
	public int offset(Batch.PolygonType type) {
		return delegate.offset(type);
	}

	@Override
	public IShapeCuller getCuller() {
		return delegate.getCuller();
	}

	@Override
	public void push(Mat4x4 transform) {
		delegate.push(transform);
	}

	@Override
	public void pop() {
		delegate.pop();
	}

	@Override
	public void vertex(Vec3 pos, float[] uv, Vec3 normal, Color4b color) {
		delegate.vertex(pos, uv, normal, color);
	}

	@Override
	public void point(int v0) {
		delegate.point(v0);
	}

	@Override
	public void line(int v0, int v1) {
		delegate.line(v0, v1);
	}

	@Override
	public void triangle(int v0, int v1, int v2) {
		delegate.triangle(v0, v1, v2);	
	}

	@Override
	public void quad(int v0, int v1, int v2, int v3) {
		delegate.quad(v0, v1, v2, v3);	
	}

	@Override
	public Object build() {
		return delegate.build();	
	}

	@Override
	public boolean isHasUv() {
		return delegate.isHasUv();
	}

	@Override
	public boolean isHasNrm() {
		return delegate.isHasNrm();
	}

	@Override
	public boolean isHasClr() {
		return delegate.isHasClr();
	}

	public ShapeBuilderWrapper(IShapeBuilder delegate) {
		this.delegate = delegate;
	}
}
