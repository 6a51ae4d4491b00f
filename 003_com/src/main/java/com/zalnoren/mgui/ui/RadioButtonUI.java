/*
 * Declares no members; a separate subtype carrying the ToggleButtonUI contract unchanged.
 */
package com.zalnoren.mgui.ui;

public interface RadioButtonUI extends ToggleButtonUI {

}
