/*
 * Declares no members; a separate subtype carrying only the ComponentUI contract.
 */
package com.zalnoren.mgui.ui;

public interface TableUI extends ComponentUI {

}
