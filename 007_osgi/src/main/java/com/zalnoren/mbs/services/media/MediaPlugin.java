package com.zalnoren.mbs.services.media;

/**
 * A media plugin service. Its properties tell what it provides: mmedia.plugin.class (parser,
 * adevice, acodec, vcodec, vdevice, player), mmedia.plugin.type (content type, codec or device
 * id) and, for players, mmedia.plugin.protocol. Each use gets a new instance.
 */
public interface MediaPlugin {

	/**
	 * A new StreamParser, AudioDevice, AudioDecoder, VideoDecoder, VideoDevice or
	 * MonolithicPlayer, as the service's mmedia.plugin.class says.
	 */
	Object newInstance() throws Exception;
}
