/*
 * Collects the text of an href tag found inside Link inside Model while a KML document is parsed,
 * and keeps it in modelHref. Every other tag and event is ignored.
 */
package app.engine;

import com.ixledex.io.format.ITagParser;

public final class KmlModelParser implements ITagParser {
	enum AttributeEnum {
	}
	enum KmlTag {
		kml, Folder, Placemark, Model, Link, href; 
		/**
		 * Names outside the enum yield null instead of an exception.
		 */
		static KmlTag fromName(String name) { try { return KmlTag.valueOf(name); } catch(Throwable e) { return null; } }
	}
	
	public String modelHref;
	
	@Override
	public void parseTagContains(Enum tag, TagContains cnt) {
		KmlTag mtag = (KmlTag) tag;
		
		switch (mtag) {
		case href: {
			TagAttributes attrs = cnt.getAttributes();
			// Positions 1 and 2 of the attributes are checked for Link and Model, so an href in
			// any other nesting does not change modelHref.
			if (attrs.getTagAt(1) == KmlTag.Link && attrs.getTagAt(2) == KmlTag.Model) {
				modelHref = cnt.decodeString();
			}
		}
		default:
			break;
		}
	}

	@Override
	public void parseTag(Enum tag, TagAttributes attr) { }

	@Override
	public void parseTagEnd(Enum tag, TagAttributes attr) { }

	@Override
	public Enum getTag(String name) {
		return KmlTag.fromName(name);
	}

	@Override
	public Class[] getAttributeClasses() {
		return new Class[] {AttributeEnum.class};
	}

	@Override
	public void parseEnd() {
	}

}
