package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.AudioInfo;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoDevice;
import com.zalnoren.mbs.services.media.VideoInfo;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * Finds the media plugins (parsers, decoders, devices, players) that play a content; the class
 * named by the system property mmedia.plugin.class implements the lookups.
 */
public abstract class PluginManager {

	protected Log log;

	public abstract StreamParser openStreamParser(SourceStream stream) throws MediaException;

	public abstract AudioDevice getAudioDevice();

	public abstract AudioDecoder openAudioDecoder(AudioInfo ai);

	public abstract VideoDecoder openVideoDecoder(VideoInfo vi);

	public abstract VideoDevice openVideoDevice(Object id, VideoInfo vi);

	public abstract String[] getSupportedContentTypes(String protocol);

	public abstract String[] getSupportedProtocols(String type);

	public abstract MonolithicPlayer getMonolithicPlayer(String url);

	/**
	 * A player made of plugins: a parser for the data source's stream when realized and the
	 * audio device when prefetched.
	 */
	public AbstractPlayer newCompositePlayer(DataSource dataSource) throws MediaException, IOException {
		return new CompositePlayer(this, dataSource);
	}

	/**
	 * The four-character code of a codec id, first character in the low byte, e.g. 0x44495658
	 * gives "XVID".
	 */
	public static String int2fcc(int fcc) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++) {
			c[i] = (char) ((fcc >> (8 * i)) & 0xff);
		}
		return new String(c);
	}
}
