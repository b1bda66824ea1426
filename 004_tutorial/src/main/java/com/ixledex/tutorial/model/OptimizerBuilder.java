/*
 * Command-line tool that loads one animated ASE model synchronously and writes it as a compressed,
 * LZMA-packed jmf file into the directory given as the first argument. main checks that an
 * argument exists and runs the builder on the calling thread. run reads the model, fills the
 * writer settings with texture options and the optimizer options that Optimizer picks for that
 * model, and passes both to JmfWriter. An IOException is logged rather than rethrown, so main
 * returns normally even when writing fails.
 */
package com.ixledex.tutorial.model;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;

import java.io.File;
import java.io.IOException;

/**
 * Creates optimized files
 * 
 */
public class OptimizerBuilder implements Runnable
{	
	public static void main( String[] args)
	{
		// With no argument the tool prints usage and exits with status 1; any arguments after the
		// first are ignored.
		if (args.length == 0)
		{
			System.out.println("Usage: OptimizedModelFormat <out_dir>");
			System.exit(1);
		}
		File out = new File(args[0]);
		new OptimizerBuilder(out).run();
	}
	
	private final boolean motionInSeparateJma = false;
	private final File out;
	
	public OptimizerBuilder( File out)
	{
		this.out = out;
	}
	
	@Override
	public void run()
	{
		try
		{
			// Read original
			String file = "/models/ase/Spawn/Spawn.ase";
			ModelReaderSettings readerSettings = new ModelReaderSettings();
			readerSettings.stream = new Stream( file);
			readerSettings.animated = true;
			readerSettings.lighting = LightingMode.Default;
			
			AssetManager assets = Utils.simpleAssets();
			Model model = assets.loadModelSync( readerSettings);
			
			ModelWriterSettings writerSettings = new ModelWriterSettings();						   // usual settings for the jmf writer
			// The output file is named after the loaded model's name inside the out directory,
			// with the jmf extension applied through withExtension.
			writerSettings.stream = new Stream(new File( out,model.name).getAbsolutePath()).withExtension("jmf");
			writerSettings.compressed = true;															   // use the Chunk format for a compressed output
			writerSettings.lzmaCompression = true;														   // use LZMA compression
			writerSettings.setTextureWriterOptions("tex", true, false, true, new Size(1024,1024),		   // textures options
				true, true, new Map.MapType[0], null, true);
			
			// The optimizer options are derived from the loaded model itself, so they are computed
			// per model rather than fixed.
			writerSettings.optimizer = Optimizer.getBestOptions( model);
			writerSettings.motionsDir = null;
			
			new JmfWriter().write( model, writerSettings);
		}
		catch (IOException e)
		{
			Log.printStack(e);
		}
	}
}
