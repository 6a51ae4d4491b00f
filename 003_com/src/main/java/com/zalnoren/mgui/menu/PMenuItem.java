/*
 * PMenuItem turns an Action into one entry of a menu tree. The entry's text, icon and enabled
 * state come from the action; the item adds caller data, a parent link and a child popup created
 * on demand, whose list model holds the child MenuElements. insertMenu and removeMenu set or clear
 * each child's parent and container links. They also refresh this item's row in its own popup when
 * it switches between leaf and submenu. Action property events and image callbacks both lead to
 * updateParentList, and dispose releases the popup, the observed images and the action.
 */
package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

import java.util.Vector;

/**
 * PMenuItem encapsulates an Action to a sellectable item.
 */
public class PMenuItem implements MenuElement, PropertyChangeListener, ImageObserver {

    /**
     * Set to true only by PMenuSeparator in this code; toString then reports "<Separator>".
     */
    protected boolean separator;
    protected Action action;
    protected Object data;
    /**
     * Created on the first insertMenu or createSubPopup call, and its list model is the only store
     * of children; null means no children, and dispose resets it to null.
     */
    protected PPopupMenu subPopup;
    /**
     * The component that shows this item; updateParentList acts only when it is a PPopupMenu.
     */
    protected PComponent container;
    protected MenuElement parentMenu;
    /**
     * The image this item is currently registered to observe, kept apart from action.getIcon() so
     * the old image can be deregistered when the action's icon changes.
     */
    protected Image icon;
    protected boolean iconPainted;

    protected Vector maintainedImages; // may need that to remove this observer when the menu is disposed

    public PMenuItem() {
        this( null, null );
    }

    public PMenuItem(String text, Image icon, Object data) {
        this(new ActionImpl(text, icon), data);
    }

    /**
     * A null action is replaced by a fresh ActionImpl, so after construction the action is
     * non-null; the item then observes the action's icon and listens to the action so later
     * changes refresh its row.
     */
    public PMenuItem(Action action, Object data) {
        if (action == null) {
            action = new ActionImpl();

        }
        this.action = action;
        this.data = data;
        this.icon = action.getIcon();
        if (icon != null) {
            PGUIUtilities.addObserver( this, icon );
        }
        this.action.addPropertyChangeListener(this);
        this.iconPainted = true;
    }

    public int getMenuCount() {
        return subPopup != null ? subPopup.getModel().size() : 0;
    }

    public void addMenu(MenuElement menu) {
        insertMenu( menu, -1 );
    }

    public MenuElement addMenu(String text) {
        PMenuItem menu = new PMenuItem(text, null, null);
        insertMenu( menu, -1 );
        return menu;
    }

    /**
     * Index -1 appends and any other index goes straight to the model. Inserting one of this
     * item's ancestors is rejected because it would close a loop in the parent chain.
     */
    public void insertMenu(MenuElement menu, int index) {
        if (menu == null) {
            throw new NullPointerException("Cannot insert null MenuElement");
        }
        if( menu.isAncestorMenuOf(this) ) {
            throw new IllegalArgumentException("Cannot add menu's ancestor to a menu");
        }
        if (subPopup == null) {
            createSubPopup();
        }
        ListModel model = subPopup.getModel();
        // With three children and index -1, i becomes 3 and the new child lands at the end.
        int i = (index == -1) ? model.size() : index;
        // Captured before the insert: a former leaf must have its row in the parent popup rebuilt
        // because it is now a submenu, while an existing submenu only needs its visible popup
        // reshown.
        boolean isMenu = isMenu();
        model.insertElementAt( menu, i );
        menu.setParentMenu(this);
        menu.setContainer( subPopup );
        if( !isMenu ) {
            updateParentList(false);
        } else if (subPopup != null && subPopup.isVisible()) {
            subPopup.reshowPopup();
        }
    }

