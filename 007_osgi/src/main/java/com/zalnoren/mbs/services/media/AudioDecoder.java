package com.zalnoren.mbs.services.media;

/**
 * Decodes the audio of one format (the upper 16 bits of AudioInfo.format).
 */
public interface AudioDecoder {
}
