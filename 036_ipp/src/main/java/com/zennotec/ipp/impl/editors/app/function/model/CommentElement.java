package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * CommentElement is the model class of the comment (or note) element pasted in
 * the editor.
 */
public class CommentElement extends Element {
	private static final long serialVersionUID = 1L;

	/**
	 * The default size value of the element.
	 */
	public final Dimension defaultSize = new Dimension(100, 26);

	/**
	 * The unique String identifier of the element's configuration.
	 */
	private static String XML_ID = "CommentElement"; //$NON-NLS-1$

	/**
	 * The directory of the XML configuration that contains all the details of
	 * the element.
	 */
	private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model"; //$NON-NLS-1$

	static {
		try {
			MetaDataManager.load(XML_ID, LogicEditorApplication.class
					.getResourceAsStream(PKG_PATH + '/' + XML_ID + ".xml"), //$NON-NLS-1$
					LogicEditorApplication.class
					.getResourceAsStream(PKG_PATH + '/' + XML_ID + '_'
							+ MetaDataManager.getLocalizationLanguage()
							+ ".properties")); //$NON-NLS-1$
		} catch (Throwable t) {
			LogUtil.logError(CommentElement.class,
					"Failed to load configuration XML", t); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a new CommentElement.
	 */
	public CommentElement() {
		super(null);
	}

	@Override
	protected void initNoteTerminal() {
		TERMINAL_NOTE_IN = "NoteIn"; //$NON-NLS-1$
	}

	/**
	 * Sets the size of the CommentElement to the given new size.
	 * 
	 * @param newSize
	 */
	@Override
	public void setSize(Dimension newSize) {
		super.setSize(newSize);
	}

	/**
	 * Returns the size of the element.
	 * 
	 * @return the Dimension of the element
	 */
	@Override
	public Dimension getSize() {
		return size;
	}

	@Override
	public Image getIcon() {
		return null;
	}

	/**
	 * Returns a {@link PropertyDescriptorGroup} which contains the names of all
	 * the Element's properties.
	 * 
	 * @return a group of properties' names
	 */
	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
	}
}
