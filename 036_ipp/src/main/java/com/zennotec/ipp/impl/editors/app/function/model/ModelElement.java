package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Base of the logic editor's model: elements, the diagram and connections. Each one is an IObject
 * living only inside the editor (its configuration node is named after the class), and tells its
 * edit part about changes through java.beans property change events.
 */
public abstract class ModelElement extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	private String name;

	/**
	 * Name of the element's operation nodes in the written logic (its UID); kept apart from
	 * the name of getNode().
	 */
	private String nodeName;

	public ModelElement(IGenericContainer parent) {
		super(parent, -1);
		configuration.setName(getClass().getSimpleName());
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		listeners.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.removePropertyChangeListener(l);
	}

	protected void firePropertyChange(String prop, Object old, Object newValue) {
		listeners.firePropertyChange(prop, old, newValue);
	}

	protected void fireStructureChange(String prop, Object child) {
		listeners.firePropertyChange(prop, null, child);
	}

	/**
	 * Value of a property sheet property; the base has none.
	 */
	public Object getPropertyValue(Object id) {
		return null;
	}

	/**
	 * Sets a property sheet property; the base has none.
	 */
	public void setPropertyValue(Object id, Object value) {
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * Drops every listener.
	 */
	public void dispose() {
		for (PropertyChangeListener l : listeners.getPropertyChangeListeners()) {
			listeners.removePropertyChangeListener(l);
		}
	}

	@Override
	public Type getType() {
		return Type.CUSTOM;
	}

	@Override
	public String getSubType() {
		return getClass().getName();
	}

	@Override
	public String getID() {
		return getClass().getName();
	}

	@Override
	public int getInstanceID(IPanel panel) {
		return getIppInstanceId();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Vector<IObject> getChildren() {
		return new Vector<IObject>();
	}

	/**
	 * A new model object of the same class (made as the palette makes it, with its terminals)
	 * under the given parent, or null when the class cannot be made so.
	 */
	@Override
	public IObject create(IGenericContainer parent) {
		try {
			IObject copy = getClass().getConstructor().newInstance();
			copy.setParent(parent);
			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The editor writes its model into the application's nodes, so the model itself is not saved.
	 */
	@Override
	public void save(IPanel source, ZipOutputStream zipStream) {
	}

	@Override
	public void saveInClipboard(ZipOutputStream out) {
	}

	@Override
	public void saveAsTemplate(File file) {
	}

	@Override
	public void saveAsTemplate(File file, boolean includeChildren) {
	}

	@Override
	public IObject load(IPanel source, ZipFile zipFile, int count, Properties ppts) throws NotSupportedFeatureException {
		throw new NotSupportedFeatureException(getClass().getName());
	}

	@Override
	public IObject loadFromClipboard(File path) throws NotSupportedFeatureException {
		throw new NotSupportedFeatureException(getClass().getName());
	}

	@Override
	public IObject loadFromTemplate(File path) throws NotSupportedFeatureException {
		throw new NotSupportedFeatureException(getClass().getName());
	}

	@Override
	public boolean isTemplate() {
		return false;
	}

	@Override
	public IObject createTemplate() {
		return null;
	}

	@Override
	public boolean isCrossReference() {
		return false;
	}

	@Override
	public void setCrossReference(boolean crossReference) {
	}

	@Override
	public Status isValid() {
		return Status.OK_STATUS;
	}

	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return null;
	}

	@Override
	public String getSavePath() {
		return null;
	}

	@Override
	public void resetConfiguration() {
	}
}
