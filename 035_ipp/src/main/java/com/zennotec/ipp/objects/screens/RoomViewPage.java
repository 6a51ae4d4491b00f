package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Point;

/**
 * Represents one page in a RoomView screen.
 */
class RoomViewPage
{
	/**
	 * Cache of title descriptors indexed by zero-based page number and sized to the room type's
	 * maximum sub-page count. It is static, so all pages of all RoomView instances share each
	 * entry.
	 */
	private static PropertyDescriptor[] ROOM_TITLE_PDS =
			new PropertyDescriptor[CSType.ROOM.getMaxSubPageCount()];

	private ConfigNode containerNode;
	private Map<String, IObject> children = new HashMap<>();
	private String picturePath;

	private RoomView cs;

	/**
	 * @param name The name of the page, or null to leave the name unchanged.
	 * @param path The picture path.
	 * @param level The user level.
	 * @param cs The RoomView object.
	 * @param container The ConfigNode that this page is in.
	 */
	public RoomViewPage(String name, String path, Byte level, RoomView cs,
		ConfigNode container)
	{
		picturePath = path;
		this.cs = cs;
		this.containerNode = container;

		// Setting the initial name is neither recorded for undo nor announced through
		// MetaDataManager events, so building a page leaves no history entry.
		if (name != null)
		{
			DoManager.getInstance().stopAddToHistoryState();
			MetaDataManager.disableEvents();
			setName(name);
			MetaDataManager.enableEvents();
			DoManager.getInstance().startAddToHistoryState();
		}

		// The path and user level are written with history recording suspended, for the same
		// reason as the name.
		DoManager.getInstance().stopAddToHistoryState();
		this.containerNode.setProperty(
				IScreen.Keys.ROOM_VIEW_PATH.getKey(), path);

		this.containerNode.setProperty(
				IScreen.Keys.USER_LEVEL.getKey(), level);
		DoManager.getInstance().startAddToHistoryState();
	}

	/**
	 * Load the control frames
	 *
	 * @param root IPanel being loaded.
	 * @param file IPP file the IPanel is being loaded from.
	 * @param ippProps IPPProps file for <code>root</code>.
	 * @throws IOException
	 * @throws NotSupportedFeatureException
	 */
	public void updateChildren(IPanel root, ZipFile file, Properties ippProps)
			throws IOException, NotSupportedFeatureException
	{
		int elementsCount = containerNode.getChildrenCount();
		for (int j = 0; j < elementsCount; j++)
		{
			ConfigNode elementNode = containerNode.getChildAt(j);
			// Every child node must use the CF prefix; any other node aborts the load.
			if (!elementNode.getName().startsWith("CF"))
			{
				throw new RuntimeException("Bad node type: " +
					elementNode.getName());
			}

			IObject cf = RoomView.loadControlFrame(root, file, elementNode,
				ippProps);
			cf.setParent(cs);
			cf.getName();
			// Keyed by the config node name, so the map keys always match the node names.
			children.put(elementNode.getName(), cf);
		}
	}

	/**
	 * Renumbers the CF child nodes so that their names are consecutive,
	 * e.g. CF1, CF5, CF8 become CF0, CF1, CF2.
	 */
	private void updateChildren()
	{
		// Assumes every child is named "CF" plus a number; the loop ends only after childrenCount
		// such names are found. Example: CF1, CF5, CF8 become CF0, CF1, CF2. Each rename goes to a
		// lower number whose slot has already been handled, so it cannot collide with a name not
		// yet visited.
		int childrenCount = containerNode.getChildrenCount();
		int counter = 0;
		int i = 0;

		while (i < childrenCount)
		{
			String oldName = "CF" + counter;
			ConfigNode child = containerNode.getChild(oldName);
			if (child != null)
			{
				if (i != counter)
				{
					String newName = "CF" + i;
					containerNode.remove(child);
					child.setName(newName);
					containerNode.addChild(child);

					IObject value = children.remove(oldName);
					children.put(newName, value);
				}
				i++;
			}
			counter++;
		}
	}

	/**
	 * Add a child to the page.
	 *
	 * @param child
	 * @param x
	 * @param y
	 */
	public void addChild(IObject child, int x, int y)
	{
		// The name comes from the child count before insertion. Three children give "CF3". This
		// relies on names staying consecutive, which the renumbering after each removal keeps.
		String nodeName = getInternalCfgName(child);
		children.put(nodeName, child);

		ConfigNode childNode = new ConfigNode();
		childNode.setName(nodeName);
		containerNode.addChild(childNode);

		// These writes happen only when the value differs from what is stored.
		setProperty(childNode, IScreen.Keys.X.getKey(), x);
		setProperty(childNode, IScreen.Keys.Y.getKey(), y);
		setProperty(childNode, IScreen.Keys.CF_ID.getKey(),
				child.getInstanceID(Util.getRoot(cs)));
		childNode.setProperty(
				IScreen.Keys.CF_TYPE.getKey(), child.getNode().getName());
	}

