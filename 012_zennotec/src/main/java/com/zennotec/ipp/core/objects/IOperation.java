package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.properties.PropertyDescriptor;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>An operation is another type of IObject.
 * The IObject types are:
 * <ul>
 *  <li>{@link IObject.Type#PANEL panel}</li>
 *  <li>{@link IObject.Type#CONTAINER container}</li>
 *  <li>{@link IObject.Type#SCREEN screen}</li>
 *  <li>{@link IObject.Type#OPERATION operation}</li>
 *  <li>{@link IObject.Type#APPLICATION application}</li>
 *  <li>{@link IObject.Type#CUSTOM custom}</li>
 * </ul>
 */

public interface IOperation extends ICrossReference {
    /**
     *  <p>Key of the library icon property.
     */
    public static final String IPP_PROP_LIBRARY_ICON = "com.zennotec.ipp.objects.operations.libicon";

    //Used to keep library icon for rooms layouts
    public static final String IPP_PROP_LIBRARY_ROOM_ICON = "com.zennotec.ipp.objects.operations.room.libicon";

    /**
     * Icon1 and icon2 form a pair of icon keys for the room view.
     */
    public static final String IPP_PROP_ROOM_VIEW_ICON1 = "com.zennotec.ipp.objects.operations.room.view.icon1";
    public static final String IPP_PROP_ROOM_VIEW_ICON2 = "com.zennotec.ipp.objects.operations.room.view.icon2";

    //Used to keep key min&max&def size of Key inside ROOM_VIEW layout for panel 9
    public static final String IPP_PROP_ROOM_VIEW9_MIN_SIZE = "com.zennotec.ipp.objects.operations.room.view9.min.size";
    /**
     * The view9 keys hold minimum, maximum and default sizes for panel size 9. The view12 keys
     * below hold the same three sizes for panel size 12.
     */
    public static final String IPP_PROP_ROOM_VIEW9_MAX_SIZE = "com.zennotec.ipp.objects.operations.room.view9.max.size";
    public static final String IPP_PROP_ROOM_VIEW9_DEF_SIZE = "com.zennotec.ipp.objects.operations.room.view9.def.size";

    //Used to keep key min&max&def size of Key inside ROOM_VIEW layout for panel 12
    public static final String IPP_PROP_ROOM_VIEW12_MIN_SIZE = "com.zennotec.ipp.objects.operations.room.view12.min.size";
    public static final String IPP_PROP_ROOM_VIEW12_MAX_SIZE = "com.zennotec.ipp.objects.operations.room.view12.max.size";
    public static final String IPP_PROP_ROOM_VIEW12_DEF_SIZE = "com.zennotec.ipp.objects.operations.room.view12.def.size";

    /** Keys that are currently used to identify properties for things like a static button */
    public enum PDKeys {
        /**
         * Used with getPropertyDescriptor(PDKeys, int), where the index selects which of several
         * properties of that kind is meant.
         */
        STATIC_BUTTON_KIND, STATIC_BUTTON_TEXT, STATIC_BUTTON_ICON
    };

    /** Standard keys that are used to identify the general type of property */
    public enum GeneralPDKeys {
        /**
         * Used with getPropertyDescriptor(GeneralPDKeys). STATE1 to STATE5 give five icon-state
         * slots, and TEXT_1 and TEXT_2 give two text slots.
         */
        GENERAL_NAME_PD, GENERAL_ICON_TYPE_PD, GENERAL_ICON_STATE1_PD, GENERAL_ICON_STATE2_PD, GENERAL_ICON_STATE3_PD, GENERAL_ICON_STATE4_PD, GENERAL_ICON_STATE5_PD, GENERAL_TEXT_1_PD, GENERAL_TEXT_2_PD
    }

    /**
     * <p>Specifies the layout to use.
     */
    public enum LTKeys {
        /**
         * One of these is returned by getLayoutKind to choose the output layout.
         */
        THREE_BUTTON_LAYOUT, MIDDLE_BUTTON_LAYOUT, WIDE_BUTTON_LAYOUT, SLIDER_LAYOUT_LEFT, SLIDER_LAYOUT_RIGHT, AND_BUTTONS_LAYOUT, ROOM_TEMPERATURE_LAYOUT, VALUE_TEXT_LAYOUT, SCENE_LIST_LAYOUT
    };

    /**
     * <p>Specification of the fixed bubble sizes.
     */
    public enum BubbleSize {
        /**
         * Constant names spell width, then height. For example, SIZE_140_70 is 140 wide and 70
         * high. Heights are only 46 or 70, and each height has one square size: 46 by 46 and 70 by
         * 70.
         */
        SIZE_46_46(46, 46), SIZE_95_46(95, 46), SIZE_116_46(116, 46), SIZE_121_46(121, 46), SIZE_132_46(132, 46), SIZE_143_46(143, 46), SIZE_70_70(70, 70), SIZE_140_70(140, 70), SIZE_176_70(176,
                70), SIZE_212_70(212, 70), SIZE_246_70(246, 70);

        private int width;
        private int height;

        private BubbleSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * <p>
         * Returns the width of this Size
         * </p>
         */
        public int getWidth() {
            return this.width;
        }

        /**
         * <p>
         * Returns the height of this Size
         * </p>
         */
        public int getHeight() {
            return this.height;
        }
    }

    /**
     * <p>
     * Sets whether this operation is operating as a template.
     *
     * @param template true if this operation is operating as a template, else false
     */
    public void setTemplate(boolean template);

    /**
     * <p> Returns true if this operation has a visible representation.
     *
     * @return true if this operation is visible, else false
     */
    public boolean isVisible(IPanel panel);

    /**
     * <p>Returns the property descriptor for the specific key.
     *
     * @param key the specific property to return the property descriptor for
     * @param index the index of the property to get the descriptor for.
     * @return the data for this key, or null if the key wasn't known
     */
    public Object getPropertyDescriptor(PDKeys key, int index);

    /**
     * <p>
     * Like {@link #getPropertyDescriptor(PDKeys, int)}, except in the case
     * of <i>general</i> properties.</p>
     *
     * @param key the type of property descriptor being accessed
     * @return the property descriptor, or null if the key did not exist
     */
    public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys key);

    /**
     * <p>
     * Returns the desired output layout for this object - one of the
     * {@link LTKeys} values.
     * </p>
     */
    public LTKeys getLayoutKind();

    /**
     * <p>Returns the default text that should be used if the user hasn't nominated
     * any text.
     *
     * @param  indx the button to get the text for.
     * @return the default text of the button.
     */
    public String getDefaultButtonText(int indx);

    /**
     * <p>
     * Returns the default icon of the specified button.
     * </p>
     */
    public Image getDefaultButtonImage(int indx);

    /**
     * <p>Returns the displayable name of this operation.
     *
     * @return the description to display for this operation.
     */
    public String getDisplayableOperationName();

    /**
     * <p>Returns the name that IPP knows this operation as.
     *
     * @return the IPP name of this operation.
     */
    public String getIppName();

    /**
     * <p>Releases the resources of this operation.
     */
    public void dispose();

    /**
     * <p>Indicates if this operation can be used on the specified screen.
     *
     * @param screen the screen to check
     * @return true if this operation is compatible with the screen, else false
     */
    public boolean isScreenCompatible(IScreen screen);

    /**
     * <p>Returns the parameters composite of this Operation, created within
     * <code>parent</code>.
     * @param object
     */
    public DefaultExpandComposite getParamsComposite(Composite parent,IObject object);
     /**
     * <p>Loads the resources of this operation for the panel.
     */
    public void loadResources(IPanel panel);

    /**
     * <p>Creates the GUI representation of this operation.
     *
     * @param parent The parent in which this component is shown.
     */
    public void createComponent(Composite parent);
}
