package app.engine;

import com.ixledex.procedural.IFunction;

/**
 * A base class for functions that transform coordinates before reading from a source function.
 *
 */
public abstract class TransformedFunction implements IFunction
{
	/**
	 * These are public final. Subclasses read the source function and the per-axis coordinate
	 * transforms directly and cannot replace them.
	 */
	public final IFunction function;
	public final IFunction transformX;
	public final IFunction transformY;
	public final IFunction transformZ;
	
	public TransformedFunction(IFunction function, IFunction transformX, IFunction transformY, IFunction transformZ)
	{
		this.function = function;
		this.transformX = transformX;
		this.transformY = transformY;
		this.transformZ = transformZ;
	}
}
