package com.zalnoren.mgui.utils.imagedecoder.jpg;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A stream which accepts connection over an Http Socket, parses the header, and
 * strips off the multipart boundaries, throwing out content-size and content-
 * type.
 */

public class MJPGStream extends InputStream
{
	public static final boolean DEBUG = Boolean.getBoolean("mgui.mjpgstream.debug");
	public static final boolean SHOW_FPS = Boolean.getBoolean("mgui.mjpgstream.showfps");

	// #############################
	// S T A T I C V A R I A B L E S
	// #############################

	// The time in miliseconds after which a blocked read throws an IOException
	public static final int TOTAL_TIMEOUT = Integer.getInteger("mgui.mjpgstream.readtimeout", 10000).intValue();
	public static final int CONNECT_TIMEOUT = 2000;
	/**
	 * Used as the socket read timeout; fillBuffer counts each timed-out read as this many ms, so
	 * the default TOTAL_TIMEOUT of 10000 allows 10 consecutive timeouts.
	 */
	public static final int READ_TIMEOUT = 1000;

	// #############################
	// I N S T A N C E V A R I A B L E S
	// #############################

	// The reader used to read from stream.
	protected volatile MultipartStreamReader reader = null;

	// A temporary buffer used to read single bytes
	protected byte[] oneByteArr = new byte[1];

	// The stream
	protected volatile InputStream dataStream = null;
	// The connection to the server
	protected Socket sock = null;

	// #############################
	// C O N S T R U C T O R S
	// #############################

	/**
	 * Creates a new MJPG stream over the given data stream, taking the
	 * multipart boundary from the given content type.
	 */
	public MJPGStream(InputStream stream, String contentType) throws IOException
	{
		DEBUG("Create MJPGStream " + stream + " | " + contentType);
		dataStream = stream;
		reader = new MultipartStreamReader(contentType);
	}

	/**
	 * Creates a new MJPG stream, opens a connection over an HTTP Socket, and
	 * lets the MultipartReader parse the stream and strip off all multipart
	 * boundaries.
	 */
	public MJPGStream(String host, int port, String occ) throws IOException
	{
		DEBUG("Create MJPGStream host: " + host + " port: " + port + " uri: " + occ);

		InetAddress ia = InetAddress.getByName(host);
		sock = new Socket(ia, port);
		boolean ok = false;
		try
		{
			sock.setSoTimeout(READ_TIMEOUT);
			dataStream = sock.getInputStream();

			OutputStream os = sock.getOutputStream();
			// The blank line ends the request header. The reader constructor below then blocks until
			// the response header and first frame header arrive.
			String get = "GET " + occ + " HTTP/1.0\n\n";
			os.write(get.getBytes());

			reader = new MultipartStreamReader();
			ok = true;
		}
		finally
		{
			if (!ok)
				sock.close();
		}
	}

	// #############################
	// P U B L I C M E T H O D S
	// #############################

	/**
	 * Closes the connection, etc.
	 */
	public void close() throws IOException
	{
		// With dataStream null, reads return -1 and a pending fillBuffer retry loop stops without
		// throwing.
		dataStream = null;
		reader = null;
		if (sock != null)
			sock.close();
	}

	/**
	 * Reads a byte from the server.
	 */
	public int read() throws IOException
	{
		MultipartStreamReader r = reader;
		if (dataStream == null || r == null)
			return -1;
		// Masking keeps a 0xFF data byte at 255, so it is not mistaken for end of stream.
		return (r.readHttpBytes(oneByteArr, 0, 1, false) < 0 ? -1 : oneByteArr[0] & 0xFF);
	}

	/**
	 * Reads a number of bytes from the server.
	 */
	public int read(byte[] buf, int offset, int length) throws IOException
	{
		MultipartStreamReader r = reader;
		if (dataStream == null || r == null)
			return -1;
		return r.readHttpBytes(buf, offset, length, false);
	}

	/**
	 * Skips any remmaining bytes and prepares for next read.
	 */
	public long skip(long length) throws IOException
	{
		MultipartStreamReader r = reader;
		if (dataStream == null || r == null)
			return 0;
		return r.readHttpBytes(null, 0, (int) length, true);
	}

