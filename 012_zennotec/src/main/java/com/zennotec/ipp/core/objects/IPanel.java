package com.zennotec.ipp.core.objects;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.CustomerData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public interface IPanel extends IGenericContainer {

    public final static String PANEL_TYPE_KEY = "panel_type";

    // Save paths within the project
    public final static String XML_SAVE_PATH = "configuration/always_present";
    public final static String PROPERTIES_SAVE_PATH = "localization/always_present";
    public final static String XML_SAVE_PATH_APP = "applications";
    public final static String XML_SAVE_PATH_SERVICE = "services";

    // Standard keys of the panel properties and their value types.

    public enum Keys {
        /**
         * Keys with a null key string use the constant name, so TITLE is stored as "TITLE", while
         * NAVBAR_CONT_ID and SKIN use their given strings. getType gives the class expected for
         * the value, for example Byte for SKIN.
         */
        IPP_DESCRIPTION(null, String.class), TITLE(null, String.class), ID(null, Integer.class), NAVBAR_CONT_ID("$ID", Integer.class), SKIN("CP-SYS-PREFS.SKIN", Byte.class);

        private String key;
        private Class<?> type;

        private Keys(String key, Class<?> type) {
            // toString here is the constant name, because Keys does not override it.
            this.key = key == null ? this.toString() : key;
            // Checked only when assertions are enabled; otherwise a null type is stored as it is.
            assert type != null;
            this.type = type;
        }

        public String getKey() {
            return this.key;
        }

        public Class<?> getType() {
            return this.type;
        }

    }

    // Represents panel size - currently only supports 9 and 12
    public enum Types {
        /**
         * The arguments are panel size, maximum columns, maximum rows, width and height. P9 is a 4
         * by 4 grid on 800 by 480.
         */
        P9(9, 4, 4, 800, 480),
        /**
         * P12 allows 5 columns and 5 rows on 1280 by 800.
         */
        P12(12, 5, 5, 1280, 800);

        private int panelSize;
        private int maxColCount;
        private int maxRowCount;
        private int cpWidth;
        private int cpHeight;

        private Types(int panelSize, int colCount, int rowCount, int cpWidth, int cpHeight) {
            this.panelSize = panelSize;
            this.maxColCount = colCount;
            this.maxRowCount = rowCount;
            this.cpWidth = cpWidth;
            this.cpHeight = cpHeight;
        }

        public int getPanelSize() {
            return panelSize;
        }

        public int getMaxColCount() {
            return maxColCount;
        }

        public int getMaxRowCount() {
            return maxRowCount;
        }

        public int getCPWidth() {
            return this.cpWidth;
        }

        public int getCPHeight() {
            return this.cpHeight;
        }

        /**
         * Maps a numeric size to its constant: 9 gives P9 and 12 gives P12. Any other value, such
         * as 10, throws IllegalArgumentException instead of returning null.
         */
        public static Types getPanelType(int panelSize) {
            if (panelSize == P9.panelSize)
                return P9;

            if (panelSize == P12.panelSize)
                return P12;

            // Only get here if something isn't right...
            throw new IllegalArgumentException("Project currently does not support panel size: " + panelSize);
        }
    }

    /**
     * <p>Sets the name of this panel.
     *
     * @param name the new name of this panel
     */
    public void setName(String name);

    /**
     * <p>Sets the description of this project.
     *
     * @param description the 'description' of this panel as per the
     *      {@link #getDescription() description}.
     */
    public void setDescription(String description);

    /**
     * <p>Returns the description of this panel. This is not to
     * be confused with the name of this panel.
     *
     * @return the description of this panel.
     */
    public String getDescription();

    /**
     * <p>Saves this panel.
     *
     * @param out the zip stream where the configuration shall be written.
     * @param outLoc the output stream for the localization data.
     * @throws IOException if there is any IO error
     */
    public void save(ZipOutputStream out, OutputStream outLoc) throws IOException;

    /**
     * <p>
     * Returns the "number" of times this panel has been saved internally.
     * </p>
     * @return the current save number
     */
    public int getCurrentSaveNumber();

    /**
     * <p>Loads a project from the specified file.
     *
     * @param dynacZipStream the project file
     * @return a pointer to this panel for method chaining.
     * @throws Exception if the panel couldn't be loaded
     */
    public IPanel load(File dynacZipStream) throws Exception;

    /**
     * <p>
     * Loads a file and optionally allows the loading to carry
     * on even though an exception occurred.
     * </p>
     * @param dynacZipStream
     * @param carryOnLoadingException
     * @return the loaded panel
     * @throws Exception if the panel couldn't be loaded
     */
    public IPanel load(File dynacZipStream,boolean carryOnLoadingException) throws Exception;

    /**
     * @return Mappings of all IObjects to their containers
     */
    public Map<IObject, IContainer> getWrappers();

    /**
     * <p>Provides access to a config node of this panel.
     *
     * @param path the path of the node to return.
     * @return The requested node that matches the path provided, or null.
     */
    public ConfigNode getNode(String path);

    /**
     * <p>Returns the list of configuration nodes for
     * the project.
     *
     * @return a list of Config nodes.
     */
    public List<ConfigNode> getConfigurations();

    /**
     * <p>Returns all the applications currently associated
     * with this panel.
     *
     * @return a list of the applications currently associated with this panel
     *      instance.
     */
    public List<IApplication> getApplications();

    /**
     * <p>
     * Returns the list of the "always present" applications of this panel.
     * </p>
     *
     * @return list of applications for this panel that are ALWAYS PRESENT
     */
    public List<IApplication> getAlwaysPresentApplications();

    /**
     * <p>Returns the start screen of this panel.
     *
     * @return the welcome screen.
     */
    public IScreen getWelcomeScreen();

    /**
     * <p>Sets the device info of this panel from the customer data.
     */
    public void setDeviceInfoForPanel(CustomerData customerData);

    /**
     * <p>
     * Indicates whether a config node is present at the specified path.
     * </p>
     * @return true if such a node is present
     *
     */
    public boolean hasConfigNode(String path);

    /**
     * <p>Returns the group addresses of this panel mapped to the objects
     * that use them.
     *
     * @return the group addresses and their related objects.
     */
    public Map<GroupAddress, List<IObject>> getGroupAddressMappings();

    /**
     * <p>Returns the type of this panel.
     *
     * @return the type of this panel
     */
    public Types getPanelType();

    /**
     * <p>
     * Sets the languages that are available to the current panel.
     * </p>
     */
    public void setAvailableLanguages();
}