    /**
     * The row is refreshed only if this item was a submenu before the call; removing the last
     * child turns it back into a leaf in its parent's list.
     */
    public boolean removeMenu(MenuElement menu) {
        boolean ret = false;

        boolean isMenu = isMenu();
        if (subPopup != null) {
            ListModel model = subPopup.getModel();
            synchronized(model) {
                // A child not in the model gives -1, so nothing changes and false is returned.
                int index = model.getIndexOf( menu );
                if( index != -1 ) {
                    model.removeElementAt( index );
                    menu.setParentMenu(null);
                    menu.setContainer( null );
                    ret = true;
                }
            }
        }

        if( ret && isMenu ) {
            if( !isMenu() ) {
                updateParentList(false);
            } else if (subPopup != null && subPopup.isVisible()) {
                subPopup.reshowPopup();
            }
        }

        return ret;
    }

    /**
     * An index outside 0 to size-1 returns false instead of throwing.
     */
    public boolean removeMenu(int index) {
        boolean ret = false;

        boolean isMenu = isMenu();
        if (subPopup != null) {
            ListModel model = subPopup.getModel();
            synchronized(model) {
                if( 0 <= index && index < model.size() ) {
                    // Entries are handled as MenuElement, so any element accepted by insertMenu
                    // can be removed here.
                    MenuElement item = (MenuElement) model.elementAt( index );
                    model.removeElementAt( index );
                    item.setParentMenu(null);
                    item.setContainer( null );
                    ret = true;
                }
            }
        }

        if( ret && isMenu ) {
            if( !isMenu() ) {
                updateParentList(false);
            } else if (subPopup != null && subPopup.isVisible()) {
                subPopup.reshowPopup();
            }
        }

        return ret;
    }

    /**
     * The walk starts at the given menu's parent, so an item counts as its own ancestor only if
     * its parent chain leads back to it.
     */
    public boolean isAncestorMenuOf(MenuElement menu) {
        synchronized(getMenuLock()) {
            if (menu!=null) {
                MenuElement parent = menu.getParentMenu();
                while (parent!=null) {
                    if (parent==this) {
                        return true;
                    }
                    parent = parent.getParentMenu();
                }
            }
        }
        return false;
    }

    public MenuElement getMenu(int i) {
        return ( subPopup == null ) ? null : (MenuElement) subPopup.getModel().elementAt( i );
    }

    public int getMenuIndex(MenuElement menu) {
        return ( subPopup != null ) ? subPopup.getModel().getIndexOf( menu ) : -1;
    }

    public MenuElement getParentMenu() {
        return parentMenu;
    }

    public void setParentMenu(MenuElement parent) {
        this.parentMenu = parent;
    }

    /**
     * The lock object changes once the sub popup exists: before that it is the item itself, after
     * that the child model.
     */
    public Object getMenuLock() {
        return ( subPopup != null ) ? subPopup.getModel() : this;
    }

    /**
     * Returns null rather than an empty vector when there is no sub popup.
     */
    public Vector getAllMenus() {
        if (subPopup != null) {
            ListModel model = subPopup.getModel();
            if (model != null) {
                return model.getAllElements();
            }
        }
        return null;
    }

    /**
     * Empties the child model directly, without touching the children's parent or container links
     * or refreshing this item's row.
     */
    public void removeAllMenus() {
        if (subPopup != null) {
            ListModel model = subPopup.getModel();
            if (model != null) {
                model.removeAllElements();
            }
        }
    }

    /**
     * Counts this item as well, so a root returns 1 and a child of the root returns 2.
     */
    public int getMenuLevel() {
        int ret = 0;
        MenuElement menu = this;
        while (menu != null) {
            menu = menu.getParentMenu();
            ret++;
        }
        return ret;
    }

    public MenuElement getMenuRoot() {
        synchronized(getMenuLock()) {
            MenuElement menu = this;
            while (menu != null) {
                if (menu.getParentMenu() == null) {
                    return menu;
                }
                menu = menu.getParentMenu();
            }
            return this;
        }
    }

