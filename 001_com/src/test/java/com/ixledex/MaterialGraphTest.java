/*
 * Tests for compiling a material graph to GLSL. The helper sets a single node as the fragment
 * colour and runs the compiler. One test checks the generated shader text, and the other checks
 * that a graph with no colour node, a graph with a missing input and a graph with an unset
 * function each fail with the matching exception type.
 */
package com.ixledex;

import static org.junit.Assert.*;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.material.graph.compiler.MissingInputException;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.math.Vec3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MaterialGraphTest {
	static Compiler compile(GraphNode color) {
		MaterialGraph g = new MaterialGraph();
		g.setFragColor(color);
		return new Compiler(g).compile();
	}

	@Test
	public void graphToGlsl() {
		Compiler c = compile(MathFunction.multiply.create(new ConstantVec3(new Vec3(0.5f, 0.25f, 1)), new ConstantFloat(2)));
		String frag = c.getFragmentShaderCode();
		// Generated variable names are not fixed, so the regexes capture them. Later patterns
		// chain on the captured names: the two constants, then their product, then gl_FragColor
		// built from the product with an alpha of 1.0.
		Matcher v = Pattern.compile("vec3 (\\w+) = vec3\\(0\\.5, 0\\.25, 1\\.0\\);").matcher(frag);
		Matcher f = Pattern.compile("float (\\w+) = 2\\.0;").matcher(frag);
		assertTrue(frag, v.find() && f.find());
		Matcher p = Pattern.compile("vec3 (\\w+) = " + v.group(1) + " \\* " + f.group(1) + ";").matcher(frag);
		assertTrue(frag, p.find());
		assertTrue(frag, frag.contains("gl_FragColor = vec4(" + p.group(1) + ", 1.0);"));
		assertTrue(c.getVertexShaderCode().contains("gl_Position = modelviewProjMatrix * "));
	}

	@Test
	public void graphErrors() {
		try {
			compile(null);
			fail("no color");
		} catch (CompilerException expected) {
		}
		try {
			// add is given only one operand, so the exception must name input index 1, the second
			// one.
			compile(MathFunction.add.create(new ConstantFloat(1)));
			fail("missing input");
		} catch (MissingInputException expected) {
			assertEquals(1, expected.input);
		}
		try {
			// The Call node has an input connected but no function chosen, which is reported as a
			// wrong field value rather than a missing input.
			GraphNode call = new MathFunction.Call();
			call.connect(0, new ConstantFloat(1));
			compile(call);
			fail("no function");
		} catch (WrongFieldValueException expected) {
		}
	}
}
