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

/**
 * Screen proxy for P12 panels.
 */
public class ScreenProxy12 extends ScreenProxy
{
	public ScreenProxy12() throws IPPObjectOperationException
	{
		// The default proxy is a STANDARD5 screen with no parent.
		this(CSType.STANDARD5, null);
	}

	public ScreenProxy12(CSType type, IObject parent) throws IPPObjectOperationException
	{
		super(type, parent);
	}

	/**
	 * @param parent The parent container for this proxy.
	 * @param type The type of control screen this proxy represents.
	 * @param subType The sub type of the IScreen <code>obj</code>.
	 * @param obj The IScreen that this proxy represents. The proxy property
	 *    of <code>obj</code> will be set to <code>this</code>.
	 * @param copy true if we are creating a copy of the object.
	 * @param uid The control screen instance id.
	*/
	protected ScreenProxy12(IGenericContainer parent, IScreen.Types type,
		CSType subType, IScreen obj, boolean copy, int uid)
			throws IPPObjectOperationException
	{
		super(parent, type, subType, obj, copy, uid);

		// Any class whose name contains "WelcomeScreen" skips link type registration.
		if (!getClass().getName().contains("WelcomeScreen"))
			IObjectManager.getInstance().addLinkType(new
				StringBuilder("CP-CS").append(IPanel.Types.P12.getPanelSize()).
					toString(), this, false);

		// Only CONTROL_SCREEN creates a real object here. Other types leave realObject unset.
		if (obj == null) // A new screen proxy
		{
			switch (type)
			{
				case CONTROL_SCREEN:
					createControlScreen();
					break;
				default:
			}

			if (parent != null)
			{
				parent.add(this);
			}
		} // Loading an existing screen or copying
		else
		{
			realObject = obj;
			// The name is read before the proxy is attached and written back afterwards, with
			// history recording off.
			String name = obj.getName();

			// Any screen that is neither StandardControlScreen nor RoomView must be a FloorPlan,
			// or the cast throws ClassCastException.
			if (realObject instanceof StandardControlScreen)
			{
				((StandardControlScreen) realObject).setProxy(this);
			}
			else if (realObject instanceof RoomView)
			{
				((RoomView) realObject).setProxy(this);
			}
			else
			{
				((FloorPlan) realObject).setProxy(this);
				((FloorPlan) realObject).updateImage();
			}

			DoManager.getInstance().stopAddToHistoryState();
			realObject.setName(name);

			try
			{
				CPResourceManager.copy(obj, this);
			}
			finally
			{
				// Recording resumes even if the resource copy throws.
				DoManager.getInstance().startAddToHistoryState();
			}

			// A copy is added to its parent only once.
			if (copy && parent != null)
			{
				if (!parent.getChildren().contains(this))
				{
					parent.add(this);
				}
			}
		}
	}

	/**
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#addLinkType()
	 */
	@Override
	protected void addLinkType()
	{
		IObjectManager.getInstance().addLinkType(new StringBuilder("CP-CS").
				append(IPanel.Types.P12.getPanelSize()).toString(), this, false);
	}

	/**
	 * Grab a copy of this screen proxy.
	 * 
	 * @param parent The parent IContainer for the new proxy.
	 * @return A copy of the screen and the proxy.
	 * @throws IPPObjectOperationException 
	 */
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException
	{
		// Cross-referenced screens yield a wrapper registered with the project instead of a deep
		// copy, except in the preview save context.
		if (realObject.isCrossReference() && !CPResourceManager.getSaveContext().equals(CPResourceManager.SaveContext.PREVIEW))
		{
			ControlScreenWrapper wrapper = new ControlScreenWrapper(this);
			wrapper.setParent(parent);
			Project.getActiveProject().addCrossReference(wrapper);
			return wrapper;
		}
		else
		{
			IObject newRealObject = realObject.create(parent);
			Util.setIObjectListeners(realObject.getListeners(), newRealObject);

			// A uid of -1 is passed for copies. The copied real object also inherits the
			// original's listeners.
			ScreenProxy12 res = new ScreenProxy12(parent, type, subType, (IScreen) newRealObject, true, -1);

			// Fix up parent on copied children
			for (IObject child : res.getChildren())
			{
				child.setParent(res);
			}

			// Copying resources and restoring the name are kept out of the undo history.
			DoManager.getInstance().stopAddToHistoryState();

			try
			{
				// Copy resources
				CPResourceManager.copy(this, res);

				if (newRealObject instanceof FloorPlan)
				{
					((FloorPlan) newRealObject).loadLocalizedConfiguration();
				}

				// Keep the original name
				res.setName(getName());

				// Copy wrapper resources
				if (this.parent instanceof IPanel && parent instanceof IPanel)
				{
					IContainer myWrapper = ((IPanel) this.parent).getWrappers().get(this);
					IContainer copyWrapper = ((IPanel) parent).getWrappers().get(res);
					if (myWrapper != null && copyWrapper != null)
					{
						CPResourceManager.copy(myWrapper, copyWrapper);
					}
				}
			}
			finally
			{
				DoManager.getInstance().startAddToHistoryState();
			}
			return res;
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#createNewProxy(com.zennotec.ipp.core.objects.IScreen)
	 */
	@Override
	protected ScreenProxy createNewProxy(IScreen newRealObject) throws IPPObjectOperationException
	{
		return new ScreenProxy12(
			newRealObject.getParent(),
			newRealObject.getScreenType(), (CSType) newRealObject
				.getScreenSubType(), newRealObject, false, -1);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#createNewProxy(com.zennotec.ipp.core.objects.IPanel, com.zennotec.ipp.core.objects.CSType, com.zennotec.ipp.core.objects.IScreen, java.lang.Integer)
	 */
	@Override
	protected ScreenProxy createNewProxy(IPanel panel, CSType csType, IScreen newObject, Integer uid)
		throws IPPObjectOperationException
	{
		// A null uid is passed on as -1.
		return new ScreenProxy12(panel, IScreen.Types.CONTROL_SCREEN,
			csType, newObject, false, (uid == null ? -1 : uid));
	}
}
