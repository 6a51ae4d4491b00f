package com.zalnoren.mbs.services.media;

import javax.microedition.media.Player;

/**
 * A player that handles a content type and protocol by itself, without parser and decoder
 * plugins.
 */
public interface MonolithicPlayer extends Player {
}
