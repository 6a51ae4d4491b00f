/*
 * Wraps a BasicOperation so it can be placed under its own parent at its own grid position,
 * forwarding most calls to the wrapped operation. It keeps x and y locally, starting at -1. It
 * also takes the "pasteX" and "pasteY" IPP properties into fields instead of passing them on.
 * isValid(panel) merges the wrapped operation's status with a width check made against whatever
 * parent was last set, which is null before setParent. Unlike ApplicationWrapper, createComponent
 * does not lend the wrapper's parent to the wrapped operation.
 */
package com.zennotec.ipp.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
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
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Serves as its own grid element: position comes from the wrapper fields, while width, height,
 * resizing and control listeners are forwarded.
 */
public class OperationWrapper implements IOperation, IGridElement, IWrapper<IOperation> {

	private BasicOperation realOperation;
	private IGenericContainer parent;
	/**
	 * -1 marks a position not yet assigned; setX and setY change only these fields, never the
	 * wrapped operation.
	 */
	private int x = -1;
	private int y = -1;
	
	public OperationWrapper(BasicOperation realOperation) {
		this.realOperation = realOperation;
	}

	public void createComponent(Composite parent) {
		// Forwarded with no parent swap, so the wrapped operation builds its component under its
		// own parent.
		realOperation.createComponent(parent);
	}

	public void dispose() {
		realOperation.dispose();
	}

	public Image getDefaultButtonImage(int buttonIndex) {
		return realOperation.getDefaultButtonImage(buttonIndex);
	}

	public String getDefaultButtonText(int buttonIndex) {
		return realOperation.getDefaultButtonText(buttonIndex);
	}

	public LTKeys getLayoutKind() {
		return realOperation.getLayoutKind();
	}

	public Object getPropertyDescriptor(PDKeys internalKey, int buttonIndex) {
		return realOperation.getPropertyDescriptor(internalKey, buttonIndex);
	}

