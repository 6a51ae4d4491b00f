package com.zennotec.ipp.impl.library.overview.tree.events;

/**
 *  Provide functionality to notify the parent when one of these two tree
 *  contents have beed changed.
 */

public interface ProjectTreeChangeListener {

  /**
   * Each callback gets the affected object and its tag; panels and links are reported through
   * separate methods.
   */
  public void panelAdded(Object object, String tag);
  public void panelRemoved(Object object, String tag);
  public void linkAdded(Object object, String tag);
  public void linkRemoved(Object object, String tag);
}
