/*
 * Connection subclass with value-style equality and copying. Two note connections are equal when
 * they join the very same source and target objects at equal terminal names, and clone builds a
 * new one that shares those endpoints.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

public class NoteConnection extends Connection {
	
	@Override
	public String toString() {
		return "NoteConnection(" + this.getSource() + "," + this.getSourceElement()
			+ "->" + this.getTarget() + "," + this.getTargetElement() + ")";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NoteConnection))
			return false;
		
		NoteConnection compare = (NoteConnection) obj;
		// Endpoints are compared by identity and terminal names with equals, with two nulls
		// counting as equal.
		return compare.getSource() == this.getSource()
			&& compare.getTarget() == this.getTarget()
			&& (compare.getSourceElement() == null ? this.getSourceElement() == null : compare.getSourceElement().equals(this.getSourceElement()))
			&& (compare.getTargetElement() == null ? this.getTargetElement() == null : compare.getTargetElement().equals(this.getTargetElement()));
	}

	@Override
	public NoteConnection clone() {
		NoteConnection connection = new NoteConnection();
		connection.setSource(getSource());
		connection.setTarget(getTarget());
		connection.setSourceElement(getSourceElement());
		connection.setTargetElement(getTargetElement());
		return connection; 
	}
}
