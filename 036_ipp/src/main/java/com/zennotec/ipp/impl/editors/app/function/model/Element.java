/*
 * Model for one block in a function diagram. It holds named input and output terminals, the
 * connections attached to them, a location snapped to a 5-pixel grid and a size whose height
 * follows the terminal count. Input connections sit in a table keyed by each connection's
 * target-element string, and outputs sit in an ordered list. Every connect or disconnect fires a
 * structure change named "inputs" or "outputs". The constructor sets the note terminal and, for
 * all but fake elements and diagrams, a scheme of the element's own; subclasses then set terminal
 * counts, supply an icon and may override tooltips.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;

public abstract class Element extends ModelElement {
	/**
	 * Indices of output terminals listed by subclasses; GREATERElement and GREATEREQUALElement add
	 * index 1, their second output.
	 */
	public Vector<Integer> inversedOutputs = new Vector<Integer>();

	/**
	 * Runs after this class's field initializers but before any subclass field or instance
	 * initializer, so the table and list below exist when initNoteTerminal and initScheme run,
	 * while subclass fields such as defaultSize are still unset.
	 */
	public Element(IGenericContainer parent) {
		super(parent);
		initNoteTerminal();
		initScheme();
	}

	protected void initNoteTerminal() {
		TERMINAL_NOTE = "Note";
	}

	/**
	 * Keyed by Connection.getTargetElement(), so a second connection with the same key replaces
	 * the first in this table.
	 */
	protected Hashtable<String, Connection> inputs = new Hashtable<String, Connection>(7);
	protected Vector<Connection> outputs = new Vector<Connection>(4, 4);
	public String[] TERMINALS_IN = new String[0];
	public String[] TERMINALS_OUT = new String[0];
	public String TERMINAL_NOTE;
	public String TERMINAL_NOTE_IN;
	public Scheme scheme = null;
	public boolean mark = false;

	/**
	 * A name starting with "/" is used as an absolute resource path; any other name is looked up
	 * in the icon folder, so "a.png" becomes "/icons/IP_LIB_icons/a.png". The stream is closed
	 * once the image is built, and a failing close is ignored.
	 */
	public static Image createImage(String name) {
		InputStream stream = IPPCore.class.getResourceAsStream(
				(name.startsWith("/") ? name : "/icons/IP_LIB_icons/" + name));
		Image image = new Image(null, stream);
		try {
			stream.close();
		} catch (IOException ioe) { /* Do nothing */ }
		return image;
	}

	public static final String LOCATION_PROP = "Element.Location";

	private static final long serialVersionUID = 1L;
	public static final String SIZE_PROP = "Element.Size";

	private Point location = new Point(0, 0);

	/**
	 * Stays null until setSize is called; updateSize does nothing while it is null, so terminal
	 * counts set earlier change only the arrays.
	 */
	protected Dimension size;

	public void connectInput(Connection connection) {
		inputs.put(connection.getTargetElement(), connection);
		fireStructureChange("inputs", connection);
	}

	public Connection getTargetConnection(String target) {
		return inputs.get(target);
	}

	public void connectOutput(Connection connection) {
		outputs.addElement(connection);
		fireStructureChange("outputs", connection);
	}

	public void disconnectInput(Connection connection) {
		// The two-argument remove drops the entry only while the key still maps to this very
		// connection, so a newer connection stored under the same key is kept.
		inputs.remove(connection.getTargetElement(), connection);
		fireStructureChange("inputs", connection);
	}

	public void disconnectOutput(Connection connection) {
		outputs.removeElement(connection);
		fireStructureChange("outputs", connection);
	}

	/**
	 * Builds a new list: the outputs in their order, followed by the inputs in the table's
	 * enumeration order, which is not fixed.
	 */
	public Vector<Connection> getConnections() {
		Vector<Connection> connections = (Vector<Connection>) outputs.clone();
		Enumeration<Connection> inputEntries = inputs.elements();
		while (inputEntries.hasMoreElements()) {
			connections.addElement(inputEntries.nextElement());
		}
		return connections;
	}

	public abstract Image getIcon();

	/**
	 * Returns a copy, so callers cannot move the element without going through setLocation and its
	 * event.
	 */
	public Point getLocation() {
		return location.getCopy();
	}

	public Dimension getSize() {
		// One 20-pixel row per terminal on the side with more terminals, plus one row, plus 1:
		// with 5 inputs and 2 outputs that is (5 + 1) * 20 + 1 = 121. The width is left as set.
		size.height = (Math.max(TERMINALS_IN.length, TERMINALS_OUT.length) + 1) * 20 + 1;
		return size;
	}

	public Vector<Connection> getSourceConnections() {
		return (Vector<Connection>) outputs.clone();
	}

	public Vector<Connection> getTargetConnections() {
		Vector<Connection> v = new Vector<Connection>(inputs.size());
		Enumeration<Connection> elements = inputs.elements();

		while (elements.hasMoreElements()) {
			v.addElement(elements.nextElement());
		}

		return v;
	}

	/**
	 * Copies the given node into the configuration; when inited, every
	 * configuration property is also applied through setProperty.
	 */
	public void setConfiguration(ConfigNode xml, boolean inited) {
		xml.copyTo(configuration);
		if (inited) {
			Hashtable<String, Object> properties = configuration.getProperties();
			if (properties != null) {
				Enumeration<String> keys = properties.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					// Each key k is passed as SimpleClassName.k; setProperty then swaps that
					// prefix for the node name, so the value reaches the superclass under
					// nodeName.k.
					setProperty(this.getClass().getSimpleName() + "." + key, properties.get(key));
				}
			}
		}
	}

	public void setLocation(Point newLocation) {
		if (newLocation == null) {
			throw new IllegalArgumentException();
		}

		// Rounds to the nearest multiple of 5 and writes back into the caller's point: 12 becomes
		// 10, 13 becomes 15.
		newLocation.x = Math.round((float) newLocation.x / 5) * 5;
		newLocation.y = Math.round((float) newLocation.y / 5) * 5;
		location.setLocation(newLocation);
		firePropertyChange(LOCATION_PROP, null, location);
	}

	public void setSize(Dimension newSize) {
		size = new Dimension(newSize);
		firePropertyChange(SIZE_PROP, null, size);
	}

	/**
	 * Recomputes the height with the same formula as getSize and passes it through setSize, so a
	 * SIZE_PROP change is fired.
	 */
	private void updateSize() {
		if (size != null) {
			size.height = (Math.max(TERMINALS_IN.length, TERMINALS_OUT.length) + 1) * 20 + 1;
			setSize(size);
		}
	}

	public void setInTerminalsCount(int count) {
		TERMINALS_IN = new String[count];
		// Labels start at character code 65, 'A', and count up by one, so three inputs are named
		// A, B and C.
		char[] v = { 65 };
		for (int i = 0; i < count; i++) {
			TERMINALS_IN[i] = new String(v);
			v[0]++;
		}
		updateSize();
	}

	public String[] getInTerminals() {
		return TERMINALS_IN;
	}

	public void setOutTerminalsCount(int count) {
		TERMINALS_OUT = new String[count];
		for (int i = 0; i < count; i++) {
			// Output labels are 1-based numbers, so two outputs are named "1" and "2".
			TERMINALS_OUT[i] = new String(Integer.toString(i + 1));
		}
		updateSize();
	}

	public String[] getOutTerminals() {
		return TERMINALS_OUT;
	}

	public String getNoteTerminal() {
		return TERMINAL_NOTE;
	}

	public String getNoteTerminalIn() {
		return TERMINAL_NOTE_IN;
	}

	/**
	 * Set property value; the prefix before the first dot is replaced by the node name.
	 */
	@Override
	public void setProperty(String key, Object value) {
		if (key.indexOf('.') != -1) {
			// Only the text after the first dot is kept: "a.b.c" becomes the node name plus
			// ".b.c". Keys without a dot pass through unchanged.
			key = getNode().getName() + "." + key.substring(key.indexOf('.') + 1);
		}
		super.setProperty(key, value);
	}

	protected void initScheme() {
		// Every element but fake elements and diagrams starts in a new scheme named "SN" that
		// holds only itself.
		if (!(this instanceof FakeElement) && !(this instanceof ElementsDiagram)) {
			scheme = new Scheme("SN");
			scheme.addElement(this);
		}
	}

	public void setScheme(Scheme scheme) {
		// Skipped for fake elements and when the given scheme is already the stored one; otherwise
		// the element is handed to scheme.addElement.
		if (!(this instanceof FakeElement) && scheme != this.scheme) {
			scheme.addElement(this);
		}
	}

	public Scheme getScheme() {
		return scheme;
	}

	public String getToolTipText() {
		return null;
	}

	public String getInputToolTipText(int ind) {
		// Appends the index to the localized InputTT text, so index 2 gives that text followed by
		// " 2".
		return Resources.getString("InputTT") + " " + ind;
	}

	public String getOutputToolTipText(int ind) {
		return Resources.getString("OutputTT") + " " + ind;
	}

	@Override
	public String toString() {
		// Joins the simple class name, the FUNCTION_NAME entry looked up by full class name, and
		// the node's NAME property.
		return getClass().getSimpleName() + " " + Constants.FUNCTION_NAME.get(getClass().getName()) + " : "
				+ getNode().getProperty("NAME");
	}

	@Override
	public void dispose() {
		super.dispose();
		scheme = null;

		// The superclass is disposed first; connections are then cleared without firing structure
		// changes.
		inputs.clear();
		outputs.removeAllElements();
	}
}
