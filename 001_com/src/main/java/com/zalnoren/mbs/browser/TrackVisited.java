/*
 * Declares tracking of visited URLs: marking and checking a URL, exporting or replacing the
 * visited list as a Vector, and reading or setting a maximum size.
 */
package com.zalnoren.mbs.browser;

import java.util.Vector;

/*
 * Interface used to realize the hyperlinks changing during navigation.
 *
 */
public interface TrackVisited {

      public boolean isVisited(String url);

      public void visitURL(String url);

      public String getContentAsHTML();

      public void removeTrackVisited();

      public Vector getVisitedList();

      public void setVisitedList(Vector list);

      public void setMaxSize(int size);

      public int getMaxSize();
  }
