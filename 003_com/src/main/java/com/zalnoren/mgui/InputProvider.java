package com.zalnoren.mgui;

/**
 * The <code>InputProvider</code> interface contains methods for manipulating
 * a provider for text input to {@link InputSelectable} components in the system.
 */
public interface InputProvider {
	/**
	 * Equals the fully qualified name of this interface. The mode arguments below take the
	 * InputSelectable INPUT_ values, as set through setInputSelectableMode.
	 */
	public static final String INPUT_PROVIDER = "com.zalnoren.mgui.InputProvider"; //$NON-NLS-1$

	/**
	 * Hides the provider.
	 * @param in the {@link InputSelectable} that called the
	 * delegate to show the provider.
	 * @param vis the {@link PComponent} visualizing the selectable. Apart from
	 * the component received from {@link InputSelectable#getInputSelectableComponent},
	 * the delegate cannot use any other component to show the selectable in.
	 * @param importantOnly <code>true</code> when only userspace-initiated hide events
	 * should be taken into account; otherwise <code>false</code>. 
	 *  
	 */
	public void hideInput(InputSelectable in, PComponent vis, int mode, boolean importantOnly);
	
	/** 
	 * Shows the provider.
	 * @param in the {@link InputSelectable} that called the
	 * delegate to show the provider.
	 * @param vis the {@link PComponent} visualizing the selectable. Apart from
	 * the component received from {@link InputSelectable#getInputSelectableComponent},
	 * the delegate cannot use any other component to show the selectable in.
	 */
	public void showInput(InputSelectable in, PComponent vis, int mode);
	
	
	/**
	 * Checks whether the given mode can be handled by the provider instance.
	 * @param in the provider.
	 * @param vis the visualizer component.
	 * @param mode the mode.
	 * @return whether or not the mode is handled
	 */
	public boolean isInputSupported(InputSelectable in, PComponent vis, int mode);
}
