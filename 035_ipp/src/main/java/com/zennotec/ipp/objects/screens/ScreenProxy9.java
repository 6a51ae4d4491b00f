package com.zennotec.ipp.objects.screens;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Util;

public class ScreenProxy9 extends ScreenProxy {

	/**
	 * Construct a new proxy, with a new standard control screen.
	 * @throws IPPObjectOperationException if there is an issue creating the underlying object
	 */
	public ScreenProxy9() throws IPPObjectOperationException {
		this(CSType.STANDARD, null);
	}

	/**
	 * Construct a new proxy, with a new screen of the given type.
	 * @param csType the type of control screen
	 * @param parent the parent
	 * @throws IPPObjectOperationException if there is an issue creating the underlying object
	 */
	public ScreenProxy9(CSType csType, IObject parent) throws IPPObjectOperationException {
		super(csType, parent);
	}
	
	/**
	 * Proxy constructor wrapping the given real object, or creating a new one if none is given.
	 * @param parent the parent
	 * @param screenType the screen type
	 * @param csType the control screen type
	 * @param realObject the real underlying object
	 * @param copy whether the proxy is a copy that must be added to the parent
	 * @param uid the unique ID for the loaded object
	 * @throws IPPObjectOperationException if a failure occurs
	 */
	protected ScreenProxy9(IGenericContainer parent, IScreen.Types screenType, CSType csType, IScreen realObject,
			boolean copy, int uid) throws IPPObjectOperationException {
		super(parent, screenType, csType, realObject, copy, uid);
		
		// The runtime class name is tested, so any subclass whose name contains "WelcomeScreen"
		// skips registering this link type.
		if (!getClass().getName().contains("WelcomeScreen")) {
			IObjectManager.getInstance().addLinkType("CP-CS" + IPanel.Types.P9.getPanelSize(), this, false); //$NON-NLS-1$
		}
		
		if (realObject == null) {
			switch (screenType) {
			case CONTROL_SCREEN:
				createControlScreen();
				break;
			default:
			}
			if (parent != null) {
				parent.add(this);
			}
		} else {
			this.realObject = realObject;
			String actualName = realObject.getName();

			// A real object that is neither of the first two kinds must be a FloorPlan, or the
			// cast throws ClassCastException.
			if (this.realObject instanceof StandardControlScreen) {
				((StandardControlScreen) this.realObject).setProxy(this);
			} else if (this.realObject instanceof RoomView) {
				((RoomView) this.realObject).setProxy(this);
			} else {
				((FloorPlan) this.realObject).setProxy(this);
				((FloorPlan) this.realObject).updateImage();
			}

			// History recording is paused so the rename and resource copy below are not recorded
			// as undoable steps; finally restarts it even if the copy throws.
			DoManager.getInstance().stopAddToHistoryState();
			// Reapplies the name read before the proxy was attached.
			this.realObject.setName(actualName);

			try {
				CPResourceManager.copy(realObject, this);
			} finally {
				DoManager.getInstance().startAddToHistoryState();
			}

			// Only copies are added, and only when not already a child, so the parent never lists
			// this proxy twice.
			if (copy && parent != null && !parent.getChildren().contains(this)) {
				parent.add(this);
			}
		}
		
	}

	@Override
	protected void addLinkType() {
		IObjectManager.getInstance().addLinkType("CP-CS" + IPanel.Types.P9.getPanelSize(), this, false); //$NON-NLS-1$
	}
	
	@Override
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
		// Outside the preview save context, a cross-referenced screen is not duplicated; a wrapper
		// registered with the active project is returned instead.
		if (realObject.isCrossReference() && 
				!CPResourceManager.getSaveContext().equals(CPResourceManager.SaveContext.PREVIEW)) {
			ControlScreenWrapper wrapper = new ControlScreenWrapper(this);
			wrapper.setParent(parent);
			Project.getActiveProject().addCrossReference(wrapper);
			return wrapper;
		}

		IObject newRealObject = realObject.create(parent);
		Util.setIObjectListeners(realObject.getListeners(), newRealObject);
		ScreenProxy9 res = new ScreenProxy9(parent, type, subType, (IScreen) newRealObject, true, -1);
		
		// Re-parent the copied children to the new proxy
		for (IObject child : res.getChildren()) {
			child.setParent(res);
		}

		// As in the constructor, the copy steps stay out of history, and finally restores
		// recording on failure.
		DoManager.getInstance().stopAddToHistoryState();

		try {
			CPResourceManager.copy(this, res);
			if (newRealObject instanceof FloorPlan) {
				((FloorPlan) newRealObject).loadLocalizedConfiguration();
			}

			res.setName(this.getName());

			// Wrapper settings are copied only when both old and new parents are panels and each
			// holds a wrapper for its proxy.
			if (this.parent instanceof IPanel && parent instanceof IPanel) {
				IContainer myWrapper = ((IPanel) this.parent).getWrappers().get(this);
				IContainer copyWrapper = ((IPanel) parent).getWrappers().get(res);

				if (myWrapper != null && copyWrapper != null) {
					CPResourceManager.copy(myWrapper, copyWrapper);
				}
			}
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
		return res;
	}

	@Override
	protected ScreenProxy createNewProxy(IScreen newRealObject) throws IPPObjectOperationException {
		return new ScreenProxy9(newRealObject.getParent(), newRealObject.getScreenType(), 
				(CSType) newRealObject.getScreenSubType(), newRealObject, false, -1);
	}

	@Override
	protected ScreenProxy createNewProxy(IPanel panel, CSType csType, IScreen newObject,
			Integer uid) throws IPPObjectOperationException {
		// A null uid becomes -1, the same value used for copies.
		return new ScreenProxy9(panel, IScreen.Types.CONTROL_SCREEN, csType,
				newObject, false, uid == null ? -1 : uid);
	}
	
}
