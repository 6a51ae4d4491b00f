package com.zalnoren.mgui.utils.imagedecoder.gif;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The GIF decoder. The frames are read with javax.imageio and laid over each other on
 * the logical screen, following each frame's position and disposal method, so every
 * frame of an animation is a whole picture. The image returned shows the first frame.
 */
public class GifLoader extends ImageDecoder {

	protected BufferedInputStream input;

	protected Image image;

	/**
	 * Whether the decoder opened the stream itself and so closes it.
	 */
	public boolean shouldCloseStream;

	/** The pixels of each frame, ARGB, laid over the earlier ones. */
	protected int[][] frames;

	/** The display time of each frame in milliseconds. */
	protected int[] delays;

	/** How often the animation plays, 0 for without end. */
	protected int loopCount = 1;

	/**
	 * Decodes all frames of the stream.
	 */
	public void loadImage() {
		frames = null;
		delays = null;
		loopCount = 1;
		ImageReader reader = null;
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(input);
			Iterator readers = ImageIO.getImageReadersByFormatName("gif");
			if (iis == null || !readers.hasNext()) {
				throw new ImageFormatException("No GIF reader");
			}
			reader = (ImageReader)readers.next();
			reader.setInput(iis, false);
			Node screen = reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
			Node descriptor = child(screen, "LogicalScreenDescriptor");
			width = attr(descriptor, "logicalScreenWidth", 0);
			height = attr(descriptor, "logicalScreenHeight", 0);
			int count = reader.getNumImages(true);
			if (count <= 0) {
				throw new ImageFormatException("GIF without images");
			}
			BufferedImage first = reader.read(0);
			if (width <= 0 || height <= 0) {
				width = first.getWidth();
				height = first.getHeight();
			}
			checkImage(width, height);
			frames = new int[count][];
			delays = new int[count];
			int[] canvas = new int[width * height];
			for (int i = 0; i < count; i++) {
				BufferedImage frame = i == 0 ? first : reader.read(i);
				Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				Node place = child(meta, "ImageDescriptor");
				Node control = child(meta, "GraphicControlExtension");
				readLoopCount(child(meta, "ApplicationExtensions"));
				int fx = attr(place, "imageLeftPosition", 0);
				int fy = attr(place, "imageTopPosition", 0);
				int fw = frame.getWidth();
				int fh = frame.getHeight();
				String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
				int[] previous = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
				int[] rgb = frame.getRGB(0, 0, fw, fh, null, 0, fw);
				for (int y = 0; y < fh && fy + y < height; y++) {
					for (int x = 0; x < fw && fx + x < width; x++) {
						int p = rgb[y * fw + x];
						if ((p >>> 24) != 0 && fx + x >= 0 && fy + y >= 0) {
							canvas[(fy + y) * width + fx + x] = p;
						}
					}
				}
				frames[i] = canvas.clone();
				// a delay of 0 is shown as 1/10 s
				int delay = attr(control, "delayTime", 0) * 10;
				delays[i] = delay > 0 ? delay : 100;
				if (previous != null) {
					canvas = previous;
				} else if ("restoreToBackgroundColor".equals(disposal)) {
					for (int y = Math.max(0, fy); y < fy + fh && y < height; y++) {
						for (int x = Math.max(0, fx); x < fx + fw && x < width; x++) {
							canvas[y * width + x] = 0;
						}
					}
				}
			}
		} catch (Throwable e) {
			if (e instanceof ImageDecoderAbortError) {
				throw (ImageDecoderAbortError)e;
			}
			if (Env.DEBUG_DECODER) {
				PGUIUtilities.log(1, "", e);
			}
			frames = null;
			delays = null;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
			if (iis != null) {
				try {
					iis.close();
				} catch (Throwable t) {
					// Do nothing
				}
			}
		}
		setImageData();
	}

	/**
	 * Reads the repeat count of the NETSCAPE2.0 extension: the animation plays once more
	 * than it is repeated, and a count of 0 repeats without end.
	 */
	private void readLoopCount(Node extensions) {
		for (Node n = extensions == null ? null : extensions.getFirstChild(); n != null; n = n.getNextSibling()) {
			NamedNodeMap a = n.getAttributes();
			Object user = (n instanceof javax.imageio.metadata.IIOMetadataNode)
				? ((javax.imageio.metadata.IIOMetadataNode)n).getUserObject() : null;
			if (a != null && "NETSCAPE".equals(a.getNamedItem("applicationID").getNodeValue())
					&& user instanceof byte[] && ((byte[])user).length >= 3) {
				byte[] b = (byte[])user;
				int repeats = (b[1] & 0xFF) | ((b[2] & 0xFF) << 8);
				loopCount = repeats == 0 ? 0 : repeats + 1;
			}
		}
	}

	private static Node child(Node parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName())) {
				return n;
			}
		}
		return null;
	}

	private static int attr(Node node, String name, int def) {
		Node a = node == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? def : Integer.parseInt(a.getNodeValue());
	}

	public boolean isAnimatedImage() {
		return frames != null && frames.length > 1;
	}

	public int[][] getAllFramesPixels() {
		return frames;
	}

	public int[] getDelayTimes() {
		return delays;
	}

	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * Closes the stream if the decoder opened it.
	 */
	public void closeStream() {
		try {
			if (shouldCloseStream && input != null) {
				input.close();
				input = null;
			}
		} catch (Throwable t) {
			// Do nothing
		}
	}

	public Image getImage(URL url) {
		shouldCloseStream = true;
		try {
			return getImageImpl(url.openStream());
		} catch (Throwable e) {
			if (e instanceof ImageDecoderAbortError) {
				throw (ImageDecoderAbortError)e;
			}
			if (Env.DEBUG_DECODER) {
				PGUIUtilities.log(1, "", e);
			}
		}
		return null;
	}

	/**
	 * Decodes the image from a stream that stays open.
	 */
	public Image getImage(InputStream iStream) {
		shouldCloseStream = false;
		return getImageImpl(iStream);
	}

	public Image getImage(String path) {
		shouldCloseStream = true;
		try {
			return getImageImpl(new FileInputStream(new File(path)));
		} catch (Throwable e) {
			if (e instanceof ImageDecoderAbortError) {
				throw (ImageDecoderAbortError)e;
			}
			if (Env.DEBUG_DECODER) {
				PGUIUtilities.log(1, "", e);
			}
		}
		return null;
	}

	private Image getImageImpl(InputStream stream) {
		input = new BufferedInputStream(stream);
		image = null;
		try {
			loadImage();
		} finally {
			closeStream();
		}
		if (frames == null) {
			throw new ImageFormatException("Image or file corrupted: data is null!");
		}
		image = Env.getShared().createImage(width, height);
		setImageData();
		return image;
	}

	/**
	 * Hands the first frame to the image once it exists.
	 */
	public void setImageData() {
		if (image != null && frames != null) {
			image.setImageData(frames[0], 32);
		}
	}
}
