/*
 * Supplies the icon and text for each of the two columns of the search result tree. Column 0 shows
 * where a hit lives, such as a panel level, a template, a screen or the owner of a child, and
 * column 1 shows the hit itself. Both methods test the column index together with the element's
 * class in one if/else chain. Any pairing the chain does not list gets null, so that cell stays
 * empty.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SearchColumnLabelProvider extends LabelProvider implements ITableLabelProvider {
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof PanelSearchElement) {
			return ImageHolder.LIBRARY_PB_NEW_LEVEL_ICON;
		} else if (columnIndex == 0 && element instanceof TemplateParentSearchElement) {
			return ImageHolder.LIBRARY_FILE_ICON;
		} else if (columnIndex == 0 && (element instanceof ScreenParentSearchElement ||
										element instanceof AppParentSearchElement)) {
			return ImageHolder.LIBRARY_CONTROL_SCREEN_ICON;
		} else if (columnIndex == 0 && element instanceof ScreenChildSearchElement) {
			ScreenChildSearchElement el = ((ScreenChildSearchElement)element); 
			// The panel icon depends on the panel that owns the wrapped object. A panel that
			// exists and is not of type P9 gives the PANEL12 icon. A null parent or a P9 parent
			// gives the PANEL9 icon.
			IPanel parentPanel = ObjectUtil.getParentPanel(el.getElement());
			return (parentPanel != null && parentPanel.getPanelType() != IPanel.Types.P9)
					? ImageHolder.LIBRARY_PANEL12_ICON : ImageHolder.LIBRARY_PANEL9_ICON;
		} else if (columnIndex == 0 && element instanceof TemplateChildSearchElement) {
			return ImageHolder.LIBRARY_FILE_ICON;
		} else if (columnIndex == 0 && element instanceof AppChildSearchElement) {
			AppChildSearchElement el = ((AppChildSearchElement)element); 
			// Same panel-type rule as for screen children, applied to the object an application
			// child wraps.
			IPanel parentPanel = ObjectUtil.getParentPanel(el.getElement());
			return (parentPanel != null && parentPanel.getPanelType() != IPanel.Types.P9)
					? ImageHolder.LIBRARY_PANEL12_ICON : ImageHolder.LIBRARY_PANEL9_ICON;
		} else if (columnIndex == 1 && element instanceof TemplateChildSearchElement) {
			// The icon follows the kind of the wrapped TemplateElement, so a template hit shows
			// whether it came from an application or a control template.
			TemplateElement tElement = ((TemplateChildSearchElement)element).getElement();
			// Template kinds other than APPLICATION and CONTROL fall back to the control screen icon.
			if (tElement.getTemplateKind() == TemplateElement.APPLICATION) {
				return ImageHolder.LIBRARY_APP_SCREEN_ICON;
			} else if (tElement.getTemplateKind() == TemplateElement.CONTROL) {
				return ResourceManager.getImage("IP_LIB_controlframel.png", null); //$NON-NLS-1$
			}
			return ImageHolder.LIBRARY_CONTROL_SCREEN_ICON;
		} else if (columnIndex == 1 && element instanceof ScreenChildSearchElement) {
			return ImageHolder.LIBRARY_CONTROL_SCREEN_ICON;
		} else if (columnIndex == 0 && element instanceof OperationSearchElement) {
			return ImageHolder.LIBRARY_CONTROL_SCREEN_ICON;
		} else if (columnIndex == 1 && element instanceof OperationSearchElement) {
			return ImageHolder.LIBRARY_CONTROL_FRAME_ICON;
		} else if (columnIndex == 1 && element instanceof AppChildSearchElement) {
			return ImageHolder.LIBRARY_APP_SCREEN_ICON;
		} else if (columnIndex == 0 && element instanceof GroupAddressSearchElement) {
			return ImageHolder.LIBRARY_CONTROL_FRAME_ICON;
		} else if (columnIndex == 1 && element instanceof GroupAddressSearchElement) {
			return ImageHolder.LIBRARY_GA_GENERATE_ICON;
		}
		// A null image leaves the cell without an icon.
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof PanelSearchElement) {
			PanelSearchElement panel = (PanelSearchElement)element;
			return panel.getLevel();
		} else if (columnIndex == 0 && element instanceof PanelAppSearchElement) {
			PanelAppSearchElement panel = (PanelAppSearchElement)element;
			return panel.getName();
		} else if (columnIndex == 0 && element instanceof TemplateParentSearchElement) {
			return ((TemplateParentSearchElement)element).getName();
		} else if (columnIndex == 0 && element instanceof TemplateChildSearchElement) {
			// The path comes from the TemplateElement's own parent in the template tree, not from
			// the search parent this row hangs under.
			Object tElement = ((TemplateChildSearchElement)element).getElement();
			return ((TemplateElement)tElement).getParent().getName();
		} else if (columnIndex == 1 && element instanceof TemplateChildSearchElement) {
			return ((TemplateChildSearchElement)element).getName();
		} else if (columnIndex == 1 && element instanceof OperationSearchElement) {
			return ((OperationSearchElement)element).getName();
		} else if (columnIndex == 0 && element instanceof OperationSearchElement) {
			// An operation's path is the name of the object that owns the operation, read from the
			// model, not from a search parent.
			IOperation iObject = ((OperationSearchElement)element).getElement();
			return iObject.getParent().getName();
		} else if (columnIndex == 0 && element instanceof ScreenParentSearchElement) {
			return ((ScreenParentSearchElement)element).getName();
		} else if (columnIndex == 0 && element instanceof ScreenChildSearchElement) {
			return ((ScreenChildSearchElement)element).getParent().getName();
		} else if (columnIndex == 1 && element instanceof ScreenChildSearchElement) {
			return ((ScreenChildSearchElement)element).getName();
		} else if (columnIndex == 0 && element instanceof AppParentSearchElement) {
			return ((AppParentSearchElement)element).getName();
		} else if (columnIndex == 0 && element instanceof AppChildSearchElement) {
			return ((AppChildSearchElement)element).getParent().getName();
		} else if (columnIndex == 1 && element instanceof AppChildSearchElement) {
			return ((AppChildSearchElement)element).getName();
		} else if (columnIndex == 0 && element instanceof GroupAddressSearchElement) {
			// For a group address row, the path column shows the name of its assignment.
			return ((GroupAddressSearchElement)element).getAssignment().getName();
		} else if (columnIndex == 1 && element instanceof GroupAddressSearchElement) {
			return ((GroupAddressSearchElement)element).getName();
		}
		// Unmatched pairings, such as a parent row in column 1, give null, which the viewer shows
		// as empty text.
		return null;
	}
}
