package com.zennotec.ipp.impl.library.overview.tree.events;

/**
 *  Provide functionality to notify the parent when one of these two tree
 *  contents have beed changed.
 */

public interface TemplatesTreeChangedListener {

  /**
   * Called with the template object and its tag when a template is added or removed.
   */
  public void templateAdded(Object object, String tag);
  public void templateRemoved(Object object, String tag);
}
