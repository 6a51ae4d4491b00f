/*
 * Declares no members; it inherits the RadioButtonUI, ToggleButtonUI and ButtonUI contract as is.
 */
package com.zalnoren.mgui.ui;

public interface CheckBoxUI extends RadioButtonUI {

}
