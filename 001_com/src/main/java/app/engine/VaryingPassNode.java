/*
 * Graph node that carries its single input from the vertex stage to the fragment stage through a
 * generated varying. getBlock accepts only the fragment scope and registers the varying. It then
 * returns a vertex part that writes the input into the varying and a fragment part that redeclares
 * the input's own variable name from it, so fragment code can use that name as if it were computed
 * there.
 */
package app.engine;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

/**
 * @hidden
 * <p>
 * Passes results from the vertex shader to the fragment shader.
 */
public final class VaryingPassNode extends GraphNode {
    public VaryingPassNode(GraphNode texCoord) {
        super(null);
        setInputs(new GraphInput[]{new GraphInput(null)});
        connect(0, texCoord);
    }

    @Override
    public final ShaderScope getResultScope() {
        return ShaderScope.Fragment;
    }

    @Override
    public final ShaderScope getBestScope() {
        return getResultScope();
    }

    @Override
    public final Block getBlock(Compiler compiler, ShaderScope scope) {
        if (scope != getResultScope()) {
            throw new WrongShaderScopeException(this);
        }
        final String varname = compiler.getInputVariableName(this, 0, false);
        final String finalVaryingname = compiler.createVaryingName();
        // The varying is registered at once with no type or precision; the vertex code's
        // setVarying fills these in from the input variable when its text is generated.
        compiler.setVarying(finalVaryingname, null, null, -1);

        Block block = new Block();
        CodeBlock vertexBlock = new CodeBlock(new LazyCode() {
            @Override
            public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
                final Variable input = compiler.getInputVariable(VaryingPassNode.this, 0, false);
                compiler.setVarying(finalVaryingname, input.type, input.precision, -1);
                return "\t" + finalVaryingname + " = " + input.name + ";\n";
            }
        });
        vertexBlock.variables.add(varname);
        vertexBlock.varyings.add(finalVaryingname);

        CodeBlock fragmentBlock = new CodeBlock(new LazyCode() {
            @Override
            public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
                final Variable input = compiler.getInputVariable(VaryingPassNode.this, 0, false);
                return "\t" + input.declaration() + " = " + finalVaryingname + ";\n";
            }
        });
        fragmentBlock.variables.add(finalVaryingname);
        // The vertex block lists varname as a used variable, and declaring it in the fragment
        // block lets later fragment code reference the input under its usual name.
        fragmentBlock.declarations.add(varname);

        block.vertex = vertexBlock;
        block.fragment = fragmentBlock;
        return block;
    }
}
