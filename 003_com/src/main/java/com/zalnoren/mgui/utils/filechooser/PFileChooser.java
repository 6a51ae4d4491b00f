package com.zalnoren.mgui.utils.filechooser;

import com.zalnoren.mgui.AbstractTitlePane;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PDialog;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ItemEvent;
import com.zalnoren.mgui.event.ItemListener;

/**
 * A <code>PFileChooser</code> dialog is a dialog
 * that allows the end user to select some file choice. 
 * It provides controls for rapid selection of a set of files 
 * that have the same extension.
 * <p>
 * The <code>PFileChooser</code> is a <code>PDialog</code>
 * that displays a <code>PFileChooserPanel</code> component. 
 * The <code>PFileChooserPanel</code> is a set of GUI 
 * components that support file selection.
 *<p>
 * <b>Note: </b> If the result of the <code>showDialog()</code>
 * method is not null, the dialog <code>PFileChooser</code>
 * instance has to be disposed by the programmer calling 
 * the method <code>dispose()</code>.
 *
 * @see com.zalnoren.mgui.utils.filechooser.PFileChooserPanel
 */
public class PFileChooser extends PDialog implements ItemListener, ActionListener {

	/**
	 * The file chooser panel that displays in
	 * the dialog.
	 */
    PFileChooserPanel pfcPanel;
    
    /**
     * The dialog return - chosen file or directory.
     */
    String selectedFile;
	
	/**
     * The Action for OK button.
     */
    Action okAction;
	
	/**
     * The Action for Cancel button.
     */
    Action cancelAction;

    /**
     * Determines whether the OK button is pressed.
     */
    boolean isOk = false;


	/**
	 * Constructs a <code>PFileChooser</code> instance. 
     * The instance uses the specified owner to determine 
     * its parent frame and it has the specified title.
     *
     * @param  owner Owner of this dialog.
     * @param  title Title of the dialog.
	 */
    public PFileChooser(PComponent owner, String title) {
        	// The parent is the current desktop when there is no owner, the owner itself when it
        	// is a window, and otherwise its enclosing window. A null title becomes "File
        	// Chooser".
        	super(owner == null ? 
        	Env.getShared().getCurrentDesktop() :
            (owner instanceof AbstractWindow ?
            (AbstractWindow)owner :
            (AbstractWindow)PGUIUtilities.getWindow(owner)),
            title == null ? "File Chooser" : title, true);
        	
        	pfcPanel = new PFileChooserPanel();
        	// Item events report the current selection. Action events from the panel carry the
        	// "Enter" and "Escape" commands.
        	pfcPanel.addItemListener(this);
        	pfcPanel.addActionListener(this);
	        getContentPane().add(pfcPanel);
			    
	    	// Action 1 is OK and action 0 is Cancel. Without a title pane both stay null.
	    	AbstractTitlePane atp = getTitlePane();
	    	if (atp != null) {
	   			okAction = atp.getButtonAction(1);
	   			cancelAction = atp.getButtonAction(0);
	   	    }
	   	 
		   	if (okAction != null) {
	   	        okAction.addActionListener(this);
		   	}
		   	if(cancelAction != null){
	   	    	cancelAction.addActionListener(this);
		   	}
    }
    
    
    /**
	 * Returns the <code>PFileChooserPanel</code> component 
     * that is displayed in the dialog.
     *
     * @return The <code>PFileChooserPanel</code> added 
     * on this dialog.
	 */
    public PFileChooserPanel getPanel() {
    		return pfcPanel;
    }
    

    /**
     *  Popups the file chooser dialog.
     *
	 * @param title the title of the dialog, or null for <code>"File Chooser"</code>.
	 * @param initialDirectory the directory to be seen first. If it is null or
	 * empty, <code>PFileChooserPanel.LAST_DIR</code> is used.
	 * @param fileType the type of dialog to be seen, passed to
	 * <code>PFileChooserPanel.setFileType</code>.
     * @return the path of the pointed by the user directory or file
     * or null if it failed
     */
    public String showDialog(String title, String initialDirectory, int fileType) {
        setTitle(title == null ? "File Chooser" : title);
        // A null, empty or whitespace-only path falls back to the last directory used.
        if(initialDirectory == null || initialDirectory.trim().length() == 0){
        	initialDirectory = PFileChooserPanel.LAST_DIR;
        }
        pfcPanel.setFileType(fileType);
        isOk = false;
        pack();
        estimateLocation();
        pfcPanel.setInitialDirectory(initialDirectory);
        setVisible(true);
        
        // Cancel and Escape set selectedFile to null before the dialog hides.
        return selectedFile;
    }
    
    
    /**
     * @see ItemListener#itemStateChanged(ItemEvent)
	 */
    public void itemStateChanged(ItemEvent ie){
    	// Only item events with id 1 update the selection. A null item clears it and disables OK.
    	if(ie.getID() == 1){
	    	FileObject selFile = (FileObject)ie.getItem(); 
	    	selectedFile = (selFile == null ? null : selFile.getPath());
	    	if(okAction != null){
	    		okAction.setEnabled(selectedFile != null);
	    	}
    	}
    }


	/**
	 * See the specification in <code>PDialog</code>.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		// Events already consumed by the dialog's own handling are not processed again.
		if(e.isConsumed()){
			return;
		}
		Object target = e.getSource();
		String comm = e.getActionCommand();
		// && binds tighter than ||, so "Enter" from the panel is accepted only while a file is
		// selected. OK itself is accepted at any time.
		if(target == okAction || 
		        target == pfcPanel && selectedFile != null && comm.equals("Enter")){
			isOk = true;
			setVisible(false);
		}else if(target == cancelAction || comm.equals("Escape")){
			// canceled
			selectedFile = null;
			isOk = false;
			setVisible(false);
		}
	}


	/**
	 * See the specification in <code>PDialog</code>.
	 */
	public void dispose() {
       	// A dialog that is already disposed is left alone, so repeated calls do nothing.
       	if(isDisposed()){
       		return;
       	}
       	
       	// Each reference is checked because the buttons may never have been found, and a second
       	// cleanup finds these fields already null.
       	if(pfcPanel != null){
        	pfcPanel.removeItemListener(this);
        	pfcPanel.removeActionListener(this);
        	pfcPanel = null;
        }
       	
       	if(okAction != null){
       		okAction.removeActionListener(this);
       		okAction = null;
       	}
		if(cancelAction != null){
			cancelAction.removeActionListener(this);
			cancelAction = null;
		}
		
        super.dispose();
	}
	
	
	    /**
     * Indicates whether the user clicks OK button in 
     * the file chooser dialog. This method is useful 
     * in conjunction with the <code>showDialog</code> and 
     * allows establishes the notion of whether the user cancelled 
     * the dialog
     * 
     * @return true if the user has pressed the OK button.
     */
    public boolean isOK() {
        return isOk;
    }
	
}
