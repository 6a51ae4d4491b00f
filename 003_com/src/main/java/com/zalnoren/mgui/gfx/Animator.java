/*
 * Plays a decoded multi-frame image by swapping frame images into one target Image on a Timer. run
 * decodes the data, then either hands a still result to the image and disposes, or builds one
 * Image per frame and starts the timer, whose ticks call actionPerformed to advance the frame and
 * reset the delay. imageUpdate stops the timer after the last loop and disposes on abort or error.
 * Live animators sit in a shared static Vector searched by getAnimator and emptied by
 * disposeAllAnimators.
 */
package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;

import java.util.Vector;

public class Animator implements Runnable, ActionListener, ImageObserver {
	/**
	 * Set during one frame step; volatile so that disposeImpl, possibly on another thread, sees it
	 * while waiting on waitAnimate.
	 */
	private volatile boolean inAnimation;
	private Object waitAnimate = new Object();
	protected ImageDecoder decoder;
	protected Timer timer;
	protected Image image;
	protected int[][] pixels;
	protected Image[] allImages;
	
	protected int[] delays;
	protected int[] sequences;
	protected int count;
	protected int max;
	/**
	 * Remaining repeats, loop count minus one; only values above zero are decremented, so a loop
	 * count of 0 gives -1 and imageUpdate never stops the timer.
	 */
	protected int loops;
	protected boolean animated;
	protected boolean disposed = false;
	
	protected static Vector animators = new Vector(10);
	
	public Animator(ImageDecoder decoder, Image image){
		this.decoder = decoder;
		this.image = image;
	}
	
	public boolean isAnimated() {
		return animated;
	}
	
	public void setAnimated(boolean set) {
		animated = set;
	}
	
	public void run() {		
		// Copied once so a setAnimated call during decoding cannot change the branch taken or the
		// final dispose check.
		boolean animate = animated;
		animators.addElement(this);
		// decode the image data from image data source
		decoder.loadImage();
		decoder.closeStream();
		
		if (image == null || !animate || !decoder.isAnimatedImage()) {
			decoder.setImageData();
			dispose();
		} else if (animate) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 2);
			pixels = decoder.getAllFramesPixels();
			delays = decoder.getDelayTimes();
			sequences = decoder.getFrameSequences();
			loops = decoder.getLoopCount() - 1;
			if (pixels != null && delays != null && image != null) {
				// Without a sequence table frames play in stored order, e.g. 3 frames give {0, 1,
				// 2}.
				if (sequences == null) {
					sequences = new int[pixels.length];
					for (int i = 0; i < sequences.length; i++) {
						sequences[i] = i;
					}
				}
				
				max = sequences.length;
				// Each step needs a delay, so more steps than delays ends the animation.
				if(max > delays.length){
					dispose();
				} else {
					int width = image.getWidth();
					int height = image.getHeight();
					if (width == 0 && height == 0) {
						dispose();
					} else {
						allImages = new Image[pixels.length];
						for (int i = 0; i < allImages.length; i++) {
							try{					
								// Rows are width pixels apart; a frame that fails to convert
								// leaves a null slot and the loop goes on.
								allImages[i] = Env.getShared().createImage(pixels[i], width, height, width);
							} catch (Throwable t) {
								if (Env.DEBUG){
									t.printStackTrace();
									
									System.out.println("image: " + image);
									System.out.println("image status aborted: " + (image.getStatus() & 0x80));
									System.out.println("image status error  : " + (image.getStatus() & 0x40));
								}
							}
							pixels[i] = null;
						}
						
						pixels = null;
						count = 0;
						image.addObserver(this);
						if(disposed == false){
							timer = new Timer(delays[count], this);
							timer.start();
						}
					}
				}
			}
		}
		
		decoder = null;
		// Covers the still-image case; a second dispose call does nothing because of the disposed
		// flag.
		if(animate == false){
			dispose();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if(disposed){
			return;
		}
		
		inAnimation = true;
		
		// With max 3, count 2 becomes 3 and wraps to 0, using up one loop when loops is above
		// zero.
		if (++count >= max) {
			if (loops > 0) {
				loops--;
			}
			
			count = 0;
		}
		
		try {
			Image image = this.image;
			if (image != null) {
				Image[] allImages = this.allImages;
				if(allImages != null) {
					image.setAnimatedImageData(allImages[sequences[count]], 16);
				}
			}
			Timer timer = this.timer;
			if (timer != null && image != null && delays != null) {
				timer.setDelay(delays[count]);
			}
		} catch (Throwable t) {
			if(Env.DEBUG){
				t.printStackTrace();
			}
		}
		// Reached even after a failure, since the try catches every Throwable; then disposeImpl
		// waiters are woken.
		inAnimation = false;
		synchronized(waitAnimate){
			waitAnimate.notifyAll();
		}
	}
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		boolean animating;
		// aborted (0x80) or error (0x40) on the animated image
		animating = (img == image && (infoflags & 0xc0) != 0);
		
		//stop timer when the last sequence of the last loop is reached - the last sequence stays on screen
		if(loops == 0 && count + 1 >= max){
			stopAnimator();
		}
		
		if(animating){
			dispose();
		}
		
		// False only for an abort or error on this animator's own image.
		return !animating;
	}
	
	public void stopAnimator() {
		Timer timer = this.timer;
		if (timer != null) {
			timer.stop();
		}
	}
	
	public void startAnimator() {
		Timer timer = this.timer;
		if (timer != null) {
			timer.start();
		}
	}
	
	public void observerStateChanged(Image owner, boolean observed) { }
	
	public void dispose() {
		if(!disposed){
			disposed = true;
			disposeImpl();
			PGUIUtilities.removeFromVector(animators, this);
		}
	}
	
	protected void disposeImpl() {		
		Timer timer = this.timer;
		if (timer != null) {
			timer.stop();
			this.timer = null;
		}
		
		//wait until the current animation step has finished
		synchronized(waitAnimate){
			while(inAnimation){			
				try {
					waitAnimate.wait(500);
				} catch(InterruptedException ex){ }
			}
		}
		
		synchronized(this){
			// Frames are disposed and arrays released only while image is set, so a repeat call
			// finds nothing to do.
			if (image != null) {
				Image[] allImages = this.allImages;
				if (allImages != null) {
					
					for (int i = 0; i < allImages.length; i++) {
						if(allImages[i] != null){
							allImages[i].dispose();
						}
					}
				}
				this.allImages = null;
				this.image = null;
				pixels = null;
				delays = null;
				sequences = null;
			}
		}
	}
	
	public static void disposeAllAnimators(){
		synchronized(animators){
			for (int i = animators.size()-1; i >= 0; i--) {
				Animator animator = (Animator)animators.elementAt(i);
				if(animator.image != null){
					// disposeImpl is called directly and the Vector is emptied at the end instead
					// of each animator removing itself.
					animator.disposeImpl();
				}
			}
			
			animators.removeAllElements();
		}
	}
	
	public static Animator getAnimator(Image image){
		Animator res = null;
		
		if(image != null){
			synchronized(animators){
				// Matches by identity from the end, so the latest added animator for an image
				// wins; null if none matches.
				for (int i = animators.size()-1; i >= 0; i--) {
					Animator animator = (Animator)animators.elementAt(i);
					if(animator.image == image){
						res = animator;
						break;
					}
				}
			}
		}
		
		return res;
	}
	
}
