/*
 * Declares no members; a separate subtype inheriting the ButtonUI rectangle queries.
 */
package com.zalnoren.mgui.ui;

public interface ToggleButtonUI extends ButtonUI {
}