	/**
	 * Returns false.
	 */
	public boolean markSupported()
	{
		return false;
	}

	/**
	 * test
	 */
	public static void main(String[] args) throws IOException
	{
		new MJPGStream("localhost", 2020, "/");
	}

	class MultipartStreamReader
	{
		private String boundary = null;

		private static final int MAXBUFSIZE = 8192;

		// it should be able to contain MAXBUFSIZE chars.
		private byte[] buffer = new byte[MAXBUFSIZE * 4];

		private int bufferSize = 0;
		private int bufferPos = 0;
		private int frameSize = 0;
		private double fpsStart = 1, fpsEnd = 2;

		private boolean hasContentLength = false;

		private StringBuffer strBuf = new StringBuffer();

		// #############################
		// C O N S T R U C T O R S
		// #############################

		/*
		 * Creates a new Multipart Stream Reader by parsing the HTTP header.
		 */
		MultipartStreamReader() throws IOException
		{
			String curLine;

			// Parse the HTTP header field by field (separated by CRLF),
			// and remember the position of the content start.
			while (true)
			{
				curLine = getHttpLine();
				if (curLine == null)
					throw new IOException("Error parsing HTTP header.");
				if (curLine.equals(""))
					break;

				DEBUG("[HTTP Header] " + curLine);

				if (curLine.startsWith("Content-Type: "))
				{
					int p;
					if ((p = curLine.indexOf("boundary=")) > 0)
					{
						// The boundary is everything after "boundary=" (9 chars) and is matched
						// byte for byte right after a line break. Any leading dashes must
						// therefore appear in the header value itself.
						boundary = curLine.substring(p + 9);
						DEBUG("Using " + boundary + " for boundary");
					}
				}
			}

			// Without a boundary, frames can only be read by Content-Length. If that header is
			// also missing, readToBoundary throws.
			if (boundary == null)
				DEBUG("Boundary not found! Will use only Content-Length.");

			// Read header fields of the first frame
			if (getFrameHeader() < 0)
				throw new IOException("Stream closed.");

		}

		/**
		 * Creates a StreamReader from the given content type, which parses the
		 * frame headers and extracts only the data, stripping off any multipart
		 * boundaries. The Content-Type and Content-Length is thrown out.
		 */
		MultipartStreamReader(String contentType) throws IOException
		{
			int p = contentType.indexOf("boundary=");
			if (p > 0)
			{
				boundary = contentType.substring(p + 9);
			}
			else
			{
				boundary = null;
				DEBUG("Boundary not found! Will use only Content-Length.");
			}

			// Consumes the first frame header, so the first read returns image bytes.
			if (getFrameHeader() < 0)
				throw new IOException("Stream closed.");

		}

		// #############################
		// P R I V A T E M E T H O D S
		// #############################

		/**
		 * Refills the internal buffer.
		 */
		private void fillBuffer() throws IOException
		{
			InputStream str = dataStream;
			if (str == null)
			{
				bufferSize = -1;
				dataStream = null;
				return;
			}

			long totalTime = 0;
			bufferSize = -1;
			// A timed-out read is retried. A read returning -1 also ends the loop, leaving
			// bufferSize at -1 as the end marker.
			while (totalTime < TOTAL_TIMEOUT)
			{
				if (dataStream == null)
					break;

				try
				{
					bufferSize = str.read(buffer, 0, MAXBUFSIZE);
					break;
				}
				catch (InterruptedIOException e)
				{
					totalTime += READ_TIMEOUT;
					// ignore the exception
				}
			}

			// Throws only on timeout. A stream closed meanwhile ends quietly with bufferSize -1.
			if ((totalTime >= TOTAL_TIMEOUT) && (bufferSize == -1) && dataStream != null)
				throw new IOException("MJPGStream mgui.mjpgstream.readtimeout reached.");

			bufferPos = 0;
		}

