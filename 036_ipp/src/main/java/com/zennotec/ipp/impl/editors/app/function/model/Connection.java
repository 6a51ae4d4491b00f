package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;

/**
 * A link from an output of one Element to an input of another. The String fields name the
 * terminals at each end, and the Element fields hold the elements themselves.
 */
public class Connection extends ModelElement {
	static public int ARROWED_LINE_SOLID = 7;
	static public int ARROWED_LINE_DASH = 8;
	public static final Integer PLAIN_SOLID_CONNECTION = new Integer(1);
	public static final Integer PLAIN_DASHED_CONNECTION = new Integer(2);
	public static final Integer ARROWED_SOLID_CONNECTION = new Integer(ARROWED_LINE_SOLID);
	public static final Integer ARROWED_DASHED_CONNECTION = new Integer(ARROWED_LINE_DASH);
	public static final String LINESTYLE_PROP = "LineStyle";
	private boolean hasArrowEnd = false;
	private static final long serialVersionUID = 1;
	private Element source, target;
	private int lineStyle = PLAIN_SOLID_CONNECTION.intValue();
	private String sourceElement, targetElement;

	public Connection() {
		this(null);
	}

	public Connection(IGenericContainer parent) {
		super(parent);
	}

	public void attachSource() {
		// Registers only once. Calling this again while already attached leaves the source's
		// connection list unchanged, so no duplicate is added.
		if ((getSource() == null) || getSource().getSourceConnections().contains(this)) return;
		getSource().connectOutput(this);
	}

	public void attachTarget() {
		// Same guard as attachSource, applied to the target's incoming connections.
		if ((getTarget() == null) || getTarget().getTargetConnections().contains(this)) return;
		getTarget().connectInput(this);
	}

	public void detachSource() {
		// The source reference is kept after detaching, so attachSource can reconnect it later.
		if (getSource() == null) return;
		getSource().disconnectOutput(this);
	}

	public void detachTarget() {
		if (getTarget() == null) return;
		getTarget().disconnectInput(this);
	}

	/**
	 * @return int
	 */
	public int getLineStyle() {
		return lineStyle;
	}
	
	/**
	 * This method returns the value assigned to the named property.
	 * 
	 * @param id 	the name of the property whose value is to be returned.
	 * @return 	the property's value.
	 */
	public Object getPropertyValue(Object id)
	{
		// The property sheet shows the style as an index: 0 is plain solid, 1 plain dashed, 2
		// arrowed solid and 3 arrowed dashed.
		if(id.equals(LINESTYLE_PROP))
		{
			if(hasArrowEnd() && getLineStyle() == PLAIN_DASHED_CONNECTION.intValue())
				return (new Integer(3));
			else if(hasArrowEnd())
				return (new Integer(2));
			else if(getLineStyle() == PLAIN_DASHED_CONNECTION.intValue())
				return (new Integer(1));
			else
				return (new Integer(0));
			
		}
		return (super.getPropertyValue(id));
	}

	/**
	 * @return Element
	 */
	public Element getSource() {
		return source;
	}

	public String getSourceElement() {
		return sourceElement;
	}

	/**
	 * @return Element
	 */
	public Element getTarget() {
		return target;
	}

	public String getTargetElement() {
		return targetElement;
	}

	/**
	 * Sets the source.
	 * @param source The source to set
	 */
	public void setSource(Element source) {
		Object old = this.source;
		this.source = source;
		firePropertyChange("source", old, this.source);
	}

	/**
	 * @param sourceElement The sourceElement to set
	 */
	public void setSourceElement(String sourceElement) {
		Object old = this.sourceElement;
		this.sourceElement = sourceElement;
		firePropertyChange("sourceElement", old, this.sourceElement);
	}

	/**
	 * Sets the target.
	 * @param target The target to set
	 */
	public void setTarget(Element target) {
		Object old = this.target;
		this.target = target;
		firePropertyChange("target", old, this.target);
	}

	/**
	 * @param targetElement The targetElement to set
	 */
	public void setTargetElement(String targetElement) {
		Object old = this.targetElement;
		this.targetElement = targetElement;
		firePropertyChange("targetElement", old, this.targetElement);
	}

	/**
	 * @param ls The lineStyle to set
	 */
	public void setLineStyle(int ls) {

		// Any value other than 1 or 2 counts as arrowed and has 6 subtracted. For example, 7
		// becomes 1 with an arrow end, and 8 becomes 2 with an arrow end.
		if (ls == PLAIN_SOLID_CONNECTION.intValue() || ls == PLAIN_DASHED_CONNECTION.intValue()) {
			lineStyle = ls;
			hasArrowEnd = false;
		} else {
			// arrowed styles are stored as the matching plain style plus an arrow end
			lineStyle = ls - 6;
			hasArrowEnd = true;
		}
		// The old value is passed as null rather than the previous style.
		firePropertyChange(LINESTYLE_PROP, null, new Integer(lineStyle));
	}

	/**
	 * Returns whether the line style has an arrow end.
	 * @return boolean
	 */
	public boolean hasArrowEnd() {
		return hasArrowEnd;
	}
	
	/**
	 * This method sets the named property to the supplied value.
	 * 
	 * @param id 	the name of the property to set.
	 * @param value 	the new value for the property.
	 */
	public void setPropertyValue(Object id, Object value)
	{
		if(id.equals(LINESTYLE_PROP))
		{
			// Reverses the index mapping. Null or any unknown value falls back to plain solid.
			if((new Integer(3)).equals(value))
				setLineStyle(ARROWED_LINE_DASH);
			else if((new Integer(2)).equals(value))
				setLineStyle(ARROWED_LINE_SOLID);
			else if((new Integer(1)).equals(value))
				setLineStyle(PLAIN_DASHED_CONNECTION.intValue());
			else
				setLineStyle(PLAIN_SOLID_CONNECTION.intValue());
			
		}
		else
			super.setPropertyValue(id, value);		
	}

	public String toString() {
		return "Connection(" + getSource() + "," + getSourceElement() + "->" + getTarget() + "," + getTargetElement() + ")";
	}

	/**
	 * Endpoints are compared by identity and terminal names by value. Line style and the arrow end
	 * are ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Connection))
			return false;
		Connection connection = (Connection)obj;
		return (connection.getSource() == getSource())
			&& (connection.getTarget() == getTarget())
			&& (connection.getSourceElement() == null ? getSourceElement() == null : connection.getSourceElement().equals(getSourceElement()))
			&& (connection.getTargetElement() == null ? getTargetElement() == null : connection.getTargetElement().equals(getTargetElement()));
	}
	
	/**
	 * Copies only the endpoints and terminal names. It fires no change events and attaches
	 * nothing. The copy has no parent and starts with the default plain solid style.
	 */
	public Connection clone() {
		Connection clone = new Connection();
		clone.source = source;
		clone.target = target;
		clone.sourceElement = sourceElement;
		clone.targetElement = targetElement;
		return clone;
	}
}
