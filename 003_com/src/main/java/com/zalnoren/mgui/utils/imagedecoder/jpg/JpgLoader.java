/*
 * Decodes JPEG data into an Image, using a native decoder when it is enabled and loads, and a
 * pure-Java decoder otherwise. Each public getImage overload hands its source to init. For a file
 * name or URL, init opens a buffered stream. It then decodes through getImage(BufferedInputStream)
 * and loadImage, and caches the outcome per source in a static table. The decoded pixels, width
 * and height are held in instance fields between loadImage and image creation, so an instance
 * decodes one image at a time.
 */
package com.zalnoren.mgui.utils.imagedecoder.jpg;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;
import com.zalnoren.mgui.utils.imagedecoder.jpg.javasrc.JJpegDecoder;
import com.zalnoren.mgui.utils.imagedecoder.jpg.nativesrc.NJpegDecoder;
import com.zalnoren.mgui.utils.imagedecoder.jpg.nativesrc.TruncatedFileException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JpgLoader extends ImageDecoder 
{
	/**
	 * Read once at class load from a system property; when set, the chosen decoder is logged.
	 */
	final static boolean DEBUG = Boolean.getBoolean("mgui.jpgloader.debug");
	protected BufferedInputStream inputStream;
	/**
	 * Keyed by file name String or URL; each value is the decoded Image, or Boolean.FALSE for a
	 * source that failed to open or decode. Created with capacity 5 on the first non-stream load.
	 */
	static Hashtable images;

	public JpgLoader()
	{
		super();
	}

	public Image getImage(final URL url)
	{
		Image i = init(url);
		clearDecoder();
		return i;
	}

	public Image getImage(final InputStream inputStream)
	{
		Image i = init(inputStream);
		clearDecoder();
		return i;
	}

	public Image getImage(final String fileName)
	{
		Image i = init(fileName);
		clearDecoder();
		return i;
	}

	protected Image init(final Object source)
	{
		if (source == null)
			return null;

		Image image = null;
		boolean closeStream = false;
		BufferedInputStream stream = null;

		if (!(source instanceof InputStream))
		{
			if (images != null)
			{
				Object val = images.get(source);
				if (val != null)
				{
					// A cached Boolean.FALSE marks an earlier failure, so null is returned without
					// opening the source again.
					return (val instanceof Image ? (Image) val : null);
				}
			}
			else
				images = new Hashtable(5);

			if (source instanceof String)
			{
				closeStream = true;
				try
				{
					stream = new BufferedInputStream(new FileInputStream(new File((String) source)));
				}
				catch (FileNotFoundException e)
				{
					if (Env.DEBUG_DECODER)
						PGUIUtilities.log(1, "File not found!", e);
					closeStream(stream);
					images.put(source, Boolean.FALSE);
					return null;
				}
			}
			else if (source instanceof URL)
			{
				closeStream = true;
				try
				{
					stream = new BufferedInputStream(((URL) source).openStream());
				}
				catch (IOException e)
				{
					if (Env.DEBUG_DECODER)
						PGUIUtilities.log(1, "URL not found!", e);
					closeStream(stream);
					images.put(source, Boolean.FALSE);
					return null;
				}
			}
		}
		else
			stream = new BufferedInputStream((InputStream) source);

		// must be set before decoding, since decoding closes the stream when finished
		shouldCloseStream = closeStream;
		try
		{
			// Throws ImageFormatException when decoding produced no pixel data.
			image = getImage(stream);
		}
		catch (ImageFormatException e)
		{
			// Env.createImage tries the next decoder only when a stream fails with an exception.
			if (source instanceof InputStream)
				throw e;
			if (Env.DEBUG_DECODER)
				PGUIUtilities.log(1, "", e);
			image = null;
		}

		// Example: a missing "a.jpg" stores FALSE, so a second call for "a.jpg" returns null at
		// the cache check.
		if (!(source instanceof InputStream))
			images.put(source, image == null ? Boolean.FALSE : image);
		return image;
	}

	/**
	 * Any Throwable from close is swallowed, so closing never fails the load.
	 */
	public static void closeStream(InputStream inputStream)
	{
		try
		{
			if (inputStream != null)
				inputStream.close();
		}
		catch (Throwable e)
		{
		}
	}

	public void closeStream()
	{
		try
		{
			if (shouldCloseStream && (inputStream != null))
				inputStream.close();
		}
		catch (Throwable e)
		{
		}
	}

	private boolean shouldCloseStream;

	protected static void clearDecoder()
	{

	}

	/**
	 * the representation of the image
	 */
	private Image jpgImage;

	/**
	 * The internal representation of the image
	 */
	private int[] data;

	/**
	 * Even when not disabled, the native decoder is used only if NJpegDecoder.loadAndInit
	 * succeeds.
	 */
	protected final static boolean USE_NATIVE = !Boolean.getBoolean("mgui.native.jpeglib.disable");

	/* do the loading of the image immediately */
	public Image getImage(final BufferedInputStream inputStream)
	{
		this.inputStream = inputStream;
		data = null;
		try
		{
			loadImage();
		}
		finally
		{
			// Runs even when loadImage rethrows an abort error, so an owned stream is still
			// closed.
			closeStream();
		}

		// loadImage swallows most decode errors, and data was reset to null above, so a failed
		// decode surfaces here instead.
		if (data == null)
			throw new ImageFormatException("Image or file corrupted: data is null!");

		this.jpgImage = Env.getShared().createImage(data, width, height, width);
		this.jpgImage.setImageData((int[]) null, 32);
		return jpgImage;
	}

	public void loadImage()
	{
		try
		{
			_loadImage();
		}
		catch (Throwable e)
		{
			if (this.jpgImage != null)
			{
				this.jpgImage.setImageData(data, 64);
			}

			// Abort errors reach the caller; any other failure is only logged under decoder
			// debugging.
			if (e instanceof ImageDecoderAbortError)
			{
				throw (ImageDecoderAbortError) e;
			}
			else if (Env.DEBUG_DECODER)
			{
				PGUIUtilities.log(1, "", e);
			}
		}
	}

	private void _loadImage() throws IOException
	{
		if (USE_NATIVE && NJpegDecoder.loadAndInit())
		{
			if (DEBUG)
			{
				PGUIUtilities.log(4, "Use native Jpeg decoder");
			}

			final NJpegDecoder nativeJpegDecoder = new NJpegDecoder(inputStream);
			try
			{
				data = nativeJpegDecoder.decodeUnpacked();
			}
			catch (final RuntimeException ex)
			{
				// A truncated file is not fatal: the partial data the native decoder already holds
				// is used, so an incomplete JPEG still yields an image.
				if (!(ex instanceof TruncatedFileException))
				{
					throw ex;
				}
				else
				{
					data = nativeJpegDecoder.getUnPackData();
				}
			}
			// Read after decoding, on both the normal and the truncated path.
			width = nativeJpegDecoder.getWidth();
			height = nativeJpegDecoder.getHeight();
		}
		else
		{
			if (DEBUG)
			{
				PGUIUtilities.log(4, "Use java Jpeg decoder");
			}

			final JJpegDecoder jJpegDecoder = new JJpegDecoder();

			data = jJpegDecoder.decodeImage(inputStream);

			width = jJpegDecoder.getWidth();
			height = jJpegDecoder.getHeight();
		}
	}

	public boolean isAnimatedImage()
	{
		return false;
	}

	public void setImageData()
	{
		if (this.jpgImage != null)
			this.jpgImage.setImageData(data, 32);
	}
}
