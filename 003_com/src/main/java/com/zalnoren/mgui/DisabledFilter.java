package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

/**
 * Provides a mechanism used to filter the images in something "unselected"
 * (or disabled) state. This filtering is
 * frequently used if the original image is not designed to be disabled, but for 
 * some user interface purpose he must look like disabled.
 */
public class DisabledFilter {
	
	protected boolean gray;
	protected float brightnessBoost;
	
	
	static boolean grayFilter = Boolean.getBoolean("mgui.grayfilter"); 
	

	// Shared instance used by createDisabledImage
	protected static DisabledFilter sharedFilter;

	
	/**
	 * Creates new disabled filter with gray as default parameter.
	 */
	public DisabledFilter() {
		this(true);
	}
	
	
	/**
	 * Creates new disabled filter.
	 * @param gray The grayed state of the disabled filter. This is used to
	 * create grayscale image.
	 */
	public DisabledFilter(boolean gray) {
		this(gray, 0.2f);
	}
	
	/**
	 * Creates new disabled filter.
	 * @param gray The grayed state of the disabled filter. This is used to
	 * create grayscale image.
	 * @param brightnessBoost The brightness boost applied to the filtered pixels.
	 */
	public DisabledFilter(boolean gray, float brightnessBoost) {
		this.gray = gray;
		this.brightnessBoost = brightnessBoost;
	}
	
	/**
	 * Apply custom disabled filter for image.
	 * @param img Original image source.
	 * @param color Optional color to tune the disabled effect.
	 * @return The filtered image got in disabled state.
	 */
	public Image getFilteredImage(Image img, Color color) {
		if (img == null) {
			return null;
		}
		
		// The mgui.grayfilter system property switches to flat recolouring of the image when a colour is given.
		if(grayFilter && color != null) {
			return filterImageToColor(img, color.getRed(), color.getGreen(), color.getBlue());
		}
		
			
		int w = img.getWidth();
		int h = img.getHeight();
		int pixels[] = img.getImageData();
		int len = w * h;
		// Images with fewer than 2 pixels yield null.
		if (len < 2 || pixels == null || pixels.length < 2) {
			return null;
		}
		
		int fpixels[] = new int[len];
		float hsb[] = new float[3];
		float hsb2[] = new float[3];
		
		double minDiff = 0.05;
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				int idx = y * w + x;
				// find top-left pixel which will be compared with the current.
				int idx2 = idx - w - 1;
				if (x == 0) {
					++idx2;
				}
				if (y == 0) {
					idx2 += w;
				}
				// current rgb
				int rgb = pixels[idx];
				// top-left rgb
				int rgb2 = pixels[idx2];
				// alpha
				int a = rgb & 0xFF000000;
				// get hsb values
				hsb = Color.RGBtoHSB(rgb, hsb);
				hsb2 = Color.RGBtoHSB(rgb2, hsb2);
				// compute brightness
				float brightness = hsb[2];
				float brightness2 = hsb2[2];
				// if the current and the top-left pixel are nearly equal,
				// the result pixel stays 0 (fully transparent)
				boolean modify = true;
				float dh = Math.abs(hsb[0] - hsb2[0]);
				float ds = Math.abs(hsb[1] - hsb2[1]);
				float db = Math.abs(hsb[2] - hsb2[2]);
				
				// The colour's hue and saturation replace the pixel's only after the differences
				// are taken, so the edge test uses the original colours.
				if (color != null) {
				    float[] cHSB = Color.RGBtoHSB(color.getRGB());
				    hsb[0] = cHSB[0];
				    hsb[1] = cHSB[1];
				}

				// A pixel survives only if its hue, saturation or brightness differs from the
				// neighbour's by at least 0.05. Uniform areas become fully transparent and only
				// edges stay visible.
				if (dh >= minDiff || ds >= minDiff || db >= minDiff) {
					// Maps the brightness difference from -1..1 to 0..1, then boosts it. For 0.8
					// against 0.2: (0.6+1)/2=0.8, then 0.8+0.8*0.2*1.8=1.088, which is clamped to
					// 1.
					float brightness3 = (brightness - brightness2 + 1) / 2.0f;
					brightness3 += brightness3 * brightnessBoost * (brightness3 + 1);
					if (brightness3 > 1) {
						brightness3 = 1;
					} else if (brightness3 < 0) {
						brightness3 = 0;
					}
					// Greying applies only when no colour is given.
					if (gray && color == null) {
						hsb[1] = 0.0f;
					}
					hsb[2] = brightness3;
				} else {
					modify = false;
				}

				rgb = modify ? a | Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) : 0;
				fpixels[idx] = rgb;
			}
		}
		return Env.getShared().createImage(fpixels, w, h, w);
	}
	
	/**
	 * Create a disabled state image based on the original image.
	 * @param img The original image to be filtered.
	 * @param color Optional color to tune the disabled effect.
	 * @return Filtered disabled image.
	 */
	public static synchronized Image createDisabledImage(Image img, Color color) {
		// The shared instance is created on first use, under the class lock.
		if (sharedFilter == null) {
			sharedFilter = new DisabledFilter();
		}
		return sharedFilter.getFilteredImage(img, color);
	}
	
	/**
	 * Filter the source image to new image with definite color
	 * which keeps the alpha layer of the previous image.
	 * @param image The source image for the filter.
	 * @param color The color to apply.
	 * @return The filtered image to the specified color.
	 */
	public static Image filterImageToColor(Image image, Color color) {
		return filterImageToColor(image, color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Filter the source image to new image with definite color
	 * which keeps the alpha layer of the previous image.
	 * @param image The source image for the filter.
	 * @param red Red color component
	 * @param green Green color component
	 * @param blue Blue color component
	 * @return The filtered image to the specified color.
	 */
	public static Image filterImageToColor(Image image, int red, int green, int blue) {
		int[] pixels = image.getImageData();
		int w = image.getWidth();
		int h = image.getHeight();
		
		// Each component is masked to 0..255, so 256 becomes 0.
		int applyColor = ((red & 0xFF) << 16) + ((green & 0xFF) << 8) + (blue & 0xFF); // the color
		for(int i = 0; i < pixels.length; i++) {
			int alpha = pixels[i] & 0xFF000000;
			// Fully transparent pixels are left as they are; every other pixel keeps its alpha.
			if(alpha != 0) {
				pixels[i] = (alpha & 0xFF000000) | applyColor;
			}
		}
		
		return Env.getShared().createImage(pixels, w, h, w);
	}
}
