package com.zalnoren.mbs.impl.browser.core.render.interfaces;

/**
 * Marks that HTML element is in body.
 */
public interface HTMLElementInBody {
}
