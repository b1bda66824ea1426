/*
 * Reads the UI layout of the layout tutorial and binds its named widgets to this test's annotated
 * fields, then checks their texts and nesting.
 */
package com.ixledex.tutorial.ui;

import static org.junit.Assert.*;

import com.ixledex.io.Stream;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindToName;

import org.junit.Test;

public class UiLayoutXmlTest {
	@BindToName("label") Label label;
	@BindToName("logLabel") Label logLabel;
	@BindToName("textField") TextField textField;
	@BindToName("bottom") Panel bottom;

	@Test
	public void namedWidgets() throws Exception {
		UiIO.read(new Stream("/example/tutorials/ui/UiLayoutTutorial.ui.xml"), UI.createAssets()).bindTo(this);
		assertEquals("Add", label.getText());
		assertEquals("Log queue:", logLabel.getText());
		assertEquals("Enter a text and press 'Add' button", textField.getText());
		// Same instance, not just equal text: the widget bound by name is the one held at index 0
		// of the bottom panel.
		assertSame(logLabel, bottom.getWidget(0));
	}
}
