package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.properties.PropertyDescriptor;

import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * A screen is both a container of child objects and an object that can be cross referenced.
 */
public interface IScreen extends IGenericContainer, ICrossReference {

    public enum Types {
        /**
         * The values returned by getScreenType and passed to switchType.
         */
        CONTROL_SCREEN, FLOOR_PLAN_SCREEN, WELCOME_SCREEN
    }

    /** Room image sizes */
    public static final int CP_ROOM_IMAGE_WIDTH_12 = 1260;
    public static final int CP_ROOM_IMAGE_HEIGHT_12 = 562;
    public static final int CP_ROOM_IMAGE_WIDTH_9 = 788;
    public static final int CP_ROOM_IMAGE_HEIGHT_9 = 318;

    /** Floor image sizes */
    public static final int CP_FLOOR_IMAGE_WIDTH_12 = 1006;
    /**
     * Floor images have the same height as room images for the same panel size, 562 on size 12 and
     * 318 on size 9. They are only narrower, for example 1006 against 1260 on size 12.
     */
    public static final int CP_FLOOR_IMAGE_HEIGHT_12 = 562;
    public static final int CP_FLOOR_IMAGE_WIDTH_9 = 589;
    public static final int CP_FLOOR_IMAGE_HEIGHT_9 = 318;

    /** Screen image sizes */
    public static final int CP_SCREEN_IMAGE_WIDTH_12 = 526;
    public static final int CP_SCREEN_IMAGE_HEIGHT_12 = 402;
    public static final int CP_SCREEN_IMAGE_WIDTH_9 = 210;
    public static final int CP_SCREEN_IMAGE_HEIGHT_9 = 206;

    /**
     * Same pattern as IPanel.Keys. A null key string means the constant name is used, so LAYOUT is
     * stored as "LAYOUT", while CELL_X, X, CF_TYPE and the like use their "$"-prefixed strings.
     * getType gives the class expected for the value.
     */
    public enum Keys {

        ID(null, String.class),
        LAYOUT(null, String.class), // The name of the layout for the screen
        TITLE(null, String.class), // The title of the screen
        USER_LEVEL(null, Byte.class), // The user access level of this screen
        CELL_X("$CELL_X", Integer.class), // The Grid X co-ordinate of this screen
        CELL_Y("$CELL_Y", Integer.class), // The Grid Y co-ordinate of this screen

        X("$X", Integer.class),
        Y("$Y", Integer.class),

        CF_TYPE("$CF_TYPE", String.class),
        CF_ID("$CF_ID", Integer.class),
        APP_TYPE("$APP_TYPE", String.class),

        ROOM_VIEW_PATH(null, String.class),

        CLOSE_TIMEOUT(null, Byte.class),

        // The panel size
        P_TYPE(null, Integer.class);

        private String key;
        private Class type;

        private Keys(String key, Class type) {
            // toString here is the constant name, because Keys does not override it.
            this.key = key == null ? this.toString() : key;
            // Checked only when assertions are enabled; otherwise a null type is stored as it is.
            assert type != null;
            this.type = type;
        }

        public String getKey() {
            return this.key;
        }

        public Class getType() {
            return this.type;
        }
    }

    // Screen sub type keys
    public static final String CS_STANDARD = "STANDARD";
    /**
     * Sub type key strings for screens. They are stored as written, in upper case.
     */
    public static final String CS_SWAP = "SWAP";
    public static final String CS_ROOM = "ROOM";
    public static final String CS_PLAN = "PLAN";

    /**
     * <p>Returns the title of this screen.
     *
     * @return the title of this screen.
     */
    public String getTitle();

    /**
     * <p>Returns the list of subpage names for this screen.
     *
     * @return list of subpage names defined for this screen.
     */
    public String[] getSubPageNames();

    /**
     * <p>Inserts a new sub page for this screen.
     *
     * @param subPageName the name of the new sub page
     * @param index Index at which the sub page needs to be inserted
     *
     * @return the status of the operation
     */
    public Status addSubPage(String subPageName, int index);

    /**
     * <p>Sets the name of the sub-page at subPageIndex to the string name
     * specified in subPageName
     *
     * @param subPageName
     *
     * @param subPageIndex The index of the sub-page to modify
     * @return the status of the operation
     */
    public Status setSubPage(String subPageName, int subPageIndex, int columns);

    /**
     * <p>Selects the sub page specified by name.
     *
     * @param subPage String containing the sub page name to select & show
     * @param index
     *
     * @return true if the page was successfully changed, else false.
     */
    public boolean selectSubPage(String subPage, int index);

