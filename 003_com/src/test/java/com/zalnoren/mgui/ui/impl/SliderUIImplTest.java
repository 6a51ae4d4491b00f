/*
 * Checks that the thumb and track images an application sets on a PSlider are the same objects
 * after updateUI installs a new delegate.
 */
package com.zalnoren.mgui.ui.impl;

import static org.junit.Assert.assertSame;

import com.zalnoren.mgui.PSlider;
import com.zalnoren.mgui.overlay.awtimpl.ImageAWT;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class SliderUIImplTest {

	private static ImageAWT image() {
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		// An anonymous subclass of ImageAWT wrapping a 4 by 4 ARGB image and that image's own
		// producer.
		return new ImageAWT(img, img.getSource()) {
		};
	}

	/** Thumb and track images set by the application survive a new look and feel. */
	@Test
	public void ownImagesSurviveUpdateUI() {
		PSlider slider = new PSlider();
		ImageAWT thumb = image();
		ImageAWT track = image();
		slider.setThumbImage(thumb);
		slider.setTrackImage(track);
		slider.updateUI();
		assertSame(thumb, slider.getThumbImage());
		assertSame(track, slider.getTrackImage());
	}
}