	public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys generalKey) {
		return realOperation.getPropertyDescriptor(generalKey);
	}

	public void addIObjectChangeListener(IObjectListener l) {
		realOperation.addIObjectChangeListener(l);
	}

	public IObject create(IGenericContainer parent)
			throws IPPObjectOperationException {
		return realOperation.create(parent);
	}

	public IObject createTemplate() {
		return realOperation.createTemplate();
	}

	public Vector<IObject> getChildren() {
		return realOperation.getChildren();
	}

	public String getID() {
		return realOperation.getID();
	}

	public int getInstanceID(IPanel panel) {
		return realOperation.getInstanceID(panel);
	}

	public int getIppInstanceId() {
		return realOperation.getIppInstanceId();
	}
	
	public void setIppInstanceId(int newId) {
		realOperation.setIppInstanceId(newId);
	}

	public Properties getIppProperties() {
		return realOperation.getIppProperties();
	}

	public Object getIppProperty(String key) {
		// The paste keys are answered from the wrapper's fields, null until setIppProperty stores
		// them, and never read from the wrapped operation; a null key throws NullPointerException
		// here.
		if(key.equals("pasteX")) {
			return pasteX;
		}
		if(key.equals("pasteY")) {
			return pasteY;
		}
		return realOperation.getIppProperty(key);
	}

	public String getName() {
		return realOperation.getName();
	}

	public String getIppName() {
		return realOperation.getIppName();
	}

	public ConfigNode getNode() {
		return realOperation.getNode();
	}

	public IGenericContainer getParent() {
		return parent;
	}

	public Object getProperty(String key) {
		return realOperation.getProperty(key);
	}

	public PropertyDescriptorGroup getPropertyDescriptors() {
		return realOperation.getPropertyDescriptors();
	}

	public String getSavePath() {
		return realOperation.getSavePath();
	}

	public String getSubType() {
		return realOperation.getSubType();
	}
	
	public String getLocalizedSubType() {
		return null;
	}

	public Type getType() {
		return realOperation.getType();
	}

	public boolean isCrossReference() {
		return realOperation.isCrossReference();
	}

	public boolean isTemplate() {
		return realOperation.isTemplate();
	}

	public void setTemplate(boolean b) {
		// Changes the template flag on the wrapped operation, so it is shared with anyone else
		// holding it.
		realOperation.setTemplate(b);
	}

	public Status isValid() {
		return realOperation.isValid();
	}

	public Status isValid(IPanel panel) {
		Status status = realOperation.isValid(panel);
		// calcWidth returns an error text, where only the empty string counts as success; it is
		// computed with the wrapper's parent, not the operation's.
		String errorMessage = realOperation.calcWidth(panel, parent);
		if (!"".equals(errorMessage)) {
			// The new status always has ERROR severity, even if the original was OK, and keeps its
			// plugin and info. The two messages are joined with no separator: "A" and "B" give
			// "AB".
			return new Status(IStatus.ERROR, status.getPlugin(),
					status.getMessage() + errorMessage, status.getInfo());
		}
		return status;
	}

	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)
			throws IllegalArgumentException, IOException {
		return realOperation.load(panel, file, id, ippProps);
	}

	public IObject loadFromClipboard(File file) throws IllegalArgumentException {
		return realOperation.loadFromClipboard(file);
	}

	public IObject loadFromTemplate(File file) throws IllegalArgumentException {
		return realOperation.loadFromTemplate(file);
	}

	public void removeIObjectChangeListener(IObjectListener l) {
		realOperation.removeIObjectChangeListener(l);
	}

	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		realOperation.save(panel, out);
	}

	public void saveAsTemplate(File file) {
		realOperation.saveAsTemplate(file);
	}

	public void saveAsTemplate(File file, boolean editTemplate) {
		realOperation.saveAsTemplate(file, editTemplate);
	}

	public void saveInClipboard(ZipOutputStream out) {
		realOperation.saveInClipboard(out);
	}

	public void setCrossReference(boolean b) {
		realOperation.setCrossReference(Util.getRoot(this), b);
	}

	public void setCrossReference(IPanel panel, boolean b) {
		realOperation.setCrossReference(panel, b);
	}

	/**
	 * Package-private paste coordinates kept only in this wrapper, so each wrapper of the same
	 * operation has its own.
	 */
	Object pasteX = null;
	Object pasteY = null;
	/**
	 * The two paste keys are stored locally and return early; every other key goes to the wrapped
	 * operation and is shared.
	 */
	public void setIppProperty(String key, Object value) {
		if(key.equals("pasteX")) {
			pasteX = value;
			return;
		}
		if(key.equals("pasteY")) {
			pasteY = value;
			return;
		}
		realOperation.setIppProperty(key, value);
	}

	public void setName(String name) {
		realOperation.setName(name);
	}

	public void setParent(IGenericContainer parent) {
		this.parent = parent;
	}


	public void setProperty(String key, Object value) {
		realOperation.setProperty(key, value);
	}

	public void addControlListener(ControlListener l) {
		realOperation.addControlListener(l);
	}

	public boolean canBeResized() {
		return realOperation.canBeResized();
	}

	public int getHeight() {
		return realOperation.getHeight();
	}

	public int getX() {
		// Local position, unlike getWidth and getHeight, which report the wrapped operation's
		// size.
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public List<PropertyDescriptor> getSizeMutators() {
		return realOperation.getSizeMutators();
	}

	public int getWidth() {
		return realOperation.getWidth();
	}

	public void removeControlListener(ControlListener l) {
		realOperation.removeControlListener(l);
	}

	public IOperation getRealObject() {
		// Returns the wrapped BasicOperation typed as IOperation.
		return realOperation;
	}

	public String getDisplayableOperationName() {
		return realOperation.getDisplayableOperationName();
	}

	public void resetConfiguration() {
		realOperation.resetConfiguration();
	}

	public List<IObjectListener> getListeners() {
		return realOperation.getListeners();
	}

	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
		// No print data comes from the wrapper, whatever the arguments.
		return null;
	}

	public DefaultExpandComposite getParamsComposite(Composite parent,
			IObject wrapper) {
		return realOperation.getParamsComposite(parent, wrapper);
	}

	public boolean isVisible(IPanel panel) {
		return realOperation.isVisible(panel);
	}

	public boolean isScreenCompatible(IScreen screen) {
		return realOperation.isScreenCompatible(screen);
	}

	public List<String> getAdditionalConfigurations() {
		return realOperation.getAdditionalConfigurations();
	}

	public void prepareForPreview(IPanel panel) {
		realOperation.prepareForPreview(panel);
	}

	public String getPluginId() {
		// Constant plugin id, not forwarded.
		return "com.zennotec.ipp.objects";
	}

	public boolean isCrossReferenceSupported() {
		return realOperation.isCrossReferenceSupported();
	}

	public boolean isTemplateSupported() {
		return realOperation.isTemplateSupported();
	}

	public boolean isPasteboardSupported() {
		return realOperation.isPasteboardSupported();
	}

	public void loadResources(IPanel panel) {
		realOperation.loadResources(panel);
	}

	public boolean isPanelCompatible(IPanel panel) {
		// Every panel is accepted without asking the wrapped operation.
		return true;
	}
}
