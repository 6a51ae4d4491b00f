/*
 * Declares the view that keeps the rendered nodes, lays them out on update requests and paints
 * them. It extends Runnable, so an implementation can be handed to a Thread. Update and repaint
 * requests are separate calls from paint, and waitForUpdate takes the object to wait on as its
 * lock.
 */
package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public interface RenderView extends Runnable {
	void addNode(Node node);
	void removeNode(Node node);
	void paint(Graphics g);
	
	void needUpdate();
	void needUpdate(HTMLRenderingElement re);
	void checkForUpdate();
	void waitForUpdate(Object lock);
	void needRepaint(Rectangle r);
	void updateImage(Node node);
	void paintNonStaticsNegative(Graphics g, Rectangle clip);
	void paintNonStaticsPositive(Graphics g, Rectangle clip);
	
	PComponent getRenderViewContainer();	
	void stopRepaintThread();

    boolean isLayoutAwaited();
    
    void setSmallClip(boolean small);
	
	void scaleImage(boolean decrease);
	
	public void setMaxWidth(int value);

    public int getMaxWidth();
    
    void resetAllMinMaxWidth();
    
    void setFrameBackground(Color color);
    
    Color getFrameBackground();
}