		/**
		 * Parses one line of the HTTP response and returns it. Returns null on
		 * error.
		 */
		private String getHttpLine() throws IOException
		{
			if (bufferSize < 0)
				return null;

			strBuf.setLength(0);
			boolean hasCR = false; // prev char was \r?
			while (true)
			{
				// read one byte:
				if (bufferPos == bufferSize)
				{
					fillBuffer();
					if (bufferSize < 0)
						return null;
				}

				if (buffer[bufferPos] == '\r' || buffer[bufferPos] == '\n')
					break;
				strBuf.append((char) buffer[bufferPos]);
				bufferPos++;
			}
			// A line ends at CR, LF or CRLF. After a CR, one following LF is consumed, which may
			// need a refill first.
			if (buffer[bufferPos] == '\r')
				hasCR = true;
			bufferPos++;

			if (bufferPos == bufferSize)
			{
				fillBuffer();
				if (bufferSize < 0)
					return null;
			}

			if (hasCR)
				if (buffer[bufferPos] == '\n')
					bufferPos++;

			return strBuf.toString();
		}

		/**
		 * Parses the frame header. In particular, it expects to find one
		 * Content-Type: image/jpeg line, and one Content-Length.
		 */
		private int getFrameHeader() throws IOException
		{
			if (bufferSize < 0)
				return -1;

			String curLine;
			boolean foundJpeg = false;
			// fpsEnd is taken before this header and fpsStart after it. The printed rate is
			// therefore 1000 over the gap between headers, e.g. 40 ms gives 25.
			fpsEnd = PGUIUtilities.getTickCount();

			while (true)
			{
				curLine = getHttpLine();

				if (curLine == null)
					return -1;
				if (curLine.equals(""))
					break;

				DEBUG("[FrameHeader] " + curLine);

				if (curLine.startsWith("Content-Type: "))
				{
					// A non-JPEG frame is only logged; its bytes are still delivered.
					foundJpeg = (curLine.indexOf("image/jpeg") != -1);
					if (!foundJpeg)
						DEBUG("Wrong contentType= " + curLine);
				}

				if (curLine.startsWith("Content-Length: "))
				{
					// 16 is the length of "Content-Length: ". A non-numeric value throws
					// NumberFormatException. hasContentLength is never reset, so every later frame
					// is read by length.
					frameSize = Integer.parseInt(curLine.substring(16));
					DEBUG("frameSize = " + frameSize);
					hasContentLength = true;
				}
			}

			if (!foundJpeg && com.zalnoren.mgui.Env.DEBUG)
			{
				PGUIUtilities.log(1, "[MJPGStream] not a jpeg frame!!!!!");
			}

			if (SHOW_FPS)
			{
				PGUIUtilities.log(4, "fps = " + (int) (1000 / (fpsEnd - fpsStart)));
			}
			fpsStart = PGUIUtilities.getTickCount();

			return 0;
		}