    public PPopupMenu getSubPopup() {
        return subPopup;
    }

    /**
     * A sub popup that exists but holds no children still counts as a leaf.
     */
    public boolean isMenu() {
        return (subPopup != null && subPopup.getModel().size() > 0);
    }

    public boolean isSeparator() {
        return separator;
    }

    public Image getIcon() {
        return action.getIcon();
    }

    /**
     * The observed icon field is not changed here; propertyChange updates it when the action
     * reports "Action.icon".
     */
    public void setIcon(Image icon) {
        if (action.getIcon() != icon) {
            action.setIcon(icon);
        }
    }

    public String getText() {
        return action.getText();
    }

    public void setText(String text) {
        String oldt = action.getText();
        // A null text is always forwarded, and a text equal to the current one is skipped.
        if( text == null || !text.equals( oldt ) ) {
            action.setText(text);
        }

    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        // Compared by reference, so an equal but distinct object still refreshes the row.
        if (this.data != data) {
            this.data = data;
            updateParentList(false);
        }
    }

    public Action getAction() {
        return action;
    }

    /**
     * Moves the listener and image-observer registrations from the old action to the new one.
     * Passing null leaves the item with no action and no observed icon.
     */
    public void setAction(Action action) {
        if (this.action != null) {
            this.action.removePropertyChangeListener(this);
        }
        if (icon != null) {
            PGUIUtilities.removeObserver( this, icon );
        }
        this.action = action;
        icon = (action != null) ? action.getIcon() : null;
        if (icon != null) {
            PGUIUtilities.addObserver( this, icon );
        }
        if (action != null) {
            action.addPropertyChangeListener(this);
        }
        updateParentList(false);
    }

    public String toString() {
        return separator ? "<Separator>" : action != null ? action.getText() : "<empty>";
    }

    public void addActionListener(ActionListener l) {
        action.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        action.removeActionListener(l);
    }

    public void perform() {
        // The action is invoked with a null event.
        this.action.actionPerformed( null );
    }

    public boolean isEnabled() {
        return action.isEnabled();
    }

    public void setEnabled(boolean value) {
        action.setEnabled(value);
    }

    public PComponent getContainer() {
        return container;
    }

    public void setContainer(PComponent p) {
        container = p;
    }

    /**
     * With onlycell true, only this row's cell bounds are repainted and the rectangle is handed
     * back to Recycler. With false, the model reports the row as changed and a visible popup is
     * reshown so its size fits the new content.
     */
    protected void updateParentList(boolean onlycell) {
        PComponent parent = getContainer();
        if( parent instanceof PPopupMenu ) {
            PPopupMenu menu = (PPopupMenu) parent;
            PList list = menu.getList();
            ListModel model = list.getModel();
            int index = model.getIndexOf( this );
            if( index != -1 ) {
                if( onlycell ) {
                    Rectangle rect = list.getCellBounds( index, index );
                    list.repaint( rect );
                    Recycler.recycle( rect );
                } else {
                    model.rowContentsChanged( index, index );
                    if (menu.isVisible()) {
                        menu.reshowPopup();
                    }
                }
            }
        }
    }

    /**
     * Only three property names are handled. On an icon change, observation moves from the old
     * image to the new one before the refresh.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name.equals( "Action.text" )) {
            updateParentList(false);
        } else if (name.equals( "Action.icon" )) {
            if( icon != null ) {
              PGUIUtilities.removeObserver( this, icon );
            }
            icon = action.getIcon();
            if( icon != null ) {
              PGUIUtilities.addObserver( this, icon );
            }
            updateParentList(false);
        } else if (name.equals( "Action.enabled" )) {
            updateParentList(false);
        }
    }

    /**
     * The return value tells the image whether to keep notifying this item. New pixel data
     * repaints only this cell, avoiding a model change and a popup reshow.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        // repaint the cell when new image data has arrived
        if( (infoflags & 0x38) != 0 ) {
            updateParentList(true);
        }
        // stop observing once the image reports a failure
        return (infoflags & 0xc0) == 0;
    }

    /**
     * Records every image this item subscribes to so dispose can detach from them. A repeat
     * subscription is ignored, and an unsubscribe before any subscription does nothing.
     */
    public void observerStateChanged(com.zalnoren.mgui.gfx.Image obj, boolean subscribe) {
        if( subscribe ) {
        if( maintainedImages == null )
        maintainedImages = new Vector(2, 2);
        if( !maintainedImages.contains(obj) )
        this.maintainedImages.addElement(obj);
        } else {
        if( maintainedImages != null )
        maintainedImages.removeElement(obj);
        }
    }

