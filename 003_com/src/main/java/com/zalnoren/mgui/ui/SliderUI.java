/*
 * Extends ComponentUI with one call that moves a slider by an increment.
 */
package com.zalnoren.mgui.ui;

public interface SliderUI extends ComponentUI {
    public void moveSlider(int increment, boolean direction);
}
