package com.zalnoren.mbs.services.media;

/**
 * Description of a video track.
 */
public class VideoInfo {

	/** The codec as a four-character code (see PluginManager.int2fcc). */
	public int codec;
}
