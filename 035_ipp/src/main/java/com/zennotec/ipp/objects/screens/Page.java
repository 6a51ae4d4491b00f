/*
 * Models one page of a control system screen by tying a configuration node to its title, its room
 * view image path and a grid sized from the screen type. The title lives in a metadata property
 * descriptor, found from the node's dotted path and cached by page index. It is read and written
 * against the screen's proxy when one is set. Image path changes run as undoable operations
 * through DoManager, which update the node, register the image as a resource and fire a change
 * event on the screen.
 */
package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A page within the control system screen.
 */
public class Page {

  /**
   * Static cache of title descriptors, indexed by page number and shared by every Page. An index
   * must be below the SWAP5 maximum sub-page count, or the lookup throws
   * ArrayIndexOutOfBoundsException.
   */
  private static PropertyDescriptor[] SWAP_TITLE_PDS = new PropertyDescriptor[CSType.SWAP5.getMaxSubPageCount()];
  private static PropertyDescriptor[] ROOM_TITLE_PDS = new PropertyDescriptor[CSType.ROOM.getMaxSubPageCount()];

  private String picturePath;
  private CSGrid cfGrid;
  private StandardControlScreen cs;
  ConfigNode containerNode;

  public Page(String name, StandardControlScreen cs, ConfigNode container) {
    this(name, null, cs, container);
  }

