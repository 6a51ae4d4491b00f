/*
 * Declares one call that takes a password and mask, returning strings or throwing IOException.
 */
package com.zennotec.ipp.energy.mucc;

import java.io.IOException;

public interface Device {
	String[] listMeters(final String password, final int meterMask) throws IOException;
}
