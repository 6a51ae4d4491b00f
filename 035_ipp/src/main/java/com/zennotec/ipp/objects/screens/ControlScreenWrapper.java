/*
 * Presents an IScreen through a wrapper that forwards nearly every IScreen and IWrapper call
 * unchanged to the screen it holds. The wrapper keeps its own parent reference, separate from the
 * wrapped screen's. Where the wrapped side needs a root panel, the wrapper supplies one resolved
 * from itself: for image paths on a ScreenProxy and for one-argument cross-reference changes. When
 * the wrapped screen is a ScreenProxy, construction links the proxy back to this wrapper, so each
 * refers to the other from then on.
 */
package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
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
import org.eclipse.swt.graphics.Point;

/**
 * Most methods pass arguments and results straight through, so return values, exceptions and
 * returned collections are those of the wrapped screen.
 */
public class ControlScreenWrapper implements IScreen, IWrapper<IScreen> {
  /**
   * Target of all forwarded calls; it is set once in the constructor and never reassigned here. A
   * null argument would make each forwarding method throw NullPointerException on first use.
   */
  private IScreen realScreen;
  /**
   * Parent held by the wrapper itself; it starts as null and changes only through setParent, with
   * no link to the wrapped screen's own parent.
   */
  private IGenericContainer parent;

  public ControlScreenWrapper(IScreen realScreen) {
    this.realScreen = realScreen;
    // Only a ScreenProxy receives a back reference to this wrapper; other IScreen implementations
    // are wrapped without being told.
    if (this.realScreen instanceof ScreenProxy) {
      ((ScreenProxy) this.realScreen).setWrapper(this);
    }
  }

  /**
   * Sub-page calls are forwarded unchanged; page indexes, names and the returned Status all come
   * from the wrapped screen.
   */
  public Status addSubPage(String name, int imageIndex) {
    return realScreen.addSubPage(name, imageIndex);
  }

  public IStatus canAdd(IObject element, IObject relativeObject, IGenericContainer.OperationType postitioning) {
    return realScreen.canAdd(element, relativeObject, postitioning);
  }

  public boolean canResize(IObject element, PropertyDescriptor.SizeMutator mutator, int offset) {
    return realScreen.canResize(element, mutator, offset);
  }

  public boolean canSet(IObject element, int x, int y) {
    return realScreen.canSet(element, x, y);
  }

  public Point getCoordinates(IObject element) {
    return realScreen.getCoordinates(element);
  }

  public String getImagePath() {
    return realScreen.getImagePath();
  }

  public Object getScreenSubType() {
    return realScreen.getScreenSubType();
  }

  public Types getScreenType() {
    return realScreen.getScreenType();
  }

  public String getSavePath() {
    return realScreen.getSavePath();
  }

  public int getSelectedSubPage() {
    return realScreen.getSelectedSubPage();
  }

  public String[] getSubPageNames() {
    return realScreen.getSubPageNames();
  }

  public String getTitle() {
    return realScreen.getTitle();
  }

  public void movePage(int page, int change) {
    realScreen.movePage(page, change);
  }

  public IObject remove(int page, int element) {
    return realScreen.remove(page, element);
  }

  public List<IObject> removeSubPage(int page) throws IPPObjectOperationException {
    return realScreen.removeSubPage(page);
  }

  public List<IObject> removeSubPage(String name) throws IPPObjectOperationException {
    return realScreen.removeSubPage(name);
  }

  public void resize(IObject element, PropertyDescriptor.SizeMutator mutator, int offset) {
    realScreen.resize(element, mutator, offset);
  }

  public boolean selectSubPage(String name, int page) {
    return realScreen.selectSubPage(name, page);
  }

  public List<IObject> set(
    IObject element, int x, int y, boolean clearClips)
    throws IPPObjectOperationException {
    return realScreen.set(element, x, y, clearClips);
  }

  public Status setImagePath(String path) {
    // A ScreenProxy receives a root that Util.getRoot resolves from this wrapper, not from the
    // proxy itself; any other screen type resolves the path through its own one-argument call.
    if (realScreen instanceof ScreenProxy) {
      return ((ScreenProxy) realScreen).setImagePath(path, Util.getRoot(this));
    }
    return realScreen.setImagePath(path);
  }

  public Status setSubPage(String name, int imageIndex, int page) {
    return realScreen.setSubPage(name, imageIndex, page);
  }

  public List<IObject> switchType(Types majorType, CSType minorType)
    throws IllegalStateException, IPPObjectOperationException {
    return realScreen.switchType(majorType, minorType);
  }

  public void add(IObject element) throws IPPObjectOperationException {
    realScreen.add(element);
  }

  public void add(IObject element, IObject relativePoint, int insertionType)
    throws IPPObjectOperationException {
    realScreen.add(element, relativePoint, insertionType);
  }

  public void add(IObject element, int childIndex) throws IPPObjectOperationException {
    realScreen.add(element, childIndex);
  }

  public Vector<IObject> getCurrentPageChildren() {
    return realScreen.getCurrentPageChildren();
  }

  public IObject remove(int index, boolean reset) {
    return realScreen.remove(index, reset);
  }

  public boolean remove(IObject x, boolean reset) {
    return realScreen.remove(x, reset);
  }

  public void addIObjectChangeListener(IObjectListener l) {
    realScreen.addIObjectChangeListener(l);
  }