	/**
	 * Update the child.
	 *
	 * @param child
	 * @param x
	 * @param y
	 */
	public void updateChild(IObject child, int x, int y)
	{
		try
		{
			// Only an exact position match is updated. The scan runs from the last node and stops
			// at the first hit. A node without integer X/Y throws, and that is logged as a
			// warning.
			for (int i = containerNode.getChildrenCount() - 1; i >= 0; i--)
			{
				ConfigNode oldChild = containerNode.getChildAt(i);
				int childX = (Integer) oldChild.getProperty(
						IScreen.Keys.X.getKey());
				int childY = (Integer) oldChild.getProperty(
						IScreen.Keys.Y.getKey());

				if (x == childX && y == childY)
				{
					setProperty(oldChild, IScreen.Keys.CF_ID.getKey(),
						child.getInstanceID(Util.getRoot(cs)));
					break;
				}
			}
		}
		catch (Exception e)
		{
			Util.log(IStatus.WARNING, e.getMessage(), e);
		}

		String nodeName = getInternalCfgName(child);
		children.put(nodeName, child);
	}

	/**
	 * Removed the children at the specified location from the RoomViewPage.
	 *
	 * @param x
	 * @param y
	 * @return A Vector of Objects removed.
	 */
	public Vector<IObject> removeChildren(int x, int y)
	{
		Vector<IObject> res = new Vector<>();
		try
		{
			// The scan goes backwards so that removing a node by index does not shift nodes that
			// have not been visited yet.
			for (int i = containerNode.getChildrenCount() - 1; i >= 0; i--)
			{
				ConfigNode child = containerNode.getChildAt(i);
				int childX = ((Integer) child.getProperty(
						IScreen.Keys.X.getKey())).intValue();
				int childY = ((Integer) child.getProperty(
						IScreen.Keys.Y.getKey())).intValue();
				// Matches within 2 units on each axis. A child at (10,10) is removed for any point
				// from (8,8) to (12,12).
				if (Math.abs(childX - x) <= 2 && Math.abs(childY - y) <= 2)
				{
					String childName = child.getName();
					containerNode.remove(child);
					res.add(children.remove(childName));
				}
			}
			// Closes the gaps in the CF numbering so the next addChild gets a free, consecutive
			// name.
			updateChildren();
		}
		catch (Exception e)
		{
			Util.log(IStatus.WARNING, e.getMessage(), e);
		}
		return res;
	}

	/**
	 * Remove the given IObject from the RoomViewPage.
	 *
	 * @param child
	 * @return A Vector of Objects removed.
	 */
	public Vector<ConfigNode> removeChildren(IObject child)
	{
		Vector<ConfigNode> res = new Vector<>();
		try
		{
			// The key set is copied so entries can be removed while looping. The check is by
			// identity, and every entry for the object is removed.
			Set<String> nodeNames = new HashSet<>(children.keySet());
			for (String nodeName : nodeNames)
			{
				if (children.get(nodeName) == child)
				{
					children.remove(nodeName);
					ConfigNode childNode = containerNode.getChild(nodeName);
					if (childNode != null)
					{
						containerNode.remove(childNode);
						res.add(childNode);
					}
				}
			}
			updateChildren();
		}
		catch (Exception e)
		{
			Util.log(IStatus.WARNING, e.getMessage(), e);
		}
		return res;
	}

	/**
	 * Get the position for the given child on the RoomViewPage.
	 *
	 * @param child
	 * @return The position or 0,0 if it wasn't found.
	 */
	public Point getChildCoord(IObject child)
	{
		Point p = new Point(0, 0);

		// If the object is stored under several names, the last match in map order wins. A missing
		// node leaves (0,0).
		for (String nodeName : children.keySet())
		{
			if (children.get(nodeName) == child)
			{
				ConfigNode childNode = containerNode.getChild(nodeName);
				if (childNode != null)
				{
					p.x = (Integer) childNode.getProperty(
							IScreen.Keys.X.getKey());
					p.y = (Integer) childNode.getProperty(
							IScreen.Keys.Y.getKey());
				}
			}
		}
		return p;
	}

