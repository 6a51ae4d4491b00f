package com.zennotec.ipp.editors.core.screen;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The room view of a screen: the room image with a bubble (RoomControlFrameView) for each
 * operation at its place. A bubble pressed and released elsewhere moves there; a press on the
 * free image clears the selection.
 */
public class RoomViewComposite extends Composite implements PaintListener, MouseListener {

	/** The bubbles of the view, in the order they were created. */
	List<RoomControlFrameView> cfs = new ArrayList<RoomControlFrameView>();

	private final IScreen screen;
	private final PageEditor editor;

	/** The bubble pressed, and where, until the release. */
	private RoomControlFrameView pressed;
	private Point pressPoint;
	/** The room image drawn, loaded from picturePath. */
	private Image picture;
	private String picturePath;

	public RoomViewComposite(Composite parent, IScreen screen, PageEditor editor) {
		super(parent, SWT.NONE);
		this.screen = screen;
		this.editor = editor;
		setLayout(null);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		Point size = getRoomSize(screen);
		setSize(size);
		addPaintListener(this);
		addMouseListener(this);
		addDisposeListener(e -> {
			if (picture != null) {
				picture.dispose();
			}
		});
	}

	/**
	 * Size of the room image of the panel the screen belongs to.
	 */
	static Point getRoomSize(IScreen screen) {
		IPanel panel = ObjectUtil.getParentPanel(screen);
		if (panel != null && panel.getPanelType() == IPanel.Types.P9) {
			return new Point(IScreen.CP_ROOM_IMAGE_WIDTH_9, IScreen.CP_ROOM_IMAGE_HEIGHT_9);
		}
		return new Point(IScreen.CP_ROOM_IMAGE_WIDTH_12, IScreen.CP_ROOM_IMAGE_HEIGHT_12);
	}

	/**
	 * The bubbles of the view.
	 */
	public RoomControlFrameView[] getChildren() {
		List<RoomControlFrameView> result = new ArrayList<RoomControlFrameView>();
		for (Control c : super.getChildren()) {
			if (c instanceof RoomControlFrameView) {
				result.add((RoomControlFrameView) c);
			}
		}
		return result.toArray(new RoomControlFrameView[result.size()]);
	}

	/**
	 * The icon the operation shows in its room bubble, null when it has none.
	 */
	public static Image getBubbleImage(IOperation operation) {
		Object icon = operation.getIppProperty(IOperation.IPP_PROP_ROOM_VIEW_ICON1);
		if (icon instanceof Image) {
			return (Image) icon;
		}
		if (icon instanceof String) {
			return ResourceManager.getImage((String) icon, operation);
		}
		return null;
	}

	/**
	 * The place of the operation's bubble in the room, with the largest size the bubble may take
	 * on the screen's panel.
	 */
	public static Rectangle getBoundsWithMaxDeadzone(IScreen screen, IOperation operation) {
		Point location = screen.getCoordinates(operation);
		if (location == null) {
			location = new Point(0, 0);
		}
		IPanel panel = ObjectUtil.getParentPanel(screen);
		boolean small = panel != null && panel.getPanelType() == IPanel.Types.P9;
		Object size = operation.getIppProperty(small ? IOperation.IPP_PROP_ROOM_VIEW9_MAX_SIZE : IOperation.IPP_PROP_ROOM_VIEW12_MAX_SIZE);
		if (!(size instanceof IOperation.BubbleSize)) {
			size = operation.getIppProperty(small ? IOperation.IPP_PROP_ROOM_VIEW9_DEF_SIZE : IOperation.IPP_PROP_ROOM_VIEW12_DEF_SIZE);
		}
		int width = small ? 46 : 70;
		int height = width;
		if (size instanceof IOperation.BubbleSize) {
			width = ((IOperation.BubbleSize) size).getWidth();
			height = ((IOperation.BubbleSize) size).getHeight();
		}
		return new Rectangle(location.x, location.y, width, height);
	}

	/**
	 * Places every bubble at its bounds.
	 */
	public void layout(boolean changed) {
		for (RoomControlFrameView view : getChildren()) {
			Rectangle r = view.getDeadzoneBounds();
			if (r != null) {
				view.setBounds(r);
			}
		}
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		return getRoomSize(screen);
	}

	public void paintControl(PaintEvent e) {
		String path = screen.getImagePath();
		if (path == null || path.length() == 0) {
			return;
		}
		// the room image is a resource of the project, stored in the panel's image folder
		if (picture == null || !path.equals(picturePath)) {
			if (picture != null) {
				picture.dispose();
			}
			File file = new File(CPResourceManager.getInstance(ObjectUtil.getParentPanel(screen))
					.getResourceDirectory(CPResourceManager.ResourceType.IMAGE, screen), path);
			picture = file.isFile() ? new Image(getDisplay(), file.getPath()) : null;
			picturePath = path;
		}
		if (picture != null) {
			e.gc.drawImage(picture, 0, 0);
		}
	}

	private RoomControlFrameView findBubble(MouseEvent e) {
		if (e.widget instanceof RoomControlFrameView) {
			return (RoomControlFrameView) e.widget;
		}
		for (RoomControlFrameView view : getChildren()) {
			if (view.getBounds().contains(e.x, e.y)) {
				return view;
			}
		}
		return null;
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		if (e.button != 1) {
			return;
		}
		pressed = findBubble(e);
		pressPoint = new Point(e.x, e.y);
		if (pressed == null && (e.stateMask & (SWT.CONTROL | SWT.SHIFT)) == 0) {
			editor.setSelection(new Vector<IObject>());
		}
	}

	/**
	 * A bubble released away from where it was pressed moves by the same distance, kept inside
	 * the room.
	 */
	public void mouseUp(MouseEvent e) {
		RoomControlFrameView bubble = pressed;
		Point from = pressPoint;
		pressed = null;
		pressPoint = null;
		if (bubble == null || bubble.isDisposed() || from == null || (from.x == e.x && from.y == e.y)) {
			return;
		}
		IObject operation = (IObject) bubble.getData();
		Rectangle r = bubble.getBounds();
		Point room = getRoomSize(screen);
		int x = Math.max(0, Math.min(room.x - r.width, r.x + e.x - from.x));
		int y = Math.max(0, Math.min(room.y - r.height, r.y + e.y - from.y));
		if (!screen.canSet(operation, x, y)) {
			return;
		}
		DoManager.getInstance().startBackwardBatch();
		try {
			screen.set(operation, x, y, true);
			DoManager.getInstance().stopBackwardBatch();
		} catch (Exception ex) {
			LogUtil.logError(getClass(), "mouseUp() " + operation, ex); //$NON-NLS-1$
			DoManager.getInstance().cancelBackwardBatch();
			return;
		}
		bubble.setImage(bubble.getImage());
		layout(true);
		editor.updateObjects();
	}
}
