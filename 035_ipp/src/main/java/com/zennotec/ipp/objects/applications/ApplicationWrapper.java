/*
 * Wraps an existing application so it can sit under a container other than its own while sharing
 * all of its state. The wrapper keeps only its own parent, which setParent stores and getParent
 * returns, and forwards nearly every other call unchanged to the wrapped application.
 * createComponent is where the two parents meet: it points the wrapped application at the
 * wrapper's parent just long enough to build widgets, then restores the old one. A few answers are
 * fixed instead of forwarded: a null localized subtype, null print info, a constant plugin id, and
 * compatibility with any panel.
 */
package com.zennotec.ipp.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.impl.objects.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.widgets.Composite;

/**
 * Calls that change state, such as setName, setProperty, setIppProperty and setIppInstanceId, act
 * on the wrapped application itself, so anything else holding that application sees the change;
 * only the parent belongs to the wrapper.
 */
public class ApplicationWrapper implements IApplication, IWrapper<IApplication> {

	/**
	 * Protected so subclasses can cast it to extra interfaces, as GridApplicationWrapper does for
	 * grid calls.
	 */
	protected IApplication realApplication;
	/**
	 * Parent seen through this wrapper, null until setParent is called; it is separate from the
	 * wrapped application's own parent, which only createComponent touches briefly.
	 */
	private IGenericContainer parent;
	
	public ApplicationWrapper(IApplication realApplication) {
		this.realApplication = realApplication;
	}
	
	public void createComponent(Composite parent) {
		// The original parent is saved first so the finally block can put it back.
		IGenericContainer oldParent = realApplication.getParent();
		try {
			// The SWT parameter shadows the field here, so this.parent is the wrapper's container,
			// not the widget parent.
			realApplication.setParent(this.parent);
			// While this runs, the wrapped application reports the wrapper's container from its
			// getParent.
			realApplication.createComponent(parent);
		} finally {
			// Restoring in finally means that even if component creation throws, the wrapped
			// application is not left attached to the wrapper's container.
			realApplication.setParent(oldParent);
		}
	}

	public void dispose() {
		realApplication.dispose();
	}

	public String getGroup() {
		return realApplication.getGroup();
	}
	
	public String getLocalizedGroup() {
		return realApplication.getLocalizedGroup();
	}
	
	public boolean hasCustomEditor() {
		return realApplication.hasCustomEditor();
	}

	public boolean isCompact() {
		return realApplication.isCompact();
	}
	
	public boolean isAlwaysPresent() {
		return realApplication.isAlwaysPresent();
	}

	public boolean isEnabled(IPanel panel) {
		return realApplication.isEnabled(panel);
	}

	public String getEnablingProperty() {
		return realApplication.getEnablingProperty();
	}

	public void addIObjectChangeListener(IObjectListener l) {
		realApplication.addIObjectChangeListener(l);
	}

	public IObject create(IGenericContainer parent)
			throws IPPObjectOperationException {
		// Whatever the wrapped application creates is returned as is, without a new wrapper around
		// it.
		return realApplication.create(parent);
	}

	public IObject createTemplate() {
		return realApplication.createTemplate();
	}

	public Vector<IObject> getChildren() {
		return realApplication.getChildren();
	}

	public String getID() {
		return realApplication.getID();
	}

	public int getInstanceID(IPanel panel) {
		return realApplication.getInstanceID(panel);
	}

	public int getIppInstanceId() {
		return realApplication.getIppInstanceId();
	}
	
	public void setIppInstanceId(int newId) {
		realApplication.setIppInstanceId(newId);
	}

	public Properties getIppProperties() {
		return realApplication.getIppProperties();
	}

	public Object getIppProperty(String key) {
		return realApplication.getIppProperty(key);
	}

	public String getName() {
		return realApplication.getName();
	}

	public String getIppName() {
		return realApplication.getIppName();
	}

	public ConfigNode getNode() {
		return realApplication.getNode();
	}

	public IGenericContainer getParent() {
		// Returns the wrapper's own parent and never the wrapped application's, so callers walking
		// up from the wrapper follow its placement.
		return parent;
	}

