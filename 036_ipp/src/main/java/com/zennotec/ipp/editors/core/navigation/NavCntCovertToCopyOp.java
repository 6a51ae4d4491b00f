/*
 * Replaces an object inside a navigation container with a freshly created copy at the same child
 * index, as an undoable operation. execute builds the copy, swaps it in and rebinds the link
 * widget to it, while redo and undo only swap the two stored objects at the saved index. Each step
 * pauses history recording through DoManager and, when nothing failed, sends a repaint request to
 * the container's listeners. Object operation failures are logged and reported as cancel status
 * rather than thrown.
 */
package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.editors.core.ConvertToCopyOperation;
import com.zennotec.ipp.editors.core.LogUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Convert to copy for navigation containers. It does basic
 * convert to copy over a container, then send the event to the parent container
 * that changed (navigation panel)
 */
public class NavCntCovertToCopyOp extends ConvertToCopyOperation {
	private IGenericContainer cnt;
	private IObject obj;
	private NavigationContainerLink lnk;
	private int index;
	private String lnkName;
	private IObject newObj;

	/**
	 * 
	 * Create a new operation for the container
	 * @param cnt target container
	 * @param obj object to be converted
	 * @param lnk widget
	 */
	public NavCntCovertToCopyOp(IGenericContainer cnt, IObject obj, NavigationContainerLink lnk) {
		super(null);
		// A null container falls back to the object's parent, so obj must be non-null and already
		// placed in a container.
		this.cnt = cnt == null?obj.getParent():cnt;
		this.obj = obj;
		// The index is captured before anything changes; the copy is inserted there and undo puts
		// the original back there. An object not among the children gives -1.
		this.index = this.cnt.getChildren().indexOf(obj);
		this.lnk = lnk;
	}


	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		Status res = Status.OK_STATUS;
		// The coordinates stay -1 unless obj is a compact application that is also a grid element;
		// -1 means no grid position to carry over.
		int x = -1;
		int y = -1;
		if (obj instanceof IApplication) {
			if ( obj instanceof IGridElement) {
				if (((IApplication) obj).isCompact()) {
					x = ((IGridElement)obj).getX();
					y = ((IGridElement)obj).getY();
				}
			}
		}
		// History recording and event dispatch are both off while the copy is created, so creating
		// it and toggling cross references notify nobody.
		DoManager.getInstance().stopAddToHistoryState();
		IObjectEventDispatcher.disableEvents();
		try {
			obj.setCrossReference(false);
			newObj = obj.create(null);
			obj.setCrossReference(true);
			// Events are enabled only around removing the original, so listeners see that removal;
			// the finally turns them off again even if remove throws.
			IObjectEventDispatcher.enableEvents();
			try {
				cnt.remove(obj, false);
			} finally {
				IObjectEventDispatcher.disableEvents();
			}
			// The copy is removed while events are off, so the add at the saved index that follows
			// is the change listeners are told about.
			cnt.remove(newObj, false);
			IObjectEventDispatcher.enableEvents();
			try {
				cnt.add(newObj, index);
			} finally {
				IObjectEventDispatcher.disableEvents();
			}
			// Both coordinates must differ from -1; the container's parent must then be a panel,
			// whose welcome screen gets the copy at the old grid position.
			if (x != -1 && y != -1) {
				((IGridElement) newObj).setX(x);
				((IGridElement) newObj).setY(y);
				((IPanel)cnt.getParent()).getWelcomeScreen().set(newObj, x, y, false);
			}
			// The link widget is bound to the copy so later actions on it act on the new object.
			lnk.setData(newObj);
		} catch (IPPObjectOperationException e1) {
			res = Status.CANCEL_STATUS;
			LogUtil.logError(getClass(), "convertToCopy() " + obj, e1);
		} finally {
			// Recording and events are restored here whether the conversion succeeded, failed or
			// threw.
			DoManager.getInstance().startAddToHistoryState();
			IObjectEventDispatcher.enableEvents();
		}
		if (res != Status.CANCEL_STATUS) {
			IObjectEvent evt = new IObjectEvent(null, cnt, IObjectEvent.Type.CF_REPAINT_REQUEST, -1);
			IObjectEventDispatcher.fireEvent(evt, cnt.getListeners());
		}
		return res;
	}

	/**
	 * Re-swaps using the copy made by execute, without creating another, so execute must have run
	 * first; events are not suppressed here.
	 */
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		Status res = Status.OK_STATUS;
		DoManager.getInstance().stopAddToHistoryState();
		try {
			cnt.remove(obj, false);
			cnt.add(newObj, index);
		} catch (IPPObjectOperationException e1) {
			res = Status.CANCEL_STATUS;
			LogUtil.logError(getClass(), "convertToCopy() " + obj, e1);
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
		if (res != Status.CANCEL_STATUS) {
			IObjectEvent evt = new IObjectEvent(null, cnt, IObjectEvent.Type.CF_REPAINT_REQUEST, -1);
			IObjectEventDispatcher.fireEvent(evt, cnt.getListeners());
		}
		return res;
	}

	/**
	 * Takes the copy out and puts the original back at the index saved by the constructor.
	 */
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		Status res = Status.OK_STATUS;
		DoManager.getInstance().stopAddToHistoryState();
		try {
			cnt.remove(newObj, false);
			cnt.add(obj, index);
		} catch (IPPObjectOperationException e1) {
			res = Status.CANCEL_STATUS;
			LogUtil.logError(getClass(), "convertToCopy() " + obj, e1);
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
		if (res != Status.CANCEL_STATUS) {
			IObjectEvent evt = new IObjectEvent(null, cnt, IObjectEvent.Type.CF_REPAINT_REQUEST, -1);
			IObjectEventDispatcher.fireEvent(evt, cnt.getListeners());
		}
		return res;
	}

	/**
	 * Reports the container, not the converted object, as the changed element.
	 */
	public IObject getChangedIObject() {
		return cnt;
	}
}
