/*
 * Plays a DataSource by combining plugins from its PluginManager, filling in the steps
 * AbstractPlayer calls on each state change. Realizing connects the source and opens a parser on
 * its first stream. Prefetching takes the manager's audio device, deallocating drops it, and
 * closing drops the parser and disconnects the source. Start and stop do nothing here.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * Player of a data source built from plugins: realizing connects the source and opens a parser
 * for its first stream; prefetching takes the audio device; deallocating gives it back and
 * closing disconnects the source.
 */
class CompositePlayer extends AbstractPlayer {

	private final PluginManager manager;
	private final DataSource source;
	private StreamParser parser;
	private AudioDevice device;

	CompositePlayer(PluginManager manager, DataSource source) {
		this.manager = manager;
		this.source = source;
	}

	protected void doRealize() throws MediaException {
		try {
			source.connect();
		} catch (IOException e) {
			// An IOException from connect becomes a MediaException with the locator and message,
			// and AbstractPlayer then leaves the state at UNREALIZED.
			throw new MediaException("Cannot connect " + source.getLocator() + ": " + e.getMessage());
		}
		SourceStream[] streams = source.getStreams();
		// Only streams[0] is used; a null or empty array fails before the manager is asked for a
		// parser.
		if (streams == null || streams.length == 0)
			throw new MediaException("No stream in " + source.getLocator());
		parser = manager.openStreamParser(streams[0]);
	}

	protected void doPrefetch() throws MediaException {
		device = manager.getAudioDevice();
		// With no device, prefetch fails and the state stays REALIZED.
		if (device == null)
			throw new MediaException("No audio device");
	}

	protected void doStart() {
	}

	protected void doStop() {
	}

	protected void doDeallocate() {
		device = null;
	}

	protected void doClose() {
		parser = null;
		source.disconnect();
	}

	public String getContentType() {
		// The source's own type comes first; otherwise the locator's extension decides, e.g.
		// "a.mp3" gives "audio/mpeg", and an unknown extension gives null.
		String type = source.getContentType();
		return type != null ? type : Util.getContentType(source.getLocator());
	}
}
