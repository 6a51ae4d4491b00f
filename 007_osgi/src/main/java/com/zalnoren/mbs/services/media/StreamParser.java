package com.zalnoren.mbs.services.media;

import java.io.IOException;

import javax.microedition.media.protocol.SourceStream;

/**
 * Splits a media stream of one content type into its audio and video data.
 */
public interface StreamParser {

	/** Reads the stream's header. */
	void open(SourceStream stream) throws IOException;
}
