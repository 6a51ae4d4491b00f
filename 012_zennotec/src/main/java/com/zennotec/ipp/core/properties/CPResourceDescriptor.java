package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Adds resource functionality to a {@link PropertyDescriptor}
 */
public class CPResourceDescriptor extends PropertyDescriptorImpl {

    /**
     * This is the prefix to use for all of the resources(used for image and sound resources)
     */
    public static final String RESOURCES_PREFIX = "resources/";

    private CPResourceManager.ResourceType resourceType;
    private String[] filters;
    private String dir;
    private String prefix = "";

    /**
     * Constructor
     */
    public CPResourceDescriptor() {
        // The overrides below ignore all calls, so the fixed editor and type must be set through
        // super here.
        super.setPropertyEditor(PropertyDescriptor.PropertyEditor.CP_RESOURCE_CHOOSER);
        super.setType(PropertyDescriptor.DataType.STRING);
    }

    /**
     * Sets the resource type
     * 
     * @param rType the resource type
     */
    public void setResourceType(CPResourceManager.ResourceType rType) {
        this.resourceType = rType;
        // This replaces any filters passed to setFilters earlier, so call setFilters after this if
        // extra filters are wanted. A null rType throws here.
        this.filters = resourceType.getFilters();
    }

    /**
     * Overridden to prevent anything but CP_RESOURCE_CHOOSER from being set
     */
    @Override
    public void setPropertyEditor(PropertyDescriptor.PropertyEditor editor) {}

    /**
     * Overridden to prevent anything but STRING from being set
     */
    @Override
    public void setType(PropertyDescriptor.DataType type) {}

    /**
     * Use {@link CPResourceDescriptor#setValue(IObject, Object, boolean)} instead
     */
    @Override
    public void setValue(IObject obj, Object value) {
        setValue(obj, value, false);
    }

