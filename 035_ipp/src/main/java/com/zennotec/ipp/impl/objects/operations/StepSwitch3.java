package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.resources.ResourceManager;

import org.eclipse.swt.graphics.Image;

/**
 * Implementation of a 3 button StepSwitch operation
 */
public class StepSwitch3 extends StepSwitch
{
	/**
	 * Passed to the StepSwitch constructor as the step type for the 3 button variant.
	 */
	protected static final Byte STEP_TYPE = (byte) 3;

	/**
	 * Default Constructor
	 * 
	 * @throws IPPObjectOperationException
	 *             in case an error occurs during creation
	 */
	public StepSwitch3() throws IPPObjectOperationException
	{
		// Library template with no parent and request number -1.
		this(null, -1, true);
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            instance of the parent logical container
	 * @param number
	 *            operation request number
	 * @param libraryTemplate
	 *            flag that indicates if object is a library template.
	 * @throws IPPObjectOperationException
	 */
	public StepSwitch3(IGenericContainer parent, int number,
			boolean libraryTemplate) throws IPPObjectOperationException
	{
		super(parent, number, libraryTemplate, STEP_TYPE);
		setIppProperty("com.zennotec.ipp.objects.operations.libicon",
				"IP_LB_CF_neutral_3col.png");
	}

	/**
	 * Retrieve IP property
	 * 
	 * @param internalKey
	 *            property descriptor identifier
	 * @param buttonNumber
	 *            the button number
	 * 
	 * @return value of the evaluated property (may be <code>null</code>)
	 */
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey,
			int buttonNumber)
	{
		// Stays null unless button 2 needs a specific descriptor. Null means the lookup is left to
		// StepSwitch.
		String code = null;

		if (buttonNumber == 2)
		{
			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
			{
				return IOperation.PDKeys.STATIC_BUTTON_ICON;
			}
			else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_TEXT)
			{
				// Button 2 takes its text from the OFF text descriptor. The lookup can return null
				// if that key is not loaded.
				code = "CP-STEPSWITCH.BUTTON_TEXT_OFF";
			}
			else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
			{
				// No static icon for button 2. The slider image from getDefaultButtonImage is
				// used.
				return null;
			}
		}
		if (code == null)
		{
			return super.getPropertyDescriptor(internalKey, buttonNumber);
		}
		else
		{
			return MetaDataManager.get(code);
		}
	}

	/**
	 * Operation layout kind.
	 * 
	 * @return one of the {@link IOperation.LTKeys} values.
	 */
	public IOperation.LTKeys getLayoutKind()
	{
		return IOperation.LTKeys.SLIDER_LAYOUT_RIGHT;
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
