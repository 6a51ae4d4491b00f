/*
 * Undoable editor command that creates, deletes or reconnects one Connection, depending on which
 * constructor built it and which setters were called before execution. For creation the source
 * comes from the constructor and the target and its element name come from the setters. For
 * deletion neither end is set, and execute records the current ends before detaching both. For
 * reconnection, setConection must be called first so the current ends are saved, then setSource or
 * setTarget names the new end. undo saves the current ends into the fields that execute applies
 * and restores the saved old ends, so redo only has to rerun execute.
 */
package com.zennotec.ipp.impl.editors.app.function.model.commands;

import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;
import com.zennotec.ipp.impl.editors.app.function.model.Scheme;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.gef.commands.Command;

public class ConnectionCommand extends Command {
	
	private Connection connection;
	private Element source;
	/**
	 * The old fields hold the ends that undo restores; the plain fields hold the ends that execute
	 * applies.
	 */
	private Element oldSource; 
	private String sourceElement;
	private String oldSourceElement;
	private Element target;
	private Element oldTarget;
	private String targetElement;
	private String oldTargetElement;
	
	public ConnectionCommand(Connection connection, Element source, int lineStyle) {
		if(source == null) {
			throw new IllegalArgumentException();
		}
		setLabel("Connection Creation");//TODO @{Locale}
		this.source = source;
		this.connection = connection;
		this.target = null;
		// The line style is applied at construction, not in execute, so undo does not revert it.
		connection.setLineStyle(lineStyle);
	}
	
	public ConnectionCommand(Connection connection) {
		setLabel("Connection Deletion");//TODO @{Locale}
		this.connection = connection;
	}

	public ConnectionCommand() {
		setLabel("Connection Reconnection");//TODO @{Locale}
	}
	
	/**
	 * With only a target set, the loop check runs from the old source to the new target. With a
	 * source set, it runs to the new target, or to the old target when none is set, and an IO
	 * element may not connect to another IO element.
	 */
	public boolean canExecute() {
		
		if(source == null) {
			if(Scheme.checkForLoop(oldSource, target)) {
				return false;
			}
		} else {
			if(Scheme.checkForLoop(source, target != null ? target : oldTarget)) {
				return false;
			}
			if(target != null) {
				if(target instanceof IOElement && source instanceof IOElement) {
					return false;
				}
			}
		}
		// Rejects a target slot that is already in use: an existing connection on the target with
		// the same target element name and the same target element fails the check.
		if(target != null) {
			Vector<Connection> conns = target.getConnections();
			Iterator<Connection> i = conns.iterator();
			while(i.hasNext()) {
				Connection conn = i.next();
				if(targetElement != null) {
					if(conn.getTargetElement() != null) {
						if(conn.getTargetElement().equals(targetElement)) {
							if(conn.getTarget().equals(target)) {
								return false;
							}
						}
					}
				}
			}
		}
		
		return true;
	}

	public void execute() {
		if(source != null) {
			connection.detachSource();
			connection.setSource(source);
			connection.setSourceElement(sourceElement);
			connection.attachSource();
			// Gives the existing target the new source's scheme, so both ends share one scheme.
			if(connection.getTarget() != null) {
				connection.getTarget().setScheme(source.getScheme());
			}
		}
		if (target != null) {
			// The target is attached only when no connection already occupies that target element
			// name; otherwise the target end is left as it was.
			if (target.getTargetConnection(targetElement) == null) {
				connection.detachTarget();
				connection.setTarget(target);
				connection.setTargetElement(targetElement);
				connection.attachTarget();
				if(connection.getSource() != null) {
					target.setScheme(connection.getSource().getScheme());
				}
			}
		}
		// With no new end given, this is a deletion: the ends are saved for undo, then the
		// connection is detached and cleared.
		if (source == null && target == null) {
			oldSource = connection.getSource();
			oldTarget = connection.getTarget();
			oldSourceElement = connection.getSourceElement();
			oldTargetElement = connection.getTargetElement();
			connection.detachSource();
			connection.detachTarget();
			connection.setTarget(null);
			connection.setSource(null);
		}
	}
	
	public void redo() {
		execute();
	}
	
	public void setSource(Element newSource) {
		source = newSource;
	}
	
	public void setSourceElement(String newSourceElement) {
		sourceElement = newSourceElement;
	}
	
	public void setTarget(Element newTarget) {
		target = newTarget;
	}
	
	public void setTargetElement(String newTargetElement) {
		targetElement = newTargetElement;
	}
	
	/**
	 * Saves the current ends before any new end is set, so undo can restore them after a
	 * reconnection.
	 */
	public void setConection(Connection c) { 
		connection = c; 
		oldSource = c.getSource();
		oldTarget = c.getTarget();
		oldSourceElement = c.getSourceElement();
		oldTargetElement = c.getTargetElement(); 
	}

	public void undo() {
		// Storing the current ends here means a later redo reapplies them through execute; after a
		// deletion they are null, so redo deletes again.
		source = connection.getSource();
		target = connection.getTarget();
		sourceElement = connection.getSourceElement();
		targetElement = connection.getTargetElement();
		connection.detachSource();
		connection.detachTarget();
		connection.setSource(oldSource);
		connection.setTarget(oldTarget);
		connection.setSourceElement(oldSourceElement);
		connection.setTargetElement(oldTargetElement);
		connection.attachSource();
		connection.attachTarget();
	}
}
