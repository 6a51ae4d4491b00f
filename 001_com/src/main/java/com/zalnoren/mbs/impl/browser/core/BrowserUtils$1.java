/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zalnoren.mbs.impl.browser.core;

class BrowserUtils$1 {
}
