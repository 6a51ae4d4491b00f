package com.zennotec.ipp.core.objects;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.gui.print.IPrintData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <p>This is a generic interface that provides access to data that is common to
 * any object that wishes to provide data or services to the IPP system, such as
 * its name, ID and so forth.
 * <p>
 * An IObject must also advertise its
 * {@link #getType() Type} which will be one of:
 * <ul>
 *      <li>{@link Type#PANEL panel}</li>
 *      <li>{@link Type#CONTAINER container}</li>
 *      <li>{@link Type#SCREEN screen}</li>
 *      <li>{@link Type#OPERATION operation}</li>
 *      <li>{@link Type#APPLICATION application}</li>
 *      <li>{@link Type#CUSTOM custom}</li>
 * </ul>
 * Each implementation identifies the plugin it belongs to by its {@link #getPluginId() pluginID}.
 *
 * <p>An IObject has a parent and possibly child objects, and an underlying
 * {@link com.zennotec.cp.sys.config.ConfigNode} returned by {@link #getNode()}.
 *
 * @see Type
 * @see IGenericContainer
 */
public interface IObject
{
    // Maps to a boolean marking that an object has been updated when loading.
    public final static String UPDATED_PROPERTY = "$UPDATED";

    // Used in saving and loading to a zip - assigned by the object
    public final static String IPP_UID_PROP = "IPP_UID";

    // The key used to see if an object is a pre-defined root or 'top'
    // level object.
    public final static String ROOT_PROPERTY = "IS_ROOT";

    /**
     * <p>An Object is one of the following types that are supported by IPP.
     */
    public enum Type {
        /**
         * Each constant carries its own string, which toString returns in place of the constant
         * name. So Type.valueOf(type.toString()) does not give the constant back; use name() for
         * that.
         */
        PANEL("panel"), CONTAINER("com.zennotec.ipp.objects.container"), SCREEN("screen"), OPERATION("com.zennotec.ipp.object.operation"), APPLICATION("com.zennotec.ipp.object.application"), CUSTOM(""); /** Objects that are available to implmentors */

        /**
         * Fixed for each constant when it is declared and never changed afterwards.
         */
        private String name;

        private Type(String name) {
            this.name = name;
        }

        /**
         * For example, SCREEN prints as "screen" and CONTAINER prints as
         * "com.zennotec.ipp.objects.container".
         */
        public String toString() {
            return this.name;
        }
    }

    /**
     * <p>Gets the main type that this object is - one of PANEL, SCREEN etc - see
     * {@link Type} for specific values.
     *
     * @return the type that this object is.
     */
    public Type getType();

    /**
     * <p>
     * Returns the sub type of this object, ex.
     * "com.zennotec.ipp.objects.container.info.widgets"
     */
    public String getSubType();

    /**
     * <p>
     * Returns a localized version of the subtype (used for displaying the subtype in a
     * GUI context for example).
     */
    public String getLocalizedSubType();

    /**
     * <p>Returns the ID of this object type.
     *
     * @return An ID for an object type. Do not confuse this with the
     *      {@link #getInstanceID(IPanel) instance} ID.
     */
    public String getID();

    /**
     * <p>Returns the ID of this object within a panel instance.
     *
     * @param panel The panel that this object belongs to
     * @return An instance ID of this object.
     */
    public int getInstanceID(IPanel panel);

    /**
     * <p>
     * Returns the "internal IPP ID" of this object.
     * </p>
     * @return the instance ID that has been assigned to this object. This can be set by
     *      calling {@link #setIppInstanceId(int)}
     *
     * @see #getInstanceID(IPanel)
     */
    public int getIppInstanceId();

    /**
     * <p>
     * Sets the internal IPP instance ID of this object.
     * </p>
     * @param id the internal IPP ID.
     */
    public void setIppInstanceId(int id);

    /**
     * <p>Returns a name to associate with this object.
     *
     * @return the name of this object.
     */
    public String getName();

    /**
     * <p>Sets the name to associate with this object.
     *
     * @param name the new name of this object.
     */
    public void setName(String name);

    /**
     * <p>Returns the parent of this object, or null if there is no parent.
     *
     * @return the parent of this object, or null if there isn't any.
     */
    public IGenericContainer getParent();

    /**
     * <p>
     * Sets the parent that this object will have.
     *
     * @param parent the new parent this object will have
     */
    public void setParent(IGenericContainer parent);

    /**
     * <p>Returns true if this IObject has the ability to be included in the
     * specific panel.
     *
     * @return true if this object can be worked with in the panel, else false.
     */
    public boolean isPanelCompatible(IPanel panel);

    /**
     * <p>Returns the child objects of this object.
     *
     * @return the children of this object.
     */
    public Vector<IObject> getChildren();

    /**
     * <p>Returns the underlying node on which this object is based.
     *
     * @return the config node of this object.
     */
    public ConfigNode getNode();

    /**
     * <p>Creates a new instance of this object.
     *
     * @param parent the parent of the newly created element.
     */
    public IObject create(IGenericContainer parent) throws IPPObjectOperationException;

    /**
     * <p>Saves the contents of this object into the specified zip stream.
     *
     * @param source the panel that this object will be saved in.
     * @param zipStream the stream to use for writing the archive data
     *
     * @throws IOException If there was an error saving the object.
     */
    public void save(IPanel source,
                     ZipOutputStream zipStream) throws IOException;

    /**
     * <p>Saves the contents of this object for the clipboard through the
     * specified output stream.
     *
     * @param out the stream to write the resulting object data to
     */
    public void saveInClipboard(ZipOutputStream out);

    /**
     * <p>Saves this current object as a template to a file.
     */
    public void saveAsTemplate(File file);

    /**
     * <p>
     * As per {@link #saveAsTemplate(File)}, but with the additional option to
     * indicate if this object's children should be included.
     * </p>
     * @param includeChildren if true, then this object should store all its child
     * objects below it.
     * @see #saveAsTemplate(File)
     */
    public void saveAsTemplate(File file, boolean includeChildren);

    /**
     * <p>Allows this implementation to prepare any information it needs to display
     * the UI and or populate its properties.
     *
     * @param target The panel where this object is part of.
     */
    public void prepareForPreview(IPanel target);

    /**
     * <p>Loads this object from the specified zip file.
     *
     * @param source the IPanel that is being loaded.
     * @param zipFile the zip source that this object is being inflated from
     * @param count the number of instances already processed
     * @param ppts the properties of the currently loading panel.
     *
     * @return the instance of this object after it has been loaded.
     *
     * @throws IOException If there was an error reading the source file.
     * @throws IllegalArgumentException If the object being loaded cannot
     *      be supported.
     * @throws NotSupportedFeatureException If a feature of the loaded object is not supported.
     */
    public IObject load(IPanel source,
                        ZipFile zipFile,
                        int count,
                        Properties ppts) throws IllegalArgumentException,
        IOException,
        NotSupportedFeatureException;

    /**
     * <p>
     * Loads this object from a piece of data in the clip board.
     * </p>
     * @param path the data to load from the clipboard
     * @return an instance of this object.
     *
     * @throws IllegalArgumentException if the object could not be constructed
     * @throws NotSupportedFeatureException if this object does not support loading from the pasteboard.
     */
    public IObject loadFromClipboard(File path) throws IllegalArgumentException,
        NotSupportedFeatureException;

    /***
     * <p>
     * Loads this object from a template.
     * </p>
     * <p>
     * If a class doesn't support the loading of templates, a
     * {@link NotSupportedFeatureException} should be thrown.
     * <p>
     * @param path the file to load the template from
     * @return an instance of this object.
     *
     * @throws IllegalArgumentException If the object being loaded cannot
     *      be supported.
     * @throws NotSupportedFeatureException If this class doesn't support
     *      loading from a template
     */
    public IObject loadFromTemplate(File path) throws IllegalArgumentException,
        NotSupportedFeatureException;

    /**
     * <p>
     * Indicates if this object instance is in "template mode".
     * <p>
     * @return true if this object is in template mode and should operate accordingly.
     */
    public boolean isTemplate();

    /**
     * <p>
     * Returns a version of this object that is in template mode.
     * </p>
     * @return a template version of this object.
     */
    public IObject createTemplate();

    /**
     * <p>Determines if the object is a cross-reference "version".
     *
     * @return true if this object is a reference type, else false
     */
    public boolean isCrossReference();

    /**
     * <p>
     * Indicates if this IObject is capable of being cross referenced.
     * </p>
     * @return true if this type is capable of being cross referenced.
     */
    public boolean isCrossReferenceSupported();

    /**
     * <p>
     * Indicates if this IObject also supports templates.
     * </p>
     * @return true if templates are supported.
     */
    public boolean isTemplateSupported();

    /**
     * <p>
     * Indicates if this IObject instance supports copying "by value".
     * </p>
     * @return true if this type is capable of being pasted into a pasteboard, and
     * loaded by {@link #loadFromClipboard(File)}.
     */
    public boolean isPasteboardSupported();

    /**
     * <p>
     * Sets whether this instance is a cross reference.
     * </p>
     * @param crossReference true if this object is a cross reference
     */
    public void setCrossReference(boolean crossReference);

    /**
     * <p>Returns the validation status of this object by its own accord.
     *
     * @return the validation state of this object
     */
    public Status isValid();

    /**
     * <p>Returns the validation status of this object in the context of
     * the specified panel.
     *
     * @param panel the panel to use for validation
     * @return the validation state of this object
     */
    public Status isValid(IPanel panel);

    /**
     * <p>Sets a class specific (i.e. non user exposed) property.
     *
     * @param key the key to set the value for.
     * @param value the value to set this key to.
     *
     * @see   #getProperty(String)
     */
    public void setProperty(String key, Object value);

    /**
     * <p>Get data that was previously assigned with {@link #setProperty}.
     *
     * @param key the key for the value to get.
     *
     * @return the value mapped with the specified key, or
     *      null if there isn't one
     */
    public Object getProperty(String key);

    /**
     * <p>
     * Constructs the collection of property descriptors that are exposed
     * for displaying.
     * </p>
     *
     * @return the property descriptors of this object.
     */
    public PropertyDescriptorGroup getPropertyDescriptors();

    /**
     * <p>Returns the path that this object will be saved to.
     *
     * @return the path to the save location of this object
     */
    public String getSavePath();

    /**
     * <p>Add a listener so that any events from this object can be intercepted.
     *
     * @param l the listener to register
     */
    public void addIObjectChangeListener(IObjectListener l);

    /**
     * <p>Removes a listener from this IObject, and therefore will no longer
     * receive notifications.
     *
     * @param l the listener to remove.
     */
    public void removeIObjectChangeListener(IObjectListener l);

    /**
     * Sends the event to the listeners registered on this object. An object that keeps no
     * listeners of its own (e.g. a wrapper) sends nothing.
     *
     * @param evt the event
     */
    public default void fireIObjectEvent(IObjectEvent evt) {
    }

    /**
     * @return true if listeners are registered on this object itself
     */
    public default boolean hasAttachedObjectListeners() {
        return false;
    }

    /**
     * <p>Returns any properties that are understood by the IPP system, such as
     * ROOT_PROPERTY and UPDATED_PROPERTY.
     *
     * <p><b>ONLY FOR INTERNAL USE BY IPP</b>
     *
     * @return  The internal set of properties that should be dealt with by the
     *      IPP system.
     */
    public Properties getIppProperties();

    /**
     * <p>Returns a value of a specific key from the IPP system.
     *
     * <p><b>ONLY FOR INTERNAL USE BY IPP</b>
     *
     * @return The value of the property
     */
    public Object getIppProperty(String key);

    /**
     * <p>Sets a value of a specific key from the IPP system.
     *
     * <p><b>ONLY FOR INTERNAL USE BY IPP</b>
     *
     */
    public void setIppProperty(String key, Object value);

    /**
     * <p>
     * Resets this implementation back to its design time default.
     * </p>
     */
    public void resetConfiguration();

    /**
     * <p>Returns a list of {@link IObjectListener}'s registered for updates to this instance.
     *
     * @return the list of listeners for notifications of changes occurring with this
     *      object.
     */
    public List<IObjectListener> getListeners();

    /**
     * <p>
     * Returns the data describing how this instance will be printed.
     * </p>
     *
     * @param includeChildren If true, then information about any objects
     *      contained by this object will be returned.
     * @param scaleBy the scaling factor to apply to the result.
     * @return a list of data to be printed.
     */
    public List<IPrintData> getPrintInfo(boolean includeChildren, int scaleBy);

    /**
     * <p>
     * Returns the keys of any additional configurations of this object.
     * </p>
     *
     * @return internal keys used to store any additional configurations.
     */
    public List<String> getAdditionalConfigurations();

    /**
     * <p>Indicates the Plugin id that was used when an object extension was loaded.
     *
     * @return the unique ID of this plugin.
     */

    public String getPluginId();
}
