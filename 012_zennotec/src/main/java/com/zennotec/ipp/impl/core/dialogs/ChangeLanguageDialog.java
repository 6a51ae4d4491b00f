/*
 * Declares the base of a dialog that switches the active project's language: it shows the
 * project's current language, a read-only combo for the new one, and three warning lines about
 * what the switch does. The content is laid out in a three-column grid. The combo's items come
 * from the abstract initCombo, which runs while the content is being built and before the combo
 * gets its layout data. Subclasses fill the shared state in nameToId and langIds and act on the
 * user's choice.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.FontsHolder;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class ChangeLanguageDialog extends SettingDialog {
	/**
	 * Keeps the shell passed to the constructor; inside initContent the parameter of the same name
	 * hides this field.
	 */
	Shell parent;

	Composite mainComposite;

	protected Combo langCombo;

	/**
	 * Maps each display name shown in the combo back to its language id; it stays null until a
	 * subclass fills it.
	 */
	protected Map<String, String> nameToId = null;

	/**
	 * Static, so a single list of language ids is shared by every instance of the dialog and
	 * survives between openings.
	 */
	protected static List<String> langIds = null;

	public ChangeLanguageDialog(Shell parent, String title) {
		super(parent, title);
		this.parent = parent;
	}

	protected void initContent(Composite parent) {
		// mainComposite
		mainComposite = new Composite(parent, SWT.NONE);

		// Three columns: a caption, then either a value spanning two cells or the combo plus an
		// empty filler label; the warning lines span all three.
		GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 10;
		layout.marginLeft = 10;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// label 1
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		Label label1 = new Label(mainComposite, SWT.NONE);
		label1.setText(Messages.getString("project.language.current")); //$NON-NLS-1$
		label1.setLayoutData(gd1);
		label1.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// current language
		GridData gdCurrent = new GridData(GridData.FILL_HORIZONTAL);
		gdCurrent.horizontalSpan = 2;
		Label currentLabel = new Label(mainComposite, SWT.NONE);
		// The project's language id is used as a message key, so the label shows that language's
		// localized name rather than the raw id.
		currentLabel.setText(Messages.getString(Project.getActiveProject()
				.getDefaultCPLanguage().toString()));
		currentLabel.setLayoutData(gdCurrent);
		currentLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// label 2
		GridData gd6 = new GridData(GridData.FILL_HORIZONTAL);
		Label label6 = new Label(mainComposite, SWT.NONE);
		label6.setText(Messages.getString("project.language.new")); //$NON-NLS-1$
		label6.setLayoutData(gd6);
		label6.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// new language combo
		GridData gdCombo = new GridData(GridData.FILL_HORIZONTAL);
		gdCombo.horizontalAlignment = SWT.BEGINNING;
		langCombo = new Combo(mainComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The subclass hook runs here, after the combo exists, so it can set the items and the
		// selection.
		initCombo();
		langCombo.setLayoutData(gdCombo);

		// Fills the third cell of the combo row so that the warning labels begin on a row of their
		// own.
		GridData gdEmpty = new GridData(GridData.FILL_HORIZONTAL);
		Label empty = new Label(mainComposite, SWT.NONE);
		empty.setLayoutData(gdEmpty);

		// label 3
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		gd2.horizontalSpan = 3;
		// Places the warning block 15 pixels below the combo row.
		gd2.verticalIndent = 15;
		Label label2 = new Label(mainComposite, SWT.NONE);
		label2.setText(Messages.getString("project.language.warning") + ":"); //$NON-NLS-1$
		label2.setLayoutData(gd2);
		label2.setFont(FontsHolder.BASIC_GROUP_FONT);

		// label 4
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		gd3.horizontalSpan = 3;
		Label label3 = new Label(mainComposite, SWT.NONE);
		label3
				.setText(" - " + Messages.getString("project.language.save"));//$NON-NLS-1$ //$NON-NLS-2$
		label3.setLayoutData(gd3);
		label3.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// label 5
		GridData gd4 = new GridData(GridData.FILL_HORIZONTAL);
		gd4.horizontalSpan = 3;
		Label label4 = new Label(mainComposite, SWT.NONE);
		label4
				.setText(" - " + Messages.getString("project.language.undostack"));//$NON-NLS-1$ //$NON-NLS-2$
		label4.setLayoutData(gd4);
		label4.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// label 6
		GridData gd5 = new GridData(GridData.FILL_HORIZONTAL);
		gd5.horizontalSpan = 3;
		Label label5 = new Label(mainComposite, SWT.NONE);
		label5.setText(" - "
				+ Messages.getString("project.language.texts.moved"));//$NON-NLS-1$ //$NON-NLS-2$
		label5.setLayoutData(gd5);
		label5.setFont(FontsHolder.BASIC_CONTROLS_FONT);
	}

	protected abstract void initCombo();

	protected void resizeShell() {
		// Packing first gives the height the content needs; the width is then fixed at 661 and
		// that height is kept.
		shell.pack();
		shell.setSize(661, shell.getBounds().height);
	}
}
