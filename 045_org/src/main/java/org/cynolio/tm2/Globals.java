package org.cynolio.tm2;

/**
 * Globals contains common constants used by various classes; this is
 * to avoid circular dependencies between classes (they can't depend on
 * each other if those constants are defined here)
 *
 */

public interface Globals {

    /**
     * The keys carry the package name as a prefix, so they do not clash with other attribute
     * names.
     */
    static final String CONFIG_FILE = "org.cynolio.tm2.CONFIG_FILE";
    static final String ERRORS = "org.cynolio.tm2.ERRORS";
    static final String LOGGER_TYPE = "org.cynolio.tm2.LOGGER_TYPE";

    static final String DEFAULT_CONFIG_FILE = "/tm2.xml";

    /**
     * Base name only. ResourceLocator uses it when no name is given, for example loading
     * tm2_fr.properties and tm2.properties.
     */
    static final String DEFAULT_PROPERTY_FILE = "tm2";

    static final String RESOURCE_BUNDLE = "org.cynolio.tm2.RESOURCE_BUNDLE";

    static final String CANCEL = "org.cynolio.tm2.CANCEL";

    static final String MAPPING_KEY_PREFIX = "turbom2.mapping.";



}
