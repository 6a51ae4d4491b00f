package com.zalnoren.mgui.utils.imagedecoder.xbm;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class XbmLoader extends ImageDecoder {

	 
    protected BufferedInputStream input;
    /**
     * Cache shared by all instances and keyed by the path String or URL. Boolean.FALSE marks a
     * source that failed, so it is not opened again.
     */
    static Hashtable images;
    private boolean shouldCloseStream;
    private Image image;
    private int[] data;
    private int length = 0;
    private int[] bitmap = null;
    
    public Image getImage(URL url) {
    	Image img = init(url);    	
    	clearDecoder();
    	return img;
    }
    
    public Image getImage(InputStream iStream) {
    	Image img = init(iStream); 
    	clearDecoder();
    	return img;
    }
    
    public Image getImage(String path) {
    	Image img = init(path); 
    	clearDecoder();
    	return img;
    }
    
    protected Image init(Object src) {
    	if (src != null) {
    		Object ref;
    		Image img;
    		boolean newStream = false;
    		BufferedInputStream in = null;
    		// Caller streams are never cached and never closed here.
    		if (src instanceof InputStream) {
    			in = new BufferedInputStream((InputStream) src);
    		} else {
    			if (images != null) {
    				ref = images.get(src);
    				if (ref != null) {
    					// A cached failure returns null without opening the source again.
    					return ref instanceof Image ? (Image) ref : null;
    				}
    			} else {
    				images = new Hashtable(5);
    			}
    			
	    		if (src instanceof String) {
	    			newStream = true;
		    		try {
						in = new BufferedInputStream(new FileInputStream(new File((String) src)));
		    		} catch (FileNotFoundException fnfe) {
		    			if (in != null) {
		    				closeStream(in);
		    			}
		    			images.put(src, Boolean.FALSE);
		    			return null;
		    		}
	    		} else if (src instanceof URL) {
	    			newStream = true;
	    			try {
						in = new BufferedInputStream(((URL) src).openStream());
					} catch (IOException ioe) {
		    			System.err.println("URL not found " + ioe);
		    			if (in != null) {
		    				closeStream(in);
		    			}
		    			images.put(src, Boolean.FALSE);
		    			
		    			return null;
					}
	    		}
    		}
    		// Only streams opened in this method are closed after decoding.
    		shouldCloseStream = newStream;
    		// Because in is a BufferedInputStream, this picks the BufferedInputStream overload,
    		// not getImage(InputStream), so the call does not recurse.
    		img = getImage(in);
    		if (!(src instanceof InputStream)) {
	    		// This runs only if decoding returned. If it threw, nothing is cached and a later
	    		// call tries again.
	    		images.put(src, img == null ? Boolean.FALSE : (Object) img);
    		}
    		return img;
    	}
    	return null;
    }

    /**
     * Tries to close the given InputStream, ignoring errors.
     */
    public static void closeStream(InputStream in) {
    	if (null != in) {
    		try {
				in.close();
			} catch (Throwable t) {
				// Do nothing
			}
    	}
    }

    /**
     * Tries to close the InputStream if it was opened by this decoder.
     */
    public void closeStream() {
        if( shouldCloseStream && (input != null) ) {
            try {
                input.close();
            } catch( Throwable t ) {
                // Do nothing
            }
        }
    }
    
    protected void clearDecoder(){
    	data = null;
    	image = null;
    }
    
    /**
     * Gets the decoded image from InputStream.
     * 
     * @param iStream InputStream.
     * @return the decoded image.
     */
	public Image getImage(BufferedInputStream iStream) {
		input = iStream;
		
		try {
			loadImage();
		} catch( Throwable e ) {
			throw new ImageFormatException(
					"Image or file corrupted! " + e.getMessage());
		} finally {
			closeStream();
		}
		
		// at least the image data must be set
		if (data == null) {
			throw new ImageFormatException(
					"Image or file corrupted: data is null!");
		}
		
		image = Env.getShared().createImage(data, width, height, width);
		image.setImageData((int[]) null, 32);
		
		return image;
	}
    
    /**
     * Loads image from the stream. 
     */
    public void loadImage() {
        try{
        	_loadImage();
        }catch(Throwable t) {
        	if (image != null) {        		
        		image.setImageData(data, 64);
        	}
        	// An abort is rethrown. Other errors are logged and swallowed, so getImage's null-data
        	// check reports them.
        	if( t instanceof ImageDecoderAbortError ) {
        		throw (ImageDecoderAbortError)t;
        	}
        	
            if( Env.DEBUG_DECODER ) {
                PGUIUtilities.log(1, "", t);
            }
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

    /**
     * Longer lines are cut by readLine, and the remainder comes back as the next line.
     */
    static final int MAX_LINE = 256;
    /**
     * readLine lowercases every letter, so all patterns here are lowercase and only lowercase hex
     * digits are accepted.
     */
    static byte[] oxBytes = "0x".getBytes();
    static byte[] widthBytes = "width ".getBytes();
    static byte[] heightBytes = "height ".getBytes();
    static byte[] lCbytes = "//".getBytes();
	static byte[] sbCbytes = "/*".getBytes();
	static byte[] ebCbytes = "*/".getBytes();
	static byte[] defineBytes = "#define ".getBytes(); 
	static byte[] scharBytes = "static char ".getBytes();
	static byte[] sucharBytes = "static unsigned char ".getBytes();

		private void _loadImage() throws Exception {
			boolean bComment = false, dataBegin = false;
			byte[] line = new byte[MAX_LINE];
			int num;

			int pos1 = 0, pos = 0, idx = 0;
			int lineLen = readLine(line, input);
			while (lineLen != -1) {
				if (lineLen != 0) {
					if (startsWidth(line, lineLen, sbCbytes, 2)) {
						bComment = true;
					}
					if (bComment) {
						if (endsWidth(line, lineLen, ebCbytes, 2)) {
							bComment = false;
						}
					} else {
						// Matches "width " anywhere in a define, so "#define foo_width 16" sets
						// width to 16.
						if (!dataBegin && startsWidth(line, lineLen, defineBytes, 8)) {
							pos = indexOf(line, lineLen, 0, widthBytes, 6);
							if (pos != -1) {
								pos += 6;
								while (pos < lineLen && line[pos] == ' ')
									pos++;

								pos1 = pos;
								while (pos < lineLen && line[pos] >= '0' && line[pos] <= '9') {
									pos++;
								}
								// A missing number is ignored and width keeps its earlier value.
								// The checks before the data block catch this.
								try {
									width = Integer.parseInt(new String(line,
											pos1, pos - pos1));
								} catch (Exception e) {
								}
							}

							pos = indexOf(line, lineLen, 0, heightBytes, 7);

							if (pos != -1) {
								pos += 7;
								while (pos < lineLen && line[pos] == ' ')
									pos++;
								pos1 = pos;
								while (pos < lineLen && line[pos] >= '0' && line[pos] <= '9') {
									pos++;
								}
								try {
									height = Integer.parseInt(new String(line,
											pos1, pos - pos1));
								} catch (Exception e) {
								}
							}
						}

						if (!dataBegin && (startsWidth(line, lineLen, scharBytes, 12)
								|| startsWidth(line, lineLen, sucharBytes, 21))
								&& indexOf(line,lineLen,'{')!=-1) {
							if(width <= 0 || height <= 0){
								throw new Exception("Unknown xbm image width or height");
							}
							// Guards the rounding below against int overflow and keeps the pixel
							// count within int range.
							if (width > Integer.MAX_VALUE - 7
									|| (long) width * height > Integer.MAX_VALUE) {
								throw new Exception("Uncorrect xbm image data size");
							}
							checkImage(width, height);
							dataBegin = true;
							// The stored width itself becomes padded, e.g. 10 becomes 16 with
							// length = 2 * height, so the image is returned at the padded width.
							width = ((width + 7) / 8) * 8; // width multiple of 8 
							length = width / 8 * height;// internal bitmap length
							bitmap = new int[length];
							pos = indexOf(line,lineLen,'{');
							// drop everything before '{'
							System.arraycopy(line, pos, line, 0, lineLen-pos);
							lineLen = lineLen-pos;
						}
						if (dataBegin) {
							pos = 0;
							// Each "0x" followed by two valid digits yields one byte. Anything
							// else after "0x" is skipped.
							while ((pos = indexOf(line, lineLen, pos,
									oxBytes, 2)) != -1) {
								num = parseHexInt(line, lineLen, pos+2);
								if (num != -1) {
									// More bytes than the declared size is an error.
									if (idx >= length) {
										throw new Exception("Uncorrect xbm image data size");
									}
									bitmap[idx++] = num;
								}
								pos = pos+2;
							}// end while					
							// The closing brace ends parsing, and any later lines are never read.
							if (indexOf(line, lineLen, '}') != -1) {
								break;
							}
						}
					}//else 
				}// 0 == lineLen
				lineLen = readLine(line, input);
			}
			
			// Also rejects input that ended before the declared number of bytes.
			if(width<=0 || height<=0 || idx!=length){
				throw new Exception("Uncorrect xbm image data size");
			}
			
			checkImage(width, height);

			data = new int[(width * height)];

			idx = 0;

			byte aByte;
			// Clear bits become 0x00ffffff, which is fully transparent.
			int bImg = 0xff000000, pixel;// opaque black for set bits
			int rIdx = 0;
			int byteWidth = width / 8;

			for (int i = 0; i < height; i++) {
				for (int j = 0; j < byteWidth; j++, rIdx++) {
					aByte = (byte)bitmap[rIdx];

					for (int k = 0; k < 8; k++) {
						// xbm keeps the leftmost pixel in the lowest bit
						pixel = (byte) (1 << k);
						if ((aByte & pixel) != 0) {
							data[idx] = bImg;
						} else {
							data[idx] = 0x00ffffff;
						}

						idx++;
					}
				}// binary data done.
			}
	    }
	    
	    /**
	     * Parses the two lowercase hex digits at <code>pos</code>.
	     * 
	     * @return the parsed value, or -1 if the digits are missing or invalid.
	     */
	    private static int parseHexInt(byte[] line, int len, int pos) {
	    	int num = -1;

	    	// Both digits at pos and pos + 1 must lie inside the line.
	    	if (len <= pos + 1) {
	    		return num;
	    	} else {
	    		byte chr1 = line[pos++];
	    		int i1 = -1;
	    		byte chr2 = line[pos];
	    		int i2 = -1;

	    		if (chr1 >= '0' && chr1 <= '9') {
	    			i1 = chr1 - '0';
	    		}
	    		if (i1 == -1) {
	    			if (chr1 >= 'a' && chr1 <= 'f') {
	    				i1 = chr1 - 97 + 10;
	    			} else {
	    				return -1;
	    			}
	    		}

	    		if (chr2 >= '0' && chr2 <= '9') {
	    			i2 = chr2 - '0';
	    		}
	    		if (i2 == -1) {
	    			if (chr2 >= 'a' && chr2 <= 'f') {
	    				i2 = chr2 - 97 + 10;
	    			} else {
	    				return -1;
	    			}
	    		}
	    		num = i1 * 16 + i2;
	    	}
	    	return num;
	    }//end parseHex

	    private static int indexOf(byte[] data, int len, int offset,
	    		byte[] pattern, int patternlen) {
	    	// Returns -1 when fewer than patternlen bytes remain after offset.
	    	if (len - offset < patternlen) {
	    		return -1;
	    	}
	    	int lastLimit = len - patternlen;
	    	
	    	for (int i = offset; i <= lastLimit; i++) {			
	    		boolean match = true;
	    		for(int j=0;j<patternlen;j++){
	    			if ((data[i+j] != pattern[j])) {
	    				match = false;
	    				break;
	    			}
	    		}
	    		if (match) {
	    			return i;
	    		}
	    	}
	    	return -1;
	    }
	    private static int indexOf(byte[] data, int len, char ch){
	    	for(int i =0;i<len;i++){
	    		if (data[i]==(byte)ch) {
					return i;
				}
	    	}
	    	return -1;
	    }

	    private static boolean startsWidth(byte[] data, int len, byte[] pattern,
			int patternlen) {
	    	if (len < patternlen) {
	    		return false;
	    	}
	    	boolean b = true;
	    	for (int i = 0; i < patternlen; i++) {
	    		if (data[i] != pattern[i]) {
	    			b = false;
	    			break;
	    		}
	    	}
	    	return b;
	    }

	    private static boolean endsWidth(byte[] data, int len, byte[] pattern,
			int patternlen) {
	    	if (len < patternlen) {
	    		return false;
	    	}
	    	boolean b = true;
	    	for (int i = patternlen - 1; i >= 0; i--) {
	    		// Compares the last patternlen bytes of the line against the pattern.
	    		if (data[len - (patternlen - i)] != pattern[i]) {
	    			b = false;
	    			break;
	    		}
	    	}
	    	return b;
	    }

		byte[] buffer = new byte[MAX_LINE];

 		
 		/**
 		 * Number of bytes already at the front of buffer, carried over from the previous call.
 		 */
 		int lastOffset;
 		
 		/**
 		 * Returns the next non-blank line: leading and trailing spaces removed, tabs turned into
 		 * spaces, letters lowercased, and cut at the first "//". Returns -1 at end of input or on
 		 * any byte of 128 or more.
 		 */
 		private int readLine(byte[] b, BufferedInputStream in)throws Exception {
 			int read;
 			boolean endLine = false;
 			int optimum = 0, rFrom = 0, lFrom = 0, offset;
			int rTo = 0;
			byte chr;
			boolean ended;
			do {
				offset = lastOffset;
				read = in.read(buffer, offset, buffer.length - offset);
				ended = read == -1;
				// End of input is reported only once no carried-over bytes remain.
				if (read == -1 && lastOffset == 0) {
					return -1;
				}

				if (lastOffset != 0) {
					// From here on, read is the total number of valid bytes in buffer.
					read = (read == -1) ? offset : read + offset;

					lastOffset = 0;
				}

				int i = rFrom;// scan line for whitespaces
				while (i < read
						&& ((chr = buffer[i]) == ' ' || chr == '\t' || chr == '\n' || chr == '\r')) {
					i++;
				}
				lFrom = i;

			} while (lFrom == read); // only whitespace buffered, read on

			rTo = read;
			rFrom = lFrom;

			// scan on
			while (rFrom < read) {
				int ch = buffer[rFrom] & 0xFF;
				if (ch >= 128) {
					return -1; //not ascii character
				} else {
					switch (ch) {
					case '\t':
						buffer[rFrom] = ' ';
						break;
					default:
						if (ch >= 'A' && ch <= 'Z') {
							ch += 32;
							buffer[rFrom] = (byte) ch;
						} else if (ch == '/' && rFrom != 0
								&& buffer[rFrom - 1] == '/') {// comment
							// Remembers where the first "//" starts, so the line is cut there when
							// its end is found.
							optimum = optimum == 0 ? (rFrom - 1) : optimum;
						} else if (ch == '\r' || ch == '\n') {
							rTo = (optimum == 0) ? rFrom : optimum;
							while (rTo > lFrom && buffer[rTo - 1] == ' ') {
								rTo--; // strip trailing spaces
							}
							endLine = true;
						}
						break;
					}
				}
				if (endLine) {
					break; // read line bytes until endline or comment starts
				}
				rFrom++;
			}// end while(readline)

			// A line cut off by the end of a read waits for the rest of it.
			if (!endLine && !ended && read < buffer.length) {
				System.arraycopy(buffer, lFrom, buffer, 0, read - lFrom);
				lastOffset = read - lFrom;
				return readLine(b, in);
			}

			int len = (rTo - lFrom) >= b.length ? b.length : (rTo - lFrom);
			System.arraycopy(buffer, lFrom, b, 0, len);

			// keep the unread rest of the buffer for the next call
			if (len == b.length) {
				// A line longer than b resumes after the copied part, so its tail comes back as
				// the next line.
				lFrom = lFrom + len;
			} else {
				lFrom = rFrom; // endline @ the end of buffered line
			}

			// Moves the unread rest to the front of the buffer. The next read appends after it.
			System.arraycopy(buffer, lFrom, buffer, 0, read - lFrom);
			lastOffset = read - lFrom;

			return len;
		}
}
