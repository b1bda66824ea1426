/*
 * Reads and writes a rendering pipeline as nested tags. parseTag and parseTagEnd build a Pipeline
 * one tag at a time, and writePipeline walks an existing Pipeline to emit the same tag tree. While
 * reading, fields hold the element currently being filled, so tags must arrive nested in order:
 * the pipeline first, render targets inside a framebuffer, commands inside a stage. Render targets
 * and command parameters go through a Serializer with a custom RenderTarget handler. Its context
 * acts as a stack that some opening tags push onto and their end tags pop.
 */
package com.ixledex.serialize;

import app.engine.ModelLibraryParser;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.opengl.GLEnums;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PostProcessShader;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class PipelineRW implements ITagParser<PipelineRW.PipelineTag, Enum<?>>{
	
	public enum RenderTargetAttrib{
		storage,
		format,
		internalFormat,
		data,
		samples
	}

	public enum PipelineTag{
		pipeline,
		framebuffer,
		renderTarget,
		postProcessShader,
		stage,
		command,
		param,
		field;
		
		/**
		 * Returns null instead of throwing when the name is not one of the listed tags, or is
		 * null.
		 */
		public static PipelineTag findTag(String val){
			try {
				return PipelineTag.valueOf(val);
			} catch (Throwable e) {
				return null;
			}
		}
	}
	
	/**
	 * Set when the pipeline tag is parsed and returned by get(); stays null until then.
	 */
	private PipelineIO pipelineIO;
	private Pipeline pipeline;
	/**
	 * Framebuffer that renderTarget tags are added to, so a render target needs an enclosing
	 * framebuffer.
	 */
	private Framebuffer framebuffer;
	/**
	 * Stage that receives each command when the command's end tag is reached.
	 */
	private Stage stage;
	private Command.Type commandType;
	/**
	 * Parameters of the command being read; cleared when each command tag opens and handed to
	 * Command.internal when it closes.
	 */
	private final HashMap<Command.Param, Object> commandParams = new HashMap<Command.Param, Object>();
	/**
	 * Parameter named by the open param tag, with its parsed value; both are stored into
	 * commandParams at the param end tag.
	 */
	private Command.Param param;
	private Object paramValue;
	
	private final Serializer serializer = new Serializer();
	private final Serializer.Context serializerContext = serializer.createContext();
	
	public PipelineRW(){
		// Registers a handler that stores a RenderTarget entirely as tag attributes. Because it
		// reports no fields, alloc must build the whole object from the attribute map.
		serializer.registerSerializable(new ISerializer() {
			@Override
			public Class<RenderTarget> getSerializeClass() {
				return RenderTarget.class;
			}
			@Override
			public String getSerializeType() {
				return getSerializeClass().getSimpleName();
			}
			@Override
			public int getNumFields() {
				return 0;
			}
			@Override
			public String getFieldName(int i) {
				throw new IllegalStateException();
			}
			@Override
			public Class<?> getFieldType(int i) {
				throw new IllegalStateException();
			}
			@Override
			public boolean isDefaultValue(String name, Object value) {
				return false;
			}
			@Override
			public void setFieldActive(String name, boolean active) {
				// Deactivating a field is refused; activating is a no-op.
				if(!active)
					throw new UnsupportedOperationException();
			}
			@Override
			public boolean isFieldActive(String name) {
				return true;
			}
			@Override
			public boolean setField(Object obj, String name, Object value) throws Exception {
				return false;
			}
			@Override
			public Object getField(Object obj, String name) {
				return null;
			}
			@Override
			public Map getAttributes(Object obj) {
				RenderTarget rt = (RenderTarget) obj;
				RenderTarget.Type type = rt.getType();
				com.ixledex.opengl.GLEnums.Format format = rt.getFormat();
				com.ixledex.opengl.GLEnums.InternalFormat internalFormat = rt.getInternalFormat();
				com.ixledex.opengl.GLEnums.DataType dataType = rt.getDataType();
				int samples = rt.getSamples();
				HashMap map = new HashMap();
				// Values that match the defaults alloc assumes are left out: storage when it is
				// RenderBuffer, internalFormat when null, and samples of 1 or less. For example, a
				// 4-sample target of a non-RenderBuffer type writes storage, format, data and
				// samples, while a single-sample render buffer writes only format and data.
				if(type != RenderTarget.Type.RenderBuffer)
					map.put(RenderTargetAttrib.storage.name(), type.name());
				map.put(RenderTargetAttrib.format.name(), format.name());
				if(internalFormat != null)
					map.put(RenderTargetAttrib.internalFormat.name(), internalFormat.name());
				map.put(RenderTargetAttrib.data.name(), dataType.name());
				if(samples > 1)
					map.put(RenderTargetAttrib.samples.name(), TagUtil.writeInt(samples));
				return map;
			}
			@Override
			public Object alloc(Map map, Serializer.IFieldAccess i, String path) throws Exception {
				// Absent optional attributes fall back to the defaults getAttributes omits:
				// RenderBuffer storage, no internal format and 1 sample. format and data are
				// required, because Enum.valueOf throws on a null name.
				RenderTarget.Type type = RenderTarget.Type.RenderBuffer;
				String t = (String) map.get(RenderTargetAttrib.storage.name());
				if(t != null)
					type = RenderTarget.Type.valueOf(t);
				com.ixledex.opengl.GLEnums.Format format = com.ixledex.opengl.GLEnums.Format.valueOf((String) map.get(RenderTargetAttrib.format.name()));
				com.ixledex.opengl.GLEnums.DataType dataType = com.ixledex.opengl.GLEnums.DataType.valueOf((String) map.get(RenderTargetAttrib.data.name()));
				t = (String) map.get(RenderTargetAttrib.internalFormat.name());
				com.ixledex.opengl.GLEnums.InternalFormat internalFormat = null;
				if(t != null)
					internalFormat = com.ixledex.opengl.GLEnums.InternalFormat.valueOf(t);
				int samples = 1;
				t = (String) map.get(RenderTargetAttrib.samples.name());
				if(t != null)
					samples = ParserUtils.parseInt(t);
				return new RenderTarget(type, format, dataType, internalFormat, samples);
			}
		});
	}
	
	@Override
	public PipelineTag getTag(String tag) {
		return PipelineTag.findTag(tag);
	}

	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		// Attribute enums this parser reads: render-target keys, the generic serializer attributes
		// and command parameter names.
		return new Class[]{RenderTargetAttrib.class, Serializer.Attrib.class, Command.Param.class};
	}

	@Override
	public void parseTag(PipelineTag tag, TagAttributes<PipelineTag, Enum<?>> att) {
		switch (tag) {
		case pipeline:
			String name = att.getAttribValueAsString(Serializer.Attrib.name);
			// Starts a fresh pipeline; the framebuffer, postProcessShader and stage cases all
			// dereference it.
			pipeline = new Pipeline(name);
			pipelineIO = new PipelineIO(pipeline);
			break;
		case framebuffer:
			String id = att.getAttribValueAsString(Serializer.Attrib.id);
			framebuffer = new Framebuffer();
			pipeline.addFramebuffer(id, framebuffer);
			break;
		case postProcessShader:
			id = att.getAttribValueAsString(Serializer.Attrib.id);
			String code = att.getAttribValueAsString(Serializer.Attrib.value);
			pipeline.addPostProcessShader(id, code);
			break;
		case renderTarget:
			// The id attribute holds a GLEnums.Attachment constant name; the remaining attributes
			// go to the registered RenderTarget handler.
			GLEnums.Attachment a = GLEnums.Attachment.valueOf(att.getAttribValueAsString(Serializer.Attrib.id));
			RenderTarget rt;
			try {
				rt = (RenderTarget) serializer.parseField(serializerContext, null, null, RenderTarget.class.getName(), null, att);
				framebuffer.addRenderTarget(rt, a);
			} catch (Throwable e) {
				// Checked exceptions from the serializer are wrapped in a RuntimeException;
				// runtime exceptions pass through unchanged.
				if(e instanceof RuntimeException)
					throw (RuntimeException) e;
				throw new RuntimeException(e);
			}
			// Pushed so the target sits on the serializer context while nested tags are parsed;
			// parseTagEnd pops it.
			serializerContext.pushObject(rt);
			break;
		case stage:
			id = att.getAttribValueAsString(Serializer.Attrib.id);
			stage = new Stage(id);
			pipeline.addStage(stage);
			break;
		case command:
			String type = att.getAttribValueAsString(Serializer.Attrib.type);
			commandType = Command.Type.valueOf(type);
			// Reset for each command so parameters from the previous command do not carry over.
			commandParams.clear();
			param = null;
			HashMap<String, String> params = new HashMap<String, String>();
			att.getAttributes(params);
			// Each attribute whose name matches a Command.Param constant is parsed into the type
			// given by getParamClass. Other attribute names are skipped because valueOf throws and
			// the exception is swallowed.
			for(Map.Entry<String, String> e: params.entrySet()){
				Command.Param pm = null;
				try {
					pm = Command.Param.valueOf(e.getKey());
				} catch (Exception ex) { }
				if(pm != null){
					try {
						String src = e.getValue() == null ? null : e.getValue().toString();
						Object val = serializer.parseField(serializerContext, getParamClass(pm), null, src, att);
						serializerContext.pushObject(null);
						serializerContext.pop();
						commandParams.put(pm, val);
					} catch (Throwable ex) {
						if(ex instanceof RuntimeException)
							throw (RuntimeException) ex;
						throw new RuntimeException(ex);
					}
				}
			}
			break;
		case param:
			// A param tag supplies one parameter, with an optional serializer type, and ends up in
			// the same commandParams map as the command's attributes.
			param = Command.Param.valueOf(att.getAttribValueAsString(Serializer.Attrib.name));
			String value = att.getAttribValueAsString(Serializer.Attrib.value);
			type = att.getAttribValueAsString(Serializer.Attrib.type);
			try {
				paramValue = serializer.parseField(serializerContext, getParamClass(param), type, value, att);
			} catch (Throwable ex) {
				if(ex instanceof RuntimeException)
					throw (RuntimeException) ex;
				throw new RuntimeException(ex);
			}
			serializerContext.pushObject(paramValue);
			break;
		case field:
			serializer.parseField(serializerContext, att);
			break;
		}
	}

	@Override
	public void parseTagContains(PipelineTag tag, TagContains<PipelineTag, Enum<?>> contains) {
		
	}

	@Override
	public void parseTagEnd(PipelineTag tag, TagAttributes<PipelineTag, Enum<?>> att) {
		switch (tag) {
		case param:
			// Stores the parameter only now, after any nested tags, then falls through to pop the
			// value pushed when the param tag opened.
			commandParams.put(param, paramValue);
		case renderTarget:
		case field:
			// renderTarget, param and field each pop one entry from the serializer context when
			// they close.
			serializerContext.pop();
			break;
		case command:
			// Built only at the end tag, so parameters from both command attributes and nested
			// param tags are included; this needs an enclosing stage.
			Command cmd = Command.internal(commandType, commandParams);
			stage.addCommand(cmd);
			break;
		}
	}

	@Override
	public void parseEnd() {
	
	}

	public PipelineIO get(){
		return this.pipelineIO;
	}
	
	/**
	 * Writes the whole pipeline under a root pipeline tag. The writer is closed in the finally
	 * block even when writing fails.
	 */
	public static final void writePipeline(OutputStream os, boolean xml, Pipeline pipeline) throws IOException{
		ITagWriter w = ModelLibraryParser.createWriter(os, xml);
		try{
			w.writeTag(PipelineTag.pipeline);
			new PipelineRW().write(w, pipeline);
			w.endTag();
		}finally{
			w.close();
		}
	}

	/**
	 * Emits the pipeline name, then framebuffers with their render targets, post-process shaders,
	 * and stages with their commands, nested the way parseTag reads them back.
	 */
	protected final void write(ITagWriter w, Pipeline pipeline) throws IOException{
		PipelineRW ins = new PipelineRW();
		w.writeTagAttribute(Serializer.Attrib.name, pipeline.getId());
		for(Map.Entry<String, Framebuffer> p: pipeline.getFramebuffers()){
			String name = p.getKey();
			Framebuffer fb = p.getValue();
			w.writeTag(PipelineTag.framebuffer);
			w.writeTagAttribute(Serializer.Attrib.id, name);
			int width = fb.getWidth();
			int height = fb.getHeight();
			for(GLEnums.Attachment a: fb.getAttachments()){
				RenderTarget rt = fb.getRenderTarget(a);
				w.writeTag(PipelineTag.renderTarget);
				w.writeTagAttribute(Serializer.Attrib.id, a.name());
				// The attributes come from the RenderTarget handler registered in the constructor,
				// so they use the keys alloc reads.
				ins.serializer.write(serializerContext, w, rt, false);
				w.endTag();
			}
			w.endTag();
		}
		for(PostProcessShader pp: pipeline.getPostProcessShaders()){
			w.writeTag(PipelineTag.postProcessShader);
			w.writeTagAttribute(Serializer.Attrib.id, pp.getId());
			w.writeTagAttribute(Serializer.Attrib.value, pp.getCode());
			w.endTag();
		}
		for(Stage stage: pipeline.getStages()){
			w.writeTag(PipelineTag.stage);
			w.writeTagAttribute(Serializer.Attrib.id, stage.getId());
			for(Command cmd: stage.getCommands()){
				w.writeTag(PipelineTag.command);
				w.writeTagAttribute(Serializer.Attrib.type, cmd.getType().name());
				for(Map.Entry<Command.Param, Object> p: cmd.getParams()){
					Command.Param param = p.getKey();
					Object value = p.getValue();
					Class<?> cls = getParamClass(param);
					// Each parameter is passed to the serializer under its Param constant, the
					// name the command case of parseTag looks up when reading.
					ins.serializer.write(serializerContext, w, param, value, false);
				}
				for(Map.Entry<Command.Param, Object> p: cmd.getParams()){
					Command.Param param = p.getKey();
					Object value = p.getValue();
					Class<?> cls = getParamClass(param);
				}
				w.endTag();
			}
			w.endTag();
		}
	}
	
	/**
	 * Gives the Java type each command parameter is parsed into. Most are plain strings,
	 * Attachment is a single GLEnums.Attachment and Targets is an array of them. A Param constant
	 * not listed here makes the method throw a RuntimeException.
	 */
	private static Class<?> getParamClass(Command.Param p){
		switch (p) {
		case Framebuffer:
			return String.class;
		case Geometry:
			return String.class;
		case PostProcessShader:
			return String.class;
		case Attachment:
			return GLEnums.Attachment.class;
		case Targets:
			return GLEnums.Attachment[].class;
		case Sampler:
			return String.class;
		case View:
			return String.class;
		case Plugin:
			return String.class;
		}
		throw new RuntimeException();
	}
}