	/**
	 * Get all the children on the RoomViewPage.
	 *
	 * @return A Vector of the children
	 */
	public Vector<IObject> getChildren()
	{
		Vector<IObject> result = new Vector<>();
		int count = children.size();
		int currentCount = 0;
		int index = 0;
		// Returns the children in CF index order. It scans CF0 upward until all map entries are
		// found, so it relies on every key being "CF" plus a number.
		while (currentCount < count)
		{
			String key = "CF" + index;
			IObject child = children.get(key);
			if (child != null)
			{
				result.add(child);
				currentCount++;
			}
			index++;
		}
		return result;
	}

	/**
	 * @param element An IObject on the RoomViewPage.
	 * @return The config name used for the IObject on this page.
	 */
	private String getInternalCfgName(IObject element)
	{
		return "CF" + Integer.toString(children.size());
	}

	/**
	 * Set a property for a node. The property is only set if the value is
	 * different from the current value.
	 *
	 * @param node
	 * @param name
	 * @param value
	 */
	private void setProperty(ConfigNode node, String name, Object value)
	{
		Object oldValue = node.getProperty(name);
		if (oldValue != null && oldValue.equals(value))
			return;
		// This only holds when both values are null, so an absent property is not written as null.
		if (oldValue == null && oldValue == value)
			return;

		node.setProperty(name, value);
	}

	/**
	 * Set name of page.
	 *
	 * @param name
	 */
	public void setName(String name)
	{
		PropertyDescriptor titlePD = getTitlePD();
		if (titlePD != null)
		{
			// The title lives on the proxy when one exists, otherwise on the RoomView itself.
			titlePD.setValue(cs.getProxy() == null ? cs : cs.getProxy(), name);
		}
	}

	/**
	 * @return Name of page.
	 */
	public String getName()
	{
		PropertyDescriptor titlePD = getTitlePD();

		return titlePD == null ? "" :
			(String) titlePD.getCurrentValue(
				cs.getProxy() == null ? cs : cs.getProxy());
	}

	/**
	 * Get the Name property descriptor.
	 * @return The PD for the name of the page.
	 */
	public PropertyDescriptor getTitlePD()
	{
		PropertyDescriptor res = null;
		int number = cs.getPageNumber(this);

		// The page is not yet known to the RoomView, so the number comes from the last character
		// of the container name. "Page3" gives index 2. A final '0' gives -1 and no descriptor,
		// and a non-digit throws NumberFormatException.
		if (number == -1)
		{
			String nodeName = containerNode.getName();
			char c = nodeName.charAt(nodeName.length() - 1);
			number = Integer.parseInt(Character.toString(c)) - 1;
		}

		StringBuilder titleProp = null;
		if (number != -1)
		{
			if (ROOM_TITLE_PDS[number] != null)
			{
				res = ROOM_TITLE_PDS[number];
			}
			else
			{
				titleProp = new StringBuilder();
				ConfigNode tmp = containerNode;
				// Builds the dotted path from the root down. Nodes A > B > C give "A.B.C."
				// followed by the title key.
				while (tmp != null)
				{
					titleProp.insert(0, tmp.getName() + '.');
					tmp = tmp.getParent();
				}
				titleProp.append(IScreen.Keys.TITLE.getKey());

				res = (PropertyDescriptor) MetaDataManager.get(
						titleProp.toString());
				ROOM_TITLE_PDS[number] = res;
			}
		}

		if (res == null)
		{
			Util.log(IStatus.WARNING,
				"Failed to find name PD for page: " + titleProp, null);
		}

		return res;
	}

	/**
	 * Get the picture path.
	 * @return the path to the picture associated with this page.
	 */
	public String getPicturePath()
	{
		return picturePath;
	}

	/**
	 * Set the picture path, using the root of the CS as the panel.
	 *
	 * @param path The new path. If an empty string or null is passed in
	 *        then the picture is removed.
	 */
	public void setPicturePath(String path)
	{
		SetImagePathOperation operation = new SetImagePathOperation(
				Messages.getString("menu.undo.setValueOp"), path, null);
		DoManager.getInstance().execute(operation);
	}

	/**
	 * Set the picture path.<br><br>
	 *
	 * This method wraps the path modification in an operation to enable it
	 * to be undone.
	 *
	 * @param picturePath The new path. If an empty string or null is passed
	 *        in then the picture is deleted.
	 * @param panel The panel file where the image resource will be located.
	 */
	public void setPicturePath(String picturePath, IPanel panel)
	{
		SetImagePathOperation operation = new SetImagePathOperation(
				Messages.getString("menu.undo.setValueOp"), picturePath, panel);
		DoManager.getInstance().execute(operation);
	}

	/**
	 * Updates the internal ConfigNode if the given node is not null.
	 * @param node
	 */
	public void setContainerNode(ConfigNode node)
	{
		if (node != null)
		{
			containerNode = node;
		}
	}

