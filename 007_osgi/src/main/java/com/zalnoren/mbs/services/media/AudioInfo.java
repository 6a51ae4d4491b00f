package com.zalnoren.mbs.services.media;

/**
 * Description of an audio track.
 */
public class AudioInfo {

	/** The format; its upper 16 bits name the codec. */
	public int format;
}
