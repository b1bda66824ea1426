/*
 * Keeps a model matrix stack and a normal matrix stack in step, so each pushed transform also
 * yields an inverse-transpose for normals.
 */
package app.engine;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.visibility.Frustum;

public final class TransformStack
{
    public final Frustum                frustum;
    public final MatrixStack            modelStack = new MatrixStack();
    public final MatrixStack            normalStack = new MatrixStack();
    private Vec3                        tmp = new Vec3();
    public final Vec3                   scratch = new Vec3();
    
    
    public final void push(final Mat4x4 m)
    {
        this.modelStack.push();
        this.modelStack.multiply3x4(m);
        
        // The normal top comes from the model top through inverseTranspose; any exception there is
        // swallowed, so both stacks still grow by one.
        this.normalStack.push(this.modelStack.peek());
        try
        {
            this.normalStack.peek().inverseTranspose(this.normalStack.peek());
        }
        catch(Throwable e)
        {
            // ignore
        }
    }
    
    
    public final void pop()
    {
        this.modelStack.pop();
        this.normalStack.pop();
    }
    
    
    /**
     * Returns the input when nothing is pushed; otherwise it returns the shared tmp vector, which
     * the next call overwrites.
     */
    public final Vec3 transform(Vec3 po)
    {
        if(!this.modelStack.isEmpty())
        {
            po = this.modelStack.peek().multiply(this.tmp, po);
        }
        
        return po;
    }
    
    
    public TransformStack(Frustum frustum)
    {
        super();
        this.frustum = frustum;
    }
}
