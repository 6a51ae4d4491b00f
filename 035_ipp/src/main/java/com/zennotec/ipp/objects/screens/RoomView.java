package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Activator;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Point;

/**
 * Control screen holding up to type.getMaxSubPageCount() room pages in pages[0..pageCount-1], with
 * unused slots null. Page index i is bound to the config node ROOM<i+1> under the type node and to
 * title and image properties keyed by i+1. Removing, reinserting or moving a page must shift all
 * of these together. Edits run as DoManager operations so they can be undone, and when a proxy is
 * set, events and resources are addressed to the proxy instead of this object.
 */
public class RoomView extends AbstractObject implements IScreen {
    /**
     * Key for retrieving room view menu name property
     */
    private static final String ROOM_NAME_KEY = "RoomView.room.name"; //$NON-NLS-1$
    /**
     * Name of the element holding the pages
     */
    private static final String ROOM_PAGE_NODE_NAME = "ROOM"; //$NON-NLS-1$
    /**
     * Control screen configuration node name
     */
    private static final String CS_CONFIG_NAME = "CP-CS"; //$NON-NLS-1$
    /**
     * Control screen save path
     */
    private static final String SAVE_PATH = "configuration/multiples";
    /**
     * Control frame internal node name prefix
     */
    public static final String CF_NODE_NAME = "CF";
    /**
     * Number of pages in this room view
     */
    private int pageCount;
    /**
     * Pages that we are holding
     */
    private RoomViewPage[] pages = null;
    /**
     * Current page
     */
    private int currentSubPage = 0;
    /**
     * Room view type
     */
    private CSType type;
    /**
     * In case of cross reference this is the object that serves as proxy for
     * this screen object.
     */
    private ScreenProxy proxy;
    /**
     * Used by copy method to supply a reference to the configuration created
     */
    private int lastCopyId;
    /**
     * Element representing the type of room view
     */
    private ConfigNode typeChild;
    /**
     * Control screen template
     */
    private boolean template = false;
    /**
     * Object ID
     */
    private String id;
    /**
     * Object instance ID
     */
    private int instanceId;
    /**
     * Control screen cross reference
     */
    protected boolean crossReference = false;
    /**
     * Hold for every panel a counter used to determine when a cross reference
     * RoomView should be saved.
     */
    private Hashtable<IPanel, Integer> savesCountTable;
    /**
     * Number of saves performed
     */
    private int savesCount;
    /**
     * Used for detecting reentrant calls while editing the name. This field is
     * used in setName().
     */
    private boolean inNameSet;

    /**
     * @param type
     *            room view type
     * @throws IPPObjectOperationException
     *             if the creation fails
     */
    public RoomView(CSType type) throws IPPObjectOperationException {
        this(type, null);
    }

    /**
     * @param type
     *            room view type
     * @param parent
     *            room view parent
     * @throws IPPObjectOperationException
     *             if adding the new instance to the parent fails
     */
    public RoomView(final CSType type, final IGenericContainer parent)
            throws IPPObjectOperationException {
        this(type, parent, -1, true);
    }

    /**
     * @param type
     *            room view type
     * @param parent
     *            room view parent
     * @param id
     *            instance id
     * @param attachToParent
     *            if this boolean is set to false the new instance is not
     *            added to the parent
     * @throws IPPObjectOperationException
     *             if adding parent fails
     */
    public RoomView(final CSType type, final IGenericContainer parent,
            final int id, final boolean attachToParent)
            throws IPPObjectOperationException {
        super(parent, -1);
        // A null parent is allowed and leaves the screen unattached.
        if (parent != null && !(parent instanceof IPanel)
                && !(parent instanceof IContainer)) {
            throw new IllegalArgumentException(
                    "Control screen can only be added to Panels or Containers");
        }
        configuration.setName(CS_CONFIG_NAME);
        // The public constructors pass -1 here; load passes the stored id.
        this.instanceId = IObjectManager.getInstance().getNextID(this, id);
        setProperty(Keys.USER_LEVEL.getKey(), (byte) 0);
        if (parent != null) {
            if (attachToParent) {
                parent.add(this);
            }
        }
        // The ID string is the IObject.Type.SCREEN text followed by the instance id.
        this.id = getType().toString() + this.instanceId;
        this.type = type;
        setPTypeProperty();
        // The array is sized to the type maximum, but the screen starts with no pages; callers add
        // them.
        pages = new RoomViewPage[type.getMaxSubPageCount()];
        pageCount = 0;

        typeChild = new ConfigNode();
        typeChild.setName(this.type.getConfigName());
        // The type node must be the configuration's first child. load, loadFromClipboard,
        // loadFromTemplate, createTemplate and MovePageOperation all read it as getChildAt(0).
        configuration.addChild(typeChild);
    }

    @Override
    public List<IObject> removeSubPage(int index)
            throws IPPObjectOperationException {
        final RemoveSubPageOperation operation =
                new RemoveSubPageOperation(Messages
                        .getString("menu.undo.removeOp"), index, this);
        DoManager.getInstance().execute(operation);
        // if the execution failed we just swallow the exception
        return Collections.emptyList();
    }

    @Override
    public Status setImagePath(String path) {
        if (pageCount == 0) {
            return Util
                    .makeStatus(
                            IStatus.ERROR,
                            "Can not set image path when there are no room pages",
                            null);
        } else {
            // Only the selected page gets the path.
            pages[currentSubPage].setPicturePath(path, null);
        }
        return Util.OK_STATUS;
    }

    /**
     * Retrieves the current page's image path
     * 
     * @return the current page's image path
     */
    @Override
    public String getImagePath() {
        // no pages (sketches) have been created yet: no image, as in getCurrentPageChildren
        if (pageCount == 0 || currentSubPage == -1) {
            return null;
        }
        return pages[currentSubPage].getPicturePath();
    }

    @Override
    public Status setSubPage(String name, int id, int index) {
        // Equal names, or both names null, count as no change and return OK without creating an
        // undo entry.
        if (pages[index] != null && (pages[index].getName() != null
                && pages[index].getName().equals(name)
                || pages[index].getName() == name)) {
            return Util.OK_STATUS;
        }

        final SetSubPageOperation operation =
                new SetSubPageOperation(Messages
                        .getString("add.room.operation"), name, index, this);
        DoManager.getInstance().execute(operation);
        return operation.getResult();
    }

    @Override
    public IObject create(IGenericContainer parent)
            throws IPPObjectOperationException {
        // stop adding to history in order to prevent duplicates
        final DoManager manager = DoManager.getInstance();
        // setSubPage, set and setName all go through DoManager. With history off they add no undo
        // entries, and finally turns it back on even when the copy fails.
        manager.stopAddToHistoryState();
        RoomView res = null;
        try {
            // create ourselves
            res = new RoomView(type, parent, -1, proxy == null);
            // The constructor attached the copy to parent only when this screen has no proxy, but
            // setParent runs in both cases.
            res.setParent(parent);

            // Pages are rebuilt in order. Each setSubPage appends a page, which is then selected
            // so that setImagePath and set act on it.
            for (int i = 0; i < pageCount; i++) {
                final RoomViewPage page = pages[i];
                // set the page name
                res.setSubPage(page.getName(), -1, i);
                res.selectSubPage(null, i);
                // set image path
                res.setImagePath(page.getPicturePath());
                // create children and add them via set method
                final List<IObject> elements = page.getChildren();
                for (final IObject element : elements) {
                    Point p = page.getChildCoord(element);
                    // Each child is copied with create(res) at the same coordinates.
                    res.set(element.create(res), p.x, p.y, false);
                }
                // copy the page user level
                res.pages[i].getContainerNode().setProperty(Keys.USER_LEVEL
                        .getKey(), page.getContainerNode().getProperty(
                        Keys.USER_LEVEL.getKey()));
            }

            res.setName(getName());

            if (ippProps != null) {
                // Cloned, so the copy does not share this Properties instance.
                res.ippProps = (Properties) ippProps.clone();
            }

            // Exposes the copy's instance id through getLastCopyID.
            lastCopyId = res.getInstanceID(null);
            res
                    .setProperty(Keys.USER_LEVEL.getKey(),
                            getProperty(Keys.USER_LEVEL.getKey()));
        } finally {
            // finally restore history
            manager.startAddToHistoryState();
        }
        return res;
    }

    @Override
    public IObject load(final IPanel root, final ZipFile file, int id,
            Properties ippProps) throws IOException,
            NotSupportedFeatureException {
        RoomView res = null;
        try {
            // Not attached to root, and it reuses the stored instance id.
            res = new RoomView(type, root, id, false);
        } catch (final IPPObjectOperationException e) {
            Util.log(IStatus.ERROR, "Failed to create room view, "
                    + "should not happen", e);
        }
        // This is the same entry path that save() writes.
        final ZipEntry cfgEntry = new ZipEntry(SAVE_PATH + "/"
                + CS_CONFIG_NAME + "/" + id
                + ".xml");
        final ConfigNode resCfg =
                ConfigNode.fromXML(file.getInputStream(cfgEntry));
        res.configuration = resCfg;

        // The type node is the configuration's first child, as the constructor creates it, and its
        // children are the pages in order.
        res.typeChild = res.configuration.getChildAt(0);
        // add all the pages and set the page containers
        for (int i = 0; i < res.typeChild.getChildrenCount(); i++) {
            final ConfigNode pageNode = res.typeChild.getChildAt(i);

            final String name =
                    (String) pageNode.getProperty(Keys.TITLE.getKey());
            // Empty slots become new pages and raise pageCount; slots already filled only take the
            // stored name and node.
            if (res.pages[i] == null) {
                res.pages[i] =
                        new RoomViewPage(name,
                                (String) pageNode
                                        .getProperty(Keys.ROOM_VIEW_PATH
                                                .getKey()),
                                (Byte) pageNode.getProperty(Keys.USER_LEVEL
                                        .getKey()), res, pageNode);

                res.pageCount++;
            } else {
                res.pages[i].setName(name);
                res.pages[i].setContainerNode(pageNode);
            }
            // check if we have a resource attached to this page in order to add
            // it to the used resources
            if (res.pages[i].getPicturePath() != null) {
                // A page with an image registers it against the panel being loaded.
                res.updateCpResourceUsage(i, res.pages[i].getPicturePath(),
                        true, root);
            }

            // delete the title from the configuration as we are now holding it
            if (name != null) {
                // The title moves from the node into the page, so the configuration does not keep
                // a second copy.
                pageNode.setProperty(Keys.TITLE.getKey(), null);
            }
            res.pages[i].updateChildren(root, file, ippProps);
            // The selection is reset to page 0 on every pass.
            res.selectSubPage(null, 0);
        }
        return res;
    }

