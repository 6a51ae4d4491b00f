package com.zalnoren.mbs.services.media;

/**
 * Decodes the video of one codec.
 */
public interface VideoDecoder {

	void init(VideoInfo info);
}