  public Page(
    String name,
    String picturePath,
    StandardControlScreen cs,
    ConfigNode container) {
    // cs and containerNode are assigned first because setName looks up the title through both.
    this.cs = cs;
    this.containerNode = container;

    if (name != null) {
      // History recording is paused so that setting the initial title is not kept as an undoable
      // step.
      DoManager.getInstance().stopAddToHistoryState();
      setName(name);
      DoManager.getInstance().startAddToHistoryState();
    }

    // The room view path, even a null one, is written straight to the node outside undo history,
    // unlike later changes made through setPicturePath.
    DoManager.getInstance().stopAddToHistoryState();
    this.picturePath = picturePath;
    containerNode.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), picturePath);
    DoManager.getInstance().startAddToHistoryState();

    // Grid dimensions are taken from the screen's type as it is at construction time.
    cfGrid = new CSGrid(cs, container, cs.type.getRowCount(), cs.type.getColumnCount());
  }

  void setName(String name) {
    PropertyDescriptor titlePD = getTitlePD();

    if (titlePD != null) {
      // Writes through the proxy when the screen has one, otherwise to the screen itself. With no
      // descriptor the name is dropped, apart from the warning logged by getTitlePD.
      titlePD.setValue(cs.proxy == null ? cs : cs.proxy, name);
    }
  }

  PropertyDescriptor getTitlePD() {
    
    PropertyDescriptor res = null;
    
    int pg = cs.getPageNumber(this);
    
    // The fallback parses the final character of the node name, so a node named page3 gives index
    // 2. A non-digit final character makes Integer.parseInt throw NumberFormatException, and a
    // final 0 gives -1, which skips the lookup.
    if (pg == -1) {
      // this page is not in the cs, so derive the page number from
      // the last digit of the node name
      String name = containerNode.getName();
      char t = name.charAt(name.length() - 1);
      pg = Integer.parseInt(Character.toString(t)) - 1;
    }

    StringBuilder titleProp = null;
    
    if (pg != -1) {
      if (SWAP_TITLE_PDS[pg] != null) {
        res = SWAP_TITLE_PDS[pg];
      } else {
        ConfigNode tmp = containerNode;
        titleProp = new StringBuilder();
        // Prepends each ancestor's name with a dot, so nodes a, b, c (root down to this node)
        // yield a.b.c. before the title key is appended.
        while (tmp != null) {
          titleProp.insert(0, tmp.getName() + '.');
          tmp = tmp.getParent();
        }
        titleProp.append(IScreen.Keys.TITLE.getKey());
        
        res = (PropertyDescriptor) MetaDataManager.get(titleProp.toString());
        // Storing a null result leaves the slot empty, so a failed lookup is retried on the next
        // call.
        SWAP_TITLE_PDS[pg] = res;
      }
    }
    
    if (res == null) {
      Util.log(IStatus.WARNING, "Failed to find name PD for page: " + titleProp, null);
    }
    
    return res;
  }

  String getName() {
    PropertyDescriptor titlePD = getTitlePD();

    // A missing descriptor yields an empty name rather than null.
    return titlePD == null ? "" : ((String) titlePD.getCurrentValue(
        cs.proxy == null ? cs : cs.proxy));
  }

  /**
   * The new path takes effect only when DoManager executes the operation; getPicturePath reflects
   * it from then on.
   */
  void setPicturePath(String picturePath, IPanel panel) {
    SetImagePathOperation operation = new SetImagePathOperation(
      Messages.getString("menu.undo.setValueOp"),
      picturePath,
      panel);
    DoManager.getInstance().execute(operation);
  }

  String getPicturePath() {
    return picturePath;
  }

  CSGrid getGrid() {
    return cfGrid;
  }

  void setContainerNode(ConfigNode node) {
    if (node != null) {
      this.containerNode = node;
      // A null node is ignored, leaving both the page and its grid on the old node.
      this.cfGrid.container = this.containerNode;
    }
  }

  private class SetImagePathOperation
    extends AbstractOperation
    implements IDoManagerOperation {

    private String path;
    private String oldPath;
    private IPanel panel;
    private String property;
    private List<ResourceEntry> resources;

    public SetImagePathOperation(String label, String path, IPanel panel) {
      super(label);
      this.addContext(DoManager.getDefaultContext());
      this.path = path;
      this.panel = panel;

      // A template keeps a null panel when none is passed; otherwise the root of the proxy, or of
      // the screen when there is no proxy, is used.
      if (this.panel == null && !cs.isTemplate()) {
        this.panel = Util.getRoot(cs.proxy == null ? cs : cs.proxy);
      }

      // get node path
      StringBuilder sb = new StringBuilder();
      // Builds the full property path, root name first and ending in the room view key; the image
      // is registered under this key.
      sb.append(IScreen.Keys.ROOM_VIEW_PATH.getKey());
      ConfigNode node = containerNode;
      do {
        sb.insert(0, ".");
        sb.insert(0, node.getName());
        node = node.getParent();
      } while (node != null);
      property = sb.toString();

      // Snapshot taken at construction, before execute registers anything, so undo can put the
      // resource list back as it was.
      resources = CPResourceManager.getUsedResources(cs.proxy == null ? cs : cs.proxy);
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      oldPath = picturePath;
      picturePath = path;
      // The change applies only when at least one path is non-empty and the two differ. Old a.png
      // with new a.png, or old null with new empty, falls through: the event still fires and
      // CANCEL_STATUS is returned, though picturePath already holds the new value.
      if ( (oldPath != null && !"".equals(oldPath))  || (path != null && !"".equals(path))) {
        if (oldPath == null || path == null || !oldPath.equals(path)) {
          containerNode.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), path);
          CPResourceManager.registerResource(
            CPResourceManager.ResourceType.IMAGE,
            (cs.proxy == null ? cs : cs.proxy).getIppInstanceId(),
            property,
            path,
            this.panel);
          IObjectEvent evt = new IObjectEvent(cs, IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, oldPath, path);
          cs.fireIObjectChangeEvent(evt);
          return Status.OK_STATUS;
        }
      }
      IObjectEvent evt = new IObjectEvent(cs, IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, oldPath, path);
      cs.fireIObjectChangeEvent(evt);
      return Status.CANCEL_STATUS;
      
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      // Reapplies the new path without the difference check that execute makes.
      picturePath = path;
      containerNode.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), path);
      CPResourceManager.registerResource(
        CPResourceManager.ResourceType.IMAGE,
        (cs.proxy == null ? cs : cs.proxy).getIppInstanceId(),
        property,
        path,
        panel);
      IObjectEvent evt = new IObjectEvent(cs, IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, oldPath, path);
      cs.fireIObjectChangeEvent(evt);
      return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      // Puts oldPath back on the node and fires the event with the old and new values swapped.
      picturePath = oldPath;
      containerNode.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), oldPath);
      // restore the resources recorded when this operation was created
      CPResourceManager.setUsedResources(cs.proxy == null ? cs : cs.proxy, resources);
      IObjectEvent evt = new IObjectEvent(cs, IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, path, oldPath);
      cs.fireIObjectChangeEvent(evt);
      return Status.OK_STATUS;
    }

    public IObject getChangedIObject() {
      return null;
    }

    public List<IObject> getRemovedIObjects() {
      return null;
    }
    
    @Override
    public String toString() {
      // Produces text of the form [nodeName][path/of/screen][Set image path][PATH=value].
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      sb.append(cs.getNode().getName());
      sb.append("][");
      sb.append(ObjectUtil.getPath(cs, '/'));
      sb.append("][");
      sb.append("Set image path");
      sb.append("][");
      sb.append("PATH=" + path);
      sb.append(']');
      return sb.toString();
    }
  }
}