	/**
	 * @return The ConfigNode containing the page details and controlframe
	 *         resources.
	 */
	public ConfigNode getContainerNode()
	{
		return containerNode;
	}

	/**
	 * Operation for changing the image path.
	 */
	private class SetImagePathOperation extends AbstractOperation
			implements IDoManagerOperation
	{
		private String path;
		private String oldPath;
		private IPanel panel;
		private String property;
		private List<ResourceEntry> resources;

		/**
		 * @param label The label displayed for the operation in the undo list.
		 * @param path The new path.
		 * @param panel The panel where the resource should be generated. If
		 *        not set, uses the root of the CS.
		 */
		public SetImagePathOperation(String label, String path, IPanel panel)
		{
			super(label);

			addContext(DoManager.getDefaultContext());
			this.path = path;
			this.panel = panel;

			// Template screens keep a null panel. Other screens use the root of the proxy, or of
			// the RoomView when there is no proxy.
			if (panel == null)
			{
				if (!cs.isTemplate())
				{
					this.panel = Util.getRoot(
							cs.getProxy() == null ? cs : cs.getProxy());
				}
			}

			// build property key for registerResource()
			StringBuilder sb = new StringBuilder();
			sb.append(IScreen.Keys.ROOM_VIEW_PATH.getKey());
			ConfigNode node = containerNode;
			do
			{
				sb.insert(0, ".");
				sb.insert(0, node.getName());
				node = node.getParent();
			}
			while (node != null);
			property = sb.toString();

			// Snapshot of the used resources before the change. undo restores it instead of
			// unregistering the new image.
			resources = CPResourceManager.getUsedResources(
					cs.getProxy() == null ? cs : cs.getProxy());
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// picturePath is updated before the no-op check, so it holds the new value even when
			// the operation cancels.
			oldPath = picturePath;
			picturePath = path;

			boolean emptyOldImageName = oldPath == null || "".equals(oldPath);
			boolean emptyNewImageName = path == null || "".equals(path);
			boolean equalImageNames =
					oldPath != null && path != null && oldPath.equals(path);

			// Nothing to do
			if ((emptyOldImageName && emptyNewImageName) || equalImageNames)
			{
				// An unchanged path still fires the change event so listeners refresh.
				// CANCEL_STATUS reports that nothing changed.
				if (equalImageNames)
				{
					IObjectEvent evt = new IObjectEvent(cs,
							IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE,
							oldPath, path);
					cs.fireIObjectChangeEvent(evt);
				}

				return Status.CANCEL_STATUS;
			}

			containerNode.setProperty(
					IScreen.Keys.ROOM_VIEW_PATH.getKey(), path);

			CPResourceManager.registerResource(
					CPResourceManager.ResourceType.IMAGE, (cs.getProxy() == null ? cs : cs
						.getProxy()).getIppInstanceId(),
					property, path, panel);

			IObjectEvent evt = new IObjectEvent(cs,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE,
                    oldPath, path);
			cs.fireIObjectChangeEvent(evt);

			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			picturePath = path;
			containerNode.setProperty(
					IScreen.Keys.ROOM_VIEW_PATH.getKey(), path);

			// The snapshot is refreshed so a later undo restores the state just before this redo.
			resources = CPResourceManager.getUsedResources(
					cs.getProxy() == null ? cs : cs.getProxy());

			CPResourceManager.registerResource(
					CPResourceManager.ResourceType.IMAGE, (cs.getProxy() == null ? cs : cs
						.getProxy()).getIppInstanceId(),
					property, path, panel);

			IObjectEvent evt = new IObjectEvent(cs,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE,
                    oldPath, path);
			cs.fireIObjectChangeEvent(evt);

			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			picturePath = oldPath;
			containerNode.setProperty(
					IScreen.Keys.ROOM_VIEW_PATH.getKey(), oldPath);
			CPResourceManager.setUsedResources(
					cs.getProxy() == null ? cs : cs.getProxy(), resources);
			IObjectEvent evt = new IObjectEvent(cs,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, path, oldPath);
			cs.fireIObjectChangeEvent(evt);

			return Status.OK_STATUS;
		}

		@Override
		public IObject getChangedIObject()
		{
			return null;
		}

		@Override
		public List<IObject> getRemovedIObjects()
		{
			return null;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append('[').append(cs.getNode().getName()).append("][");
			sb.append(ObjectUtil.getPath(cs, '/')).append("][");
			sb.append("Set image path").append("][");
			sb.append("PATH=" + path).append(']');

			return sb.toString();
		}
	}
}
