/*
 * Loads an X3D file into a Model. It parses the XML stream with an X3dParser, builds meshes from
 * each root transform node, runs the parser's pruneMeshes over the result and hands the model to
 * the settings' post-processing.
 */
package com.ixledex.model.reader.x3d;

import app.engine.X3dParser;
import app.engine.X3dTypes;

import com.ixledex.io.Stream;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class X3dReader implements IModelReader
{
	@Override
	public final void read( Model outModel, ModelReaderSettings settings ) throws IOException
	{
		Stream inStream= settings.stream;
		
		outModel.name= settings.getId();
		settings.registerPath(outModel.assets, inStream.getLocation()) ;
		final X3dParser parser = new X3dParser(settings, outModel.assets);
		
		InputStream in= inStream.open();
		settings.fireStreamAccess_(inStream) ;
		// The stream is closed even if parsing throws.
		try { XmlTagParser.parse( parser, in ); } finally { inStream.close(); }
		
		// Also convert shapes child of a scene, into a new transform node.
		if(parser.shapes.isEmpty() == false)
		{
			// Putting the loose shapes under a new root lets the per-root loop below build them
			// too; clearing the list afterwards leaves them held only by that node.
			X3dTypes.TransformNode node= new X3dTypes.TransformNode();
			node.shapes.set(parser.shapes);
			parser.shapes.clear();
			parser.roots.add( node );
		}
	
		for(X3dTypes.TransformNode mainTransform: parser.roots)
		{
			parser.buildMesh(outModel, outModel.getMeshes(), mainTransform );
		}
		
		parser.pruneMeshes( outModel.getMeshes() );
		
		settings.postProcess( outModel );
	}

	@Override
	public final boolean isSupported( ModelReaderSettings settings )
	{
		// The format is chosen by file extension only, ignoring case.
		return "x3d".equalsIgnoreCase(settings.getFormatExtension());
	}

}
