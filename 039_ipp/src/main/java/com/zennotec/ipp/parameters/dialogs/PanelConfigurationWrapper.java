/*
 * Adapts a PanelConfiguration to the IObject interface so that a panel configuration can stand
 * where panel objects are expected. The constructor builds a fresh ConfigNode named after the
 * configuration and flags it with IS_ROOT. When a panel is given, it also registers that panel as
 * the node's listener. getName resolves a name key through the parent's property descriptors, and
 * getNode, getParent and getRealObject expose what the constructor stored. Most other IObject
 * methods return null, false or zero, or do nothing, so callers get no children, properties,
 * persistence or templates from this object.
 */
package com.zennotec.ipp.parameters.dialogs;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.gui.print.IPrintData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.widgets.Composite;

public class PanelConfigurationWrapper implements IObject {

    /**
     * The wrapped configuration. Its name seeds the node's name, and its metadata group id drives
     * the lookup in getName.
     */
    protected PanelConfiguration realConfiguration;
    /**
     * The panel passed to the constructor. setParent ignores its argument, so this stays fixed for
     * the wrapper's lifetime. getName dereferences it, so getName needs a non-null panel here.
     */
    private IGenericContainer parent;
    /**
     * Created once per wrapper. getNode hands out this same instance every time, so listeners and
     * properties set on it persist.
     */
    private ConfigNode node;

    public PanelConfigurationWrapper(PanelConfiguration realConfiguration, IPanel panel) {
        this.realConfiguration = realConfiguration;
        this.parent = panel;
        this.node = new ConfigNode();
        this.node.setName(realConfiguration.getName());
        if (panel != null) {
            // The panel is cast to ConfigNodeListener, so a panel that does not implement that
            // interface raises ClassCastException here. With a null panel, the node gets no
            // listener.
            this.node.addConfigNodeListener((ConfigNodeListener) panel);
        }
        // The node of every wrapper carries IS_ROOT set to true, whatever the configuration.
        this.node.setProperty("IS_ROOT", true); //$NON-NLS-1$
    }

    /**
     * Returns the configuration exactly as given to the constructor.
     */
    public PanelConfiguration getRealObject() {
        return realConfiguration;
    }

    @Override
    public void addIObjectChangeListener(IObjectListener l) {
    }

    @Override
    public String getPluginId() {
        // The same plugin id is reported for every configuration.
        return "com.zennotec.ipp.parameters"; //$NON-NLS-1$
    }

    @Override
    public void prepareForPreview(IPanel parent) {
    }

    @Override
    public boolean isPasteboardSupported() {
        return false;
    }

    @Override
    public boolean isCrossReferenceSupported() {
        return false;
    }

    @Override
    public boolean isTemplateSupported() {
        return false;
    }

    @Override
    public List<String> getAdditionalConfigurations() {
        return null;
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public String getLocalizedSubType() {
        return null;
    }

    @Override
    public Properties getIppProperties() {
        return null;
    }

    @Override
    public Object getIppProperty(String key) {
        return null;
    }

    @Override
    public Type getType() {
        // The wrapper always reports itself as an APPLICATION type.
        return Type.APPLICATION;
    }

    public boolean isCompact() {
        return false;
    }

    public void createComponent(Composite parent) {
    }

    public void dispose() {
    }

    @Override
    public Status isValid() {
        return null;
    }

    @Override
    public Status isValid(IPanel forPanel) {
        return null;
    }

    @Override
    public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
        return null;
    }

    @Override
    public Vector<IObject> getChildren() {
        return null;
    }

    public String getGroup() {
        return ""; //$NON-NLS-1$
    }

    public String getLocalizedGroup() {
        return ""; //$NON-NLS-1$
    }

    @Override
    public List<IObjectListener> getListeners() {
        return null;
    }

    /**
     * Scans the parent's editor subgroups and returns the name key of the first one whose id
     * equals the configuration's metadata group id. For example, group id "X" with subgroups "A"
     * and "X" yields the name key of "X". The group id must be non-null, because equals is called
     * on it.
     */
    @Override
    public String getName() {
        PropertyDescriptorGroup parentGroup = parent.getPropertyDescriptors();
        List<PropertyDescriptorGroup> list = parentGroup.getEditorSubGroups();
        for (PropertyDescriptorGroup propertyDescriptorGroup : list) {
            if (realConfiguration.getMetaDataGroupId().equals(propertyDescriptorGroup.getId())) {
                return propertyDescriptorGroup.getNameKey();
            }
        }
        // If no subgroup matches, the raw metadata group id is returned as the name.
        return realConfiguration.getMetaDataGroupId();
    }

    @Override
    public int getInstanceID(IPanel parent) {
        // Returns -1 whatever panel is passed.
        return -1;
    }

    @Override
    public ConfigNode getNode() {
        return this.node;
    }

    @Override
    public IGenericContainer getParent() {
        return this.parent;
    }

    @Override
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int additionalFlags) {
        return null;
    }

    @Override
    public Object getProperty(String key) {
        return null;
    }

    @Override
    public void resetConfiguration() {
    }

    @Override
    public void setProperty(String key, Object value) {
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return null;
    }

    @Override
    public IObject load(IPanel parent, ZipFile zipFile, int instanceId, Properties properties) throws IllegalArgumentException,
            IOException {
        return null;
    }

    /**
     * The argument is ignored, so the parent set in the constructor remains.
     */
    @Override
    public void setParent(IGenericContainer parent) {
    }

    @Override
    public void removeIObjectChangeListener(IObjectListener l) {
    }

    @Override
    public void save(IPanel parent, ZipOutputStream zipOutputStream) throws IOException {
    }

    @Override
    public void saveInClipboard(ZipOutputStream zipOutputStream) {
    }

    /**
     * The argument is ignored. The reported name always comes from the descriptor lookup in
     * getName.
     */
    @Override
    public void setName(String newName) {
    }

    @Override
    public void saveAsTemplate(File file) {
    }

    @Override
    public void saveAsTemplate(File file, boolean storeToReal) {
    }

    @Override
    public IObject loadFromClipboard(File file) throws IllegalArgumentException {
        return null;
    }

    @Override
    public IObject loadFromTemplate(File file) throws IllegalArgumentException {
        return null;
    }

    @Override
    public IObject createTemplate() {
        return null;
    }

    @Override
    public String getID() {
        return null;
    }

    @Override
    public int getIppInstanceId() {
        return 0;
    }

    @Override
    public void setIppInstanceId(int newId) {
    }

    @Override
    public void setIppProperty(String key, Object value) {
    }

    @Override
    public boolean isCrossReference() {
        return false;
    }

    @Override
    public void setCrossReference(boolean crossReference) {
    }

    public boolean hasCustomEditor() {
        return false;
    }

    @Override
    public String getSavePath() {
        return null;
    }

    @Override
    public boolean isTemplate() {
        return false;
    }

    @Override
    public boolean isPanelCompatible(IPanel panel) {
        // Every panel is accepted as compatible.
        return true;
    }

}