  public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
    return realScreen.create(parent);
  }

  public IObject createTemplate() {
    return realScreen.createTemplate();
  }

  public Vector<IObject> getChildren() {
    return realScreen.getChildren();
  }

  public String getID() {
    return realScreen.getID();
  }

  public int getInstanceID(IPanel panel) {
    return realScreen.getInstanceID(panel);
  }

  public int getIppInstanceId() {
    return realScreen.getIppInstanceId();
  }

  public void setIppInstanceId(int newId) {
    realScreen.setIppInstanceId(newId);
  }

  public Properties getIppProperties() {
    return realScreen.getIppProperties();
  }

  public Object getIppProperty(String key) {
    return realScreen.getIppProperty(key);
  }

  public String getName() {
    return realScreen.getName();
  }

  public ConfigNode getNode() {
    return realScreen.getNode();
  }

  /**
   * Answers from the wrapper's own field, not from the wrapped screen, so it returns null until
   * setParent has been called on this wrapper.
   */
  public IGenericContainer getParent() {
    return this.parent;
  }

  public Object getProperty(String key) {
    return realScreen.getProperty(key);
  }

  public PropertyDescriptorGroup getPropertyDescriptors() {
    return realScreen.getPropertyDescriptors();
  }

  public String getSubType() {
    return realScreen.getSubType();
  }

  public String getLocalizedSubType() {
    return realScreen.getLocalizedSubType();
  }

  public Type getType() {
    return realScreen.getType();
  }

  public boolean isCrossReference() {
    return realScreen.isCrossReference();
  }

  public boolean isTemplate() {
    return realScreen.isTemplate();
  }

  public Status isValid() {
    return realScreen.isValid();
  }

  public Status isValid(IPanel panel) {
    return realScreen.isValid(panel);
  }

  public IObject load(
      IPanel panel, ZipFile zipFile, int version, Properties translationTable) throws IllegalArgumentException, IOException, NotSupportedFeatureException {
    return realScreen.load(panel, zipFile, version, translationTable);
  }

  public IObject loadFromClipboard(File file) throws IllegalArgumentException, NotSupportedFeatureException {
    return realScreen.loadFromClipboard(file);
  }

  public IObject loadFromTemplate(File file) throws IllegalArgumentException, NotSupportedFeatureException {
    return realScreen.loadFromTemplate(file);
  }

  public void removeIObjectChangeListener(IObjectListener l) {
    realScreen.removeIObjectChangeListener(l);
  }

  public void save(IPanel panel, ZipOutputStream zipStream) throws IOException {
    realScreen.save(panel, zipStream);
  }

  public void saveAsTemplate(File file) {
    realScreen.saveAsTemplate(file);
  }

  public void saveAsTemplate(File file, boolean updateComPorts) {
    realScreen.saveAsTemplate(file, updateComPorts);
  }

  public void saveInClipboard(ZipOutputStream stream) {
    realScreen.saveInClipboard(stream);
  }

  public void setCrossReference(boolean crossReference) {
    // The one-argument form becomes the two-argument call on the wrapped screen, with the panel
    // resolved by Util.getRoot from this wrapper; the wrapped screen's one-argument
    // setCrossReference is not called from here.
    realScreen.setCrossReference(Util.getRoot(this), crossReference);
  }

  public void setCrossReference(IPanel panel, boolean crossReference) {
    realScreen.setCrossReference(panel, crossReference);
  }

  public void setIppProperty(String key, Object value) {
    realScreen.setIppProperty(key, value);
  }

  public void setName(String name) {
    realScreen.setName(name);
  }

  public void setParent(IGenericContainer parent) {
    // Stores the parent only on the wrapper; the wrapped screen is not updated, so its getParent
    // can return something different.
    this.parent = parent;
  }

  public void setProperty(String id, Object value) {
    realScreen.setProperty(id, value);
  }

  /**
   * Gives direct access to the wrapped screen, bypassing the wrapper's own parent and root-panel
   * handling.
   */
  public IScreen getRealObject() {
    return realScreen;
  }

  public void resetConfiguration() {
    realScreen.resetConfiguration();
  }
  
  public List<IObjectListener> getListeners() {
    return realScreen.getListeners();
  }

  /**
   * The wrapper adds no bounds check of its own; an IndexOutOfBoundsException comes from the
   * wrapped screen.
   */
  public IObject getElement(Point p) throws IndexOutOfBoundsException {
    return realScreen.getElement(p);
  }

  public int getLastCopyID() {
    return realScreen.getLastCopyID();
  }

  /**
   * Not forwarded: the wrapped screen gets no notice of a reload through this wrapper.
   */
  public void translationTableReloaded() {
  }

  public void setTemplate(boolean template) {
    realScreen.setTemplate(template);
  }

  public List<IPrintData> getPrintInfo(boolean children, int level) {
    return realScreen.getPrintInfo(children, level);
  }

  public List<String> getAdditionalConfigurations() {
    return realScreen.getAdditionalConfigurations();
  }

  public void prepareForPreview(IPanel panel) {
    realScreen.prepareForPreview(panel);
  }

  public String getPluginId() {
    // Fixed identifier, returned without asking the wrapped screen.
    return "com.zennotec.ipp.objects";
  }

  public boolean isPanelCompatible(IPanel panel) {
    return realScreen.isPanelCompatible(panel);
  }

    public boolean isCrossReferenceSupported() {
        return realScreen.isCrossReferenceSupported();
    }

    public boolean isTemplateSupported() {
        return realScreen.isTemplateSupported();
    }

    public boolean isPasteboardSupported() {
        return realScreen.isPasteboardSupported();
    }

  /**
   * Proxy lookups and changes act on the wrapped screen's state; the wrapper stores no proxy of
   * its own.
   */
  public IScreen getProxy() {
    return realScreen.getProxy();
  }

  public void setProxy(IScreen element) {
    realScreen.setProxy(element);
  }
}
