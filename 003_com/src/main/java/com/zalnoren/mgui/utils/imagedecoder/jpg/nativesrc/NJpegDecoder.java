package com.zalnoren.mgui.utils.imagedecoder.jpg.nativesrc;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class for a native decoder library.
 * A low level decoder jpeglib is used.
 * Method decodeUnpacked() returns an unpacked Jpeg 
 * (one int per pixel) and decodePacked() returns 
 * packed Jpeg (byte array with the color components of the pixels).
 * </p>A library should be loaded before using this decoder and this could
 * be done using loadAndInit() method. 
 * </p>The example of using this class is the following:
 * <pre>
 * InputStream is = ...
 * if (NJpegDecoder.loadAndInit()) {
 *     NJpegDecoder decoder = new NJpegDecoder(is);
 *     decoder.decodeUnpacked();
 *     int[] colorArray = decoder.getUnPackData();
 * }
 * </pre>
 * 
 */
public class NJpegDecoder {
    private InputStream input  = null;
    private byte [] read_buffer = null;
    private static final int READBUF_SIZE = 4096;
    private byte [] data_pack = null;
    private int  [] data_unpack = null;
    private int width, height, encodedColorID, numComponents;
    private boolean unpack = false;
    private boolean flip = false;

    private static final Class InputStreamClass = InputStream.class;
    
    static boolean loadLib = false;
    
    private static native void initDecoder(Class clazz);
    
    /**
     * Loads a native decoder library.
     * 
     * <p>The default loaded library is jpeg_m. It is only needed that library
     * dir is in the system library path.
     * </p>If you need to load your own library you can use
     * <code>mgui.native.jpeglib</code> property to set the name of the library
     * or <code>mgui.native.jpeglib.file</code> property to set the filename of
     * the library. <code>mgui.native.jpeglib.file</code> has higher priority.
     * 
     * @return <code>true</code> if library is loaded and initialized
     * <code>false</code> otherwise
     */
    public static boolean loadAndInit() {
        // Only success is cached. After a failure, every call tries to load again.
        if (loadLib) {
            return loadLib;
        }
        try {
            // The file property takes precedence. loadLibrary takes a bare name, which the
            // platform maps to a file name.
            String lib = System.getProperty("mgui.native.jpeglib.file");
            if (lib == null) {
                System.loadLibrary(System.getProperty("mgui.native.jpeglib", "jpeg_m"));
            } else {
                System.load(lib);
            }
            NJpegDecoder.initDecoder(InputStreamClass);
            loadLib = true;
        } catch (Throwable e) {
            if (Env.DEBUG) {
                PGUIUtilities.log(1, "", e);
            }
            loadLib = false;
        }
        return loadLib;
    }
    
    /**
     * Constructor.
     * 
     * @param input_stream the input stream with Jpeg image
     */
    public NJpegDecoder(InputStream input_stream) {
		if( input_stream == null)
			throw new IllegalArgumentException("InputStream is null.");
        input = input_stream;
        // One 4096-byte buffer per decoder, passed to the native side on every decode.
        read_buffer = new byte[READBUF_SIZE];
    }
    
    /**
     * Returns the input stream.
     * 
     * @return the input stream
     */
    public synchronized InputStream getInputStream() {
      	return input;
    }
    
    /**
     * Decodes Jpeg image from input stream and returns it in array with packed
     * pixels.
     * 
     * @return array with decoded image
     * @throws RuntimeException
     * @throws TruncatedFileException if a truncated jpeg file is found
     */
    public synchronized byte [] decodePacked() throws RuntimeException {
       	// TruncatedFileException is unchecked and passes through unchanged. Other IOExceptions
       	// become ImageFormatException. The returned array is filled by the native decode.
       	try {
           	decodeStream(input, read_buffer, false);
       	} catch (TruncatedFileException tfe) {
       	    String msg = "[IS: " + input + "]Jpeg file is Truncated";
        	if (Env.DEBUG_DECODER) {
        	    PGUIUtilities.log(1, msg, tfe);
        	}
           	throw tfe;
       	} catch (IOException e) {
       	    String msg = "[IS: " + input + "]Can't read input Stream - " + e;
        	if (Env.DEBUG_DECODER) {
        	    PGUIUtilities.log(1, msg, e);
        	}
       	    throw new ImageFormatException(msg);
       	}
        return data_pack;
    }
    
