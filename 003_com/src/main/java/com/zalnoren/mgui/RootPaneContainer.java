package com.zalnoren.mgui;

/**
 * <P>
 * Implemented by containers that hold a single <B>PRootPane</B> instance, like <B>PFrame</B>.
 * The root pane and its content pane are accessible through <I>getRootPane</I> and
 * <I>getContentPane</I>.
 * </P>
 */
  
public interface RootPaneContainer {
    public PRootPane getRootPane();
    /**
     * The content pane held by the root pane that getRootPane returns.
     */
    public PComponent getContentPane();
}