    /**
     * <p>Sets the image path of this screen.
     *
     * @param string
     *
     * @return the new {@link Status} of this set
     */
    public Status setImagePath(String string);

    /**
     * @return the image path of this screen
     */
    public String getImagePath();

    /**
     * <p>Removes the sub-page at the specified index.
     *
     * @param subpageId the index of the page to remove.
     *
     * @return a list of the affected objects.
     *
     * @throws IPPObjectOperationException if the sub page couldn't be removed.
     */
    public List<IObject> removeSubPage(int subpageId) throws IPPObjectOperationException;

    /**
     * <p>Removes a sub page from this screen based on the specified name.
     *
     * @param subPage name used to match the requested sub page
     *
     * @return a list of the affected objects.
     *
     * @throws IPPObjectOperationException if the sub page couldn't be removed.
     */
    public List<IObject> removeSubPage(String subPage) throws IPPObjectOperationException;

    /**
     * <p>Returns true if the specified object can be positioned at
     * x,y on the current sub page of this screen instance.
     *
     * @param object the object to check for a possible insertion point.
     * @param x the x location within the current page.
     * @param y the y location within the current page.
     *
     * @return true if the object can be inserted, else false.
     */
    public boolean canSet(IObject object, int x, int y);

    /**
     * <p>Puts the object at x,y on the page that is currently visible on this
     * screen.
     *
     * @param data the object to set at location
     *
     * @return A list of the affected objects
     *
     * @throws IPPObjectOperationException if the object couldn't be set.
     */
    public List<IObject> set(IObject data, int x, int y, boolean removeOccurences) throws IPPObjectOperationException;

    /**
     * <p>Removes the existing item on the current page at the location
     * specified
     *
     * @param x the x coordinate of the object's position.
     * @param y the y coordinate of the object's position.
     *
     * @return the object removed, or null if there isn't
     *      one.
     */
    public IObject remove(int x, int y);

    /**
     * <p>Returns the item at the specified location.
     *
     * @param location the location of the element
     *
     * @throws IndexOutOfBoundsException if the specified location is not
     *      within the screen
     */
    public IObject getElement(Point location) throws IndexOutOfBoundsException;

    /**
     * <p>Returns the position of the object on this screen.
     *
     * @param element the object to return the position for.
     *
     * @return the location of the object on the screen
     */
    public Point getCoordinates(IObject element);

    /**
     * <p>
     * Returns the type of this screen.
     * </p>
     */
    public Types getScreenType();

    /**
     * <p>
     * Returns the sub type of this screen.
     * </p>
     *
     * @return the sub type of this screen, as set via
     * {@link #switchType(Types, CSType)}
     */
    public Object getScreenSubType();

    /**
     * <p>
     * Switches the type of this screen.
     * </p>
     * @param screenType the type of screen to switch this screen to be
     * @param screenSubType the sub type of the screen
     *
     * @return A list of the affected child elements
     *
     * @throws IllegalStateException If the type could not be switched.
     * @throws IPPObjectOperationException If the elements could not be moved.
     */
    public List<IObject> switchType(Types screenType, CSType screenSubType) throws IllegalStateException, IPPObjectOperationException;

    /**
     * <p>Moves a page to another position.
     *
     * @param from the index to move from
     * @param to the index to move to
     */
    public void movePage(int from, int to) throws IndexOutOfBoundsException;

    public void translationTableReloaded();

    /**
     * <p>
     * Sets whether this screen is operating as a template.
     *
     * @param template true if this screen is operating as a template, else false
     */
    public void setTemplate(boolean template);

    /**
     * <p>Returns true if the object can be resized by the specified increment.
     *
     * @param object the object to try and resize
     * @param updateOn which size mutator to apply.
     * @param size the size increment to apply.
     *
     * @return true if the object can be resized.
     */
    public boolean canResize(IObject object,PropertyDescriptor.SizeMutator updateOn,int size);

    /**
     * Applies the same size mutator and increment that canResize checks.
     */
    public void resize(IObject object,PropertyDescriptor.SizeMutator updateOn,int size);

    /**
     * <p>Returns the index of the sub page that is currently
     * selected within this screen.
     *
     * @return The index of the current sub page.
     */
    public int getSelectedSubPage();


    /**
     * <p>
     * Returns the last copy id that was used on this screen.
     * </p>
     */
    public int getLastCopyID();


    /**
     * <p>Sets the proxy screen of this screen.
     *
     * @param screen the proxy screen.
     */
    public void setProxy(IScreen screen);

    /**
     * <p>Returns the proxy screen of this screen.
     *
     * @return the proxy screen.
     */
    public IScreen getProxy();
}
