package com.zalnoren.mbs.services.media;

/**
 * The device that plays decoded audio.
 */
public interface AudioDevice {
}
