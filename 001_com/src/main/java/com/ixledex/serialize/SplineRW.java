/*
 * Reads and writes one spline: its type, its weight and a sequence of timed control points, each
 * with a tangent and a transform. While parsing, controlPoint tracks the most recent
 * control_point, so later tangent tags and the end tag attach to it. Transform data inside a point
 * is delegated to a TransformRW sub-parser whose result is copied in when the point closes.
 */
package com.ixledex.serialize;

import com.ixledex.animation.KeyData;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Transform;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.IOException;

public final class SplineRW implements ITagParser<SplineRW.Tag, Attrib>{
	
	public enum Tag{
		type,
		weight,
		control_point,
		tangent;
		
		public static Tag findTag(String val){
			try {
				return Tag.valueOf(val);
			} catch (Throwable e) {
				return null;
			}
		}
	}
	
	private final Spline spline = new Spline();
	/**
	 * Last control point opened; a tangent tag needs a control_point before it.
	 */
	private ControlPoint controlPoint;
	@Override
	public Tag getTag(String tag) {
		return Tag.findTag(tag);
	}
	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		return new Class[]{Attrib.class};
	}
	@Override
	public void parseTag(Tag tag, TagAttributes<Tag, Attrib> att) {
		switch((Tag)tag){
		case control_point:{
			// The time is read from id, where writeSpline puts it, falling back to a time
			// attribute.
			String time = att.getAttribValueAsString(Attrib.id);
			if(time == null) time = att.getAttribValueAsString(Attrib.time);
			float t = ParserUtils.parseFloat(time);
			// Created empty and added to the spline at once, so its time is set before the
			// transform arrives at the end tag.
			controlPoint = new ControlPoint(null, null);
			spline.add(controlPoint, t);
			att.setSubTagParser(new TransformRW());
		} break;
		case type:{
			String type = att.getAttribValueAsString(Attrib.value);
			spline.setType(Spline.SplineType.valueOf(type));
		}break;
		case weight:{
			float w = ParserUtils.parseFloat(att.getAttribValueAsString(Attrib.value));
			spline.setWeight(w);
		}break;
		case tangent:{
			controlPoint.setTangent(TagUtil.parseVec3(att.getAttribValueAsString(Attrib.value)));
		}break;
		}
	}
	@Override
	public void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains) {
		
	}
	@Override
	public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> att) {
		switch ((Tag)tag) {
		case control_point:{
			Transform t = ((TransformRW)att.getSubTagParser()).get();
			// A point with no transform data gets a new Transform instead of null.
			if(t == null) t = new Transform();
			controlPoint.getTransform().set(t);
		}break;
		}
	}
	@Override
	public void parseEnd() {
		
	}
	
	public final Spline get(){
		return spline;
	}
	
	/**
	 * Writes tags in the order parseTag consumes them: type, weight, then each control point with
	 * its tangent before its transform.
	 */
	public static final void writeSpline(ITagWriter w, Spline spline) throws IOException{
		w.writeTag(Tag.type);{
			w.writeTagAttribute(Attrib.value, spline.getType().name());
		}w.endTag();
		w.writeTag(Tag.weight);{
			w.writeTagAttribute(Attrib.value, TagUtil.writeFloat(spline.getWeight()));
		}w.endTag();
		for(KeyData<ControlPoint> cp: spline.getControlPoints()){
			w.writeTag(Tag.control_point);{
				w.writeTagAttribute(Attrib.id, TagUtil.writeFloat(cp.time));
				
				w.writeTag(Tag.tangent);{
					w.writeTagAttribute(Attrib.value, TagUtil.writeVec3((cp.value).getTangent()));
				}w.endTag();
				
				TransformRW.writeTransform(w, (cp.value).getTransform());
				
			}w.endTag();
		}
	}
}