    /*
     * Calls explicitly to clean up resources
     */
    public void dispose() {
        // The popup goes first, then the image subscriptions, then the action, after which the
        // action field is null.
        PPopupMenu menu = subPopup;
        if( menu != null ) {
            menu.dispose();
            subPopup = null;
        }

        if( maintainedImages != null ) {
            // Walking from the end keeps the remaining indexes valid even if the vector shrinks
            // during the loop.
            for( int i = maintainedImages.size() - 1; i >= 0; --i ) {
                PGUIUtilities.removeObserver( this, (Image)maintainedImages.elementAt( i ) );
            }
            maintainedImages.removeAllElements();
            maintainedImages = null;
        }

        Action action = this.action;
        if( action != null ) {
            action.dispose();
            this.action = null;
        }
    }

    /**
     * Scans the children from last to first under the model lock, so with duplicate texts the last
     * matching child wins; a null text matches only a child whose text is null.
     */
    public MenuElement getMenu(String text) {
        MenuElement item = null;
        if( subPopup != null ) {
            ListModel model = subPopup.getModel();
            if( model != null ) {
                synchronized( model.getModelLock() ) {
                    for( int i = model.size() - 1; i >= 0; --i ) {
                        MenuElement curItem = (MenuElement)model.elementAt( i );
                        if( curItem != null ) {
                            String itemText = curItem.getText();
                            // For text "Open" and a different String object holding "Open", the
                            // reference test fails but equals matches.
                            if( text == itemText ||
                                    (text != null && itemText != null) && text.equals( itemText ) ) {
                                item = curItem;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return item;
    }

    /**
     * Icons are compared by reference, and the last matching child is returned.
     */
    public MenuElement getMenu(Image icon) {
        MenuElement item = null;
        if( subPopup != null ) {
            ListModel model = subPopup.getModel();
            if( model != null ) {
                synchronized( model.getModelLock() ) {
                    for( int i = model.size() - 1; i >= 0; --i ) {
                        MenuElement curItem = (MenuElement)model.elementAt( i );
                        if( curItem != null && curItem.getIcon() == icon ) {
                            item = curItem;
                            break;
                        }
                    }
                }
            }
        }
        return item;
    }

    /**
     * Actions are compared by reference, and the last matching child is returned.
     */
    public MenuElement getMenu(Action action) {
        MenuElement item = null;
        if( subPopup != null ) {
            ListModel model = subPopup.getModel();
            if( model != null ) {
                synchronized( model.getModelLock() ) {
                    for( int i = model.size() - 1; i >= 0; --i ) {
                        MenuElement curItem = (MenuElement)model.elementAt( i );
                        if( curItem != null && curItem.getAction() == action ) {
                            item = curItem;
                            break;
                        }
                    }
                }
            }
        }
        return item;
    }

    /**
     * Calling this again keeps the existing popup and its children.
     */
    public void createSubPopup() {
        if( subPopup == null ) {
            subPopup = new PPopupMenu();
        }
    }

    /**
     * Only an actual change triggers a repaint, and only of this item's cell.
     */
    public void setIconPainted( boolean value ) {
        if( iconPainted != value ) {
            iconPainted = value;
            updateParentList(true);
        }
    }

    public boolean getIconPainted() {
        return iconPainted;
    }
}
