package com.zalnoren.mgui;

import com.zalnoren.mgui.layout.BorderLayout;

/**
 * Panels as defined in mGUI group the components into sub-units.
 */
public class PPanel extends PComponent {
	/**
	 * Indicates whether the default set is needed for this panel.
	 */
	private boolean defaultSetNeeded;
	
	/** This is a helper static field for creation of default name for all PPanels. */
	static int pNum=0;
	
	/**
	 * Default constructor. The newly constructed PPanel will be initialized with
	 * BorderLayout as its layout manager.
	 */
	public PPanel(){
		this(createDefaultLayout());
	}

	/**
	 * Constructs a new PPanel object with a custom layout specified.
	 * 
	 * @param lm the LayoutManager for this PPanel.
	 */
	public PPanel(LayoutManager lm) {
		defaultSetNeeded = true;
		setLayout(lm);
		// Names come from a class-wide counter, so the first panel is "id=0", the next "id=1", and
		// so on. toString then gives, for example, "com.zalnoren.mgui.PPanel[id=0]".
		setName("id="+(pNum++));
		prepareVisuals();
	}

	/**
	 * This runs from the constructor, so an override executes before the subclass's own field
	 * initializers.
	 */
	protected void prepareVisuals(){
		updateUI();
	}
	
	/**
	 * Creates a default layout for panels. By default constructs a 
	 * BorderLayout.
	 * 
	 * @return LayoutManager the default layout.
	 * 
	 * @see BorderLayout
	 */
	public static LayoutManager createDefaultLayout(){
		return new BorderLayout();
	}
	/**
	 * Sets the component's UI delegate to LookAndFeels current panel ui delegate.
	 */
	public void updateUI(){
		super.updateUI();
		setUI(LookAndFeel.getLFUI(this));
	}

	/**
	 * Returns a string that specifies the name of the delegate class 
	 * for the component. 
	 * 
	 * @return String the delegate class key.
	 */
	public String getUIKey(){
		// The key is computed on the first call and cached.
		return uiKey==null ? uiKey = "PanelUI" : uiKey;
	}

	/**
	 * Returns whether the default set is needed for this panel.
	 * 
	 * @return true if the default set is needed.
	 */
	public boolean isDefaultSetNeeded() {
		return defaultSetNeeded;
	}
	
	public void setDefaultSetNeeded(boolean defaultSetNeeded){
		if(defaultSetNeeded != this.defaultSetNeeded){
			this.defaultSetNeeded = defaultSetNeeded;
		}
	}

	/**
	 * Returns a string identifying this panel.
	 * @return String	a string in the form [ClassName + name of panel]
	 */
	public String toString(){
		return getClass().getName()+"["+getName()+"]";
	}
}
