package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mgui.gfx.Image;

public interface HTMLImageLoader {
    /**
     *  Changes the internal image data.
     */
    public void setImage(Image image);
    

    
    /**
	 * Returns the image data.
     */
	Image getImage();
	

    
    /**
     * @return the id of the current frame
     */
    int getFrameID();
}
