package com.zalnoren.mbs.services.media;

/**
 * The device that shows decoded video.
 */
public interface VideoDevice {

	void init(VideoInfo info);
}
