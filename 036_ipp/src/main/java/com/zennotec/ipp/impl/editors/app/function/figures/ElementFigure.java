package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Base figure of the logic elements. Inputs are terminals on the left edge, outputs on the right
 * edge, 20 px apart starting 20 px down (see LogicFunctionEditor.getAnchorIndex); each terminal is
 * a FixedConnectionAnchor named after the element's terminal ("A", "B", ... and "1", "2", ...).
 * Subclasses translate the Graphics to their location and then call paintFigure here to draw the
 * terminal stubs.
 */
public class ElementFigure extends Figure {

	/** Spacing of the terminals, and width of their stubs beside the body. */
	private static final int STEP = 20;
	private static final int STUB = 10;

	protected Element element;

	protected Hashtable<String, ConnectionAnchor> connectionAnchors = new Hashtable<String, ConnectionAnchor>(7);
	protected Vector<ConnectionAnchor> inputConnectionAnchors = new Vector<ConnectionAnchor>(2, 2);
	protected Vector<ConnectionAnchor> outputConnectionAnchors = new Vector<ConnectionAnchor>(2, 2);
	protected ConnectionAnchor noteConnectionAnchor;

	private int inputsCount;
	private int outputsCount;
	private boolean gaAssigned = false;

	public void setInputsCount(int count, boolean update) {
		inputsCount = count;
		if (update) {
			updateConnectionAnchors();
		}
	}

	public void setOutputsCount(int count, boolean update) {
		outputsCount = count;
		if (update) {
			updateConnectionAnchors();
		}
	}

	public int getInputsCount() {
		return inputsCount;
	}

	public int getOutputsCount() {
		return outputsCount;
	}

	public boolean isGAAssigned() {
		return gaAssigned;
	}

	/**
	 * Marks whether a group address is assigned to the element; the IN and OUT figures show it.
	 */
	public void assignGA(boolean assigned) {
		gaAssigned = assigned;
		repaint();
	}

	public ConnectionAnchor getNoteConnectionAnchor() {
		return noteConnectionAnchor;
	}

	public ConnectionAnchor getConnectionAnchor(String terminal) {
		return terminal == null ? null : connectionAnchors.get(terminal);
	}

	public String getConnectionAnchorName(ConnectionAnchor c) {
		Enumeration<String> keys = connectionAnchors.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (connectionAnchors.get(key) == c) {
				return key;
			}
		}
		return null;
	}

	/**
	 * The output terminal nearest to the given absolute point, or null when there is none.
	 */
	public ConnectionAnchor getSourceConnectionAnchorAt(Point p) {
		return nearest(outputConnectionAnchors, p);
	}

	/**
	 * The input terminal nearest to the given absolute point, or null when there is none.
	 */
	public ConnectionAnchor getTargetConnectionAnchorAt(Point p) {
		return nearest(inputConnectionAnchors, p);
	}

	private static ConnectionAnchor nearest(Vector<ConnectionAnchor> anchors, Point p) {
		ConnectionAnchor closest = null;
		long min = Long.MAX_VALUE;
		for (ConnectionAnchor c : anchors) {
			Point p2 = c.getLocation(null);
			long d = (long) (p.x - p2.x) * (p.x - p2.x) + (long) (p.y - p2.y) * (p.y - p2.y);
			if (d < min) {
				min = d;
				closest = c;
			}
		}
		return closest;
	}

	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
		internalSetBounds(rect);
	}

	/**
	 * Called after each change of the bounds: places the terminals again.
	 */
	protected void internalSetBounds(Rectangle rect) {
		updateConnectionAnchors();
	}

	/**
	 * Builds the terminals for the input and output counts. An anchor that already exists for a
	 * terminal name is kept, so connections attached to it stay attached. Figures without an
	 * element place their anchors themselves.
	 */
	protected void updateConnectionAnchors() {
		if (element == null) {
			return;
		}
		Hashtable<String, ConnectionAnchor> old = connectionAnchors;
		connectionAnchors = new Hashtable<String, ConnectionAnchor>(7);
		inputConnectionAnchors.removeAllElements();
		outputConnectionAnchors.removeAllElements();

		String[] in = element.getInTerminals();
		for (int i = 0; i < inputsCount && i < in.length; i++) {
			FixedConnectionAnchor c = anchor(old, in[i]);
			c.offsetH = 0;
			c.offsetV = STEP * (i + 1);
			connectionAnchors.put(in[i], c);
			inputConnectionAnchors.addElement(c);
		}
		String[] out = element.getOutTerminals();
		for (int i = 0; i < outputsCount && i < out.length; i++) {
			FixedConnectionAnchor c = anchor(old, out[i]);
			c.leftToRight = false;
			c.offsetH = 0;
			c.offsetV = STEP * (i + 1);
			connectionAnchors.put(out[i], c);
			outputConnectionAnchors.addElement(c);
		}
		noteConnectionAnchor = null;
		if (element.getNoteTerminal() != null) {
			FixedConnectionAnchor c = anchor(old, element.getNoteTerminal());
			c.offsetH = bounds.width / 2;
			c.offsetV = 0;
			connectionAnchors.put(element.getNoteTerminal(), c);
			noteConnectionAnchor = c;
		}
		repaint();
	}

	private FixedConnectionAnchor anchor(Hashtable<String, ConnectionAnchor> old, String name) {
		ConnectionAnchor c = old.get(name);
		return c instanceof FixedConnectionAnchor ? (FixedConnectionAnchor) c : new FixedConnectionAnchor(this);
	}

	/**
	 * Draws the terminal stubs; the Graphics is already translated to the figure's location. An
	 * inverted output gets a small circle where it leaves the body.
	 */
	protected void paintFigure(Graphics g) {
		int w = bounds.width;
		g.setForegroundColor(ColorConstants.black);
		for (int i = 0; i < inputsCount; i++) {
			int y = STEP * (i + 1);
			g.drawLine(0, y, STUB, y);
		}
		for (int i = 0; i < outputsCount; i++) {
			int y = STEP * (i + 1);
			if (element != null && element.inversedOutputs.contains(i)) {
				g.drawOval(w - STUB - 1, y - 3, 6, 6);
				g.drawLine(w - STUB + 5, y, w, y);
			} else {
				g.drawLine(w - STUB - 1, y, w, y);
			}
		}
	}
}
