/*
 * Holds one global skin image loader that each subclass constructor registers, so the last one
 * built wins; getInstance returns null before any is built or after releaseInstance.
 */
package com.zalnoren.mbs.impl.browser.core.resources;

import com.zalnoren.mgui.gfx.Image;

public abstract class SkinHolder {
    protected SkinHolder() {
        anInstance = this;
    }

    public static SkinHolder getInstance() {
        return anInstance;
    }

    public static void releaseInstance() {
        anInstance = null;
    }

    protected static SkinHolder anInstance;

    public abstract Image loadImage(String imagePath);

}
