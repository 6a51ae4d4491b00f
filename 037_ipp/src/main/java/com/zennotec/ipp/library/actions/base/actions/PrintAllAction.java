/*
 * Builds one print document from chosen parts of the active project and the library area, then
 * prints it. printAll picks sections from bit flags in infoToPrint and always adds them in the
 * same order. printMyNotes walks every panel of every project level and collects each non-empty
 * note stored under MY_NOTES into a two-column table. It then adds numbered project-level notes to
 * the same table. run calls printAll with no control, no panels and no flags.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.IPrintAllAction;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.gui.print.IPPPrintDocument;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

public class PrintAllAction extends Action implements IPrintAllAction {

	/**
	 * Library area whose overview view supplies the section for flag 2 and whose actions view
	 * supplies the section for flag 4.
	 */
	private LibraryArea libraryArea;

	public PrintAllAction(LibraryArea libraryArea) {
		this.libraryArea = libraryArea;

	}

	@Override
	public void run() {
		// With no flags and no panels, every test in printAll fails, so a document with no
		// sections added is printed.
		printAll(null, null, 0);

	}

	/**
	 * Sections go in this order: project info (bit 1), overview (bit 2), the given panels, actions
	 * view (bit 4), notes table (bit 8). For example, infoToPrint 9 adds project info and then the
	 * notes table. Panels, when given, are added whatever the flags.
	 */
	public void printAll(Control c, Vector<IPanel> panelsToPrint, int infoToPrint) {
		// The shell of c owns the print document; without c, any open shell is used.
		IPPPrintDocument printDoc = new IPPPrintDocument(c != null ? c.getShell() : LibraryArea.getAnyShell(), false);

		if ((infoToPrint & 1) > 0)
			printDoc.addPrintData(Project.getActiveProject().getPrintInfo(false, infoToPrint));
		if ((infoToPrint & 2) > 0)
			printDoc.addPrintData(this.libraryArea.getOverviewComposite().getPrintInfo());

		// All panels' data is gathered into one list and added with a single call.
		if (panelsToPrint != null) {
			List<IPrintData> printableData = new ArrayList<IPrintData>();
			for (IPanel panel : panelsToPrint) {
				printableData.addAll(panel.getPrintInfo(true, infoToPrint));
			}

			printDoc.addPrintData(printableData);
		}

		if ((infoToPrint & 4) > 0)
			printDoc.addPrintData(this.libraryArea.getaAtionsViewComposite().getPrintInfo());

		if ((infoToPrint & 8) > 0) {
			// The single notes table is wrapped in a one-element list, like the panel data above.
			List<IPrintData> mynotes = new ArrayList<IPrintData>();
			mynotes.add(printMyNotes());
			printDoc.addPrintData(mynotes);
		}

		printDoc.print();
	}

	/**
	 * Property key for an object's note; project-level notes use this key followed by a number.
	 */
	public static final String MY_NOTES = "my notes constant";

	/**
	 * Visits the panel, its welcome screen and that screen's children, then the panel's children.
	 * Screens add their children, applications add only themselves, and containers add their
	 * children plus the children of any child that is a screen. Rows follow this visiting order.
	 */
	public IPrintData printMyNotes() {
		// Panels of all levels are gathered first, in level order, so the walk below runs over one
		// flat list.
		Vector<IPanel> panelsToPrint = new Vector<IPanel>();
		for (String level : com.zennotec.ipp.core.Project.getActiveProject().getLevels()) {
			for (IPanel panel : com.zennotec.ipp.core.Project.getActiveProject().getPanels(level))
				panelsToPrint.add(panel);
		}

		String tableHeader = Messages.getString("my.notes.mynotes");

		PrintTableData result = new PrintTableData(tableHeader, new String[] { Messages.getString("my.notes.note"), Messages.getString("my.notes.text") });
		result.setColWidths(new byte[] { 30, 70 });

		List<Object> texts = new ArrayList<Object>();

		if (panelsToPrint != null) {
			for (IPanel panel : panelsToPrint) {

				if (panel.getIppProperty(MY_NOTES) != null
					&& !panel.getIppProperty(MY_NOTES).equals("")) { // pas si
																				// vide
					texts = new ArrayList<Object>();
					texts.add(panel.getName());
					texts.add(panel.getIppProperty(MY_NOTES));
					result.addRowData(new PrintTableRowData((byte) 0, texts));
				}

				if (panel.getWelcomeScreen().getIppProperty(MY_NOTES) != null
					&& !panel.getWelcomeScreen().getIppProperty(MY_NOTES).equals("")) { // pas
																						// si
																						// vide
					texts = new ArrayList<Object>();
					texts.add(panel.getWelcomeScreen().getName());
					texts.add(panel.getWelcomeScreen().getIppProperty(MY_NOTES));
					result.addRowData(new PrintTableRowData((byte) 0, texts));
				}

				for (IObject frame : panel.getWelcomeScreen().getChildren()) {

					if (frame.getIppProperty(MY_NOTES) != null
						&& !frame.getIppProperty(MY_NOTES).equals("")) { // pas
																				// si
																				// vide
						texts = new ArrayList<Object>();
						texts.add(frame.getName());
						texts.add(frame.getIppProperty(MY_NOTES));
						result.addRowData(new PrintTableRowData((byte) 0, texts));
					}
				}

				for (IObject obj : panel.getChildren()) {
					if (obj instanceof IScreen) {
						IScreen screen = (IScreen) obj;

						if (obj.getIppProperty(MY_NOTES) != null
							&& !obj.getIppProperty(MY_NOTES).equals("")) { // pas
																						// si
																						// vide
							texts = new ArrayList<Object>();
							texts.add(obj.getName());
							texts.add(obj.getIppProperty(MY_NOTES));
							result.addRowData(new PrintTableRowData((byte) 0, texts));
						}

						for (IObject frame : screen.getChildren()) {
							if (frame.getIppProperty(MY_NOTES) != null
								&& !frame.getIppProperty(MY_NOTES).equals("")) { // pas
																							// si
																							// vide
								texts = new ArrayList<Object>();
								texts.add(frame.getName());
								texts.add(frame.getIppProperty(MY_NOTES));
								result.addRowData(new PrintTableRowData((byte) 0, texts));
							}
						}

					} else if (obj instanceof IApplication) {

						if (obj.getIppProperty(MY_NOTES) != null
							&& !obj.getIppProperty(MY_NOTES).equals("")) { // pas
																						// si
																						// vide
							texts = new ArrayList<Object>();
							texts.add(obj.getName());
							texts.add(obj.getIppProperty(MY_NOTES));
							result.addRowData(new PrintTableRowData((byte) 0, texts));
						}

					} else if (obj instanceof IContainer) {

						if (obj.getIppProperty(MY_NOTES) != null
							&& !obj.getIppProperty(MY_NOTES).equals("")) { // pas
																						// si
																						// vide
							texts = new ArrayList<Object>();
							texts.add(obj.getName());
							texts.add(obj.getIppProperty(MY_NOTES));
							result.addRowData(new PrintTableRowData((byte) 0, texts));
						}

						// Every child of a container is checked for a note, but only screen
						// children are descended into.
						for (IObject screen : obj.getChildren()) {
							if (screen.getIppProperty(MY_NOTES) != null
								&& !screen.getIppProperty(MY_NOTES).equals("")) { // pas
																								// si
																								// vide
								texts = new ArrayList<Object>();
								texts.add(screen.getName());
								texts.add(screen.getIppProperty(MY_NOTES));
								result.addRowData(new PrintTableRowData((byte) 0, texts));
							}

							if (screen instanceof IScreen) {
								for (IObject frame : screen.getChildren()) {
									if (frame.getIppProperty(MY_NOTES) != null
										&& !frame.getIppProperty(MY_NOTES).equals("")) { // pas
																										// si
																										// vide
										texts = new ArrayList<Object>();
										texts.add(frame.getName());
										texts.add(frame.getIppProperty(MY_NOTES));
										result.addRowData(new PrintTableRowData((byte) 0, texts));
									}
								}
							}
						}
					}
				}
			}
		}
		Project pr = Project.getActiveProject();
		// Tries the keys MY_NOTES followed by 1 up to the number of project properties. With 3
		// properties, "my notes constant1" to "my notes constant3" are read. A missing or empty
		// note is skipped, and later numbers are still checked.
		for (int i = 1; i <= pr.getIppProperties().size(); i++) {
			if (pr.getIppProperty(MY_NOTES + i) != null
				&& !pr.getIppProperty(MY_NOTES + i).equals("")) {
				String note = (String) pr.getIppProperty(MY_NOTES + i);
				texts = new ArrayList<Object>();
				// A project note has no object name, so its first column holds the general-note
				// label followed by its number.
				texts.add(Messages.getString("my.notes.general") + " " + i);
				texts.add(note);
				result.addRowData(new PrintTableRowData((byte) 0, texts));
			}
		}
		return result;
	}

}
