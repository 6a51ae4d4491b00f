package com.zennotec.ipp.core.objects;

import java.util.Vector;

/**
 * IPP Container object
 * 
 * 
 */

public interface IContainer extends IGenericContainer, IObjectListener, ILinkContainer {
    // CP config ID
    public static final String CFG_ID = "CP-CONT";

    // type schema path
    public static final String TYPE_PATH = "multiples";

    // Save and load schema path
    public static final String SAVE_PATH = "configuration/multiples";

    // The entry CFG ID
    public static final String ENTRY_CFG_ID = "ENTRY";

    // maximum items allowed in a container..or items to be shown on container on CPL
    public static final int MAX_CHILDREN = 6;

    // simple key used for identifying a wrapper container in the property descriptor groups of
    // objects
    public static final String WRAPPER_PROP = "WRAPPER";

    /**
     * FIXED_CONTAINER_PROP is used to identify a container that is created via the application
     * engine, it is fixed in the sense that the containers children and properties may not change
     * via the gui.
     */
    public static final String FIXED_CONTAINER_PROP = "FIXED_CONTAINER";

    /**
     * Returns the group this object is in.
     */
    public String getGroup();

    /**
     * This panel's group in the localized language. If no translation is present the default group
     * will be returned
     * 
     */
    public String getLocalizedGroup();

    /**
     * Set the container's group.
     */
    public void setGroup(String group);

    /**
     * Add a fixed child to the container that cannot be moved.
     * 
     * @param child
     * @throws IPPObjectOperationException
     */
    public void addFixedChild(IObject child) throws IPPObjectOperationException;

    /**
     * Return a Vector of all children in a fixed container.
     * 
     * @return Vector of children
     */
    public Vector<IObject> getFixedChildren();

    /**
     * Override standard enabled for container items
     */
    public boolean isEnabled(IPanel object);

    /**
     * Sets the flag to determine if the container should wrap container items.
     * 
     * @param newValue
     *            (True = container wraps items, False = no wrapping)
     */
    public void setWrapper(boolean newValue);

    /**
     * Determines if the container wraps when adding container items
     * 
     * @return (True = container is a wrapping container, False otherwise)
     */
    public boolean isWrapper();

    /**
     * Determines if the container is compatible with the Panel.
     * 
     * @param panel
     * @return True if the container can be added to the Panel
     */
    public boolean isPanelCompatible(IPanel panel);

    /**
     * Keys of the container's properties, with their value types
     * 
     */
    public enum Keys {

        /**
         * Each constant pairs a stored property name with the Java type of its value. A null name
         * means the constant's own name is used.
         */
        ID(null, Integer.class), COUNT(null, Integer.class), TITLE(null, String.class), ICON(null,
                        String.class), VISIBLE(null, Byte.class), ACTIVE_ICON(null, String.class), TITLE_FONTSIZE(
                        null, Integer.class), TITLE_ALIGNMENT(null, String.class), TITLE_TEXTCOLOR(
                        null, Integer.class), LINK_TYPE("$LINK_TYPE", String.class), LINK_ID(
                        "$LINK_ID", Integer.class);

        private String key;
        /**
         * The declared value type, e.g. Byte for VISIBLE and String for TITLE.
         */
        private Class type;

        Keys(String key, Class type) {
            // For example, TITLE is keyed as "TITLE", while LINK_ID is keyed as "$LINK_ID".
            this.key = (key != null) ? key : this.toString();
            // Checked only when assertions are enabled; every constant here passes a type.
            assert type != null;
            this.type = type;
        }

        /**
         * Use this rather than name() or toString(), since they differ for the $-prefixed keys.
         */
        public String getKey() {
            return key;
        }

        public Class getType() {
            return type;
        }
    }
}