    @Override
    public IObject loadFromClipboard(final File file)
            throws NotSupportedFeatureException {
        RoomView res = null;
        ConfigNode resCfg = null;
        FileInputStream in = null;
        try {
            res = new RoomView(type);
            in = new FileInputStream(file);
            resCfg = ConfigNode.fromXML(in);
            res.configuration = resCfg;

            res.typeChild = res.configuration.getChildAt(0);
            // add all the pages and set the page containers
            for (int i = 0; i < res.typeChild.getChildrenCount(); i++) {
                final ConfigNode pageNode = res.typeChild.getChildAt(i);

                final String name =
                        (String) pageNode.getProperty(Keys.TITLE.getKey());
                if (res.pages[i] == null) {
                    res.pages[i] =
                            new RoomViewPage(
                                    name,
                                    (String) pageNode
                                            .getProperty(Keys.ROOM_VIEW_PATH
                                                    .getKey()),
                                    (Byte) pageNode.getProperty(Keys.USER_LEVEL
                                            .getKey()), res, pageNode);

                    res.pageCount++;
                } else {
                    res.pages[i].setName(name);
                    res.pages[i].setContainerNode(pageNode);
                }
                // check if we have a resource attached to this page in order
                // to add it to the used resources
                if (res.pages[i].getPicturePath() != null) {
                    res.updateCpResourceUsage(i, res.pages[i].getPicturePath(),
                            true, null);
                }

                // remove the title from the configuration as we are now holding
                // it
                if (name != null) {
                    pageNode.setProperty(Keys.TITLE.getKey(), null);
                }

                final int elementsCount = pageNode.getChildrenCount();
                for (int j = 0; j < elementsCount; j++) {
                    final ConfigNode elementNode = pageNode.getChildAt(j);
                    // we have a control frame here, we need to reference
                    // the file of the control frame
                    if (!elementNode.getName().startsWith(CF_NODE_NAME)) {
                        // Every child of a page node must be a control frame node whose name
                        // starts with CF. Anything else throws a RuntimeException that is not
                        // caught here.
                        throw new RuntimeException("Bad node type: "
                                + elementNode.getName());
                    }
                    // load the control frame
                    final String type =
                            (String) elementNode
                                    .getProperty(Keys.CF_TYPE.getKey());
                    final int id =
                            (Integer) elementNode.getProperty(Keys.CF_ID
                                    .getKey());
                    final int y =
                            (Integer) elementNode.getProperty(Keys.Y.getKey());
                    final int x =
                            (Integer) elementNode.getProperty(Keys.X.getKey());
                    // Frame files sit two levels above the screen file, in a folder named after
                    // the frame type. For .../CP-CS/3.xml, a frame of type T with id 4 is read
                    // from .../T/4.xml.
                    final File cfFile =
                            new File(file.getParentFile().getParentFile(), type
                                + "/" + id + ".xml");
                    final Class cfClass =
                            IObjectManager.getInstance().getIObjectClass(type,
                                    false);
                    IOperation cf = null;
                    try {
                        // The frame is created through its no-argument constructor and then
                        // replaced by what its own loadFromClipboard returns.
                        cf = (IOperation) cfClass.newInstance();
                    } catch (final InstantiationException ie) {
                        // should not happen
                    } catch (final IllegalAccessException iae) {
                        // should not happen
                    }
                    cf = (IOperation) cf.loadFromClipboard(cfFile);
                    cf.setParent(res);
                    cf.getName();
                    res.pages[i].updateChild(cf, x, y);
                }
                res.selectSubPage(null, 0);
            }
        } catch (final IPPObjectOperationException e) {
            Util.log(IStatus.ERROR, "Failed to create room view, "
                    + "should not happen", e);
        } catch (final IOException e) {
            Util.log(IStatus.ERROR, "Failed to locate room view configuration "
                    + "file", e);
        } finally {
            MetaDataManager.tryClosing(in);
        }
        return res;
    }

    @Override
    public void add(final IObject element) throws IPPObjectOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IObject> set(IObject element, int x, int y,
            boolean allowOverwrite) throws IPPObjectOperationException {
        final SetOperation operation =
                new SetOperation(Messages.getString("menu.undo.addOp"),
                        element, this, x, y);
        DoManager.getInstance().execute(operation);
        return null;
    }

    @Override
    public String[] getSubPageNames() {
        final String[] res = new String[pageCount];
        for (int i = 0; i < pageCount; i++) {
            res[i] = pages[i].getName();
        }
        return res;
    }

    /**
     * @return the new vector holding as elements all the room view children from
     *         all the pages
     */
    @Override
    public Vector<IObject> getChildren() {
        final Vector<IObject> res = new Vector<IObject>();
        for (final RoomViewPage page : pages) {
            if (page != null) {
                res.addAll(page.getChildren());
            }
        }
        return res;
    }

    @Override
    public Vector<IObject> getCurrentPageChildren() {
        final Vector<IObject> res = new Vector<IObject>();
        // currentSubPage is -1 after the selected page 0 has been removed.
        if (pageCount == 0 || currentSubPage == -1) {
            // no pages have been created yet, return the empty results vector
        } else {
            final List<IObject> children =
                    pages[currentSubPage].getChildren();
            res.addAll(children);
        }
        return res;
    }

    /**
     * The child container node name for the control screen node in the
     * configuration tree
     * 
     * @return control frame page node name prefix
     */
    private String getPageNodeName() {
        return ROOM_PAGE_NODE_NAME;
    }

    @Override
    public Status isValid() {
        Status res = Util.makeStatus(Status.OK, null, null);
        final StringBuffer errorString = new StringBuffer(""); //$NON-NLS-1$
        // check for each page if it has a room view attached
        for (int i =
                0;
                i < configuration.getChild(ROOM_PAGE_NODE_NAME)
                        .getChildrenCount();
                i++) {
            final String imagePath =
                    (String) configuration.getChild(ROOM_PAGE_NODE_NAME)
                            .getChildAt(i).getProperty(
                                    "ROOM_VIEW_PATH");
            if (imagePath == null) {
                // no image specified
                final String roomViewPageName = pages[i].getName();
                // One line per page without an image, separated by newlines. Any such line turns
                // the result into ERROR with this screen attached.
                if (!"".equals(errorString.toString())) {
                    errorString.append("\n");
                }
                errorString.append(Messages.getString("RoomViewMissingIconError"));
                errorString.append(" ");
                errorString.append(roomViewPageName);
            }
        }
        if (!"".equals(errorString.toString())) { //$NON-NLS-1$
            res =
                    new Status(Status.ERROR, "dummy", errorString.toString(),
                            this);
        }
        return res;
    }

