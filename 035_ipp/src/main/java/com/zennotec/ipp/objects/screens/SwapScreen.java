/*
 * Keeps a screen divided into an ordered set of pages, each with its own grid of elements and its
 * own PAGE<n> configuration node under one type node. currentSubPage selects the page whose grid
 * the inherited grid field points at. Page edits (add or rename, remove, move) and image-path
 * changes run as undoable operations through DoManager. Each of these keeps the pages array,
 * pageCount and the PAGE<n> child nodes of typeChild in step. Loading from a project zip, a
 * clipboard file or a template jar rebuilds pages from those nodes and places loaded control
 * frames into each page's grid. Saving a template writes configuration, localization properties,
 * child entries and pictures into a jar.
 */
package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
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
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * The mutating operations below keep used pages packed at indexes 0 to pageCount - 1, leave later
 * slots null, and keep the i-th child of typeChild as page i's node, named PAGE(i+1).
 */
public class SwapScreen extends StandardControlScreen
{
	/**
	 * Prefix for default page titles; the 1-based position is appended, so the third default page
	 * gets this text followed by "3".
	 */
	private static final String	SWAP_PAGE_TITLE				= Messages
			.getString("SwapScreen.page.name");

	/**
	 * Page nodes are renamed whenever pages are removed, re-inserted or moved, so the number
	 * always matches the 1-based position.
	 */
	private static final String SWAP_PAGE_NODE_NAME = "PAGE";

	/**
	 * Fixed length, sized by type.getMaxSubPageCount() in the constructor; only the first
	 * pageCount slots are meant to hold pages.
	 */
	protected Page[] pages = null;

	/**
	 * Removing the selected page 0 can move this to -1; getCurrentPageChildren checks for that
	 * value.
	 */
	protected int currentSubPage = 0;

	/**
	 * Screen-wide image, mirrored into the ROOM_VIEW_PATH property of typeChild by the setters and
	 * loaders.
	 */
	protected String imagePath;
	/**
	 * Number of used page slots; incremented for each page created and decremented by the remove
	 * paths.
	 */
	protected int pageCount;

	/**
	 * The single child of configuration that holds the PAGE<n> nodes; the loaders and
	 * createTemplate re-read it as configuration's first child after replacing configuration.
	 */
	protected ConfigNode typeChild;
	
	/**
	 * Builds an unattached swap screen with its minimum number of default pages.
	 */
	public SwapScreen(CSType screenType) throws IPPObjectOperationException
	{
		this(screenType, null);
	}

	/**
	 * Delegates with id -1 and with local initialization and attaching to the parent both on.
	 */
	public SwapScreen(CSType screenType, IGenericContainer parent)
			throws IPPObjectOperationException
	{
		this(screenType, parent, -1, true, true);
	}
	
