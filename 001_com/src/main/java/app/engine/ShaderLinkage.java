package app.engine;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.util.Array;

import java.util.HashSet;

/** 
 * The {@code ShaderLinkage} holds the shader blocks ({@link Block}) to link and the resources they share.
 */
public final class ShaderLinkage {
	/**
	 * Being a set, it holds each name at most once.
	 */
	public final HashSet<String> uniqueNames = new HashSet<String>();
	/** The uniform and varying shared by all vertex shaders */
	public final ShaderResources vertexResources = new ShaderResources();
	/** The uniform and varying shared by all fragment shaders */
	public final ShaderResources fragmentResources = new ShaderResources();
	
	/**
	 * Blocks are kept in the order they are added, separately for each stage.
	 */
	public final Array<Block> vertexBlocks = new Array<Block>();
	public final Array<Block> fragmentBlocks = new Array<Block>();
}
