package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ChangeListener;

/**
 * This interface is implemented by classes that allow the selection of single objects from 
 * a collection, for example by the PTabbedPane and its tabs.
 */
  
public interface SingleSelectionModel {
    
    /**
     * In SingleSelectionModelImpl, -1 means nothing is selected and isSelected then returns false.
     */
    public int getSelectedIndex();
    public void setSelectedIndex(int index);
    
    public boolean isSelected();
    public void clearSelection();
    
    public void addChangeListener(ChangeListener listener);
    public void removeChangeListener(ChangeListener listener);
}