    /**
     * Throws an IPPObjectOperationException if the requested operation could
     * not be executed.
     * 
     * @param index
     *            page index that needs to be removed
     * @return the removed page
     * @throws IPPObjectOperationException
     *             if the operation could not be executed
     */
    private RoomViewPage internalRemoveSubPage(int index)
            throws IPPObjectOperationException {
        // The minimum check runs before the index check, so at the minimum count every index, even
        // an invalid one, gets IPPObjectOperationException rather than IndexOutOfBoundsException.
        if (pageCount == type.getMinSubPageCount()) {
            throw new IPPObjectOperationException(type.toString()
                    + " can not have less than "
                    + type.getMinSubPageCount()
                    + " sub pages", null);
        }
        if (index < 0 || index >= pageCount) {
            throw new IndexOutOfBoundsException("Invalid page index: "
                    + index);
        }

        // The children's group addresses are released here, and RemoveSubPageOperation.undo
        // assigns them again.
        final RoomViewPage page = pages[index];
        // first process children
        for (final IObject child : page.getChildren()) {
            Util.releaseGroupAddrresses(child);
        }

        // process current page
        if (index <= currentSubPage) {
            // Keeps the selection on the same page once later pages shift down. Removing the
            // selected page moves the selection to the previous page, and removing page 0 while it
            // is selected leaves currentSubPage at -1.
            currentSubPage--;
        }
        // update obsolete title resources
        for (int i = index + 1; i < pageCount; i++) {
            // Titles are held per index, so each later page's title is copied one slot down while
            // pages[] still has the old order. Example: removing index 0 of pages A, B, C writes B
            // into slot 0 and C into slot 1.
            if (pages[i] != null) {
                updatePageTitle(pages[i - 1], pages[i].getName());
            }
        }
        // clear the resource used
        CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE,
                proxy == null ? getIppInstanceId() : proxy.getIppInstanceId(),
                getImageProperty(index), null, null);
        // update obsolete configuration node names and resource entries so the
        // configuration stays in sync with the page bindings
        for (int i = index + 1; i < pageCount; i++) {
            // The removed page's image key was unregistered just above, so each later page's entry
            // can move onto the key one lower. Node i takes the 1-based name of index i-1:
            // removing index 0 of three pages renames ROOM2 and ROOM3 to ROOM1 and ROOM2.
            typeChild.getChildAt(i).setName(ROOM_PAGE_NODE_NAME + i);
            swapResourceEntries(i, i - 1);
            pages[i - 1] = pages[i];
        }
        // clear last page elements and remove config node
        pageCount--;
        pages[pageCount] = null;
        // The removed node is detached last. It stays bound to the returned page, which
        // RemoveSubPageOperation.undo reinserts.
        typeChild.remove(index);
        // fire property change event (for page numbers update)
        if (hasAttachedObjectListeners()) {
            // Fired only once the array, titles, node names and resources agree, so listeners see
            // the final numbering.
            IObjectEvent evt =
                    new IObjectEvent(getParent(), this,
                            IObjectEvent.Type.SUB_PAGE_REMOVE, index);
            fireIObjectChangeEvent(evt);
        }
        return page;
    }

    /**
     * Sets a new display sub page - the page at the provided has now the
     * provided name, if that page was not set before.
     * 
     * @param name
     *            page name
     * @param index
     *            page index
     * @return a status describing if the operation succeeded: <li>OK if name
     *         change or page set was ok <li>Error if the maximum number of
     *         pages was reached
     */
    private Status internalSetSubPage(String name, int index) {
        // Any index below the type maximum is accepted, even past pageCount. Every such index
        // means append.
        if (index < 0 || index >= type.getMaxSubPageCount()) {
            throw new IndexOutOfBoundsException("Invalid page index: "
                    + index);
        }

        // page children are never modified at this stage
        if (index < pageCount) {
            // An existing index only renames the page. History and metadata events are off here,
            // so the rename makes no undo entry of its own; the calling SetSubPageOperation
            // carries the undo.
            final DoManager manager = DoManager.getInstance();
            // disable history for this type changes
            manager.stopAddToHistoryState();
            try {
                // do not fire any events while renaming the page
                MetaDataManager.disableEvents();
                pages[index].setName(name);
                MetaDataManager.enableEvents();
            } finally {
                // ensure that we restore the history in any case
                manager.startAddToHistoryState();
            }
            if (hasAttachedObjectListeners()) {
                // this event is used to force trees refresh (the currently
                // selected subpage might be affected by this change too
                // - name change)
                IObjectEvent evt =
                        new IObjectEvent(getParent(),
                                this,
                                IObjectEvent.Type.SUB_PAGE_REPOSITION, index,
                                index);
                fireIObjectChangeEvent(evt);
            }
            return Util.makeStatus(Status.OK, "Changing information for a page",
                    null);
        } else {
            // A full screen returns an ERROR status instead of throwing.
            if (pageCount == type.getMaxSubPageCount()) {
                return Util.makeStatus(Status.ERROR,
                        "Maximum number of pages reached", null);
            }
            // Appends always go to the first free slot, whatever index was requested. The node
            // name and the default title are 1-based. Example: with 2 pages, index 5 creates page
            // 2 with node ROOM3 and, if name is null, the RoomView.room.name text followed by 3.
            index = pageCount;
            // create the container node
            final ConfigNode container = new ConfigNode();
            container.setName(ROOM_PAGE_NODE_NAME + (index + 1));
            typeChild.addChild(container);
            // create new page and set the container node
            pages[index] =
                    new RoomViewPage(name != null ? name
                            : Messages.getString(ROOM_NAME_KEY) + (index + 1),
                            (String) container.getProperty(Keys.ROOM_VIEW_PATH
                                    .getKey()), (Byte) container
                                    .getProperty(Keys.USER_LEVEL.getKey()),
                            this, container);
            pageCount++;
            if (hasAttachedObjectListeners()) {
                IObjectEvent evt =
                        new IObjectEvent(getParent(), this,
                                IObjectEvent.Type.SUB_PAGE_ADD, index);
                fireIObjectChangeEvent(evt);
            }
            return Util.OK_STATUS;
        }
    }

    /**
     * Operation for removing a sub page
     * 
     */
    private class RemoveSubPageOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * Removed page index
         */
        private int index;
        /**
         * Removed page
         */
        private RoomViewPage page;
        /**
         * Room view holding the page
         */
        private RoomView screen;
        /**
         * List with removed children
         */
        private List<IObject> res;
        /**
         * The page name
         */
        private String removedName;
        /**
         * Previous used resource table
         */
        private List<ResourceEntry> usedResources;
        /**
         * Exception if the operation execution failed
         */
        private Exception exception;

        /**
         * 
         * @param label
         *            operation label
         * @param index
         *            subpage index
         * @param screen
         *            room view containing the page
         */
        public RemoveSubPageOperation(final String label, final int index,
                final RoomView screen) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.index = index;
            // The used resources are captured when the operation is built, before execute
            // unregisters and moves image entries. Undo restores this snapshot as a whole.
            this.screen = screen;
            // record the currently used cp resources so they can be restored
            // on undo
            this.usedResources =
                    CPResourceManager.getUsedResources(screen.proxy == null ? screen
                                    : screen.proxy);
        }

        /**
         * @return The result of the operation
         */
        public List<IObject> getResult() {
            return res;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // The name is read before removal, because removal rewrites titles by index.
                this.removedName = pages[index].getName();
                page = internalRemoveSubPage(index);
                res = page.getChildren();
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Failed to execute remove sub page",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            // internal representation does the rest
            try {
                internalRemoveSubPage(index);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Failed to redo remove sub page",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // reinsert the page and its configuration
                if (index <= currentSubPage || currentSubPage < 0) {
                    // Mirrors the decrement in internalRemoveSubPage, including the -1 left when
                    // the selected page 0 was removed.
                    currentSubPage++;
                }
                // Pages from index to the end move up one slot, last first, taking their titles
                // with them. Node i is renamed ROOM<i+2>, the 1-based name of slot i+1. Example:
                // reinserting at 1 with two pages moves page 1 to slot 2 and renames its node
                // ROOM3.
                if (index < pageCount) {
                    for (int i = pageCount - 1; i >= index; i--) {
                        String name = pages[i].getName();
                        pages[i + 1] = pages[i];
                        pages[i] = null;
                        updatePageTitle(pages[i + 1], name);
                        typeChild.getChildAt(i).setName(
                                ROOM_PAGE_NODE_NAME + (i + 2));
                    }
                } else {
                    // An index past the end means the removed page was the last one, so it goes
                    // back at the current end.
                    index = pageCount;
                }
                // The page's own container node is reinserted at its old position, so its children
                // and properties come back as they were.
                typeChild.insertChildAt(page.getContainerNode(), index);
                pages[index] = page;
                updatePageTitle(pages[index], removedName);
                pageCount++;
                // set back the element groups
                for (final IObject child : page.getChildren()) {
                    // Reassigns the group addresses released when the page was removed.
                    Util.assignGroupAddrresses(child);
                }
                // set the used resources
                CPResourceManager
                        .setUsedResources(screen.proxy == null ? screen
                                : screen.proxy,
                                usedResources);
                if (hasAttachedObjectListeners()) {
                    IObjectEvent evt =
                            new IObjectEvent(getParent(), screen,
                                    IObjectEvent.Type.SUB_PAGE_ADD, index);
                    fireIObjectChangeEvent(evt);
                }
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Failed to undo remove sub page",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * @return the room view
         */
        @Override
        public IObject getChangedIObject() {
            return screen;
        }

        /**
         * @return the removed children
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            return res;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Remove subpage");
            sb.append(']').append('[');
            sb.append("INDEX").append('=').append(index);
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
        }
    }

    /**
     * Operation for setting a sub page
     * 
     */
    private class SetSubPageOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * New page name
         */
        private String name;
        /**
         * Old page name
         */
        private String oldName;
        /**
         * Page index
         */
        private int index;
        /**
         * Room view holding the page
         */
        private RoomView screen;
        /**
         * The sub page
         */
        private RoomViewPage page;
        /**
         * The action result status
         */
        private Status res;
        /**
         * Flags that the operation only changed an existing page, does not add
         * or remove pages
         */
        private boolean changeData;
        /**
         * Exception that makes the operation fail
         */
        private Exception exception = null;

        /**
         * 
         * @param label
         *            operation label
         * @param name
         *            new sub page title
         * @param index
         *            subpage index
         * @param screen
         *            room view containing the page
         */
        public SetSubPageOperation(final String label, final String name,
                final int index, final RoomView screen) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.name = name;
            this.index = index;
            this.screen = screen;
            // changeData is fixed when the operation is built. An existing index makes it a rename
            // that undo reverts to oldName; any other index makes it an add that undo removes
            // again.
            if (index >= 0 && index < pageCount) {
                oldName = pages[index].getName();
                changeData = true;
            }
        }

        /**
         * @return the operation result
         */
        public Status getResult() {
            // A CANCEL result is reported to setSubPage callers as OK.
            if (res.matches(Status.CANCEL)) {
                // should never get 'cancel' from internalSetSubPage, called by
                // execute
                res = Util.OK_STATUS;
            }
            return res;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                res = internalSetSubPage(name, index);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Failed to execute set sub page",
                        e);
                return Status.CANCEL_STATUS;
            }
            return res;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                if (changeData) {
                    // no events should be generated
                    MetaDataManager.disableEvents();
                    pages[index].setName(name);
                    MetaDataManager.enableEvents();
                    if (hasAttachedObjectListeners()) {
                        // this event is used to force trees refresh (the
                        // currently
                        // selected subpage might be affected by this change too
                        // - name change)
                        IObjectEvent evt =
                                new IObjectEvent(getParent(),
                                        RoomView.this,
                                        IObjectEvent.Type.SUB_PAGE_REPOSITION,
                                        index, index);
                        fireIObjectChangeEvent(evt);
                    }
                    return Util.makeStatus(Status.OK,
                            "Changing information for a page", null);
                } else {
                    // put the page back and create its configuration
                    if (index <= currentSubPage || currentSubPage < 0) {
                        // The selection moves forward when the page goes back in at or before it,
                        // or when nothing is selected. This mirrors the decrement in
                        // internalRemoveSubPage.
                        currentSubPage++;
                    }
                    // create the container node
                    final ConfigNode container = new ConfigNode();
                    container.setName(ROOM_PAGE_NODE_NAME + (index + 1));
                    typeChild.addChild(container);
                    // page is the instance that undo removed, so redo brings back the same page
                    // object with its children.
                    pages[index] = page;
                    pageCount++;
                    if (hasAttachedObjectListeners()) {
                        IObjectEvent evt =
                                new IObjectEvent(getParent(), screen,
                                        IObjectEvent.Type.SUB_PAGE_ADD, index);
                        fireIObjectChangeEvent(evt);
                    }
                }
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Failed to redo set sub page",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                if (changeData) {
                    // no events should be generated
                    MetaDataManager.disableEvents();
                    pages[index].setName(oldName);
                    MetaDataManager.enableEvents();
                    if (hasAttachedObjectListeners()) {
                        // this event is used to force trees refresh (the
                        // currently
                        // selected subpage might be affected by this change too
                        // - name change)
                        IObjectEvent evt =
                                new IObjectEvent(getParent(),
                                        RoomView.this,
                                        IObjectEvent.Type.SUB_PAGE_REPOSITION,
                                        index, index);
                        fireIObjectChangeEvent(evt);
                    }
                    return Util.makeStatus(Status.OK,
                            "Changing information for a page", null);
                } else {
                    // An undone add removes the page through internalRemoveSubPage, which throws
                    // at the type minimum. The undo then returns CANCEL and the page stays.
                    page = internalRemoveSubPage(index);
                }
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Failed to undo set sub page",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * @return the room view
         */
        @Override
        public IObject getChangedIObject() {
            return screen;
        }

        /**
         * @return null always
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Set subpage");
            sb.append(']').append('[');
            sb.append("INDEX").append('=').append(index);
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
        }
    }

    @Override
    public IObject loadFromTemplate(File file)
            throws NotSupportedFeatureException {
        RoomView template = null;
        ZipFile zip = null;
        try {
            final ConfigNode node = new ConfigNode();
            zip = new ZipFile(file);
            // The main configuration entry carries the template file's own name, matching
            // saveAsTemplate.
            final ZipEntry configEntry = zip.getEntry(file.getName());
            Util.copyConfigNode(ConfigNode.fromXML(zip
                    .getInputStream(configEntry)), node);
            final int psize = (Integer) node.getProperty(Keys.P_TYPE.toString());
            // find out the panel type from the stored panel size
            final IPanel.Types ptype = IPanel.Types.getPanelType(psize);
            try {
                // P12 panels use the ROOM5 type, all others the ROOM type
                if (ptype == IPanel.Types.P12) {
                    template = new RoomView(CSType.ROOM5);
                } else {
                    template = new RoomView(CSType.ROOM);
                }
            } catch (final IPPObjectOperationException ex) {
                // When the screen cannot be created, null is returned and finally still closes the
                // zip.
                return null;
            }

            template.configuration = node;
            // load localization properties
            final ZipEntry propsEntry =
                    zip.getEntry(file.getName() + "_props");
            Util.loadLocalizationProps(template, zip
                    .getInputStream(propsEntry));

            template.typeChild = template.configuration.getChildAt(0);
            // add all the pages and set the page containers
            for (int i = 0; i < template.typeChild.getChildrenCount(); i++) {
                final ConfigNode pageNode = template.typeChild.getChildAt(i);

                final String name =
                        (String) pageNode.getProperty(Keys.TITLE.getKey());
                if (template.pages[i] == null) {
                    template.pages[i] =
                            new RoomViewPage(null, (String) pageNode
                                    .getProperty(Keys.ROOM_VIEW_PATH.getKey()),
                                    (Byte) pageNode.getProperty(Keys.USER_LEVEL
                                            .getKey()), template, pageNode);
                    template.pageCount++;
                } else {
                    template.pages[i].setContainerNode(pageNode);
                }
                // The name is set for both new and reused pages after the container node is bound.
                template.pages[i].setName(name);
                if (name != null) {
                    pageNode.setProperty(Keys.TITLE.getKey(), null);
                }

                final int elementsCount = pageNode.getChildrenCount();
                for (int j = 0; j < elementsCount; j++) {
                    final ConfigNode elementNode = pageNode.getChildAt(j);

                    // we have a control frame here, we need to reference the
                    // file of the control frame
                    if (!elementNode.getName().startsWith(CF_NODE_NAME)) {
                        throw new RuntimeException("Bad node type: "
                                + elementNode.getName());
                    }
                    // load the control frame
                    final String type =
                            (String) elementNode
                                    .getProperty(Keys.CF_TYPE.getKey());
                    final int y =
                            (Integer) elementNode.getProperty(Keys.Y.getKey());
                    final int x =
                            (Integer) elementNode.getProperty(Keys.X.getKey());
                    final int id =
                            (Integer) elementNode.getProperty(Keys.CF_ID
                                    .getKey());
                    final Class cfClass =
                            IObjectManager.getInstance().getIObjectClass(type,
                                    false);
                    IOperation cf = null;

                    try {
                        cf = (IOperation) cfClass.newInstance();
                    } catch (final InstantiationException ie) {
                        // should not happen
                    } catch (final IllegalAccessException iae) {
                        // should not happen
                    }

                    // Each frame is repacked into its own temporary zip next to the template,
                    // holding the entries <template>_<type>_<id> and <template>_<type>_<id>_props
                    // and every entry under resources. Example: template home.tpl with a frame of
                    // type T and id 4 gives the file home.tpl_T_4. These names match what
                    // saveAsTemplate writes.
                    final ZipEntry childConfigEntry =
                            zip.getEntry(file.getName() + "_" + type + "_" + id);
                    final File childFile =
                            new File(file.getPath() + "_" + type + "_" + id);
                    final ZipOutputStream out =
                            new ZipOutputStream(new FileOutputStream(childFile));
                    try {
                    out.putNextEntry(childConfigEntry);
                    InputStream in = zip.getInputStream(childConfigEntry);
                    copy(in, out);
                    out.closeEntry();
                    out.flush();

                    // childFile's name equals the config entry name, so this finds
                    // <template>_<type>_<id>_props.
                    final ZipEntry childPropsEntry =
                            zip.getEntry(childFile.getName()
                                + "_props");
                    out.putNextEntry(childPropsEntry);
                    in = zip.getInputStream(childPropsEntry);
                    copy(in, out);
                    out.closeEntry();
                    out.flush();

                    final Enumeration otherEntries = zip.entries();

                    if (otherEntries != null) {
                        while (otherEntries.hasMoreElements()) {
                            final Object next = otherEntries.nextElement();
                            if (next instanceof ZipEntry
                                    && ((ZipEntry) next).getName().startsWith(
                                            "resources")) {
                                final ZipEntry resourcesEntry =
                                        (ZipEntry) next;
                                if (resourcesEntry != null) {
                                    out.putNextEntry(resourcesEntry);
                                    in = zip.getInputStream(resourcesEntry);
                                    copy(in, out);
                                    out.closeEntry();
                                    out.flush();
                                }
                            }
                        }
                    }
                    } finally {
                        // The temporary zip must be closed before the frame reads it.
                        out.close();
                    }

                    cf =
                            (IOperation) cf
                                    .loadFromTemplate(childFile);
                    // the loaded child is not itself a template
                    cf.setTemplate(false);
                    // The temporary file is deleted straight after loading; if that fails, it is
                    // left for deletion at JVM exit.
                    if (!childFile.delete()) {
                        childFile.deleteOnExit();
                    }
                    cf.setParent(template);
                    template.pages[i].updateChild(cf, x, y);
                }
            }
            // The screen is marked as a template only after all frames are loaded.
            template.template = true;
            template.selectSubPage(null, 0);

            // Pictures are extracted after the pages exist, since each is registered under its
            // page index.
            for (int i = 0; i < template.pages.length; i++) {
                final RoomViewPage page = template.pages[i];
                if (page != null) {
                    final String path = page.getPicturePath();
                    if (path != null && !"".equals(path)) { //$NON-NLS-1$
                        extractPicture(path, zip, template, i);
                    }
                }
            }
        } catch (final IOException e) {
            Util.log(IStatus.ERROR, "IO error in create template", e);
            return null;
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
            }
        }
        // Loading a template changes the project, so the project is marked dirty.
        Project.getActiveProject().setDirty(true);
        return template;
    }

    /**
     * Returns the control screen's image property name - used also for
     * registering the resources.
     * 
     * @param pageIndex
     *            the page index
     * @return the image path property
     */
    public String getImageProperty(final int pageIndex) {
        // Builds CP-CS.<CSType.ROOM>.ROOM<pageIndex+1>.<room view path key>, always with the ROOM
        // type segment whatever this screen's type is. pageIndex 0 gives ...ROOM1....
        StringBuilder prop = new StringBuilder();
        prop.append(CS_CONFIG_NAME)
                .append('.')
                .append(CSType.ROOM)
                .append('.')
                .append(ROOM_PAGE_NODE_NAME)
                .append(pageIndex + 1)
                .append('.')
                .append(Keys.ROOM_VIEW_PATH.getKey());
        return prop.toString();
    }

    /*
     * Sets the proper panel type depending on the current display type.
     */
    private void setPTypeProperty() {
        // ROOM gets panel size 9 and every other type gets 12. loadFromTemplate maps the stored
        // size back to ROOM or ROOM5, and isPanelCompatible pairs the same types with P9 and P12.
        if (type == CSType.ROOM) {
            setProperty(Keys.P_TYPE.getKey(), Integer.valueOf(9));
        } else {
            setProperty(Keys.P_TYPE.getKey(), Integer.valueOf(12));
        }
    }

    /**
     * Gets the room view page number.
     * 
     * @param p
     *            the page to get the number for
     * @return number The page number
     */
    public int getPageNumber(RoomViewPage p) {
        int result = -1;
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                // Compares by identity across the whole array and returns -1 when the page is not
                // held.
                if (pages[i] == p) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Control frame/application initialization method, called from within the
     * control screen load method.
     * 
     * @param file
     *            control frame file
     * @param node
     *            control frame node
     * @return a handle to the newly created control frame
     * @throws IOException
     *             if the file has an invalid format
     * @throws NotSupportedFeatureException
     */
    public static IOperation loadControlFrame(final IPanel panel,
            final ZipFile file, final ConfigNode node, Properties ippProps)
            throws IOException, NotSupportedFeatureException {
        // load the control frame
        final String type =
                (String) node.getProperty(Keys.CF_TYPE.getKey());
        final int id =
                (Integer) node.getProperty(Keys.CF_ID.getKey());
        final int x =
                (Integer) node.getProperty(Keys.X.getKey());
        final int y =
                (Integer) node.getProperty(Keys.Y.getKey());
        final Class cfClass =
                IObjectManager.getInstance().getIObjectClass(type, false);
        IOperation cf = null;
        try {
            cf = (IOperation) cfClass.newInstance();
        } catch (final InstantiationException ie) {
            // should not happen
        } catch (final IllegalAccessException iae) {
            // should not happen
        }
        // The frame is created through its no-argument constructor and replaced by what load
        // returns. X and Y from the screen's node are then copied onto it.
        cf = (IOperation) cf.load(panel, file, id, ippProps);
        cf.setProperty(Keys.X.getKey(), x);
        cf.setProperty(Keys.Y.getKey(), y);
        return cf;
    }

    @Override
    public void setProxy(IScreen proxy) {
        // save the names in order to restore them after setting the proxy
        final String[] pageNames = getSubPageNames();
        if (proxy instanceof ScreenProxy) {
            this.proxy = (ScreenProxy) proxy;
        }
        // Names read before the proxy changed are written back afterwards with history off, so
        // this rewrite is not undoable.
        DoManager.getInstance().stopAddToHistoryState();
        for (int i = 0; i < pageNames.length; i++) {
            pages[i].setName(pageNames[i]);
        }
        DoManager.getInstance().startAddToHistoryState();
    }

    @Override
    public ScreenProxy getProxy() {
        return proxy;
    }

    @Override
    public Status addSubPage(String name, int id) {
        return setSubPage(name, -1, pageCount);
    }

    @Override
    public boolean canResize(IObject element,
            PropertyDescriptor.SizeMutator mutator, int newSize) {
        return true;
    }

    @Override
    public boolean canSet(IObject element, int x, int y) {
        return element instanceof IOperation;
    }

    @Override
    public Point getCoordinates(IObject element) {
        return pages[currentSubPage].getChildCoord(element);
    }

    @Override
    public IObject getElement(Point p) throws IndexOutOfBoundsException {
        return null;
    }

    @Override
    public int getLastCopyID() {
        return lastCopyId;
    }

    @Override
    public Object getScreenSubType() {
        return type;
    }

    @Override
    public IScreen.Types getScreenType() {
        return IScreen.Types.CONTROL_SCREEN;
    }

    @Override
    public int getSelectedSubPage() {
        return currentSubPage;
    }

    @Override
    public String getTitle() {
        return (String) configuration.getProperty(Keys.TITLE.getKey());
    }

    @Override
    public boolean isPanelCompatible(IPanel panel) {
        if (panel != null) {
            // Only P9 with ROOM and P12 with ROOM5 match.
            return (panel.getPanelType() == IPanel.Types.P9
                    && getScreenSubType() == CSType.ROOM)
                    || (panel.getPanelType() == IPanel.Types.P12
                            && getScreenSubType() == CSType.ROOM5);
        } else {
            return false;
        }
    }

    @Override
    public void movePage(int currentIndex, int step)
            throws IndexOutOfBoundsException {
        // A step of 0 does nothing. The label says up when the page moves to a lower index.
        if (step == 0) {
            return;
        }
        if (currentIndex < 0 || currentIndex >= pageCount) {
            throw new IndexOutOfBoundsException("Bad page index: "
                    + currentIndex);
        }
        int newIndex = currentIndex + step;
        if (newIndex < 0 || newIndex >= pageCount) {
            throw new IndexOutOfBoundsException("Bad new position, "
                    + "index: " + newIndex + " step: " + step);
        }
        // first up, move the page
        final MovePageOperation operation =
                new MovePageOperation(
                        currentIndex > newIndex ? Messages
                                .getString("SwapScreen.MovePageOperation.up.name")
                                : Messages
                                        .getString("SwapScreen.MovePageOperation.down.name"),
                        currentIndex,
                        newIndex,
                        this);
        DoManager.getInstance().execute(operation);
    }

    @Override
    public IObject remove(int x, int y) {
        Vector<IObject> res;
        final RemoveOperation operation =
                new RemoveOperation(Messages.getString("menu.undo.removeOp"), x,
                        y, this);
        // The removal runs inside a backward batch; the first removed element is returned, or null
        // when nothing was at that position.
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopBackwardBatch();
        res = operation.getRes();
        return res.size() > 0 ? res.get(0) : null;
    }

    @Override
    public List<IObject> removeSubPage(String name)
            throws IPPObjectOperationException {
        int index = -1;
        // Takes the first page with an equal name; a null name never matches, and no match throws.
        for (int i = 0; i < pageCount; i++) {
            if (pages[i].getName() != null && pages[i].getName().equals(name)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            throw new IPPObjectOperationException("Page with name: " + name
                    + " not found", null);
        }
        return removeSubPage(index);
    }

    @Override
    public void resize(IObject element, PropertyDescriptor.SizeMutator mutator,
            int newSize) {

    }

    @Override
    public boolean selectSubPage(String name, int index) {
        if (index >= 0 && index < pageCount) {
            currentSubPage = index;
            return true;
        }
        return false;
    }

    @Override
    public void setTemplate(boolean b) {
        this.template = b;
    }

    @Override
    public List<IObject> switchType(IScreen.Types major,
            CSType minor) throws IllegalStateException,
            IPPObjectOperationException {
        return switchType(major, minor, null);
    }

    /**
     * Switch type use table to pass removed elements that can be recreated in
     * case of an undo.
     * 
     * @param major
     *            screen type
     * @param minor
     *            screen subtype
     * @param removedElements
     *            elements that are removed
     * @return list containing the same elements from the removedElements list
     */
    private List<IObject> switchType(IScreen.Types major, CSType minor,
            List<IObject> removedElements) {
        // Any minor type other than SWAP throws IllegalStateException.
        if (minor != CSType.SWAP) {
            throw new IllegalStateException("Swap screen can not be switched to a"
                    + " non-swap screen");
        }
        // types changed, fire the type change event
        if (minor != null && minor != type) {
            IObjectEvent evt =
                    new IObjectEvent(proxy == null ? this
                            : proxy, null, null, type, minor);
            if (removedElements != null) {
                // Only the cross references among the removed elements are attached to the event.
                List<IObject> removedCRs = new ArrayList<IObject>();
                for (final IObject element : removedElements) {
                    if (element.isCrossReference()) {
                        removedCRs.add(element);
                    }
                }
                evt.setAdditionalData(removedCRs);
            }
            // the change must be set after creating the event, which carries
            // the old type
            type = minor;
            fireIObjectChangeEvent(evt);
        }
        return removedElements;
    }

    @Override
    public void translationTableReloaded() {
    }

    @Override
    public void add(IObject element, IObject point, int offset)
            throws IPPObjectOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(IObject element, int offset)
            throws IPPObjectOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IStatus canAdd(IObject element, IObject source,
            IGenericContainer.OperationType op) {
        IStatus result = Status.OK_STATUS;
        // Only OPERATION elements are accepted.
        if (element.getType() != IObject.Type.OPERATION) {
            result =
                    new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
                            Messages.getString("ControlScreen.grid"
                                    + ".invalid.element"), null);
        }
        return result;
    }

    @Override
    public IObject remove(int index, boolean clearConfiguration) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final IObject child, final boolean resetConfig) {
        boolean res = false;
        if (pageCount > 0) {
            int index = -1;
            // The selected page is checked first. Otherwise the first page holding the child gets
            // selected before the removal, so the selection changes as a side effect. Returns
            // false when there are no pages or no page holds the child.
            if (!pages[currentSubPage].getChildren().contains(child)) {
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i] != null
                            && pages[i].getChildren().contains(child)) {
                        index = i;
                        break;
                    }
                }
            } else {
                index = currentSubPage;
            }
            if (index != -1) {
                if (index != currentSubPage) {
                    // select the page holding the child
                    selectSubPage(null, index);
                }
                // removeChild takes the child off every page, not only the selected one.
                res = removeChild(child, resetConfig);
            }
        }
        return res;
    }

    private boolean removeChild(final IObject child,
            final boolean clearConfiguration) {
        final RemoveObjectOperation operation =
                new RemoveObjectOperation(Messages
                        .getString("menu.undo.removeOp"),
                        child,
                        this,
                        clearConfiguration);
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopBackwardBatch();
        return operation.getRes();

    }

    @Override
    public IObject createTemplate() {
        RoomView template = null;
        try {
            template = new RoomView(type);
            template.configuration = new ConfigNode();
            // The whole configuration is copied, and the new pages are bound to the copied page
            // nodes by index.
            Util.copyConfigNode(getNode(), template.getNode());
            template.typeChild = template.configuration.getChildAt(0);
            // create the page elements
            for (int i = 0; i < pageCount; i++) {
                // create the page
                template.pages[i] =
                        new RoomViewPage(pages[i].getName(), pages[i]
                                .getPicturePath(), (Byte) pages[i]
                                .getContainerNode().getProperty(
                                        Keys.USER_LEVEL.getKey()), template,
                                template.typeChild.getChildAt(i));
                // set the page children
                final List<IObject> pageElements = getPageElements(i);
                for (final IObject element : pageElements) {
                    // Every BasicOperation child is replaced by its template at the X and Y of the
                    // first node removed for it.
                    if (element instanceof BasicOperation) {
                        // replace the child with its template
                        final Vector<ConfigNode> nodes =
                                template.pages[i].removeChildren(element);
                        template.pages[i].addChild(element
                                .createTemplate(), (Integer) nodes.get(0)
                                .getProperty(Keys.X.getKey()), (Integer) nodes
                                .get(0).getProperty(Keys.Y.getKey()));
                    }
                }
            }
            template.template = true;
            return template;
        } catch (final IPPObjectOperationException e) {
            // should not happen
            Util.log(IStatus.ERROR,
                    "Failed to create template object",
                    e);
            return null;
        }
    }

    /**
     * @param index
     *            index of the needed page
     * @return the elements on that page
     */
    private List<IObject> getPageElements(final int index) {
        // check we are holding that page
        if (index >= 0 && index < pageCount) {
            return pages[index].getChildren();
        }
        return null;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public int getInstanceID(final IPanel panel) {
        return this.instanceId;
    }

    @Override
    public String getName() {
        return (String) ((PropertyDescriptor) MetaDataManager
                .get(CS_CONFIG_NAME + '.' + Keys.TITLE.getKey()))
                .getCurrentValue(proxy == null ? this
                        : proxy);
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(Type.SCREEN
                .toString());
    }

    @Override
    public String getSavePath() {
        return "multiples";
    }

    @Override
    public String getSubType() {
        return IScreen.Types.CONTROL_SCREEN.name();
    }

    @Override
    public Type getType() {
        return IObject.Type.SCREEN;
    }

    @Override
    public boolean isCrossReference() {
        return crossReference;
    }

    @Override
    public boolean isTemplate() {
        return template;
    }

    @Override
    public void resetConfiguration() {
        // templates and cross references keep their configuration
        if (isTemplate() || isCrossReference()) {
            return;
        }
        final List<IObject> elements = getChildren();
        if (elements != null) {
            // Each child is removed with its configuration reset, and then
            // CPResourceManager.delete drops this screen's resources.
            for (int i = elements.size() - 1; i >= 0; i--) {
                remove(elements.get(i), true);
            }
        }
        CPResourceManager.delete(this);
    }

    /**
     * Save a RoomView, including the children, in the output stream.
     * 
     * @param out
     *            ZipOutputStream to write into
     */
    @Override
    public void save(IPanel panel, ZipOutputStream out) throws IOException {
        // Both branches give this.instanceId, since getInstanceID returns it for any panel.
        final int instanceId =
                isCrossReference() ? getInstanceID(panel) : this.instanceId;
        IPanel root =
                panel != null ? panel : Util.getRoot(this);
        // A cross reference keeps one save counter per root panel, so writing it for one panel
        // does not suppress writing it for another. A panel seen for the first time starts at 0,
        // so its first save goes through.
        if (isCrossReference()) {
            if (savesCountTable == null) {
                savesCountTable = new Hashtable<IPanel, Integer>();
            }
            if (!savesCountTable.containsKey(root)) {
                savesCountTable.put(root, 0);
            }
        }
        int sCount = isCrossReference() ? savesCountTable.get(root) : savesCount;
        // perform cross reference control
        if (root != null && root.getCurrentSaveNumber() <= sCount) {
            sCount = root.getCurrentSaveNumber();
            if (isCrossReference()) {
                savesCountTable.put(root, sCount);
            } else {
                savesCount = sCount;
            }
            return;
        }
        // The entry name is configuration/multiples/CP-CS/<instanceId>.xml, so instance 7 gives
        // configuration/multiples/CP-CS/7.xml. load() builds the same name from its id argument,
        // so the two must change together.
        final ZipEntry zEntry =
                new ZipEntry(SAVE_PATH + '/' + CS_CONFIG_NAME + '/' + instanceId
                        + ".xml");
        out.putNextEntry(zEntry);

        // CROSS_REFERENCE carries the project's cross-reference index and is written only for
        // cross references. Otherwise it is removed, so a screen that is no longer a cross
        // reference does not save an old index.
        if (isCrossReference()) {
            final Project project = Project.getActiveProject();
            final Integer index =
                    project.getCrossReferencesIndexByType(proxy != null ? proxy
                            : this);
            if (index != null) {
                configuration.setProperty("CROSS_REFERENCE", index);
            }
        } else {
            configuration.remove("CROSS_REFERENCE");
        }
        ConfigNode.toXML(configuration, out);
        out.closeEntry();
        out.flush();
        // save children
        for (final IObject child : getChildren()) {
            // Children get the panel argument as given, which may be null, not the root resolved
            // above.
            child.save(panel, out);
        }

        // Recording the root's save number after the children are written marks this pass as done
        // for that root. With no root nothing is recorded, and every call writes again.
        if (root != null) {
            if (isCrossReference()) {
                savesCountTable.put(root, root.getCurrentSaveNumber());
            } else {
                savesCount = root.getCurrentSaveNumber();
            }
        }
    }

    /**
     * Save this control screen as a template. This will create a zip file
     * beeing the template and will save the screen name, images and all cross
     * reference, within that zip file.
     * 
     * @param file
     *            the file used to store the template
     */
    @Override
    public void saveAsTemplate(File file) {
        // the template is not opened for editing
        saveAsTemplate(file, false);
    }

    /**
     * Save this control screen as a template. This will create a zip file
     * beeing the template and will save the screen name, images and all cross
     * reference, within that zip file.
     * 
     * @param file
     *            the file used to store the template
     * @param editTemplate
     *            if true an edit template event is fired, otherwise a
     *            template event
     */
    @Override
    public void saveAsTemplate(File file, boolean editTemplate) {

        ZipOutputStream templateZip = null;
        try {
            final Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // add the ipp version property as it not here by default
            final String ippVersion = System.getProperty("IPP.version");
            // Falls back to 3.0 when the IPP.version system property is not set.
            manifest.getMainAttributes().putValue("IPP-Plugin-Version",
                    ippVersion == null ? "3.0"
                            : ippVersion);
            Util.addPluginsInfo(manifest, Activator.bc.getBundles());
            templateZip =
                    new JarOutputStream(new FileOutputStream(file), manifest);
            // saves the template configuration
            final ZipEntry configEntry = new ZipEntry(file.getName());
            // loadFromTemplate looks up this entry by the template file's name.
            templateZip.putNextEntry(configEntry);
            ConfigNode.toXML(getNode(), templateZip);
            templateZip.closeEntry();
            templateZip.flush();

            // save localization properties
            final ZipEntry propsEntry =
                    new ZipEntry(file.getName() + "_props");
            templateZip.putNextEntry(propsEntry);
            Util
                    .saveLocalizationProps(proxy != null ? proxy
                            : this, templateZip);
            templateZip.closeEntry();
            templateZip.flush();

            // save children as templates
            final Vector<IObject> children = getChildren();
            int i = 0;
            // cross references are packed only once
            final Vector<String> crossRefChildEntries = new Vector<String>();
            for (final IObject child : children) {

                final IObject childTemplate = child.createTemplate();
                // add child resources to the template before saving it
                CPResourceManager.storeResourcesToTemplateZip(childTemplate,
                        templateZip);
                // The entry name is <template>_<node name>_<instance id>, which loadFromTemplate
                // reads back as <template>_<type>_<id>. A cross-referenced child reached more than
                // once is written only once, because ZipOutputStream throws a duplicate entry
                // ZipException when an entry name repeats.
                final ZipEntry childConfigEntry =
                        new ZipEntry(file.getName() + "_"
                                + child.getNode().getName() + "_"
                                + child.getInstanceID(Util.getRoot(this)));
                // if the child entries already contains the new entry, skip it
                if (child.isCrossReference()
                        && crossRefChildEntries
                                .contains(childConfigEntry.getName())) {
                    continue;
                }
                templateZip.putNextEntry(childConfigEntry);
                crossRefChildEntries.add(childConfigEntry.getName());
                ConfigNode.toXML(childTemplate.getNode(),
                        templateZip);
                templateZip.closeEntry();
                templateZip.flush();
                // save localization resources
                final ZipEntry childPropsEntry =
                        new ZipEntry(childConfigEntry.getName()
                            + "_props");
                templateZip.putNextEntry(childPropsEntry);
                Util.saveLocalizationProps(child, templateZip);
                templateZip.closeEntry();
                templateZip.flush();
                i++;
            }
            // save the pictures to the template, taking the resource location
            // as 'template resources'
            CPResourceManager
                    .setSaveContext(CPResourceManager.SaveContext.TEMPLATE);
            // Runs under the TEMPLATE save context set just above; finally restores NORMAL even
            // after an IOException.
            for (final RoomViewPage page : pages) {
                if (page != null) {
                    final String path = page.getPicturePath();
                    if (path != null && !"".equals(path)) { //$NON-NLS-1$
                        storePicture(path, templateZip, this);
                    }
                }
            }
        } catch (final IOException e) {
            // should not
            Util.log(IStatus.ERROR, "Error saving template", e);
            return;
        } finally {
            // if the template zip is not closed, the file stays locked
            MetaDataManager.tryClosing(templateZip);
            CPResourceManager
                    .setSaveContext(CPResourceManager.SaveContext.NORMAL);
        }

        // templatePath is set only while the event is fired and cleared afterwards. After an
        // IOException the method returns earlier, and no event is fired.
        setIppProperty("templatePath", file.getPath());
        IObjectEvent evt = null;
        // post this event on the proxy if there is one
        if (editTemplate) {
            evt =
                    new IObjectEvent(null, proxy == null ? this
                            : proxy, IObjectEvent.Type.EDIT_TEMPLATE, 0);
        } else {
            evt =
                    new IObjectEvent(null, proxy == null ? this
                            : proxy, IObjectEvent.Type.TEMPLATE, 0);
        }
        fireIObjectEvent(evt);
        setIppProperty("templatePath", null);
    }

    private void storePicture(String path, ZipOutputStream out, IObject obj)
            throws IOException {
        CPResourceManager resMan =
                CPResourceManager.getInstance(Util.getRoot(proxy != null ? proxy
                        : this));
        File imageFile =
                new File(resMan
                        .getResourceDirectory(CPResourceManager.ResourceType.IMAGE,
                                obj), path);
        // The entry takes only the image file's name, without its directories.
        ZipEntry imageEntry = new ZipEntry(imageFile.getName());
        out.putNextEntry(imageEntry);
        FileInputStream fis = new FileInputStream(imageFile);
        try {
            this.copy(fis, out);
            out.closeEntry();
            out.flush();
        } finally {
            fis.close();
        }
    }

    @Override
    public void saveInClipboard(final ZipOutputStream out) {
        try {
            if (isCrossReference()) {
                final Project project = Project.getActiveProject();
                final Integer index =
                        project
                                .getCrossReferencesIndexByType(proxy != null ? proxy
                                        : this);
                if (index != null) {
                    configuration.setProperty("CROSS_REFERENCE", index);
                }
            } else {
                configuration.remove("CROSS_REFERENCE");
            }
            // The entry name is CP-CS/<instanceId>.xml; children add their own entries after it.
            final ZipEntry zEntry =
                    new ZipEntry(CS_CONFIG_NAME + "/" + instanceId
                        + ".xml");
            out.putNextEntry(zEntry);
            ConfigNode.toXML(getNode(), out);
            out.closeEntry();
            out.flush();
            for (final IObject child : getChildren()) {
                child.saveInClipboard(out);
            }
        } catch (final ZipException ze) {
            // A cross reference shared by several parents may already be in the zip, so its
            // duplicate entry error is not logged. Every other ZipException is logged.
            if (!ze.getMessage().contains("duplicate entry") || !isCrossReference()) {
                Util.log(IStatus.ERROR,
                        "Failed to save in clipboard CF: "
                                + getNode().getName(), ze);
            }
        } catch (final IOException ioe) {
            Util.log(IStatus.ERROR,
                    "Failed to save in clipboard CS: "
                            + getNode().getName(), ioe);
        }
    }

    @Override
    public void setCrossReference(boolean b) {
        setCrossReference(Util.getRoot(proxy != null ? proxy : this), b);
    }

    @Override
    public void setName(String name) {
        // Setting the title descriptor can lead back into setName. The flag makes the nested call
        // return at once and is cleared in finally.
        if (inNameSet) {
            return;
        }
        inNameSet = true;
        boolean batchStarted = false;
        try {
            DoManager.getInstance().startForwardBatch();
            ((PropertyDescriptor) MetaDataManager.get(CS_CONFIG_NAME + '.'
                    + Keys.TITLE.getKey()))
                    .setValue(proxy == null ? this
                            : proxy, name);
            // on name we need to also build an event, to notify all the
            // listeners
            if (hasAttachedObjectListeners()) {
                IObjectEvent evt =
                        new IObjectEvent(null, proxy == null ? this
                                : proxy, IObjectEvent.Type.IOBJECT_NAME_CHANGE,
                                -1);
                // For a cross reference, the name event is dispatched inside an event batch.
                if (crossReference) {
                    IObjectEventDispatcher.startEventBatch();
                    batchStarted = true;
                }
                fireIObjectEvent(evt);
            }
            DoManager.getInstance().stopForwardBatch();
        } finally {
            if (batchStarted) {
                IObjectEventDispatcher.endEventBatch();
            }
            inNameSet = false;
        }
    }

    @Override
    public void setCrossReference(IPanel panel, boolean b) {
        // registers the screen as a cross reference and keeps a per panel
        // save counter for it
        if (b) {
            Project.getActiveProject().addCrossReference(
                    proxy != null ? proxy : this);
        }
        final IPanel root = panel != null ? panel : Util.getRoot(this);
        crossReference = b;
        if (crossReference) {
            // When enabled, a fresh per-panel table is seeded with the plain counter for the root.
            // A screen already written in the current pass is then not written twice after
            // becoming a cross reference.
            savesCountTable = new Hashtable<IPanel, Integer>();
            if (root != null) {
                savesCountTable.put(root, savesCount);
            }
            IObjectEvent evt =
                    new IObjectEvent(null, (proxy != null ? proxy
                            : this),
                            IObjectEvent.Type.CROSS_REFERENCE, 0);
            fireIObjectEvent(evt);
        } else {
            // restore the save counter of the root panel
            if (savesCountTable != null && savesCountTable.containsKey(root)) {
                // When disabled, the root's counter becomes the plain counter again, or 0 when
                // there is none so the next save writes the screen. The table is then dropped.
                savesCount = savesCountTable.get(root);
            } else {
                savesCount = 0;
            }
            savesCountTable = null;
        }
    }

    /**
     * 
     * @param pageIndex
     *            the page index
     * @param resource
     *            the cp resource
     * @param register
     *            true if we register the resource into CP manager and false if
     *            we unregister the resource
     * @param panel
     *            the panel from which we load the control screen; if null and
     *            this is not a template, the root panel is used
     */
    private void updateCpResourceUsage(int pageIndex, String resource,
            boolean register, IPanel panel) {
        // Without a panel, non-templates use the root of the proxy or of this screen, while
        // templates keep a null panel.
        if (panel == null && !isTemplate()) {
            // templates are not attached to other objects
            panel = Util.getRoot(proxy == null ? this : proxy);
        }
        if (register) {
            CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE,
                    proxy == null ? getIppInstanceId() : proxy.getIppInstanceId(),
                    getImageProperty(pageIndex), resource, panel);
        } else {
            CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE,
                    proxy == null ? getIppInstanceId() : proxy.getIppInstanceId(),
                    getImageProperty(pageIndex), resource, panel);
        }
    }

    /**
     * Updates the page title upon page move, add, remove.
     * 
     * @param p
     *            the page
     * @param name
     *            the new page title name
     */
    private void updatePageTitle(final RoomViewPage p, final String name) {
        // Writes through the page's title descriptor id on the proxy or this screen. Nothing
        // happens when the page or its descriptor is null.
        if (p != null) {
            final PropertyDescriptor pd = p.getTitlePD();
            if (pd != null) {
                CPResourceManager.getInstance(null).set(proxy == null ? this
                        : proxy, pd.getId(), name);
            }
        }
    }

    public void fireIObjectChangeEvent(final IObjectEvent evt) {
        // With a proxy, listeners must see the proxy rather than this object. Add, remove and
        // reposition events take it as parent, and all other events take it as element.
        if (proxy != null) {
            // redirect the event's target to the proxy
            if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE
                    || evt.getType() == IObjectEvent.Type.IOBJECT_REPOSTION
                    || evt.getType() == IObjectEvent.Type.IOBJECT_ADD) {
                // remove/reposition/add case - set the proxy as parent
                evt.setParent(proxy);
            } else {
                // normal event case, set the proxy as element
                evt.setElement(proxy);
            }
        }
        IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
    }

    /**
     * Swaps the resource entries for a the RoomViewPage pair. Notifies the CP
     * manager.
     * 
     * @param oldPageId
     *            the old page id
     * @param newPageId
     *            the new page id
     */
    private void swapResourceEntries(int oldPageId, int newPageId) {
        // Gives the two pages' image entries each other's property key. If only one page has an
        // image, its entry simply moves to the other index, which the page shift in
        // internalRemoveSubPage relies on. Nothing happens when no resource list exists or neither
        // page has an image.
        List<ResourceEntry> usedResources =
                CPResourceManager.getUsedResources(proxy == null ? this : proxy);

        if (usedResources == null) {
            return;
        }

        final String p1Property = getImageProperty(newPageId);
        final String p2Property = getImageProperty(oldPageId);

        ResourceEntry p1Resource = null;
        ResourceEntry p2Resource = null;
        // lookup for the swap entries - if there were no images set, there is
        // no action to take
        for (final ResourceEntry re : usedResources) {
            if (p1Property.equals(re.property)) {
                p1Resource = re;
            } else if (p2Property.equals(re.property)) {
                p2Resource = re;
            } else {
                // Leaves the loop early only once both entries have been found.
                if (p1Resource != null && p2Resource != null) {
                    break;
                }
            }
        }
        if (p1Resource == null && p2Resource == null) {
            return;
        }
        if (p1Resource != null) {
            p1Resource.property = p2Property;
        }
        if (p2Resource != null) {
            p2Resource.property = p1Property;
        }
        // set the modifications
        CPResourceManager.setUsedResources(proxy == null ? this : proxy,
                usedResources);
    }

    /**
     * Copies one stream into another.
     * 
     * @param in
     *            input stream
     * @param out
     *            output stream
     * @throws IOException
     *             if writing or reading one of the streams fails
     */
    private void copy(final InputStream in, final OutputStream out)
            throws IOException {
        // allocate a buffer for the copy
        final byte[] buff = new byte[1024];
        int read = -1;
        // Copies in 1024-byte chunks and leaves both streams open for the caller to close.
        while ((read = in.read(buff)) != -1) {
            out.write(buff, 0, read);
        }
    }

    /**
     * Reads the picture from the zip file and saves it in the template
     * files directory.
     * 
     * @param imagePath
     *            picture's path to be extracted
     * @param zip
     *            zip File
     * @param tmpObj
     *            the template object
     * @param pageId
     *            the page index
     * @throws IOException
     *             i/o exceptions
     */
    private void extractPicture(String imagePath, ZipFile zip, IObject tmpObj,
            int pageId) throws IOException {
        final ZipEntry image = zip.getEntry(imagePath);
        // When the entry is missing nothing is written, but the resource is still registered
        // below.
        if (image != null) {
            final File imageDir =
                    new File(TemplateFilesHolder.TEMPLATE_FILE_DIR.getPath(),
                            CPResourceManager.ResourceType.IMAGE.dir);
            final File imageFile =
                    new File(TemplateFilesHolder.TEMPLATE_FILE_DIR.getPath(),
                            CPResourceManager.ResourceType.IMAGE.dir + '/' + imagePath);
            // Entry names that resolve outside the template image directory, for example through
            // .. segments, are rejected with IOException before anything is written.
            if (!isInsideDirectory(imageDir, imageFile)) {
                throw new IOException("Invalid template image path: "
                        + imagePath);
            }
            if (!imageFile.getParentFile().isDirectory()) {
                imageFile.getParentFile().mkdirs();
            }
            final FileOutputStream fos = new FileOutputStream(imageFile);
            InputStream is = null;
            try {
                is = zip.getInputStream(image);
                copy(is, fos);
                fos.flush();
            } finally {
                fos.close();
                is.close();
            }
        }
        // assign the resource to the room view
        CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE,
                tmpObj.getIppInstanceId(),
                getImageProperty(pageId), imagePath, null);
    }

    /**
     * Checks whether a file lies below the given directory.
     * 
     * @param dir
     *            the directory
     * @param file
     *            the file to check
     * @return true if the file is located below the directory
     * @throws IOException
     *             if the canonical paths cannot be determined
     */
    private static boolean isInsideDirectory(final File dir, final File file)
            throws IOException {
        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // Canonical paths resolve .. segments and links. The trailing separator stops a sibling
        // such as images2 from matching images.
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath
                : dirPath + File.separator);
    }

    /**
     * Removes the specified element from all pages, together with its
     * configuration entries.
     * 
     * @param child
     *            element to be removed
     * @param resetConfig
     *            whether or not to reset configuration
     * @return the configuration entries corresponding to the removed nodes
     */
    private Vector<ConfigNode> internalRemove(final IObject child,
            boolean resetConfig) {
        final Vector<ConfigNode> res = new Vector<ConfigNode>();
        // Removes the child from every page that holds it, firing one event per page.
        // Configuration reset is skipped for cross references, which other screens still use.
        for (final RoomViewPage page : pages) {
            if (page != null) {
                final Vector<ConfigNode> ress = page.removeChildren(child);
                if (ress.size() > 0) {
                    if (resetConfig && !child.isCrossReference()) {
                        // remove the element configuration only if is
                        // not a cross reference
                        child.resetConfiguration();
                    }
                    if (child instanceof IOperation) {
                        // detach the control frame from the screen
                        child.setParent(null);
                    }
                    if (hasAttachedObjectListeners()) {
                        IObjectEvent evt =
                                new IObjectEvent(this, child,
                                        IObjectEvent.Type.IOBJECT_REMOVE, -1);
                        fireIObjectChangeEvent(evt);
                    }
                    res.addAll(ress);
                }
            }
        }
        return res;
    }

    /**
     * Removes children from the current page's position.
     * 
     * @param x
     *            x coordinate
     * @param y
     *            y coordinate
     * @return the removed children
     */
    private Vector<IObject> internalRemove(final int x, final int y) {
        final Vector<IObject> res = new Vector<IObject>();
        final Vector<IObject> ress = pages[currentSubPage].removeChildren(x, y);
        for (final IObject child : ress) {
            if (hasAttachedObjectListeners()) {
                IObjectEvent evt =
                        new IObjectEvent(this, child,
                                IObjectEvent.Type.IOBJECT_REMOVE, -1);
                fireIObjectChangeEvent(evt);
            }
            res.add(child);
        }
        return res;
    }

    /**
     * Adds the child on the current sub page, at the specified position.
     * 
     * @param child
     *            child object
     * @param x
     *            coordinate
     * @param y
     *            coordinate
     * @throws IPPObjectOperationException
     *             if the child cannot be added
     */
    private void internalSet(IObject child, final int x, final int y)
            throws IPPObjectOperationException {
        // Control frames take the proxy as parent when there is one, so they hang under the object
        // listeners see.
        if (child instanceof IOperation) {
            // in case we have an IOperation set the parent to be the screen
            child.setParent(proxy == null ? this : proxy);
        }
        // if we have an application, replace the child with the panel's
        // application of the same node name
        if (child instanceof IApplication
                && !DoManager.getInstance().isPerformingUndo()) {
            // Applications are shared per panel, so the child is replaced by the panel's
            // application with the same node name. This is skipped during undo, so the exact
            // instance that was removed comes back. The panel is the proxy's parent when it has
            // one, otherwise this screen's parent.
            final IPanel panel =
                    (proxy != null && proxy.getParent() != null) ? (IPanel) proxy
                            .getParent()
                            : (IPanel) getParent();
            for (final IApplication app : panel.getApplications()) {
                if (app.getNode().getName().equals(child.getNode().getName())) {
                    child = app;
                    break;
                }
            }
        }
        // add the child
        pages[currentSubPage].addChild(child, x, y);
        if (hasAttachedObjectListeners()) {
            IObjectEvent evt =
                    new IObjectEvent(this, child,
                            IObjectEvent.Type.IOBJECT_ADD, -1);
            fireIObjectChangeEvent(evt);
        }
    }

    /**
     * Operation for setting a child.
     * 
     */
    private class SetOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * The child
         */
        private IObject child;
        /**
         * The screen
         */
        private RoomView screen;
        /**
         * Exception that makes the operation fail
         */
        private Exception exception = null;

        /**
         * The position passed to internalSet; redo adds at the same place on whichever page is
         * selected then.
         */
        private int x, y;

        /**
         * @param label
         *            operation label
         * @param child
         *            the child to add
         * @param screen
         *            the screen
         * @param x
         *            x coordinate
         * @param y
         *            y coordinate
         */
        public SetOperation(String label, IObject child, RoomView screen,
                int x, int y) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.child = child;
            this.screen = screen;
            this.x = x;
            this.y = y;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                internalSet(child, x, y);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Add CF/CA to CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                internalSet(child, x, y);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Redo add CF/CA to CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                internalRemove(child, false);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Undo add CF/CA to CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * @return the container we have changed
         */
        @Override
        public IObject getChangedIObject() {
            return screen;
        }

        /**
         * @return null
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            return null;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(child.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(child, '/'));
            sb.append("][");
            sb.append("Add child to screen");
            sb.append("][");
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }
            return sb.toString();
        }
    }

    /**
     * Operation for removing a child.
     * 
     */
    private class RemoveObjectOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * The child
         */
        private IObject child;
        /**
         * The configuration nodes
         */
        private Vector<ConfigNode> res;
        /**
         * The screen
         */
        private RoomView screen;
        /**
         * Exception that makes the operation fail
         */
        private Exception exception = null;
        /**
         * Kept so redo repeats the removal with the same flag.
         */
        private boolean resetConfig;

        /**
         * @param label
         *            operation label
         * @param child
         *            the element to be removed
         * @param screen
         *            the screen holding the element
         * @param resetConfig
         *            whether or not to reset the configuration
         */
        public RemoveObjectOperation(String label, IObject child,
                RoomView screen, boolean resetConfig) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.child = child;
            this.screen = screen;
            this.resetConfig = resetConfig;
        }

        /**
         * @return whether or not there were any elements removed
         */
        public boolean getRes() {
            // True when at least one page held the child.
            return res.size() > 0;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                res = internalRemove(child, resetConfig);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Remove CF/CA from CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                internalRemove(child, resetConfig);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Remove CF/CA from CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // Re-adds the child once for each removed node, at that node's X and Y, always on
                // the page selected at undo time.
                for (final ConfigNode node : res) {
                    internalSet(child, (Integer) node
                            .getProperty(Keys.X.getKey()),
                            (Integer) node.getProperty(Keys.Y.getKey()));
                }
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Remove CF/CA from CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * @return the container we have changed
         */
        @Override
        public IObject getChangedIObject() {
            return screen;
        }

        /**
         * @return a list holding the removed child
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            List<IObject> list = new ArrayList<IObject>();
            list.add(child);
            return list;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(child.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(child, '/'));
            sb.append("][");
            sb.append("Remove object from screen");
            sb.append("][");
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }
            return sb.toString();
        }
    }

    /**
     * Operation for Removing an element.
     * 
     */
    private class RemoveOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * the X RoomView coordinate
         */
        private int x;
        /**
         * the Y RoomView coordinate
         */
        private int y;
        /**
         * The removed children
         */
        private Vector<IObject> res;
        /**
         * The screen
         */
        private RoomView screen;
        /**
         * Exception that makes the operation fail
         */
        private Exception exception = null;

        /**
         * @param label
         *            operation label
         * @param x
         *            x coordinate
         * @param y
         *            y coordinate
         * @param screen
         *            the screen
         */
        public RemoveOperation(String label, int x, int y, RoomView screen) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.x = x;
            this.y = y;
            this.screen = screen;
        }

        /**
         * @return the resulting list
         */
        public Vector<IObject> getRes() {
            return res;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                res = internalRemove(x, y);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Remove CF/CA from CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                internalRemove(x, y);
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Remove CF/CA from CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // Re-adds every removed child at the original x and y, on the page selected at
                // undo time.
                for (final IObject obj : res) {
                    internalSet(obj, x, y);
                }
            } catch (final Exception e) {
                exception = e;
                Util.log(IStatus.ERROR,
                        "Remove CF/CA from CS failed",
                        e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * @return the container we have changed
         */
        @Override
        public IObject getChangedIObject() {
            return screen;
        }

        /**
         * @return a list holding the removed children
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            List<IObject> list = new ArrayList<IObject>();
            list.addAll(res);
            return list;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append("Remove object from screen");
            sb.append("][");
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }
            return sb.toString();
        }
    }

    /**
     * Internal operation for moving a page
     * 
     */
    private class MovePageOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * The page index
         */
        private int currentIndex;
        /**
         * New page index
         */
        private int newIndex;
        /**
         * Room view holding the page
         */
        private IObject screen;

        /**
         * @param label
         *            operation label
         * @param currentIndex
         *            current position of the page
         * @param newIndex
         *            new position of the page
         * @param screen
         *            room view containing the page
         */
        public MovePageOperation(String label, int currentIndex, int newIndex,
                IObject screen) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.currentIndex = currentIndex;
            this.newIndex = newIndex;
            this.screen = screen;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            // Both nodes are read before either position is overwritten by setChildAt.
            final ConfigNode swap1Node =
                    configuration.getChildAt(0).getChildAt(currentIndex);
            final ConfigNode swap2Node =
                    configuration.getChildAt(0).getChildAt(newIndex);
            // the pages are stored in an array
            final RoomViewPage tmp = pages[currentIndex];
            pages[currentIndex] = pages[newIndex];
            pages[newIndex] = tmp;

            // The selection follows the page it was on, whichever side of the swap that is.
            if (currentIndex == currentSubPage) {
                currentSubPage = newIndex;
            } else if (currentSubPage == newIndex) {
                currentSubPage = currentIndex;
            }

            // swap the configuration nodes and rename them after their new
            // positions
            configuration.getChildAt(0).setChildAt(swap1Node, newIndex);
            // Node names are 1-based positions, so each swapped node takes its new position's
            // name. Example: moving index 0 to 1 renames the first page's node ROOM2.
            swap1Node.setName(getPageNodeName() + (newIndex + 1));
            configuration.getChildAt(0).setChildAt(swap2Node, currentIndex);
            swap2Node.setName(getPageNodeName() + (currentIndex + 1));

            // the page names are swapped through property descriptors
            final PropertyDescriptor moved1NamePd = getPageNamePd(currentIndex);
            // Title descriptors are keyed by position, so titles are swapped explicitly. Both
            // values are read before either is written.
            final PropertyDescriptor moved2NamePd = getPageNamePd(newIndex);
            // swap the resources if necessary
            if (type == CSType.ROOM || type == CSType.ROOM5) {
                // Image entries are keyed by position too, so they follow the moved pages.
                swapResourceEntries(currentIndex, newIndex);
            }
            // no history entries for swapping page names
            DoManager.getInstance().stopAddToHistoryState();
            MetaDataManager.disableEvents(); // no events must be fired
            try {
                final IObject obj = proxy == null ? (IObject) RoomView.this : proxy;
                final String moved1Name =
                        (String) moved1NamePd.getCurrentValue(obj);
                final String moved2Name =
                        (String) moved2NamePd.getCurrentValue(obj);
                moved1NamePd.setValue(obj, moved2Name);
                moved2NamePd.setValue(obj, moved1Name);
            } finally {
                // restore the history and the events mechanism in any case
                DoManager.getInstance().startAddToHistoryState();
                MetaDataManager.enableEvents();
            }
            if (hasAttachedObjectListeners()) {
                IObjectEvent evt =
                        new IObjectEvent((proxy == null ? (IObject) parent
                                : proxy.getParent()), (IObject) RoomView.this,
                                IObjectEvent.Type.SUB_PAGE_REPOSITION,
                                currentIndex, newIndex);
                fireIObjectChangeEvent(evt);
            }
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            execute(monitor, info);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            // A move is a swap, so undo runs execute with the two indices exchanged and then
            // restores the fields for a later redo. Example: moving 2 to 1 is undone by moving 1
            // to 2.
            final int tmp = currentIndex;
            currentIndex = newIndex;
            newIndex = tmp;
            execute(monitor, info);
            newIndex = currentIndex;
            currentIndex = tmp;
            return Status.OK_STATUS;
        }

        /**
         * @return the operation receiver
         */
        @Override
        public IObject getChangedIObject() {
            return (IObject) RoomView.this;
        }

        /**
         * @return null
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            return null;
        }

        /**
         * Looks up the title property descriptor of the sub page at the
         * provided index.
         * 
         * @param index
         *            property index of the subpage to be moved
         * @return the property descriptor for the @{link index}-th sub page
         */
        private PropertyDescriptor getPageNamePd(final int index) {
            // Builds the key CP-CS.<type node name>.ROOM<index+1>.<title key>, so index 1 gives
            // ...ROOM2...; the string is interned before the lookup.
            final StringBuilder sb = new StringBuilder();
            sb.append(CS_CONFIG_NAME).append('.')
                    .append(typeChild.getName()).append('.')
                    .append(getPageNodeName()).append(index + 1).append('.')
                    .append(Keys.TITLE.getKey());
            return (PropertyDescriptor) MetaDataManager.get(sb.toString()
                    .intern());
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(screen.getNode());
            sb.append("][");
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append("][");
            sb.append("Move page");
            sb.append("][");
            sb.append("CURRENT_INDEX=" + currentIndex + ", NEW_INDEX="
                    + newIndex);
            sb.append(']');
            return sb.toString();
        }
    }

    @Override
    public boolean isCrossReferenceSupported() {
        return true;
    }

    @Override
    public boolean isTemplateSupported() {
        return true;
    }

    @Override
    public boolean isPasteboardSupported() {
        return true;
    }
}