	public Object getProperty(String key) {
		return realApplication.getProperty(key);
	}

	public PropertyDescriptorGroup getPropertyDescriptors() {
		return realApplication.getPropertyDescriptors();
	}

	public String getSavePath() {
		return realApplication.getSavePath();
	}

	public String getSubType() {
		return realApplication.getSubType();
	}
	
	public String getLocalizedSubType() {
		// Fixed null instead of forwarding the wrapped application's localized subtype.
		return null;
	}

	public Type getType() {
		return realApplication.getType();
	}

	public boolean isCrossReference() {
		return realApplication.isCrossReference();
	}

	public boolean isTemplate() {
		return realApplication.isTemplate();
	}

	public Status isValid() {
		return realApplication.isValid();
	}

	public Status isValid(IPanel panel) {
		return realApplication.isValid(panel);
	}

	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)
			throws IllegalArgumentException, IOException,
			NotSupportedFeatureException {
		return realApplication.load(panel, file, id, ippProps);
	}

	public IObject loadFromClipboard(File file) throws IllegalArgumentException,
			NotSupportedFeatureException {
		return realApplication.loadFromClipboard(file);
	}

	public IObject loadFromTemplate(File file) throws IllegalArgumentException,
			NotSupportedFeatureException {
		return realApplication.loadFromTemplate(file);
	}

	public void removeIObjectChangeListener(IObjectListener l) {
		realApplication.removeIObjectChangeListener(l);
	}

	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		realApplication.save(panel, out);
	}

	public void saveAsTemplate(File file) {
		realApplication.saveAsTemplate(file);
	}

	public void saveAsTemplate(File file, boolean editTemplate) {
		realApplication.saveAsTemplate(file, editTemplate);
	}

	public void saveInClipboard(ZipOutputStream out) {
		realApplication.saveInClipboard(out);
	}

	public void setCrossReference(boolean b) {
		// The wrapper itself is passed to Util.getRoot, so the panel used comes from the wrapper
		// rather than from the wrapped application; the two-argument form then does the work.
		realApplication.setCrossReference(Util.getRoot(this), b);
	}

	public void setCrossReference(IPanel panel, boolean b) {
		realApplication.setCrossReference(panel, b);
	}

	public void setIppProperty(String key, Object value) {
		realApplication.setIppProperty(key, value);
	}

	public void setName(String name) {
		realApplication.setName(name);
	}

	public void setParent(IGenericContainer parent) {
		// Only the wrapper field changes; the wrapped application's parent stays as it was.
		this.parent = parent;
	}

	public void setProperty(String key, Object value) {
		realApplication.setProperty(key, value);
	}

	/**
	 * Gives access to the wrapped instance for callers that need the underlying application rather
	 * than the wrapper.
	 */
	public IApplication getRealObject() {
		return realApplication;
	}

	public void resetConfiguration() {
		realApplication.resetConfiguration();
	}

	public List<IObjectListener> getListeners() {
		return realApplication.getListeners();
	}

	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
		// The wrapper contributes no print data at all, whatever the flags, instead of asking the
		// wrapped application.
		return null;
	}

	public List<String> getAdditionalConfigurations() {
		return realApplication.getAdditionalConfigurations();
	}

	public void prepareForPreview(IPanel panel) {
		realApplication.prepareForPreview(panel);
	}

	public String getPluginId() {
		// Constant plugin id, not taken from the wrapped application.
		return "com.zennotec.ipp.objects";
	}

	public DefaultExpandComposite getParamsComposite(Composite parent,
			IObject wrapper) {
		return realApplication.getParamsComposite(parent, wrapper);
	}

	public boolean isCrossReferenceSupported() {
		return realApplication.isCrossReferenceSupported();
	}

	public boolean isTemplateSupported() {
		return realApplication.isTemplateSupported();
	}

	public boolean isPasteboardSupported() {
		return realApplication.isPasteboardSupported();
	}
	
	public boolean isPanelCompatible(IPanel panel) {
		// Every panel is accepted, with no call to the wrapped application.
		return true;
	}
}
