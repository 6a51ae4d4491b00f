package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureComment;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog in which the user types his notes.
 */
public class CommentDialog extends Dialog implements FocusListener, KeyListener {

	Shell shell;
	Text text;
	String content;
	IObject data;
	
	/**
	 * The property unique identifier.
	 */
	public static final String COMMENT_NOTES = "my notes constant"; //$NON-NLS-1$
	
	
	/**
	 * Creates a new CommentDialog with the given parent Shell and the object
	 * to associated with the dialog.
	 * 
	 * @param parent
	 * @param data
	 */
	public CommentDialog(Shell parent, IObject data) {
		super(parent, SWT.NONE);
		this.data = data;
	}

	/**
	 * Creates the the Shell for the dialog witht the given content and bounds.
	 * 
	 * @param content
	 * @param r
	 * @return the content of the dialog when it was closed
	 */
	public String open(String content, Rectangle r) {
		this.content = content;

		// create the shell
		Shell parent = getParent();
		shell = new Shell(parent, SWT.RESIZE);
		shell.setData("comments"); //$NON-NLS-1$

		// initialize the content of the dialog
		initContent(shell);

		// resize the shell
		resizeShell();

		// center the shell
		centerShell(r);

		// open the shell
		shell.open();

		// wait until it is closed
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// will return the last content
		return this.content;
	}

	/**
	 * Resizes the Shell.
	 */
	public void resizeShell() {
		shell.pack();
	}

	/**
	 * Centers the Shell.
	 * @param r
	 */
	private void centerShell(Rectangle r) {
		if (r != null) {
			r.x += getParent().getBounds().x + 230;
			r.y += getParent().getBounds().y + 110;
			shell.setBounds(r);
		}
	}

	/**
	 * Initializes the content inside the Shell: the Text to be displayed.
	 * @param shell
	 */
	void initContent(Shell shell) {
		GridLayout layout = new GridLayout();
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		shell.setLayout(layout);

		text = new Text(shell, SWT.MULTI | SWT.V_SCROLL);
		if (content != null) {
			text.setText(content);
		}

		if (text.getLineCount() > 7) {
			text.getVerticalBar().setVisible(true);
		} else {
			text.getVerticalBar().setVisible(false);
		}

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 510;
		gridData.verticalIndent = 0;
		gridData.horizontalIndent = 0;

		text.addKeyListener(this);

		text.setLayoutData(gridData);

		text.addFocusListener(this);

		ActionRegistry.setFocusedComponent(text);
		text.setData("comment"); //$NON-NLS-1$
	}

	/**
	 * Opens the dialog for the given model object, at the given coordinates.
	 * 
	 * @param obj
	 * @param p
	 */
	public static void openNoteDialog(Element obj, Point p) {
		String text = (String) obj.getIppProperty(COMMENT_NOTES);
		
		ElementFigure figure = (ElementFigure) LogicEditorApplication.editor
				.findFigure(obj);
		org.eclipse.draw2d.geometry.Rectangle bounds = figure.getBounds();
		// display the dialog next to the object
		Rectangle r = new Rectangle(p.x, p.y, bounds.width, bounds.height + 10);

		// open the editor for this comment
		CommentDialog dialog = new CommentDialog(Display.getCurrent().getActiveShell(), obj);
		String result = dialog.open(text, r);

		if ((text != null && !text.equals("") || result != null && !result //$NON-NLS-1$
				.equals("")) && (text == null || !text.equals(result))) { //$NON-NLS-1$
			// a change occurred -> need to update the object
			obj.setIppProperty(COMMENT_NOTES, result);

			if (LogicEditorApplication.editor != null && figure != null
					&& figure instanceof FigureComment) {
				((FigureComment) figure).setLblText(result);
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// get the comment
		content = text.getText();

		// dispose the shell
		shell.dispose();
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.widget == text) {
			if (text.getLineCount() > 7) {
				text.getVerticalBar().setVisible(true);
			} else {
				text.getVerticalBar().setVisible(false);
			}
		}
	}
}
