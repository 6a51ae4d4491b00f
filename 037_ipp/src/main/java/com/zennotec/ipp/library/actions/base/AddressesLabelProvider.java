/*
 * Supplies the text and icons for address elements shown in a JFace StructuredViewer. getText
 * builds each label from the element's address and name, formatting group addresses by the active
 * project's group address type. getImage picks an icon from the element's kind and its use, import
 * and release state. The setReleased flag switches getImage between the plain icons and the
 * release-aware icons.
 */
package com.zennotec.ipp.library.actions.base;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.impl.library.Messages;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Label Provider for library address elements.
 */
public class AddressesLabelProvider extends LabelProvider implements
		ILabelProviderListener {

	private StructuredViewer sViewer;
	
	/**
	 * When true, getImage picks the released or unreleased icon variant from isReleased(). It
	 * starts false.
	 */
	private boolean hasReleased = false;
	
	/**
	 * Constructor.
	 * @param sViewer the viewer.
	 */
	public AddressesLabelProvider(StructuredViewer sViewer) {
		this.sViewer = sViewer;
	}
	
	/**
	 * Set if display the release state.
	 * @param released display the release state?
	 */
	public void setReleased(boolean released) {
		hasReleased = released;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	@Override
	public void dispose() {
		if (sViewer != null) {
			sViewer = null;
		}
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {

		if (!(element instanceof AddressesElement)) {
			// Elements of any other type get this fixed text instead of null.
			return "0 TEST";
		}
		
		String strElement = "";
		AddressesElement ae = (AddressesElement) element;
		int aes = ae.getAddressesKind();
		// Assumes a project is active, since the result is used without a null check.
		int addressType = Project.getActiveProject().getGroupAddressType();
		
		switch (aes) {
		case AddressesElement.GROUP_ADDRESS:
		case AddressesElement.INTERNAL_GROUP_ADDRESS:
			{
				int address = ae.getAddresses();
				String aString;
				
				// Type 3 uses KnxUtil.toString and any other type uses the two-digit form. Either
				// way only the part after the last "/" is kept, so "1/2/3" becomes "3".
				if (addressType == 3) {
					aString = KnxUtil.toString(address);
				} else {
					aString = KnxUtil.to2DigitsString(address);
				}
				// keep only the part after the last separator
				int index = aString.lastIndexOf("/");
				if (index != -1) {
					aString = aString.substring(index + 1);
				}
				
				strElement += aString;
				
				String eibType = ae.getEIBType();
				String func = GroupAddress.getDefaultFunction(eibType);
				// A non-empty EIB type with no default function gets the not-supported marker. An
				// empty type never gets it.
				if (func == null && !eibType.equals("")) {
					strElement += " "
							+ Messages.getString("GroupAddress.notSupported") + " ";
				}
			}
			break;
		default:
			// Folder kinds show the raw integer from getAddresses().
			strElement += ae.getAddresses();
		}
		
		// The name always follows after a space. For example, address "3" and name "Light" give "3
		// Light".
		strElement += " " + ae.getName();

		return strElement;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		Image i = null;
		if (!(element instanceof AddressesElement)) {
			return i;
		}
		AddressesElement obj = (AddressesElement) element;
		
		if (obj == null) {
			return null;
		}
		
		// Elements without a parent, such as a root, get no icon.
		if (obj.getParent() == null) {
			return i;
		}
		
		int aes = obj.getAddressesKind();
		
		if (aes == AddressesElement.GROUP_ADDRESS || aes == AddressesElement.INTERNAL_GROUP_ADDRESS) {
			// Used group addresses get placeholder icons. Unused ones get import or generate
			// icons, chosen by isImported().
			if (obj.getGroupAddress().isUsed()) {
				if (hasReleased) {
					i = (obj.isReleased())
							? ImageHolder.LIBRARY_GA_PLACEHOLD_RELEASED_ICON
							: ImageHolder.LIBRARY_GA_PLACEHOLD_UNRELEASED_ICON;
				} else {
					i = ImageHolder.LIBRARY_GA_PLACEHOLD_ICON;
				}
			} else {
				if (hasReleased) {
					if (obj.isImported()) {
						i = (obj.isReleased())
								? ImageHolder.LIBRARY_GA_IMPORT_RELEASED_ICON
								: ImageHolder.LIBRARY_GA_IMPORT_UNRELEASED_ICON;
					} else {
						i = (obj.isReleased())
								? ImageHolder.LIBRARY_GA_GENERATE_RELEASED_ICON
								: ImageHolder.LIBRARY_GA_GENERATE_UNRELEASED_ICON;
					}
				} else {
					i = (obj.isImported()) ? ImageHolder.LIBRARY_GA_IMPORT_ICON
							: ImageHolder.LIBRARY_GA_GENERATE_ICON;
				}
			}
		} else {
			// Every kind other than the two group address kinds gets the file icon.
			i = ImageHolder.LIBRARY_FILE_ICON;
		}

		
		return i;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProviderListener#labelProviderChanged(org.eclipse.jface.viewers.LabelProviderChangedEvent)
	 */
	@Override
	public void labelProviderChanged(LabelProviderChangedEvent event) {
		// ignore.
	}

}
