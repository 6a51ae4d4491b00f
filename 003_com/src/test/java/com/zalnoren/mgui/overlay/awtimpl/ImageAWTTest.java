/*
 * Checks that an ImageAWT built on a producer that has not yet delivered reports a width of -1,
 * and reports the real size once the pixels arrive. SlowSource keeps the last consumer handed to
 * it and feeds that consumer dimensions, blank pixels and completion only when deliver is called.
 */
package com.zalnoren.mgui.overlay.awtimpl;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import org.junit.Test;

public class ImageAWTTest {

	/** Hands the pixels over only when the test calls deliver(), as a slow image load does. */
	static class SlowSource implements ImageProducer {
		ImageConsumer consumer;
		public void addConsumer(ImageConsumer ic) { consumer = ic; }
		public boolean isConsumer(ImageConsumer ic) { return ic == consumer; }
		public void removeConsumer(ImageConsumer ic) { }
		public void startProduction(ImageConsumer ic) { consumer = ic; }
		public void requestTopDownLeftRightResend(ImageConsumer ic) { }
		/**
		 * The consumer field stays null until addConsumer or startProduction has run, so deliver
		 * relies on an earlier call made by the image.
		 */
		void deliver(int w, int h) {
			consumer.setDimensions(w, h);
			consumer.setPixels(0, 0, w, h, ColorModel.getRGBdefault(), new int[w * h], 0, w);
			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		}
	}

	@Test
	public void sizeIsKnownOnceTheImageHasLoaded() {
		SlowSource source = new SlowSource();
		ImageAWT img = new ImageAWT(Toolkit.getDefaultToolkit().createImage(source), source);
		assertEquals(-1, img.getWidth());
		source.deliver(3, 2);
		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
	}
}
