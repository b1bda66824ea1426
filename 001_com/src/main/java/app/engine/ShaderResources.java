package app.engine;

import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.util.Array;

import java.util.Collections;

/**
 * Stores the uniforms, the vertex attributes and the varyings for linkage
 * between the Vertex and Fragment shaders.
 */
public final class ShaderResources {
	/** Uniform list */
	public final Array<Uniform> uniforms = new Array<Uniform>(0);
	/** Varying list */
	public final Array<Varying> varyings = new Array<Varying>(0);
	/** Atributes (varible with changing value across Vertices) */
	public final Array<Attribute> attributes = new Array<Attribute>(0);

	/** Find a {@link Uniform} by name in the linkage */
	public Uniform findUniform(String name) {
		// This is a linear search by exact name and returns null when nothing matches, including
		// on an empty list.
		for(Uniform uniform : uniforms) {
			if (uniform.name.equals(name))
				return uniform;
		}
		return null;
	}

	/** Add a {@link Uniform} to the linkage.
	 * @param uniform the uniform to add
	 * @return true if the uniform is added, false if is already present */
	public boolean addUniform(Uniform uniform) {
		// Uniform names are unique: a second uniform with the same name is rejected even if its
		// other fields differ.
		if (uniform == null || findUniform(uniform.name) != null )
			return false;
		return uniforms.add(uniform);
	}

	/** Returns true if a {@link Varying} is already present in the linkage */
	public boolean hasVarying(String name) {
		for(Varying var : varyings) {
			if (var.name.equals(name))
				return true;
		}
		return false;
	}

	/** Replace a {@link Varying} */
	public void replaceVarying(String oldVariable, Varying newVariable) {
		// Only the first varying with that name is replaced. If none matches, nothing changes and
		// no error is raised.
		for(int i=0; i<varyings.size(); i++) {
			if (varyings.get(i).name.equals(oldVariable)) {
				varyings.set(i, newVariable);
				return;
			}
		}
	}

	/** Add a {@link Varying} to the linkage.
	 * @param var the varying to add
	 * @return true if the varying is added, false if is already present */
	public boolean addVarying(Varying var) {
		// Varying names follow the same uniqueness rule as uniforms.
		if (var == null || hasVarying(var.name))
			return false;
		return varyings.add(var);
	}
	
	/** Find an {@link Attribute} by name */
	public Attribute findAttribute(String name) {
		for(Attribute attribute : attributes) {
			if (attribute.name.equals(name))
				return attribute;
		}
		return null;
	}
	
	/** Add an {@link Attribute} to the shader linkage */
	public boolean addAttribute(Attribute attr) {
		if (attr == null || findAttribute(attr.name) != null )
			return false;
		return attributes.add(attr);
	}
	
	/** Sort all the resources in the linkage */
	public void sortAll() {
		// Each list is sorted by its element's natural ordering.
		Collections.sort(uniforms);
		Collections.sort(varyings);
		Collections.sort(attributes);
	}
}
