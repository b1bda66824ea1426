/*
 * Builds a DiffMerge from parse events. Each opening tag creates an object and attaches it to the
 * most recently created parent, so tags must nest as diffMerger, file, modifier, param. End tags
 * are ignored, which leaves lastFile and lastModifier pointing at the last ones opened until a
 * newer tag replaces them.
 */
package ixledex.script.tool.diff;

import ixledex.script.tool.diff.DiffMerge.Attrib;
import ixledex.script.tool.diff.DiffMerge.DiffMergeFile;
import ixledex.script.tool.diff.DiffMerge.DiffMergeModifier;
import ixledex.script.tool.diff.DiffMerge.DiffMergeParam;
import ixledex.script.tool.diff.DiffMerge.Tag;
import com.ixledex.io.format.ITagParser;

/**
 * Loader from xml file *.diffmerge.xml.
 * 
 * 
 */
public class DiffMergeReader implements ITagParser<Tag, Attrib> {

	private DiffMerge diffMerge;
	private DiffMergeFile lastFile;
	private DiffMergeParam lastParam;
	private DiffMergeModifier lastModifier;

	public DiffMergeReader() {
		this.lastFile = null;
		this.lastParam = null;
		this.lastModifier = null;
	}

	@Override
	public Tag getTag(String tag) {
		return Tag.findTag(tag);
	}

	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		return new Class[] { Attrib.class };
	}

	@Override
	public void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributs) {
		switch (tag) {
		case diffMerger:
			// A second diffMerger tag would replace the whole result and drop the files read so
			// far.
			this.diffMerge = new DiffMerge();
			break;
		case file: {
			this.lastFile = new DiffMergeFile(attributs.getAttribValueAsString(Attrib.name));
			DiffMergeFile last = this.diffMerge.addFile(this.lastFile);
			// Two file entries with the same name attribute abort the load.
			if (last != null) {
				throw new RuntimeException("A previous entry was already there: " + last);
			}
			break;
		}
		case modifier: {
			this.lastModifier = new DiffMergeModifier();
			this.lastFile.modifiers.add(this.lastModifier);
			break;
		}
		case param: {
			// An unknown param name makes DiffMergeParamName.valueOf throw, and a repeated name
			// within one modifier is rejected below.
			this.lastParam = new DiffMergeParam(attributs.getAttribValueAsString(Attrib.name), //
					attributs.getAttribValueAsString(Attrib.value));
			DiffMergeParam last = this.lastModifier.addParam(this.lastParam);
			if (last != null) {
				throw new RuntimeException("A previous entry was already there: " + last);
			}
			break;
		}
		default:
			break;
		}

	}

	@Override
	public void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains) {
		// do nothing
	}

	@Override
	public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes) {
		// do nothing
	}

	public void parseEnd() {
		// do nothing
	}

	/* get/set */

	public DiffMerge getDiffMerge() {
		return this.diffMerge;
	}

}