		/**
		 * Warning: This routine is rather difficult to understand...
		 * 
		 * The stream sent back contains a multipart boundary instead of the
		 * content-size. So we have to scan for the boundary. In addition, a
		 * boundary is preceded by a CRLF, so when this boundary is broken over
		 * several buffers, it is quite a mess to determine whether this was the
		 * end or not.
		 * 
		 * If skip is true, the data is skipped.
		 */
		public int readToBoundary(byte[] bytes, int offset, int length, boolean skip) throws IOException
		{
			if (boundary == null)
				throw new IOException("Boundary was not found.");

			for (int i = 0; i < length; i++)
			{
				// read the next byte:
				if (bufferPos == bufferSize)
				{
					fillBuffer();
					if (bufferSize < 0)
						return (i > 0 ? i : -1);
				}

				// Check whether the boundary is found
				if (buffer[bufferPos] == '\r' || buffer[bufferPos] == '\n')
				{

					// Preview at least length + 2 bytes.
					// It's almost certain that the bytes will be already loaded
					// in the buffer. We need to preview, bacause we don't know
					// yet, whether it's a boundary, or a CRLF.
					long waited = 0;
					while (bufferSize - bufferPos < boundary.length() + 2)
					{
						InputStream str = dataStream;
						if (str == null)
							return -1;

						if (boundary.length() + 2 > buffer.length)
							throw new IOException("Boundary too long.");
						// Unread bytes are shifted to the front only when appending would overrun
						// the array.
						if (bufferSize + boundary.length() + 2 > buffer.length && bufferPos > 0)
						{
							// move the unread bytes to the start of the buffer
							System.arraycopy(buffer, bufferPos, buffer, 0, bufferSize - bufferPos);
							bufferSize -= bufferPos;
							bufferPos = 0;
						}

						int bytesLoaded;
						try
						{
							bytesLoaded = str.read(buffer, bufferSize,
									Math.min(boundary.length() + 2, buffer.length - bufferSize));
						}
						catch (InterruptedIOException e)
						{
							waited += READ_TIMEOUT;
							if (waited >= TOTAL_TIMEOUT)
								throw new IOException("MJPGStream mgui.mjpgstream.readtimeout reached.");
							continue;
						}
						if (bytesLoaded < 0)
							return (i > 0 ? i : -1);
						bufferSize += bytesLoaded;
					}

					// test, if boundary follows:
					int pos = bufferPos + 1;
					if (buffer[pos] == '\r' || buffer[pos] == '\n')
						pos++; // skip linebreaks
					boolean sameBoundary = true;
					for (int c = 0; c < boundary.length(); c++)
					{
						if (buffer[pos + c] != (byte) boundary.charAt(c))
						{
							sameBoundary = false;
							break;
						}
					}
					if (sameBoundary)
					{
						// bufferPos now points at the boundary line. getFrameHeader reads it as a
						// non-empty header line and continues to the blank line.
						bufferPos = pos; // skip linebreaks
						getFrameHeader();
						// Returning -1 when nothing was copied makes each frame look like a
						// complete stream to the decoder. The next read starts the following
						// frame.
						return (i > 0 ? i : -1);
					}
				}

				// not a boundary? Fill the buffer...
				if (skip)
					bufferPos++;
				else
					bytes[offset++] = buffer[bufferPos++];
			}

			return length;
		}

		/**
		 * Reads from the stream until frameSize bytes are read (only content).
		 */
		public int readToLength(byte[] bytes, int offset, int length, boolean skip) throws IOException
		{
			int _bytesRead = 0;

			while (length > 0)
			{
				// frameSize counts the bytes left in the current frame. At zero, the CRLF after
				// the data should read as an empty line, then the next header is parsed, and the
				// frame end is reported.
				if (frameSize <= 0)
				{
					// could there be CRLF?
					String curLine = getHttpLine();
					if (curLine == null)
						return (_bytesRead > 0 ? _bytesRead : -1);
					if (!curLine.equals(""))
					{
						if (com.zalnoren.mgui.Env.DEBUG)
							PGUIUtilities.log(1, "Error parsing mjpg frame!");
					}

					getFrameHeader();
					return (_bytesRead > 0 ? _bytesRead : -1);
				}

				// read the next byte:
				if (bufferPos == bufferSize)
				{
					fillBuffer();
					if (bufferSize < 0)
						return (_bytesRead > 0 ? _bytesRead : -1);
				}

				// copy the number of bytes:
				int bytesToRead = length;
				// Bounded by the request, the frame and the buffered bytes, e.g. length 100,
				// frameSize 30, 50 buffered gives 30.
				if (bytesToRead > frameSize)
					bytesToRead = frameSize;
				if (bytesToRead > bufferSize - bufferPos)
					bytesToRead = bufferSize - bufferPos;
				if (!skip)
					System.arraycopy(buffer, bufferPos, bytes, offset, bytesToRead);

				bufferPos += bytesToRead;
				offset += bytesToRead;
				length -= bytesToRead;
				frameSize -= bytesToRead;
				_bytesRead += bytesToRead;
			}
			return _bytesRead;
		}

		/**
		 * Chooses whether to use Content-Length, or Boundary.
		 */
		public int readHttpBytes(byte[] bytes, int offset, int length, boolean skip) throws IOException
		{
			if (hasContentLength)
				return readToLength(bytes, offset, length, skip);
			else
				return readToBoundary(bytes, offset, length, skip);
		}
	}

	public void DEBUG(String msg)
	{
		if (DEBUG)
			PGUIUtilities.log(4, "[MJPGStream][HC:" + hashCode() + "][T:"
					+ Thread.currentThread().hashCode() + "] " + msg);
	}
}