    /**
     * Decodes Jpeg image from input stream and returns it in array with unpacked
     * pixels.
     * 
     * @return array with decoded image
     * @throws RuntimeException
     * @throws TruncatedFileException if a truncated jpeg file is found
     */
    public synchronized int [] decodeUnpacked() throws RuntimeException {
       	// The same error handling as decodePacked.
       	try {
           	decodeStream(input, read_buffer, true);
       	} catch (TruncatedFileException tfe) {
       	    String msg = "[IS: " + input + "]Jpeg file is Truncated";
        	if (Env.DEBUG_DECODER) {
        	    PGUIUtilities.log(1, msg, tfe);
        	}
           	throw tfe;
       	} catch (IOException e) {
       	    String msg = "[IS: " + input + "]Can't read input Stream - " + e;
        	if (Env.DEBUG_DECODER) {
        	    PGUIUtilities.log(1, msg, e);
        	}
       	    throw new ImageFormatException(msg);
       	}
        
        // A non-null data_pack means this decoder has produced packed output. Colour IDs 5 and 10
        // do so even in unpacked mode, so this case is logged.
        if (data_pack != null) {
            PGUIUtilities.log(2, "[Please send this jpeg to ExampleVendor][IS: " + input + "]Unpacket data");
        }
        return data_unpack;
    }
    
    /**
     * Returns the decoded image in array with packed pixels. Before using
     * this method decodePacked() should be called.
     * 
     * @return array with decoded image
     */
    public synchronized byte[] getPackData() {
    	return data_pack;
    }
    
    /**
     * Returns the decoded image in array with unpacked pixels. Before using
     * this method decodeUnpacked() should be called.
     * 
     * @return array with decoded image
     */
    public synchronized int[] getUnPackData() {
    	return data_unpack;
    }
    
    /**
     * Returns the image width.
     * 
     * @return the image width
     */
    public synchronized int getWidth() {
    	return width;
    }
    
    /**
     * Returns the image height.
     * 
     * @return the image height
     */
    public synchronized int getHeight() {
    	return height;
    }
    
    /**
     * Returns the number of color components used to define the JPEG image.
     * 
     * @return  number of color components
     */
    public synchronized int getNumComponents() {
    	return numComponents;
    }
    
    /**
     * Returns the encoded color model 
     * 
     * @return encoded color model
     */
    public synchronized int getEncodedColorID() {
    	return encodedColorID;
    }
    
    private void setWidth(int width) {
    	this.width = width;
    }
    
    private void setHeight(int height) {
    	this.height = height;
    }
    
    /**
     * Colour ID 0 skips the check. Otherwise the count must equal defComponents for that ID, and
     * on mismatch the old values are kept.
     */
    private void setColorInfo(int encodedColorID, int numComponents) {
    	if (encodedColorID != 0) {
    		if (numComponents != JpegColorConstants.defComponents[encodedColorID]) {
    			throw new IllegalArgumentException(
    				"NumComponents not in sync with COLOR_ID");
    		}
    	}
    	this.numComponents =  numComponents;
    	this.encodedColorID = encodedColorID;
    }
    
    private synchronized native boolean decodeStream(InputStream input,
            byte[] read_buffer, boolean unpacked) throws IOException,
            ImageFormatException;
    
    // util fcns called ONLY from native method body
    private int getDecodedColorModel(int colorID, boolean unpacked) 
    						throws ImageFormatException {
    		
	    // Reset on every call, so flags from a previous decode do not carry over.
	    unpack = false;
	    flip = false;
	    
		// In packed mode the colour ID passes through unchanged, and unpack stays false, so a byte
		// buffer is allocated.
		if (!unpacked) return colorID;
		
		switch (colorID) {
		    case 1:
		    	unpack = true;
		    	return colorID;
		        
		    // IDs 2 and 3 both map to 2, and 6 to 9 map to 6. IDs 5 and 10 keep packed bytes even
		    // when unpacked output was asked for.
		    case 2:
		    case 3:
		    	unpack = true;
		    	return 2;
		    
		    case 5:
		    	return colorID;
		    
		    case 10:
		    	return colorID;
		    
		    case 8:
		    case 9:
		    	flip = true;
		    	// falls through
		    case 6:
		    case 7:
		    	unpack = true;
		    	return 6;
		    	
		    default:
		    	throw new ImageFormatException
		    		("Can't construct a BufferedImage for given COLOR_ID");
		}
    }
	  
	/**
	 * Arrays are reused, and overwritten, when the needed length matches exactly. Results of an
	 * earlier decode therefore change too. Example: 100x50 unpacked needs 5000 ints; packed with 3
	 * channels it needs 15000 bytes.
	 */
	private Object allocateDataBuffer(int width, int height, int channels) {
		
	    ImageDecoder.checkImage(width, height);
	    
		Object reusableBuff;
		
		if (unpack){
			int dataSize = width * height;
			data_unpack = 
				(data_unpack !=null && dataSize == data_unpack.length)
		    	? data_unpack : new int [dataSize];
			reusableBuff = data_unpack;
	    } else {
	    	int dataSize = width * height * channels;
			data_pack = 
				(data_pack !=null && dataSize == data_pack.length)
		    	? data_pack : new byte [dataSize];
			reusableBuff = data_pack;
	    }
		return reusableBuff;
	}
}
