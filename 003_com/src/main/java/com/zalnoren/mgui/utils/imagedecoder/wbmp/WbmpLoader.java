package com.zalnoren.mgui.utils.imagedecoder.wbmp;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WbmpLoader extends ImageDecoder {

    /**
     * bufferedInputStream the stream to read.
     */
    protected BufferedInputStream input;

    /**
     * data the decoded pixel array.
     */
    protected int[] data;

    /**
     * image the Image object to return.
     */
    protected Image image;

    /**
     * shouldCloseStream if the file or url is by itself the stream should be
     * closed by decoder. This is done by the parent object if stream is
     * different then File or URL.
     */
    public boolean shouldCloseStream;

    /**
     * Loads image from the stream. 
     */
    public void loadImage() {
        try {
            int header1 = input.read();
            int header2 = input.read();
            // The first two bytes must both be 0; anything else is rejected before any dimensions
            // are read.
            if( header1 != 0x00 || header2 != 0x00 ) {
    			throw new ImageFormatException("Invalid WBMP header("+header1+", "+header2+")!");
            }
            width = readMultiByteInteger(input);
            height = readMultiByteInteger(input);

            if( width<=0 || height<=0 ) {
    			throw new ImageFormatException("Invalid image dimensions(" + width + "x"
                + height + ")!");
            }

            checkImage(width, height);

            data = new int[(width * height)];

            int idx = 0;

            // Each row is padded to whole bytes, e.g. width 10 takes 2 bytes and the last 6 bits
            // are unused.
            int byteWidth = width / 8;

            if( (width % 8) > 0 ) {
                byteWidth++;
            }

            int w = 0;
            // The bit mask starts at the high bit, so the leftmost pixel of each byte is bit 7.
            int pixel = 128;

            for( int i = 0; i < height; i++ ) {
                for( int j = 0; j < byteWidth; j++ ) {
                    int pos = input.read();

                    if (pos == -1) {
    					throw new ImageFormatException("Insufficient wbmp payload!");
                    }

                    // The mask restarts for every byte, including the first byte of each row.
                    pixel = 128;

                    for( int k = 0; k < 8; k++ ) {
                        // Stops at the row end so padding bits are consumed with the byte but
                        // never become pixels.
                        if( ((j * 8) + k) == width ) {
                            break; // skip padding bits
                        }

                        if( (pos & pixel) != 0 ) {
                            // A set bit is opaque white and a clear bit is opaque black.
                            data[idx] = 0xffffffff;
                        } else {
                            data[idx] = 0xff000000;
                        }

                        pixel = pixel / 2;
                        idx++;
                    }
                }
            }
        } catch( Throwable e ) {
            // Failures are swallowed here, so data stays null if the header was bad, or partly
            // filled if the payload ended early. The null check in getImageImpl reports only the
            // first case.
            setImageData();
            if( Env.DEBUG_DECODER ) {
                PGUIUtilities.log(1, "", e);
            }
        }
    }

    /**
     * Try to close the InputStream and set it to null;
     */
    public void closeStream() {
        try {
            if( shouldCloseStream && (input != null) ) {
                input.close();
                // Nulling the field makes a second call do nothing.
                input = null;
            }
        } catch( Throwable t ) {
            // Do nothing
        }
    }

    /**
     * Answers if the image is animated or not. A decoder which wants to support
     * an animated image decoder have use this method to predict the image to
     * load.
     * 
     * @return <code>true</code> if the image that will be loaded is animated,
     *         and <code>false</code> if not.
     */
    public boolean isAnimatedImage() {
        return false;
    }

    /**
	 * Gets the decoded image from URL.
     * 
     * @param url
     *            URL to image.
     * @return the decoded image.
     */
    public Image getImage(URL url) {
        Image img = null;

        // This stream is opened here, so the decoder must close it after decoding.
        shouldCloseStream = true;

        try {
            img = getImageImpl(url.openStream());
        } catch( Throwable e ) {
            // An abort is passed on to the caller. Any other failure is logged and yields null.
            if( e instanceof ImageDecoderAbortError ) {
                throw (ImageDecoderAbortError) e;
            }
            if( Env.DEBUG_DECODER ) {
                PGUIUtilities.log(1, "", e);
            }
        }

        return img;
    }

    /**
	 * Gets the decoded image from InputStream.
     * 
     * @param iStream
     *            InputStream.
     * @return the decoded image.
     */
    public Image getImage(InputStream iStream) {
        // A caller-supplied stream belongs to the caller and stays open.
        shouldCloseStream = false;

        return getImageImpl(iStream);
    }

    /**
	 * Gets the decoded image from InputStream.
     * 
     * @param fStream
     *            InputStream.
     * @return the decoded image.
     */
    public Image getImageImpl(InputStream fStream) {
        input = new BufferedInputStream(fStream);
        data = null;
        image = null;

        try {
            loadImage();
        } catch( Throwable e ) {
			throw new ImageFormatException("Image or file corrupted! "
                    + e.getMessage());
        } finally {
            closeStream();
        }

        // at least the image data must be set
        if( data == null ) {
			throw new ImageFormatException("Image or file corrupted: data is null!");
        }

        // The image is created only after decoding, then filled with the decoded pixels.
        image = Env.getShared().createImage(width, height);
        setImageData();

        return image;
    }

    /**
	 * Gets the decoded image from a file.
     * 
     * @param path
     *            path to the image file.
     * @return the decoded image.
     */
    public Image getImage(String path) {
        Image img = null;

        shouldCloseStream = true;

        try {
            img = getImageImpl(new FileInputStream(new File(path)));
        } catch( Throwable e ) {
            if( e instanceof ImageDecoderAbortError ) {
                throw (ImageDecoderAbortError) e;
            }
            if( Env.DEBUG_DECODER ) {
                PGUIUtilities.log(1, "", e);
            }
        }

        return img;
    }

    /*
     * Sets the decoded image to its placeholder. If the decoding is incomplete
     * or canceled, then the image data will be set up to this point at all.
     * This method should be called either if the end of the file is reached, or
     * if the decoding is complete, or if an exception is thrown.
     */
    public void setImageData() {

        // it calls only if the image placeholder is set up
        if( image != null ) {
            image.setImageData(data, 32);
        }
    }


    /*
     * Extracts a multibyte integer. The most significant bit of a byte is set
     * to 1 if its not the last byte for this integer. The remaining 7 bits in
     * each byte are concatenated to form the resulting integer.
     * 
     * @return The extracted integer.
     */
    private int readMultiByteInteger(InputStream is) throws IOException {

        // Each byte adds 7 bits, high bits first; e.g. 0x81 0x00 gives (1 << 7) | 0 = 128.
        int data = 0;

        boolean extractNext = true;

        while( extractNext ) {

            int extractedOctet = is.read();

            if( extractedOctet == -1 ) {
                // At end of input the bits gathered so far are returned. Zero is then caught by
                // the dimension check.
                break;
            }

            if( (extractedOctet & 0x80) == 0 ) {
                extractNext = false;
            }

            data = (data << 7) | (extractedOctet & 0x7f);
        }

        return data;
    }
}
