/*
 * Exercises the UI layer through three paths. Reading a widget tree from XML, with lookup by name,
 * layout fields, and rejection of malformed roots. Setting widget state by reflection with boxed
 * values. Keeping a menu popup shown once the UI publishes it.
 */
package com.ixledex;

import static org.junit.Assert.*;

import app.engine.ReflectBinder;
import com.ixledex.io.Stream;
import com.ixledex.math.Point;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UiXmlTest {
	@Test
	public void namedWidgets() throws Exception {
		// classId values such as .Panel and .LinearLayout resolve to both widget and layout
		// classes, and each field element sets a property by name, here the layout's orientation.
		String xml = "<widget classId=\".Panel\" name=\"root\"><layout classId=\".LinearLayout\"><field name=\"orientation\" value=\"verticalDown\"/></layout>"
				+ "<widget classId=\".Label\" name=\"label\"><field name=\"text\" value=\"Add\"/></widget></widget>";
		Stream s = new Stream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "t.ui.xml");
		Panel root = UiIO.read(s, null);
		assertEquals("root", root.getName());
		Label label = root.find("label");
		assertEquals("Add", label.getText());
		assertEquals(Orientation.verticalDown, ((LinearLayout) root.getLayout()).getOrientation());
		// A widget with no classId and a popup root element must each throw a RuntimeException;
		// fail is reached only if read returns.
		for (String bad : new String[] { "<widget/>", "<popup classId=\".Panel\"/>" }) {
			try {
				UiIO.read(new Stream(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)), "b.ui.xml"), null);
				fail(bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void primitiveSettersTakeBoxedValues() {
		ReflectBinder binder = new ReflectBinder();
		Panel root = new Panel();
		Label label = new Label();
		root.add(label);
		// The Boolean argument must match a primitive boolean setter; invokeMethod reports true
		// when it found and called one.
		assertTrue(binder.invokeMethod(label, "setVisible", Boolean.FALSE));
		assertFalse(label.isVisible());
		binder.setProperty(root, "visible", Boolean.FALSE);
		// The parent is hidden through the property name visible, and the child's inherited
		// visibility must follow even though its own flag is untouched.
		assertFalse(label.isVisibleHerited());
	}

	@Test
	public void menuPopupStaysShown() {
		UI ui = new UI(new Theme(), UI.createAssets());
		MenuPopup popup = new MenuPopup();
		popup.add(new Menu("A"));
		// showPopup at (10, 10) must succeed before the UI is told of the popup.
		assertTrue(popup.showPopup(ui, new Point(10, 10)));
		// what Widget.update publishes next for its visible menu popup
		ui.setPopup(popup);
		assertTrue(popup.isPopupVisible());
		assertSame(popup, MenuPopup.getCurrentMenuPopup(ui));
	}
}