	/**
	 * doLocalInit controls whether the swap type, the page array and the
	 * default pages are initialized here.
	 */
	SwapScreen(CSType screenType, IGenericContainer parent, int id, boolean doLocalInit, boolean attachToParen)
			throws IPPObjectOperationException
	{
		super(screenType, parent, id, false, attachToParen);
		
		// Computed before this.type is reassigned below, so it uses the type as it stands after
		// the superclass constructor.
		this.id = getType().toString() + instanceId;
		
		if (doLocalInit)
		{
			// STANDARD5 and SWAP5 both map to SWAP5; every other screen type maps to SWAP.
			this.type = screenType == CSType.STANDARD5 || screenType == CSType.SWAP5 
						? CSType.SWAP5 : CSType.SWAP;
			setPTypeProperty();
			
			// The array gets a slot for every page the type allows, even though only the minimum
			// is filled here.
			this.pages = new Page[type.getMaxSubPageCount()];
			
			// typeChild is added as a child of configuration; later code looks it up as child 0.
			typeChild = new ConfigNode();
			typeChild.setName(this.type.getConfigName());
			this.configuration.addChild(typeChild);

			// Creates the type's minimum number of pages; with a minimum of 2 this yields nodes
			// PAGE1 and PAGE2 titled with the prefix plus "1" and "2".
			for (int i = 0; i < this.type.getMinSubPageCount(); i++)
			{
				ConfigNode container = new ConfigNode();
				container.setName(SWAP_PAGE_NODE_NAME + (i + 1));
				typeChild.addChild(container);
				this.pages[i] = new Page(SWAP_PAGE_TITLE + (i + 1), this, container);
				this.pageCount++;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#selectSubPage(java.lang.String, int)
	 */
	@Override
	public boolean selectSubPage(String name, int index)
	{
		// The index wins when it names a used page; otherwise the name is matched against used
		// pages. Callers that pass a null name select by index only, because equals(null) never
		// matches. On no match the selection is left unchanged and false is returned.
		if (index >= 0 && index < this.pageCount && this.pages[index] != null)
		{
			this.currentSubPage = index;
			// currentSubPage and the inherited grid field are always updated together, so grid
			// names the selected page's grid.
			this.grid = this.pages[this.currentSubPage].getGrid();
			return true;
		}

		for (int i = 0; i < this.pageCount; i++)
		{
			if (this.pages[i] != null && this.pages[i].getName().equals(name))
			{
				this.currentSubPage = i;
				this.grid = this.pages[this.currentSubPage].getGrid();
				return true;
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#getSubPageNames()
	 */
	@Override
	public String[] getSubPageNames()
	{
		// Reads pages[0] to pages[pageCount - 1] without null checks, relying on used pages being
		// packed at the front.
		String[] res = new String[this.pageCount];
		for (int i = 0; i < this.pageCount; i++)
		{
			res[i] = this.pages[i].getName(); 
		}
		return res;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#getImagePath()
	 */
	@Override
	public String getImagePath()
	{
		return this.imagePath;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#remove(com.zennotec.ipp.core.objects.IObject, boolean)
	 */
	@Override
	public boolean remove(IObject child, boolean resetConfig)
	{
		// Checks the selected page first, then scans for the page holding the child. If another
		// page holds it, that page is selected before super.remove is called, and the selection
		// stays there afterwards. Returns false when there are no pages or no page holds the
		// child.
		boolean res = false;
		if (this.pageCount > 0)
		{
			int index = -1;
			if (!this.pages[this.currentSubPage].getGrid().contains(child))
			{
				for (int i = 0; i < this.pages.length; i++)
				{
					if (this.pages[i].getGrid().contains(child))
					{
						index = i;
						break;
					}
				}
			}
			else
			{
				index = this.currentSubPage;
			}
			
			if (index != -1)
			{
				if (index != this.currentSubPage)
				{
					selectSubPage(null, index);
				}
				
				res = super.remove(child, resetConfig);
			}
		}

		return res;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#removeSubPage(int)
	 */
	@Override
	public List<IObject> removeSubPage(int index) throws IPPObjectOperationException
	{
		// The forward-batch calls bracket the removal in DoManager. The returned list holds the
		// elements that found no free cell on a neighbouring page. It is null when the operation
		// stopped on its count or index checks, because the result is only set after those checks
		// pass.
		RemoveSubPageOperation operation = new RemoveSubPageOperation(
				Messages.getString("menu.undo.removeOp"), index, this);
		DoManager.getInstance().startForwardBatch();
		DoManager.getInstance().execute(operation);
		DoManager.getInstance().stopForwardBatch();
		return operation.getResult();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#removeSubPage(java.lang.String)
	 */
	@Override
	public List<IObject> removeSubPage(String name) throws IPPObjectOperationException
	{
		// The first used page whose name equals the argument is removed; a null name matches
		// nothing and throws.
		int index = -1;
		for (int i = 0; i < this.pageCount; i++)
		{
			if (this.pages[i].getName().equals(name))
			{
				index = i;
				break;
			}
		}

		if (index == -1)
		{
			throw new IPPObjectOperationException(
					"Page with this name not found: " + name, null); 
		}

		return removeSubPage(index);
	}

	/**
	 * The operation captures the resource list for undo; its result is OK both when the path
	 * changes and when it already equals the current one.
	 */
	@Override
	public Status setImagePath(String path)
	{
		 SetImagePathOperation operation = new SetImagePathOperation(
				Messages.getString("menu.undo.setValueOp"), path, this, null); 

		DoManager.getInstance().execute(operation);
		return operation.getResult();
	}
	
	/**
	 * Same as the public setter, but registers the image resource against the given panel instead
	 * of the screen's root panel.
	 */
	Status setImagePath(String path, IPanel panel)
	{
		SetImagePathOperation operation = new SetImagePathOperation(
				Messages.getString("menu.undo.setValueOp"), path, this, panel); 

		DoManager.getInstance().execute(operation);
		return operation.getResult();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#addSubPage(java.lang.String, int)
	 */
	@Override
	public Status addSubPage(String name, int id)
	{
		// The id is ignored. Passing pageCount as the index makes internalSetSubPage append; with
		// three pages the new page lands at index 3 as node PAGE4.
		return setSubPage(name, -1, this.pageCount);
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#setSubPage(java.lang.String, int)
	 */
	@Override
	public Status setSubPage(String name, int id, int index)
	{
		// Returns OK without creating an undo entry when the slot already holds that name,
		// including both being null. The index must be below pages.length for this check to run.
		if (this.pages[index] != null &&
			((this.pages[index].getName() != null && this.pages[index].getName().equals(name)) ||
				(this.pages[index].getName() == name)))
		{
			return Util.OK_STATUS;
		}

		SetSubPageOperation operation = new SetSubPageOperation(
				Messages.getString("add.room.operation"), 
				name, index, this);

		DoManager.getInstance().execute(operation);
		return operation.getResult();
	}
	
	/**
	 * A step of 0 returns at once, before any index check.
	 */
	@Override
	public void movePage(int currentIndex, int step)
			throws IndexOutOfBoundsException
	{
		if (step == 0)
		{
			return;
		}

		// Both indexes must name an existing page, 0 to pageCount - 1.
		if (currentIndex < 0 || currentIndex >= this.pageCount)
		{
			throw new IndexOutOfBoundsException("Bad page index: "
					+ currentIndex);
		}

		// For example, with pageCount 3, currentIndex 2 and step 1 give newIndex 3, which is
		// rejected.
		int newIndex = currentIndex + step;
		if (newIndex < 0 || newIndex >= this.pageCount)
		{
			throw new IndexOutOfBoundsException("Bad new position, index: "
					+ newIndex + " step: " + step);
		}

		MovePageOperation op = new MovePageOperation(currentIndex, newIndex, this);
		DoManager.getInstance().execute(op);
	}

	/**
	 * Deep copy into a new screen under parent. History recording is off for the whole copy, so
	 * the internal set, setSubPage and removeSubPage calls add no undo entries. The finally block
	 * turns recording back on even when copying fails.
	 */
	@Override
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException
	{
		SwapScreen res = null;

		DoManager.getInstance().stopAddToHistoryState();
		
		try
		{
			// The copy is attached to the parent only when this screen has no proxy.
			res = new SwapScreen(this.type, parent, -1, true, proxy == null);
	
			if (parent != null
					&& ObjectUtil.getParentPanel(parent) != null)
			{
				res.setPanelType(ObjectUtil.getParentPanel(parent).getPanelType());
			}
			
			res.setParent(parent);
	
			if (this.imagePath != null)
			{
				res.setImagePath(this.imagePath);
			}
	
			// Copied after construction because the constructor maps the given type to SWAP or
			// SWAP5.
			res.type = this.type;
			
			// The copy starts with the type's minimum page count. Trimming runs from the highest
			// index down so that each index stays valid as pages are removed.
			if (this.pageCount < res.pageCount)
			{
				for (int i = res.pageCount - 1; i >= this.pageCount; i--)
				{
					res.removeSubPage(i);
				}
			}
			
			// For each page: name it (setSubPage appends when i is past the copy's count), select
			// it so the following set calls target that page's grid, then place a fresh copy of
			// each element at the same cell.
			for (int i = 0; i < this.pageCount; i++)
			{
				Page page = this.pages[i];
				res.setSubPage(page.getName(), -1, i);
				res.selectSubPage(null, i);
				List<IObject> elements = page.getGrid().getElements();
				for (IObject element : elements)
				{
					Point p = page.getGrid().getCoordinates(element);
					res.set(element.create(res), p.x, p.y, false);
				}
	
				// The per-page user level lives on the page node, so it is copied separately from
				// the screen-level value set below.
				res.pages[i].containerNode.setProperty(IScreen.Keys.USER_LEVEL.getKey(), 
					page.containerNode.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				
				if (this.ippProps != null)
				{
					res.ippProps = (Properties)this.ippProps.clone();
				}
			}
			
			res.setName(this.getName());
	
			res.setProperty(IScreen.Keys.USER_LEVEL.getKey(), 
					this.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
	
			// lastCopyId records the instance id of the copy just made.
			this.lastCopyId = res.getInstanceID(null);
			removeElementGAsIfNeeded(res, parent);
		}
		finally
		{
			DoManager.getInstance().startAddToHistoryState();
		}
		
		return res;
	}
	
	@Override
	public IObject load(IPanel root, ZipFile file, int id, Properties ippProps)
			throws IllegalArgumentException, IOException,
			NotSupportedFeatureException
	{
		// Builds a screen with default pages and no attachment, then overwrites its configuration
		// with the stored one. If construction fails, the error is only logged.
		SwapScreen res = null;
		try
		{
			res = new SwapScreen(this.type, root, id, true, false);
		}
		catch (IPPObjectOperationException e)
		{
			Util.log(IStatus.ERROR, "Failed to instantiate SwapScreen", e);
		}

		// The stored screen configuration is the entry configuration/multiples/CP-CS/<id>.xml, for
		// example configuration/multiples/CP-CS/7.xml for id 7.
		ZipEntry cfgEntry = new ZipEntry("configuration/multiples"
				+ "/CP-CS/" + id + ".xml");

		// Replacing configuration discards the node tree built by the constructor, so typeChild
		// must be read again from the new tree.
		ConfigNode resCfg = ConfigNode.fromXML(file.getInputStream(cfgEntry));
		res.configuration = resCfg;
		res.typeChild = res.configuration.getChildAt(0);

		// The i-th child node is matched to page slot i. A default page already in the slot is
		// renamed and moved onto the loaded node; an empty slot gets a new Page carrying the
		// node's ROOM_VIEW_PATH as picture path.
		for (int i = 0; i < res.typeChild.getChildrenCount(); i++)
		{
			ConfigNode pageNode = res.typeChild.getChildAt(i);
			if (pageNode.getName().startsWith(SWAP_PAGE_NODE_NAME))
			{
				String name = (String)pageNode.getProperty(IScreen.Keys.TITLE.getKey());
				if (res.pages[i] == null)
				{
					res.pages[i] = new Page(name, (String)pageNode.getProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey()), res, pageNode);
					res.pageCount++;
				}
				else
				{
					// Renaming during load is kept out of undo history.
					DoManager.getInstance().stopAddToHistoryState();
					res.pages[i].setName(name);
					DoManager.getInstance().startAddToHistoryState();
					res.pages[i].setContainerNode(pageNode);
				}
	
				// The title is removed from the node once it has been handed to the Page, so the
				// node keeps no copy of it.
				if (name != null)
				{
					pageNode.setProperty(IScreen.Keys.TITLE.getKey(), null);
				}
	
				int elementsCount = pageNode.getChildrenCount();
				for (int j = 0; j < elementsCount; j++)
				{
					ConfigNode elementNode = pageNode.getChildAt(j);
	
					// Only children whose node names start with CF are loaded as control frames,
					// into this page's grid; other children are skipped here, while the clipboard
					// and template loaders throw on them.
					if (elementNode.getName().startsWith("CF"))
					{
						IObject cf = loadControlFrame(root, file, elementNode, res.pages[i].getGrid(), ippProps);
							
						cf.setParent(res);
						cf.getName();
					}
				}
			}
		}
	
		// Selecting page 0 points the grid field at the first loaded page.
		res.selectSubPage(null, 0);
	
		// The screen-wide image path is stored on typeChild, separately from each page's own
		// picture path.
		Object imagePath = res.typeChild.getProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey());
		if (imagePath != null)
		{
			res.imagePath = (String)imagePath;
		}
		
		return res;
	}
	
	@Override
	public IObject loadFromClipboard(File file) throws NotSupportedFeatureException
	{
		// Reads one XML file instead of a zip. Each control frame is read from <type>/<id>.xml two
		// directories above that file. An IPP or IO failure is logged and whatever was built so
		// far, possibly null, is returned.
		SwapScreen res = null;

		ConfigNode resCfg = null;

		FileInputStream in = null;
		try
		{
			res = new SwapScreen(this.type);
		
			in = new FileInputStream(file);
			resCfg = ConfigNode.fromXML(in);
			res.configuration = resCfg;
			res.typeChild = res.configuration.getChildAt(0);

			// Unlike load, every child of typeChild is treated as a page, without a PAGE name
			// check.
			for (int i = 0; i < res.typeChild.getChildrenCount(); i++)
			{
				ConfigNode pageNode = res.typeChild.getChildAt(i);
				
				String name = (String)pageNode.getProperty(IScreen.Keys.TITLE.getKey());
	
				if (res.pages[i] == null)
				{
					res.pages[i] = new Page(name, (String)pageNode.getProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey()), res, pageNode);
					res.pageCount++;
				}
				else
				{
					DoManager.getInstance().stopAddToHistoryState();
					res.pages[i].setName(name);
					DoManager.getInstance().startAddToHistoryState();
					res.pages[i].setContainerNode(pageNode);
				}
	
				if (name != null)
				{
					pageNode.setProperty(IScreen.Keys.TITLE.getKey(), null);
				}

				int elementsCount = pageNode.getChildrenCount();
				for (int j = 0; j < elementsCount; j++)
				{
					ConfigNode elementNode = pageNode.getChildAt(j);
		
					// Any non-CF child stops the load with a RuntimeException; neither catch below
					// handles it, but the finally block still closes the stream.
					if (!elementNode.getName().startsWith("CF"))
					{
						throw new RuntimeException(
								"Bad node type: " + elementNode.getName());
					}
		
					String type = (String)elementNode.getProperty(IScreen.Keys.CF_TYPE.getKey());
					int id = ((Integer)elementNode.getProperty(IScreen.Keys.CF_ID.getKey())).intValue();
					int y = ((Integer)elementNode.getProperty(IScreen.Keys.CELL_Y.getKey())).intValue();
					int x = ((Integer)elementNode.getProperty(IScreen.Keys.CELL_X.getKey())).intValue();
		
					// The node id is the number after the CF prefix; "CF12" gives 12, and it is
					// passed to grid.set along with the cell.
					int nodeId = Integer.parseInt(elementNode.getName().substring("CF".length()));
					// For a clipboard file /clip/SWAP/5.xml this resolves to
					// /clip/<type>/<id>.xml.
					File cfFile = new File(file.getParentFile().getParentFile(), type + "/" + id + ".xml");
		
					// A throwaway instance of the registered class is created only to call its
					// loadFromClipboard.
					Class cfClass = IObjectManager.getInstance().getIObjectClass(type, false);
					IOperation cf = null;
					try
					{
						cf = (IOperation)cfClass.newInstance();
					}
					catch (InstantiationException ie)
					{
					}
					catch (IllegalAccessException iae)
					{
					}
					cf = (IOperation)cf.loadFromClipboard(cfFile);
		
					try
					{
						// Grid positions are the stored cell values minus one, so a stored CELL_X
						// of 3 becomes x 2.
						x--;
						y--;
						res.pages[i].getGrid().set(cf, x, y, true, nodeId);
					}
					catch (IPPObjectOperationException ie)
					{
					}
		
					cf.setParent(res);
					cf.getName();
				}
			}
		
			res.selectSubPage(null, 0);
		}
		catch (IPPObjectOperationException e)
		{
			Util.log(IStatus.ERROR, "Failed to instantiate SwapScreen", e);
		}
		catch (IOException e)
		{
			Util.log(IStatus.ERROR, "Failed to locate SwapScreen configuration file", e);
		}
		finally
		{
			// The stream is closed on every path, including the RuntimeException for a bad node.
			MetaDataManager.tryClosing(in);
		}

		return res;
	}
	
	@Override
	public Status isValid()
	{
		// The image is read from the child named "SWAP" and resolved against the image resource
		// directory of the root panel. An image wider than 382 or taller than 312 pixels gives an
		// error status; for example 400 x 300 fails on width. A missing property or missing file
		// leaves the status OK.
		Status res = Util.makeStatus(IStatus.OK, null, null);
		String imagePath = (String)configuration.getChild("SWAP").getProperty("ROOM_VIEW_PATH");
		if (imagePath != null)
		{
			File f = new File( 
					CPResourceManager.getInstance(Util.getRoot(proxy == null ? this : proxy))
						.getResourceDirectory(CPResourceManager.ResourceType.IMAGE, this), imagePath);
			if (f.isFile())
			{
				ImageData imageData = new ImageData(f.getAbsolutePath());
				if (imageData.width > 382
						|| imageData.height > 312)
				{
					String errorString = Messages.getString("consistency.check.error.image.too.big");
					res = new Status(IStatus.ERROR, "dummy", errorString, this);
				}
			}
		}
		
		return res;
	}
	
	@Override
	public List<IObject> switchType(IScreen.Types major, CSType minor)
	{
		// Delegates with no removed elements, so the change event carries no cross-reference list.
		return switchType(major, minor, null);
	}
	
	public List<IObject> switchType(IScreen.Types major, CSType minor,
			List<IObject> removedElements)
	{
		// Only CSType.SWAP is accepted; SWAP5, ROOM or null all throw.
		if (minor != CSType.SWAP)
		{
			throw new IllegalStateException(
					"Swap screen can not be switched to a non-swap screen");
		}

		// When the screen is SWAP5, the change to SWAP fires an event carrying the old and new
		// types. Any cross-reference elements among removedElements ride along as additional data.
		// The image path is cleared without its own image event. The given list is returned
		// unchanged.
		if (minor != null && minor != this.type)
		{
			IObjectEvent evt = new IObjectEvent(proxy == null ? this : proxy,
					null, null, this.type, minor);

			if (removedElements != null)
			{
				List<IObject> removedCRs = new ArrayList<IObject>();
	
				for (IObject element : removedElements)
				{
					if (element.isCrossReference())
					{
						removedCRs.add(element);
					}
				}

				evt.setAdditionalData(removedCRs);
			}

			this.type = minor;
			internalSetImagePath(null, false);
			fireIObjectChangeEvent(evt);
		}

		return removedElements;
	}

	void internalSetImagePath(String path, boolean fireEvent)
	{
		// Bypasses undo: the field and the typeChild property are set directly, and the image
		// event fires only when fireEvent is true.
		this.imagePath = path;
		this.typeChild.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), path);
		
		if (fireEvent)
		{
			IObjectEvent evt = new IObjectEvent(this.parent,
					proxy == null ? this : proxy, 
							IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, this.iObjectListeners);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#getChildren()
	 */
	@Override
	public Vector<IObject> getChildren()
	{
		// Elements of every non-null page, in page order and then in each grid's own order.
		Vector<IObject> res = new Vector<IObject>();
		for (Page page : this.pages)
		{
			if (page != null)
			{
				res.addAll(page.getGrid().getElements());
			}
		}

		return res;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IScreen#getCurrentPageChildren()
	 */
	@Override
	public Vector<IObject> getCurrentPageChildren()
	{
		// A fresh copy of the selected page's elements; empty when no page is selected, as with
		// -1.
		Vector<IObject> res = new Vector<IObject>();
		if (this.currentSubPage != -1)
		{
			List<IObject> children = this.pages[this.currentSubPage].getGrid()
					.getElements();
			res.addAll(children);
		}

		return res;
	}
	
	@Override
	public void setProxy(IScreen proxy)
	{
		// Names are read before the proxy changes and written back afterwards with history off, so
		// they are stored again under the new proxy. updatePageTitle likewise keys titles on the
		// proxy when one is set.
		String[] pageNames = getSubPageNames();

		super.setProxy(proxy);
		
		DoManager.getInstance().stopAddToHistoryState();
		for (int i = 0; i < pageNames.length; i++)
		{
			this.pages[i].setName(pageNames[i]);
		}
		DoManager.getInstance().startAddToHistoryState();
	}
	
	List<IObject> getPageElements(int index)
	{
		// Returns null, not an empty list, for an index outside the used pages.
		if (index >= 0 && index < this.pageCount)
		{
			return this.pages[index].getGrid().getElements();
		}
		return null;
	}
	
	@Override
	protected int getPageNumber(Page p)
	{
		// Compares by identity across all slots; returns -1 when the array is null or the page is
		// not in it.
		int result = -1;
		if (this.pages != null)
		{
			for (int i = 0; i < this.pages.length; i++)
			{
				if (this.pages[i] == p)
				{
					result = i;
					break;
				}
			}
		}
		return result;
	}

	
	@Override
	public int getSelectedSubPage()
	{
		return this.currentSubPage;
	}

	protected String getPageNodeName()
	{
		// MovePageOperation builds node names and title property keys from this prefix.
		return SwapScreen.SWAP_PAGE_NODE_NAME;
	}

	@Override
	public IObject createTemplate()
	{
		// The constructor's default pages are replaced: configuration becomes a copy of this
		// screen's node and typeChild is re-read from it. Each page is rebuilt on the matching
		// copied PAGE node. Elements that are BasicOperation get their own templates; any other
		// element is placed as the same instance. Returns null after logging if construction
		// fails.
		SwapScreen template = null;
		try
		{
			template = new SwapScreen(this.type);
			
			template.configuration = new ConfigNode();
			Util.copyConfigNode(this.getNode(), template.getNode());
			template.typeChild = template.configuration.getChildAt(0);
			
			for (int i = 0; i < this.pageCount; i++)
			{
				template.pages[i] = new Page(this.pages[i].getName(),
						this.pages[i].getPicturePath(), template, template.typeChild.getChildAt(i));
				List<IObject> pageElements = getPageElements(i);
				for (IObject element : pageElements)
				{
					Point p = this.pages[i].getGrid().getCoordinates(element);
					if (element instanceof BasicOperation)
					{
						template.pages[i].getGrid().set(
								element.createTemplate(), p.x, p.y, true);
					}
					else
					{
						template.pages[i].getGrid().set(
								element, p.x, p.y, true);
					}
				}
			}

			template.template = true;

			return template;
		}
		catch (IPPObjectOperationException e)
		{
			Util.log(IStatus.ERROR, "Failed to create template object", e);
			return null;
		}
	}
	
	@Override
	public void saveAsTemplate(File file)
	{
		saveAsTemplate(file, false);
	}
	
	/**
	 * <p>
	 * Signals that this IObject should be saved as a template.
	 * </p>
	 * 
	 * @param file
	 *            The location to store this file.
	 * @param editTemplate
	 * 			  Indicates if template editing should be launched after finishing
	 */
	@Override
	public void saveAsTemplate(File file, boolean editTemplate)
	{
		// Jar layout: an entry named after the file holds the screen XML, and <name>_props holds
		// its localization. Each child gets <name>_<nodeName>_<instanceId> plus a _props entry,
		// and pictures follow. An IOException is logged and returns before the template event
		// fires, but the finally block still closes the jar and restores the NORMAL save context.
		ZipOutputStream templateZip = null;
		try
		{
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Extract version number from system's variable
			String ippVersion = System.getProperty("IPP.version");
			// Falls back to "3.0" when the IPP.version system property is not set.
			manifest.getMainAttributes().putValue("IPP-Plugin-Version",
					ippVersion == null ? "3.0" : ippVersion);

			Util.addPluginsInfo(manifest, Activator.bc.getBundles());
			templateZip = new JarOutputStream(new FileOutputStream(file), manifest);
			
			ZipEntry configEntry = new ZipEntry(file.getName());
			templateZip.putNextEntry(configEntry);
			// Configuration to XML
			ConfigNode.toXML(getNode(), templateZip);
			templateZip.closeEntry();
			templateZip.flush();

			ZipEntry propsEntry = new ZipEntry(file.getName() + "_props");
			templateZip.putNextEntry(propsEntry);

			Util.saveLocalizationProps(proxy != null ? proxy : this, templateZip);

			templateZip.closeEntry();
			templateZip.flush();

			Vector<IObject> children = this.getChildren();

			int i = 0;
			Vector<String> crossRefChildEntries = new Vector<String>();
			
			for (IObject child : children)
			{
				IObject childTemplate = child.createTemplate();

				ZipEntry childConfigEntry = new ZipEntry(file.getName() + "_"
						+ child.getNode().getName() + "_"
						+ child.getInstanceID(Util.getRoot(this)));
				
				// A cross-reference child whose entry name has already been written is skipped, so
				// it is stored once.
				if (child.isCrossReference())
				{
					if (crossRefChildEntries.contains(childConfigEntry.getName()))
					{
						continue;
					}
				}
				
				templateZip.putNextEntry(childConfigEntry);
				crossRefChildEntries.add(childConfigEntry.getName());

				// Configuration to XML
				ConfigNode.toXML(childTemplate.getNode(), templateZip);

				templateZip.closeEntry();
				templateZip.flush();

				ZipEntry childPropsEntry = new ZipEntry(
						childConfigEntry.getName() + "_props");
				templateZip.putNextEntry(childPropsEntry);

				Util.saveLocalizationProps(child, templateZip);

				templateZip.closeEntry();
				templateZip.flush();
				
				i++;
			}

			// Pictures are written while the save context is TEMPLATE; the finally block resets it
			// to NORMAL whatever happens.
			CPResourceManager.setSaveContext(CPResourceManager.SaveContext.TEMPLATE);
			if (this.imagePath != null)
			{
			// A failure to store the screen image is only logged, so page pictures are still
			// written; a page picture failure goes to the outer catch and ends the save.
			try
			{
					storePicture(this.imagePath, templateZip, this);
			}
			catch (IOException ex)
			{
				Activator
						.getDefault()
						.getLog()
						.log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects", "Storing picture failed: "
								+ this.imagePath, this, ex));
			}
			}

			for (Page page : this.pages)
			{
				if (page != null)
				{
					String path = page.getPicturePath();
					if (path != null && !"".equals(path))
					{
						storePicture(path, templateZip, this);
					}
				}
			}
		}
		catch (IOException e)
		{
			Util.log(IStatus.ERROR, "Error saving template", e);
			return;
		}
		finally
		{
			MetaDataManager.tryClosing(templateZip);
			CPResourceManager.setSaveContext(CPResourceManager.SaveContext.NORMAL);
		}
		
		/**
		 * Set property indicating full path to template file
		 */
		setIppProperty("templatePath", file.getPath());
		
		IObjectEvent evt = null;
		if (editTemplate)
		{
			evt = new IObjectEvent(null, proxy == null ? this : proxy,
					IObjectEvent.Type.EDIT_TEMPLATE, 0);
		}
		else
		{
			evt = new IObjectEvent(null, proxy == null ? this : proxy,
					IObjectEvent.Type.TEMPLATE, 0);
		}
		fireIObjectEvent(evt);

		setIppProperty("templatePath", null);
	}
	
	/**
	 * <p>
	 * Loads this IObject from the supplied template file.
	 * </p>
	 * 
	 * @param file
	 *            The template to load.
	 * @return The newly instantiated IObject.
	 */
	@Override
	public IObject loadFromTemplate(File file) throws NotSupportedFeatureException
	{
		// The P_TYPE property of the stored screen picks the type: a P12 panel gives a SWAP5
		// screen and anything else gives SWAP. Any IOException returns null after the finally
		// block closes the zip. Only a successful load marks the active project dirty.
		SwapScreen template = null;

		ZipFile zip = null;
		try
		{
			ConfigNode node = new ConfigNode();
			zip = new ZipFile(file);
			ZipEntry configEntry = zip.getEntry(file.getName());
			Util.copyConfigNode(ConfigNode.fromXML(zip.getInputStream(configEntry)), node);
			int psize = ((Integer) node.getProperty(IScreen.Keys.P_TYPE.toString()))
					.intValue();
			IPanel.Types ptype = IPanel.Types.getPanelType(psize);

			try
			{
				if (ptype == IPanel.Types.P12)
				{
					template = new SwapScreen(CSType.SWAP5);
				}
				else
				{
					template = new SwapScreen(CSType.SWAP);
				}
			}
			catch (IPPObjectOperationException ex)
			{
				return null;
			}
			
			// configuration is replaced and localization loaded before typeChild is re-read from
			// the new tree.
			template.configuration = node;
			
			ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
			Util.loadLocalizationProps(template, zip.getInputStream(propsEntry));
			
			template.typeChild = template.configuration.getChildAt(0);
			
			for (int i = 0; i < template.typeChild.getChildrenCount(); i++)
			{
				ConfigNode pageNode = template.typeChild.getChildAt(i);
				
				String name = (String) pageNode.getProperty(IScreen.Keys.TITLE.getKey());
	
				// Both branches name the page afterwards through setName, with history recording
				// on, unlike load which passes the name to the constructor.
				if (template.pages[i] == null)
				{
					template.pages[i] = new Page(
							null,
							(String) pageNode.getProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey()),
							template, pageNode);
					template.pageCount++;
				}
				else
				{
					template.pages[i].setContainerNode(pageNode);
				}
	
				template.pages[i].setName(name);
				
				if (name != null)
				{
					pageNode.setProperty(IScreen.Keys.TITLE.getKey(), null);
				}
	
				int elementsCount = pageNode.getChildrenCount();
				for (int j = 0; j < elementsCount; j++)
				{
					ConfigNode elementNode = pageNode.getChildAt(j);
		
					if (!elementNode.getName().startsWith("CF"))
					{
						throw new RuntimeException("Bad node type: "
								+ elementNode.getName());
					}
		
					String type = (String)elementNode.getProperty(IScreen.Keys.CF_TYPE.getKey());
					int y = ((Integer)elementNode.getProperty(IScreen.Keys.CELL_Y.getKey())).intValue();
					int x = ((Integer)elementNode.getProperty(IScreen.Keys.CELL_X.getKey())).intValue();
					int id = ((Integer)elementNode.getProperty(IScreen.Keys.CF_ID.getKey())).intValue();
		
					int nodeId = Integer.parseInt(elementNode.getName().substring("CF".length()));
		
					Class cfClass = IObjectManager.getInstance().getIObjectClass(type, false);
					IOperation cf = null;
					try
					{
						cf = (IOperation) cfClass.newInstance();
					}
					catch (InstantiationException ie)
					{
					}
					catch (IllegalAccessException iae)
					{
					}
					
					// Child loaders take a File, so each child's config and _props entries are
					// copied into a temporary zip next to the template. For template /t/s.tpl with
					// type X and id 7, the file is /t/s.tpl_X_7, holding entries s.tpl_X_7 and
					// s.tpl_X_7_props, the names saveAsTemplate writes.
					ZipEntry childConfigEntry = zip.getEntry(file.getName() + "_" + type + "_" + id);
					
					File childFile = new File(file.getPath() + "_" + type + "_" + id);
					// The type string from the file is part of the temporary path; its canonical
					// form must stay within the template's directory, or an IOException ends the
					// load.
					if (!isInsideDirectory(file.getAbsoluteFile().getParentFile(), childFile))
					{
						throw new IOException("Invalid template entry type: " + type);
					}

					ZipOutputStream out = new ZipOutputStream(new FileOutputStream(childFile));
					try
					{
					out.putNextEntry(childConfigEntry);
					InputStream in = zip.getInputStream(childConfigEntry);
					copy(in, out);
					out.closeEntry();
					out.flush();
					
					
					ZipEntry childPropsEntry = zip.getEntry(childFile.getName()
							+ "_props");
					out.putNextEntry(childPropsEntry);
					in = zip.getInputStream(childPropsEntry);
					copy(in, out);
					
					out.closeEntry();
					out.flush();
					}
					finally
					{
						out.close();
					}
					
					cf = (IOperation)cf.loadFromTemplate(childFile);
					// The loaded child is switched out of template mode before it is placed.
					cf.setTemplate(false);
					// If the temporary file cannot be deleted now, it is scheduled for deletion
					// when the JVM exits.
					if (!childFile.delete())
					{
						childFile.deleteOnExit();
					}
					
					try
					{
						// The same minus-one shift as in the clipboard loader; a placement failure
						// is ignored and the child is left without this screen as parent.
						x--;
						y--;
						template.pages[i].getGrid().set(cf, x, y, true, nodeId);
						cf.setParent(template);
					}
					catch (IPPObjectOperationException e)
					{
					}
				}
			}
	
			template.template = true;
			template.selectSubPage(null, 0);
		}
		catch (IOException e)
		{
			Util.log(IStatus.ERROR, "IO error in create template", e);
			return null;
		}
		finally
		{
			try
			{
				if (zip != null)
				{
					zip.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	
		Project.getActiveProject().setDirty(true);
		return template;
	}

	protected void storePicture(String path, ZipOutputStream out, IObject obj) throws IOException
	{
		// The picture is resolved against obj's image directory under this screen's root panel,
		// but the entry uses only the last name component, so "sub/pic.png" is stored as
		// "pic.png". The input stream is closed even if copying fails.
		CPResourceManager resMan = CPResourceManager.getInstance(Util.getRoot(proxy != null
				? proxy : this));

		File imageFile = new File(resMan.getResourceDirectory
				(CPResourceManager.ResourceType.IMAGE, obj), path);
				
		ZipEntry imageEntry = new ZipEntry(imageFile.getName());
		out.putNextEntry(imageEntry);
		FileInputStream fis = new FileInputStream(imageFile);
		try
		{
			copy(fis, out);
			out.closeEntry();
			out.flush();
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * <p>
	 * Extract picture image from zip file into the image directory under
	 * TemplateFilesHolder.TEMPLATE_FILE_DIR and register it as an image
	 * resource of the given IObject.
	 * </p>
	 * 
	 * @param imagePath
	 *            - String with image file full path in this zip file
	 * @param zip
	 *            - ZipFile with IObject's resources
	 * @param tmpObj
	 *            - IObject this image belongs to
	 * @param pageId
	 *            - page the image property belongs to
	 * @throws IOException
	 */
	protected void extractPicture(String imagePath, ZipFile zip, IObject tmpObj, int pageId)
			throws IOException
	{
		// The resource is registered for tmpObj even when the zip has no such entry, since
		// registration sits outside the extraction block.
		ZipEntry image = zip.getEntry(imagePath);

		if (image != null)
		{
			File imageFile = new File(TemplateFilesHolder.TEMPLATE_FILE_DIR.getPath(),
					CPResourceManager.ResourceType.IMAGE.dir + '/' + imagePath);
			File imageDir = new File(TemplateFilesHolder.TEMPLATE_FILE_DIR.getPath(),
					CPResourceManager.ResourceType.IMAGE.dir);
			// An entry name that would resolve outside the template image directory stops
			// extraction with an IOException before any file is written.
			if (!isInsideDirectory(imageDir, imageFile))
			{
				throw new IOException("Invalid image entry: " + imagePath);
			}
			
			if (!imageFile.getParentFile().isDirectory())
			{
				imageFile.getParentFile().mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(imageFile);
			InputStream is = null;
			try
			{
				is = zip.getInputStream(image);
				copy(is, fos);
		
				fos.flush();
			}
			finally
			{
				fos.close();
				is.close();
			}
		}

		CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE,
				tmpObj.getIppInstanceId(), getImageProperty(pageId), imagePath, null);
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		// Canonical paths resolve ".." and links before comparing. Appending the separator stops a
		// sibling with the same prefix from passing: for dir /t/img, the file /t/img2/a.png does
		// not start with "/t/img/". The directory itself also returns false.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	
	/**
	 * <p>
	 * Renames an existing page or appends a new page.
	 * </p>
	 *@param name
	 *          page name, or null for the default title
	 * @param index
	 *          page index
	 */
	private Status internalSetSubPage(String name, int index)
	{
		// Any index from pageCount up to the maximum means append: with three pages, index 5 still
		// creates the page at index 3 as node PAGE4. An index beyond the maximum throws. A full
		// screen gets an error status instead.
		if (index < 0 || index >= this.type.getMaxSubPageCount())
		{
			throw new IndexOutOfBoundsException("Invalid page index: " + index);
		}

		if (index < this.pageCount)
		{
			// Renaming an existing page is kept out of history here, since SetSubPageOperation
			// records the change itself.
			DoManager.getInstance().stopAddToHistoryState();
			try
			{
				this.pages[index].setName(name);
			}
			finally
			{
				DoManager.getInstance().startAddToHistoryState();
			}

			//reposition event - if the position is the same this is setName
			if (hasAttachedObjectListeners())
			{
				IObjectEvent evt = new IObjectEvent(getParent(), this,
						IObjectEvent.Type.SUB_PAGE_REPOSITION, index, index);
				fireIObjectChangeEvent(evt);
			}

			return Util.makeStatus(IStatus.OK, "Changing information for a page", null);
		}

		if (this.pageCount == this.type.getMaxSubPageCount())
		{
			return Util.makeStatus(IStatus.ERROR, "Maximum number of pages reached", null);
		}

		index = this.pageCount; 
		ConfigNode container = new ConfigNode();
		container.setName("PAGE" + (index + 1));
		typeChild.addChild(container);
		// A null name falls back to the default title for the new position.
		this.pages[index] = new Page(name != null ? name : (SWAP_PAGE_TITLE + (index + 1)), this, container);
		this.pageCount++;

		if (hasAttachedObjectListeners())
		{
			IObjectEvent evt = new IObjectEvent(getParent(), this,
					IObjectEvent.Type.SUB_PAGE_ADD, index);
			fireIObjectChangeEvent(evt);
		}

		return Util.OK_STATUS;
	}

	protected void updatePageTitle(Page p, String name)
	{
		// Writes the name through the resource manager under the page's title property id, keyed
		// on the proxy when set; a null page or missing descriptor does nothing.
		if (p != null)
		{
			PropertyDescriptor pd = p.getTitlePD();
			if (pd != null)
			{
				CPResourceManager.getInstance(null).set(
						proxy == null ? this : proxy, pd.getId(), name);
			}
		}
	}
	
	/**
	 * Removes a page but first tries to rescue its elements onto a neighbouring page. It records
	 * every original position so undo can rebuild the page exactly. Elements that fit nowhere are
	 * reported as removed and have their group addresses released.
	 */
	private class RemoveSubPageOperation extends AbstractOperation
			implements IDoManagerOperation
	{
		private int					index;
		private SwapScreen screen;
		private List<IObject>				res;
		private Hashtable<IObject, Point>	allElementsList;
		private List<IObject>				savedElements	= new ArrayList<IObject>();
		private CSGrid					saveGrid;
		private Page						page;
		private String						removedName;
		private Exception					exception		= null;

		public RemoveSubPageOperation(String label, int index,
				SwapScreen targetScreen)
		{
			super(label);
			addContext(DoManager.getDefaultContext());
			this.index = index;
			this.screen = targetScreen;
		}

		public List<IObject> getResult()
		{
			return this.res;
		}

		/**
		 * Worked case with four pages removing index 1: elements move to page 2, titles shift
		 * down, nodes PAGE3 and PAGE4 are renamed PAGE2 and PAGE3, pages 2 and 3 shift to 1 and 2,
		 * slot 3 is cleared and the old PAGE2 node is removed.
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			try
			{
				if (SwapScreen.this.pageCount == SwapScreen.this.type
						.getMinSubPageCount())
				{
					throw new IPPObjectOperationException(
							SwapScreen.this.type.toString()
									+ " can not have less than "
									+ SwapScreen.this.type.getMinSubPageCount()
									+ " sub pages", null);
				}

				if (this.index < 0 || this.index >= SwapScreen.this.pageCount)
				{
					throw new IndexOutOfBoundsException("Invalid page index: "
							+ this.index);
				}

				CSGrid grid = SwapScreen.this.pages[this.index].getGrid();
				page = SwapScreen.this.pages[this.index];

				// Gather all elements and positions...
				// This is needed for possible undo.
				gatherElementsInformation(grid);

				List<IObject> pageElements = grid.getElements();
				res = new ArrayList<IObject>(pageElements);

				if (pageElements.size() > 0)
				{
					// The last page sends its elements to the previous page, any other page to the
					// next one; removing index 3 of four pages uses page 2.
					int newPageIndex = this.index == SwapScreen.this.pageCount - 1
							? this.index - 1 : this.index + 1;
					CSGrid newGrid = SwapScreen.this.pages[newPageIndex]
							.getGrid();
					saveGrid = newGrid;

					for (int i = 0; i < pageElements.size(); i++)
					{
						IObject element = pageElements.get(i);

						// The element leaves the old grid before a cell is sought; if none is free
						// it stays on no grid and remains in res.
						grid.remove(element);

						Point p = newGrid
								.findFreePosition((IGridElement) element);
						if (p != null)
						{
							newGrid.set(element, p.x, p.y, false);
							this.savedElements.add(element);
							res.remove(element); // This element was successfully
													// moved. It's not a removed
													// element.
						}
					}
				}

				// Release KNX objects addresses for all removed operations.
				for (IObject child : res)
				{
					Util.releaseGroupAddrresses(child);
				}

				// The selection moves back one when the removed page is at or before it, so
				// removing the selected page 0 leaves -1.
				if (this.index <= SwapScreen.this.currentSubPage)
				{
					SwapScreen.this.currentSubPage--;
				}

				this.removedName = SwapScreen.this.pages[this.index].getName();
				
				// Titles are rewritten position by position before the array shifts, so each
				// position takes the name of the page that moves into it.
				for (int i = this.index + 1; i < SwapScreen.this.pageCount; i++)
				{
					if (SwapScreen.this.pages[i] != null)
					{
						updatePageTitle(SwapScreen.this.pages[i - 1], SwapScreen.this.pages[i]
								.getName());
					}
				}

				for (int i = this.index + 1; i < SwapScreen.this.pageCount; i++)
				{
					SwapScreen.this.typeChild.getChildAt(i).setName(SWAP_PAGE_NODE_NAME + i);

					SwapScreen.this.pages[i - 1] = SwapScreen.this.pages[i];
				}

				SwapScreen.this.pageCount--;
				// Clearing the old last slot keeps every slot from pageCount onwards null.
				SwapScreen.this.pages[SwapScreen.this.pageCount] = null;
				SwapScreen.this.typeChild.remove(this.index);

				if (SwapScreen.this.hasAttachedObjectListeners())
				{
					IObjectEvent evt = new IObjectEvent(SwapScreen.this.getParent(), screen,
							IObjectEvent.Type.SUB_PAGE_REMOVE, this.index);
					
					SwapScreen.this.fireIObjectChangeEvent(evt);
				}
			}
			catch (Exception e)
			{
				exception = e;
				Util.log(IStatus.ERROR, "Remove sub page failed", e);
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			try
			{
				if (SwapScreen.this.pageCount == SwapScreen.this.type
						.getMinSubPageCount())
				{
					throw new IPPObjectOperationException(
							SwapScreen.this.type.toString()
									+ " can not have less than "
									+ SwapScreen.this.type.getMinSubPageCount()
									+ " sub pages", null);
				}

				if (this.index < 0 || this.index >= SwapScreen.this.pageCount)
				{
					throw new IndexOutOfBoundsException("Invalid page index: "
							+ this.index);
				}

				// Release KNX objects addresses for all removed operations.
				for (IObject child : res)
				{
					Util.releaseGroupAddrresses(child);
				}

				CSGrid grid = SwapScreen.this.pages[this.index].getGrid();
				List<IObject> pageElements = grid.getElements();

				if (pageElements.size() > 0)
				{
					int newPageIndex = this.index == SwapScreen.this.pageCount - 1
							? this.index - 1 : this.index + 1;
					CSGrid newGrid = SwapScreen.this.pages[newPageIndex]
							.getGrid();

					for (int i = 0; i < pageElements.size(); i++)
					{
						IObject element = pageElements.get(i);

						grid.remove(element);

						Point p = newGrid
								.findFreePosition((IGridElement) element);
						if (p != null)
						{
							newGrid.set(element, p.x, p.y, false);

							pageElements.remove(i);
							i--;
						}
					}
				}

				if (this.index <= SwapScreen.this.currentSubPage
						&& SwapScreen.this.currentSubPage != 0)
				{
					SwapScreen.this.currentSubPage--;
					SwapScreen.this.grid = SwapScreen.this.pages[SwapScreen.this.currentSubPage]
							.getGrid();
				}

				for (int i = this.index + 1; i < SwapScreen.this.pageCount; i++)
				{
					if (SwapScreen.this.pages[i] != null)
					{
						updatePageTitle(SwapScreen.this.pages[i - 1], SwapScreen.this.pages[i]
								.getName());
					}
				}

				for (int i = this.index + 1; i < SwapScreen.this.pageCount; i++)
				{
					SwapScreen.this.typeChild.getChildAt(i).setName(SWAP_PAGE_NODE_NAME + i);

					SwapScreen.this.pages[i - 1] = SwapScreen.this.pages[i];
				}

				SwapScreen.this.pageCount--;
				SwapScreen.this.pages[SwapScreen.this.pageCount] = null;
				SwapScreen.this.typeChild.remove(this.index);

				if (SwapScreen.this.hasAttachedObjectListeners())
				{
					IObjectEvent evt = new IObjectEvent(SwapScreen.this.getParent(), SwapScreen.this,
							IObjectEvent.Type.SUB_PAGE_REMOVE, this.index);
					
					SwapScreen.this.fireIObjectChangeEvent(evt);
				}
			}
			catch (Exception e)
			{
				exception = e;
				Util.log(IStatus.ERROR, "Redo remove sub page failed", e);
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// Re-inserts the saved Page object at its old index. With three pages restoring index
			// 1, pages 2 and 1 shift up to 3 and 2 and their nodes become PAGE4 and PAGE3. A new
			// PAGE2 node is then inserted. Rescued elements are taken off the neighbour grid and
			// every recorded element returns to its original cell. An index past the end appends
			// instead.
			try
			{
				if (this.index < 0
						|| this.index >= SwapScreen.this.type
								.getMaxSubPageCount())
				{
					throw new IndexOutOfBoundsException("Invalid page index: "
							+ this.index);
				}

				if (SwapScreen.this.pageCount == SwapScreen.this.type
						.getMaxSubPageCount())
				{
					return Util.makeStatus(IStatus.ERROR,
							"Maximum number of pages reached", null);
				}
				
				// Assign GAs to all undeleted operations.
				for (IObject child : res)
				{
					// Group addresses released by execute or redo are assigned again to the
					// elements that had been removed.
					Util.assignGroupAddrresses(child);
				}

				if (this.index < SwapScreen.this.pageCount)
				{
					for (int i = SwapScreen.this.pageCount - 1; i >= this.index; i--)
					{
						String name = SwapScreen.this.pages[i].getName();
	
						SwapScreen.this.pages[i + 1] = SwapScreen.this.pages[i];
						SwapScreen.this.pages[i] = null;
						
						updatePageTitle(SwapScreen.this.pages[i + 1], name);
						SwapScreen.this.typeChild.getChildAt(i).setName(SWAP_PAGE_NODE_NAME + (i + 2));
					}
				}
				else
				{
					this.index = SwapScreen.this.pageCount; 
				}
				
				ConfigNode container = new ConfigNode();
				container.setName("PAGE" + (this.index + 1));
				SwapScreen.this.typeChild.insertChildAt(container, this.index);
				SwapScreen.this.pages[this.index] = this.page;
				this.page.setContainerNode(container);
				updatePageTitle(SwapScreen.this.pages[this.index], this.removedName);
				SwapScreen.this.pageCount++;

				for (IObject element : savedElements)
				{
					saveGrid.remove(element);
				}
				CSGrid grid = SwapScreen.this.pages[this.index].getGrid();

				for (IObject element : this.allElementsList.keySet())
				{
					Point point = allElementsList.get(element);

					grid.set(element, point.x, point.y, false);
				}

				if (SwapScreen.this.hasAttachedObjectListeners())
				{
					IObjectEvent evt = new IObjectEvent(SwapScreen.this.getParent(), screen,
							IObjectEvent.Type.SUB_PAGE_ADD, this.index);
					SwapScreen.this.fireIObjectChangeEvent(evt);
				}				
			}
			catch (Exception e)
			{
				exception = e;
				Util.log(IStatus.ERROR, "Undo remove sub page failed", e);
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}

		private void gatherElementsInformation(CSGrid grid)
		{
			// Snapshot of element to cell; undo replays it onto the restored page's grid.
			this.allElementsList = new Hashtable<IObject, Point>();
			List<IObject> elements = grid.getElements();
			for (IObject element : elements)
			{
				allElementsList.put(element, grid.getCoordinates(element));
			}
		}

		public IObject getChangedIObject()
		{
			return this.screen;
		}
		
		public List<IObject> getRemovedIObjects()
		{
			return this.res;
		}

		@Override
		public String toString()
		{
			// Format: [node name][path][Remove subpage][INDEX=n], followed by [exception] when a
			// step failed.
			StringBuffer sb = new StringBuffer();
			sb.append('[').append(this.screen.getNode().getName()).append("][")
					.append(ObjectUtil.getPath(this.screen, '/')).append("][")
					.append("Remove subpage").append("][")
					.append("INDEX=" + this.index).append(']');

			if (this.exception != null)
			{
				sb.append("[" + this.exception + "]");
			}

			return sb.toString();
		}
	}

	/**
	 * Records one add or rename. Which one is decided at construction: an index of an existing
	 * page makes it a rename, anything else an append.
	 */
	private class SetSubPageOperation extends AbstractOperation
			implements IDoManagerOperation
	{
		private String				name;
		private String				oldName;
		private int					index;
		private Status				res;
		private SwapScreen	screen;
		private Page					page;
		private boolean				changeData;
		private Exception			exception	= null;

		public SetSubPageOperation(String label, String name,
				int index, SwapScreen targetScreen)
		{
			super(label);
			addContext(DoManager.getDefaultContext());
			this.name = name;
			this.index = index;
			this.screen = targetScreen;

			// oldName is read here, before execute changes it, so undo can restore it.
			if (index >= 0 && index < SwapScreen.this.pageCount)
			{
				this.oldName = SwapScreen.this.pages[index].getName();
				this.changeData = true;
			}
		}

		public Status getResult()
		{
			// A cancel status is reported as OK
			if (res.matches(IStatus.CANCEL))
			{
				res = Util.OK_STATUS;
			}
			return this.res;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			try
			{
				res = internalSetSubPage(this.name, this.index);
				// The name is read back from the page so redo reapplies the name actually stored,
				// such as the default title when null was passed.
				this.name = SwapScreen.this.pages[this.index].getName();

				return this.res;
			}
			catch (Exception e)
			{
				exception = e;
				Util.log(IStatus.ERROR, "Set sub page failed", e);
				return Status.CANCEL_STATUS;
			}
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			try
			{
				if (this.index < 0
						|| this.index >= SwapScreen.this.type
								.getMaxSubPageCount())
				{
					throw new IndexOutOfBoundsException("Invalid page index: "
							+ this.index);
				}

				// Redo of a rename sets the new name and returns early; redo of an append re-adds
				// the Page kept by undo at the current end with a fresh node.
				if (this.changeData)
				{
					SwapScreen.this.pages[index].setName(name);

					//reposition event - if the position is the same this is setName
					if (SwapScreen.this.hasAttachedObjectListeners())
					{
						IObjectEvent evt = new IObjectEvent(SwapScreen.this.getParent(), SwapScreen.this,
								IObjectEvent.Type.SUB_PAGE_REPOSITION, this.index, this.index);
						SwapScreen.this.fireIObjectChangeEvent(evt);
					}

					return Util.makeStatus(IStatus.OK, "Changing information for a page", null);
				}
				else
				{
					if (SwapScreen.this.pageCount == SwapScreen.this.type.getMaxSubPageCount())
					{
						return Util.makeStatus(IStatus.ERROR, "Maximum number of pages reached", null);
					}

					this.index = SwapScreen.this.pageCount;

					ConfigNode container = new ConfigNode();
					container.setName("PAGE" + (this.index + 1));
					typeChild.addChild(container);
					SwapScreen.this.pages[this.index] = this.page;
					SwapScreen.this.pageCount++;
				}

				if (SwapScreen.this.hasAttachedObjectListeners())
				{
					IObjectEvent evt = new IObjectEvent(SwapScreen.this
							.getParent(), screen,
							IObjectEvent.Type.SUB_PAGE_ADD, this.index);
					SwapScreen.this.fireIObjectChangeEvent(evt);
				}
			}
			catch (Exception e)
			{
				exception = e;
				Util.log(IStatus.ERROR, "Redo set sub page failed", e);
				return Status.CANCEL_STATUS;
			}

			return Util.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			try
			{
				// Undo of an append removes the page again. Its elements go to the neighbour page
				// where a free cell exists; this is not recorded, so a later redo brings back the
				// page without them.
				if (this.changeData)
				{
					SwapScreen.this.pages[this.index].setName(this.oldName);

					//reposition event - if the position is the same this is setName
					if (SwapScreen.this.hasAttachedObjectListeners())
					{
						IObjectEvent evt = new IObjectEvent(SwapScreen.this
						.getParent(), SwapScreen.this,
							IObjectEvent.Type.SUB_PAGE_REPOSITION, this.index, this.index);
						SwapScreen.this.fireIObjectChangeEvent(evt);
					}

					return Status.OK_STATUS;
				}
				else
				{
					if (SwapScreen.this.pageCount == SwapScreen.this.type
							.getMinSubPageCount())
					{
						throw new IPPObjectOperationException(
								SwapScreen.this.type.toString()
										+ " can not have less than "
										+ SwapScreen.this.type
												.getMinSubPageCount()
										+ " sub pages", null);
					}

					if (this.index < 0 || this.index >= SwapScreen.this.pageCount)
					{
						throw new IndexOutOfBoundsException(
								"Invalid page index: " + this.index);
					}

					CSGrid grid = SwapScreen.this.pages[this.index].getGrid();
					this.page = SwapScreen.this.pages[this.index];

					List<IObject> pageElements = grid.getElements();

					if (pageElements.size() > 0)
					{
						int newPageIndex = this.index == SwapScreen.this.pageCount - 1
								? this.index - 1 : this.index + 1;
						CSGrid newGrid = SwapScreen.this.pages[newPageIndex]
								.getGrid();

						for (int i = 0; i < pageElements.size(); i++)
						{
							IObject element = pageElements.get(i);

							grid.remove(element);

							Point p = newGrid
									.findFreePosition((IGridElement) element);
							if (p != null)
							{
								newGrid.set(element, p.x, p.y, false);

								pageElements.remove(i);
								i--;
							}
						}
					}

					if (this.index <= SwapScreen.this.currentSubPage)
					{
						SwapScreen.this.currentSubPage--;
					}

					SwapScreen.this.pages[this.index] = null;

					for (int i = this.index + 1; i < SwapScreen.this.pageCount; i++)
					{
						SwapScreen.this.typeChild.getChildAt(i).setName(SWAP_PAGE_NODE_NAME + i);
						
						SwapScreen.this.pages[i - 1] = SwapScreen.this.pages[i];
					}

					SwapScreen.this.pageCount--;
					SwapScreen.this.pages[SwapScreen.this.pageCount] = null;
					SwapScreen.this.typeChild.remove(this.index);
				}

				if (SwapScreen.this.hasAttachedObjectListeners())
				{
					IObjectEvent evt = new IObjectEvent(SwapScreen.this
							.getParent(), screen,
							IObjectEvent.Type.SUB_PAGE_REMOVE, this.index);
					SwapScreen.this.fireIObjectChangeEvent(evt);
				}
			}
			catch (Exception e)
			{
				exception = e;
				Util.log(IStatus.ERROR, "Undo set sub page failed", e);
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}

		public IObject getChangedIObject()
		{
			return this.screen;
		}
		
		public List<IObject> getRemovedIObjects()
		{
			return null;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append('[').append(this.screen.getNode().getName()).append("][")
					.append(ObjectUtil.getPath(this.screen, '/')).append("][")
					.append("Set subpage").append("][")
					.append("PAGE=" + this.name + ", INDEX=" + this.index)
					.append(']');

			if (this.exception != null)
			{
				sb.append("[" + this.exception + "]");
			}

			return sb.toString();
		}
	}

	private class SetImagePathOperation extends AbstractOperation
			implements IDoManagerOperation
	{
		private String							path;
		private String							oldPath;
		private Status							res;
		private SwapScreen	screen;
		private IPanel resourcePanel;
		private List<ResourceEntry> usedResources = null;

		public SetImagePathOperation(String label, String path,
				SwapScreen targetScreen, IPanel panel)
		{
			super(label);
			addContext(DoManager.getDefaultContext());
			// A null path is stored as the empty string.
			this.path = path == null ? "" : path;
			this.screen = targetScreen;
			this.resourcePanel = panel;
			usedResources = CPResourceManager.getUsedResources(targetScreen.proxy == null ? targetScreen : targetScreen.proxy);
		}

		public Status getResult()
		{
			return this.res;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// Setting the same path again still fires the image event and reports OK, but returns
			// CANCEL_STATUS from execute.
			if (this.path != null &&
				imagePath != null && path.equals(imagePath))
			{
				this.res = Util.OK_STATUS;
				
				IObjectEvent evt = new IObjectEvent(parent,
						proxy == null ? this.screen : proxy,
						IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
				IObjectEventDispatcher.fireEvent(evt, iObjectListeners);

				return Status.CANCEL_STATUS;
			}
			
			// The old path is kept for undo, which restores it together with the resource list
			// captured in the constructor rather than unregistering.
			this.oldPath = imagePath;
			imagePath = this.path;

			typeChild.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), this.path);
			
			if (this.path == null)
			{
				updateCpResourceUsage(-1, oldPath, false, null); 
			}
			else
			{
				updateCpResourceUsage(-1, this.path, true, this.resourcePanel); 
			}

			IObjectEvent evt = new IObjectEvent(parent,
					proxy == null ? this.screen : proxy,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);

			this.res = Util.OK_STATUS;

			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			imagePath = this.path;
			typeChild.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), this.path);
			
			if (this.path == null)
			{
				updateCpResourceUsage(-1, oldPath, false, null); 
			}
			else
			{
				updateCpResourceUsage(-1, this.path, true, this.resourcePanel); 
			}

			IObjectEvent evt = new IObjectEvent(parent,
					proxy == null ? this.screen : proxy,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);

			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			imagePath = this.oldPath;
			typeChild.setProperty(IScreen.Keys.ROOM_VIEW_PATH.getKey(), this.oldPath);
			
			CPResourceManager.setUsedResources(this.screen.proxy == null ? this.screen : this.screen.proxy, 
					this.usedResources);

			IObjectEvent evt = new IObjectEvent(parent,
					proxy == null ? this.screen : proxy,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
			
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject()
		{
			return this.screen;
		}
		
		public List<IObject> getRemovedIObjects()
		{
			return null;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append('[').append(this.screen.getNode().getName()).append("][")
					.append(ObjectUtil.getPath(this.screen, '/')).append("][")
					.append("Set image path").append("][")
					.append("PATH=" + this.path).append(']');

			return sb.toString();
		} 
	}
	
	private class MovePageOperation extends AbstractOperation
									implements IDoManagerOperation
	{
		private int currentIndex;
		private int newIndex;
		private SwapScreen screen;

		public MovePageOperation(int currentIndex, int newIndex, SwapScreen targetScreen)
		{
			// The label key depends on direction: moving to a lower index uses the "down" text, to
			// a higher index the "up" text.
			super(Messages.getString(currentIndex > newIndex ? 
					"SwapScreen.MovePageOperation.down.name" : "SwapScreen.MovePageOperation.up.name"));
			addContext(DoManager.getDefaultContext());
			this.currentIndex = currentIndex;
			this.newIndex = newIndex;
			this.screen = targetScreen;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Worked case moving index 0 to 2 of three pages: pages 0 and 2 swap, node PAGE1 goes
			// to position 2 as PAGE3, node PAGE3 goes to position 0 as PAGE1, and the selection
			// follows the page it was on.
			ConfigNode swap1Node = SwapScreen.this.configuration.getChildAt(0).getChildAt(currentIndex);
			ConfigNode swap2Node = SwapScreen.this.configuration.getChildAt(0).getChildAt(newIndex);

			Page tmp = SwapScreen.this.pages[currentIndex];
			SwapScreen.this.pages[currentIndex] = SwapScreen.this.pages[newIndex];
			SwapScreen.this.pages[newIndex] = tmp;

			if (currentIndex == SwapScreen.this.currentSubPage)
			{
				SwapScreen.this.currentSubPage = newIndex; 
			}
			else if (SwapScreen.this.currentSubPage == newIndex)
			{
				SwapScreen.this.currentSubPage = currentIndex;
			}
			
			SwapScreen.this.configuration.getChildAt(0).setChildAt(swap1Node, newIndex);
			swap1Node.setName(getPageNodeName() + (newIndex + 1));

			SwapScreen.this.configuration.getChildAt(0).setChildAt(swap2Node, currentIndex);
			swap2Node.setName(getPageNodeName() + (currentIndex + 1));
			
			
			// Title descriptors are per position, so the two position titles are exchanged below
			// to follow their pages.
			PropertyDescriptor moved1NamePd = getPageNamePd(currentIndex);
			PropertyDescriptor moved2NamePd = getPageNamePd(newIndex);
			
			if (SwapScreen.this.type == CSType.ROOM || SwapScreen.this.type == CSType.ROOM5)
			{
				swapResourceEntries(currentIndex, newIndex);
			}

			// Title writes are kept out of history and metadata events are muted; the finally
			// block turns both back on even if a write fails.
			DoManager.getInstance().stopAddToHistoryState();
		    MetaDataManager.disableEvents();
		    try
		    {
		    	IObject obj = proxy == null ? SwapScreen.this : SwapScreen.this.proxy;
		    	String moved1Name = (String)moved1NamePd.getCurrentValue(obj);
		    	String moved2Name = (String)moved2NamePd.getCurrentValue(obj);
		    	
		    	moved1NamePd.setValue(obj, moved2Name);
		    	moved2NamePd.setValue(obj, moved1Name);
		    }
		    finally
		    {
		    	DoManager.getInstance().startAddToHistoryState();
		    	MetaDataManager.enableEvents();
		    }

			if (SwapScreen.this.hasAttachedObjectListeners())
			{
				// The event names the proxy's parent when a proxy exists, otherwise this screen's
				// own parent.
				IObjectEvent evt = new IObjectEvent(proxy == null ? 
						SwapScreen.this.parent : SwapScreen.this.proxy.getParent(), 
						SwapScreen.this, IObjectEvent.Type.SUB_PAGE_REPOSITION,
						currentIndex, newIndex);
				SwapScreen.this.fireIObjectChangeEvent(evt);
			}

			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			execute(monitor, info);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Undo runs execute with the indexes exchanged, then puts them back so a later redo
			// moves the same way as the first run.
			int tmp = currentIndex;
			currentIndex = newIndex;
			newIndex = tmp;
			execute(monitor, info);
			newIndex = currentIndex;
			currentIndex = tmp;

			return Status.OK_STATUS;
		}

		public IObject getChangedIObject()
		{
			return SwapScreen.this;
		}
		
		public List<IObject> getRemovedIObjects()
		{
			return null;
		}
		
		private PropertyDescriptor getPageNamePd(int index)
		{
			// Builds "CP-CS.<typeChild name>.<prefix><index + 1>." plus the TITLE key; index 1
			// gives a key containing ".PAGE2.".
			StringBuilder sb = new StringBuilder();
			
			sb.append("CP-CS").append(".").append(SwapScreen.this.typeChild.getName()).append(".");
			sb.append(getPageNodeName()).append(index + 1).append(".").append(IScreen.Keys.TITLE.getKey());
			
			return (PropertyDescriptor)MetaDataManager.get(sb.toString().intern());
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append('[').append(this.screen.getNode().getName()).append("][")
					.append(ObjectUtil.getPath(this.screen, '/')).append("][")
					.append("Move page").append("][")
					.append("CURRENT_INDEX=" + this.currentIndex + ", NEW_INDEX=" + this.newIndex)
					.append(']');

			return sb.toString();
		}
	}

	@Override
	protected void updateCpResourceUsage(int pageIndex, String resource,
			boolean register, IPanel panel)
	{
		// pageIndex is not used here. A missing panel becomes the root panel unless this is a
		// template. The IMAGE resource is keyed on the proxy's instance id when a proxy is set.
		if (panel == null && !isTemplate())
		{
			panel =  Util.getRoot(proxy == null ? this : proxy);
		}

		if (register)
		{
			CPResourceManager.registerResource(
					CPResourceManager.ResourceType.IMAGE, 
					proxy == null ? getIppInstanceId() : proxy.getIppInstanceId(),
					getImageProperty(-1), resource, panel);
		}
		else
		{
			CPResourceManager.unregisterResource(
					CPResourceManager.ResourceType.IMAGE, 
					proxy == null ? getIppInstanceId() : proxy.getIppInstanceId(),
					getImageProperty(-1), resource, panel);
		}
	}
	
	protected String getImageProperty(int pageIndex)
	{
		// The result does not depend on pageIndex: it is always "CP-CS.", then CSType.SWAP, ".",
		// and the ROOM_VIEW_PATH key.
		StringBuilder prop = new StringBuilder();
		prop.append("CP-CS").append(".").append(CSType.SWAP)
				.append(".").append(IScreen.Keys.ROOM_VIEW_PATH.getKey());

		return prop.toString();
	}
	
	protected void swapResourceEntries(int oldPageId, int newPageId)
	{
		// Finds the used-resource entries whose property matches each page's image property and
		// exchanges the two property strings, then writes the list back. The early loop exit needs
		// both entries found and then an entry that matches neither.
		List<ResourceEntry> usedResources = CPResourceManager.getUsedResources(proxy == null ? this : proxy);
		if (usedResources == null)
		{
			return;
		}

		String p1Property = getImageProperty(newPageId);
		String p2Property = getImageProperty(oldPageId);
		ResourceEntry p1Resource = null;
		ResourceEntry p2Resource = null;

		for (ResourceEntry re : usedResources)
		{
			if (p1Property.equals(re.property))
			{
				p1Resource = re;
			}
			else if (p2Property.equals(re.property))
			{
				p2Resource = re;
			}
			else if (p1Resource != null && p2Resource != null)
			{
				break;
			}
		}
		
		if (p1Resource == null && p2Resource == null)
		{
			return;
		}
		
		if (p1Resource != null)
		{
			p1Resource.property = p2Property;
		}
		
		if (p2Resource != null)
		{
			p2Resource.property = p1Property;
		}
		
		CPResourceManager.setUsedResources(proxy == null ? this : proxy, usedResources);
	}

	@Override
	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint)
	{
		// Adds to the first table from the superclass: a type row, a header row, then for each
		// page a row with its name and picture path. A child row follows with entries like "2/3
		// S:N, " for an operation at 2/3 of subtype S named N; other children get no coordinates.
		List<IPrintData> printableTables = super.getPrintInfo(printChildrenInfo, infoToPrint);
		PrintTableData firstTable = (PrintTableData) printableTables.get(0);
		
		firstTable.addRow(com.zennotec.ipp.core.Messages.getString("printAll.type"), this.type);
		
		// grid 
		firstTable.addRowData(new PrintTableRowData((byte) 1,
                com.zennotec.ipp.core.Messages.getString("printAll.floors")));
		
		// add grid data
		for (int i = 0; i < this.pages.length; i++ )
		{
			Page page = this.pages[i];
			if (page != null)
			{
				firstTable.addRow(page.getName(), page.getPicturePath());

				// Children show
				List<IObject> children = page.getGrid().getElements();
				StringBuffer childrenNames = new StringBuffer();
				if (children != null)
				{
					for (IObject child : children)
					{
						if (child instanceof BasicOperation)
						{
							BasicOperation operation = (BasicOperation)child;
							childrenNames.append(operation.getX() + "/" + operation.getY() + ' '); 
						}
						childrenNames.append(child.getSubType() + ':' + child.getName()).append(", "); 
					}
				}
				
				firstTable.addRow("   " + com.zennotec.ipp.core.Messages.getString("printAll.children"), childrenNames.toString());
			}
		}
		return printableTables;
	}

	@Override
	public boolean canResize(IObject element, PropertyDescriptor.SizeMutator mutator, int newSize)
	{
		// Only pages whose grid holds the element are asked. The first refusal ends the loop, and
		// an element on no page returns true.
		boolean result = true;

		for (int i = 0; i < this.pages.length; i++ )
		{
			Page nextPage = this.pages[i];
			if (nextPage != null)
			{
				if (nextPage.getGrid().getCoordinates(element) != null)
				{
					result = nextPage.getGrid().canResize(element, mutator, newSize);
				}
				
				if (!result)
				{
					break;
				}
			}
		}

		return result;
	}
	
}