    /**
     * Sets the property descriptor value for the given object
     * 
     * @param obj the object on which to set the value
     * @param value the new value
     * @param overwrite indicates if the old resource should be completely overwritten
     */
    public void setValue(IObject obj, Object value, boolean overwrite) {
        // The prefix is already stripped from this value, so it compares directly with the bare
        // file name below.
        String oldValue = (String) getCurrentValue(obj);

        // A null or empty value takes the clearing branch and unregisters the old resource.
        if (value != null && value.toString().length() != 0) {

            File valueFile = new File(value.toString());
            // Only the file name is tracked and stored. For example, "/tmp/art/logo.png" becomes
            // "logo.png", saved as prefix + "logo.png".
            String valueName = valueFile.getName();

            // If we already have this resource, ignore it
            if (valueName.equals(oldValue) && !storeAlways && !overwrite) {
                // storeAlways or overwrite forces the same name to be stored and registered again.
                return;
            }

            CPResourceManager resMan = PropertyDescriptorImpl.getResourceManager(obj);

            boolean success = true;
            // Built-in resources of either kind count as provided, whatever this descriptor's
            // resourceType is.
            boolean defaultImage = CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.IMAGE).contains(valueName);
            boolean defaultSound = CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.SOUND).contains(valueName);
            if (defaultImage || defaultSound) {
                // Track the resource and update the property
                CPResourceManager.registerResource(resourceType, obj.getIppInstanceId(), getId(), valueName,
                        obj.isTemplate() ? null : CoreUtils.getRoot(obj));

                internalSetValue(obj, prefix + valueName, overwrite);
            }
            else if (valueFile.isFile()) {
                // New resource
                // Add and track the resource
                try {
                    // If addPanelResource throws, the old value stays set and the failure is only
                    // logged.
                    addResourceAndSetValue(resMan, valueFile, obj, prefix + valueName, overwrite);
                }
                catch (IOException ioe) {
                    Activator.log(IStatus.ERROR, "Failed to add resource: " + valueFile, ioe);
                    success = false;
                }
            }
            else {
                // Sometimes we only have the resource name and not the path to the file
                // We'll assume the resource was already added and just attempt
                // to map the resource to the parent
                CPResourceManager.registerResource(resourceType, obj.getIppInstanceId(), getId(), valueName,
                        obj.isTemplate() ? null : CoreUtils.getRoot(obj));

                // Registering here assumes the named resource already exists for this object's
                // root. No file is copied.
                internalSetValue(obj, prefix + valueName, overwrite);
            }
        }
        else {

            // The old name is unregistered only if there was one, so clearing an empty property
            // touches no tracking.
            if (oldValue != null && oldValue.length() != 0) {
                CPResourceManager.unregisterResource(resourceType, obj.getIppInstanceId(), getId(), oldValue, obj
                        .isTemplate() ? null : CoreUtils.getRoot(obj));
            }
            // The user cleared the value so mark it null
            super.setValue(obj, value);
        }
    }

    /**
     * Adds the resource file to the panel, then sets the value. The set operation snapshots the
     * used resources for undo, so it sees them as they were before the add.
     */
    private void addResourceAndSetValue(CPResourceManager resMan, File valueFile, IObject obj, String value,
            boolean overwrite) throws IOException {
        List<ResourceEntry> used = CPResourceManager.getUsedResources(obj);
        resMan.addPanelResource(valueFile, resourceType, obj, getId());
        List<ResourceEntry> added = CPResourceManager.getUsedResources(obj);
        CPResourceManager.setUsedResources(obj, used);
        internalSetValue(obj, value, overwrite);
        CPResourceManager.setUsedResources(obj, added);
    }

    /**
     * Uses the super class to set the value for the given object
     * 
     * @param obj the object whose property should be set
     * @param value the new value
     */
    private void internalSetValue(IObject obj, String value, boolean overwrite) {
        // storeAlways is swapped only for the duration of the super call, so the caller's
        // overwrite flag decides whether an unchanged value is still stored.
        boolean tmp = this.storeAlways;
        this.storeAlways = overwrite;
        super.setValue(obj, value);
        this.storeAlways = tmp;
    }

    /**
     * Sets the property descriptor value for the given object, looking up the resource file in the given directory
     * 
     * @param obj the object on which to set the value
     * @param value the new value
     * @param overwrite indicates if the old resource should be completely overwritten
     * @param path the directory containing the resource file, or null
     */
    public void setValue(IObject obj, Object value, boolean overwrite, File path) {
        String oldValue = (String) getCurrentValue(obj);

        if (value != null && value.toString().length() != 0) {

            File valueFile = new File(value.toString());
            String valueName = valueFile.getName();

            // If we already have this resource, ignore it
            if (valueName.equals(oldValue) && !storeAlways && !overwrite) {
                return;
            }

            CPResourceManager resMan = PropertyDescriptorImpl.getResourceManager(obj);

            boolean success = true;
            boolean defaultImage = CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.IMAGE).contains(valueName);
            boolean defaultSound = CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.SOUND).contains(valueName);
            if (defaultImage || defaultSound) {
                // Track the resource and update the property
                CPResourceManager.registerResource(resourceType, obj.getIppInstanceId(), getId(), valueName,
                        obj.isTemplate() ? null : CoreUtils.getRoot(obj));

                internalSetValue(obj, prefix + valueName, overwrite);
            }
            else {

                if (path != null && !path.getPath().equals("")) {
                    // The directory part of the value is dropped and the name is looked up in
                    // path. For example, path "/proj/res" and value "x/logo.png" give
                    // "/proj/res/logo.png".
                    valueFile = new File(path, valueName.toString());
                }

                if (valueFile.isFile()) {
                    // New resource
                    // Add and track the resource
                    try {
                        addResourceAndSetValue(resMan, valueFile, obj, prefix + valueName, overwrite);
                    }
                    catch (IOException ioe) {
                        Activator.log(IStatus.ERROR, "Failed to add resource: " + valueFile, ioe);
                        success = false;
                    }
                }
                else {
                    // Sometimes we only have the resource name and not the path to the file
                    // We'll assume the resource was already added and just attempt
                    // to map the resource to the parent
                    CPResourceManager.registerResource(resourceType, obj.getIppInstanceId(), getId(), valueName,
                            obj.isTemplate() ? null : CoreUtils.getRoot(obj));

                    internalSetValue(obj, prefix + valueName, overwrite);
                }

            }
        }
        else {

            if (oldValue != null && oldValue.length() != 0) {
                CPResourceManager.unregisterResource(resourceType, obj.getIppInstanceId(), getId(), oldValue, obj
                        .isTemplate() ? null : CoreUtils.getRoot(obj));
            }
            // The user cleared the value so mark it null
            super.setValue(obj, value);
        }
    }

    @Override
    public Object getCurrentValue(IObject obj) {
        String res = (String) super.getCurrentValue(obj);
        // The prefix is stripped only when it is non-empty and actually present. For example, with
        // prefix "img/", "img/logo.png" reads back as "logo.png", while "logo.png" is returned
        // unchanged.
        if (res != null && prefix.length() > 0 && res.startsWith(prefix)) res = res.substring(prefix.length());
        return res;
    }

    /**
     * Allows additional filters to be added to the resource
     * 
     * @param filters a list of filters
     */
    public void setFilters(List<String> filters) {
        if (filters != null) {
            // The list is copied into a new array, so later changes to the list have no effect.
            // Passing null leaves no filters.
            this.filters = new String[filters.size()];
            filters.toArray(this.filters);
        }
        else this.filters = null;
    }

    /**
     * Returns all filters for the popup dialog
     * 
     * @return the filters
     */
    public String[] getFilters() {
        return filters;
    }

    /**
     * Returns the resource type
     * 
     * @return the resource type
     */
    public CPResourceManager.ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Returns the base directory where images or sounds should be stored for the given object
     * 
     * @param obj the object of interest
     * @return the parent directory
     */
    public File getBaseDirectory(IObject obj) {
        return PropertyDescriptorImpl.getResourceManager(obj).getResourceDirectory(this.resourceType, obj, this);
    }

    /**
     * Sets the directory where resources should be stored
     * 
     * @param dirName the name of the directory
     */
    public void setDir(String dirName) {
        // Names are normalised under RESOURCES_PREFIX. For example, "images" becomes
        // "resources/images", and "resources/images" is kept as is. A null name throws.
        this.dir = dirName.startsWith("resources/") ? dirName : "resources/" + dirName;
    }

    /**
     * Returns the directory where resources should be stored
     * 
     * @return the directory or null
     */
    public String getDir() {
        return dir;
    }

    /**
     * The prefix is prepended on every store and stripped on read. A null prefix makes
     * getCurrentValue throw.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

}
