package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.resources.ResourceManager;

import org.eclipse.swt.graphics.Image;

/**
 * Implementation of a 3 button Dimming operation
 */
public class Dimming3 extends Dimming
{
	/**
	 * Passed to the Dimming constructor as the dimming type for the 3 button variant.
	 */
	protected static final Byte DIM_TYPE = (byte) 3;

	/**
	 * Creates an instance of Dimming3
	 * 
	 * @throws IPPObjectOperationException
	 */
	public Dimming3() throws IPPObjectOperationException
	{
		// Library template with no parent and request number -1.
		this(null, -1, true);
	}

	/**
	 * Creates an instance of Dimming3
	 * 
	 * @param parent
	 *            instance of the parent logical container
	 * @param number
	 *            operation request number
	 * @param libraryTemplate
	 *            libraryTemplate flag
	 * @throws IPPObjectOperationException
	 */
	public Dimming3(IGenericContainer parent, int number,
			boolean libraryTemplate) throws IPPObjectOperationException
	{
		super(parent, number, libraryTemplate, DIM_TYPE);
		setIppProperty("com.zennotec.ipp.objects.operations.libicon",
				"IP_LB_CF_light_3col.png");
	}

	/**
	 * The operation layout kind (switch, slider or none to make it non-touch
	 * sensitive)
	 * 
	 * @return an LTKeys constant
	 */
	public IOperation.LTKeys getLayoutKind()
	{
		return IOperation.LTKeys.SLIDER_LAYOUT_RIGHT;
	}

	/**
	 * Retrieve IP property
	 * 
	 * @param internalKey
	 *            property descriptor identifier
	 * @param buttonNumber
	 *            the button number
	 * 
	 * @return value of the evaluated property (may be null)
	 */
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey,
			int buttonNumber)
	{
		// Button 2 is shown as an icon with no static icon. Its picture comes from
		// getDefaultButtonImage instead. All other keys and buttons fall through to Dimming.
		if (buttonNumber == 2)
		{
			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
			{
				return "Icon";
			}
			else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
			{
				return null;
			}
		}
		return super.getPropertyDescriptor(internalKey, buttonNumber);
	}

	/**
	 * Get default button image
	 * 
	 * @param buttonNumber
	 *            the button number
	 * 
	 * @return the image
	 */
	@Override
	public Image getDefaultButtonImage(int buttonNumber)
	{
		// Only button 2 has a default image. Every other button gets null.
		if (buttonNumber == 2)
		{
			return ResourceManager.getImage(
					"/icons/IP_CF_APP_slider/IP_slider_progress.png", null);
		}
		return null;
	}
}
