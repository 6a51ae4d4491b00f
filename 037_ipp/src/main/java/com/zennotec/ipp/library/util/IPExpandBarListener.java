/*
 * Receives an event after IPExpandBar toggles a section.
 */
package com.zennotec.ipp.library.util;

public interface IPExpandBarListener {

    public void expandBarStateChanged(IPExpandBarEvent evt);
}
