package org.welnetra.services.cu.spi;

import org.welnetra.services.cu.ControlUnit;

/**
 * A control unit as seen by the one who provides it: it reports its changes to a callback and can
 * be released.
 */
public interface ManagedControlUnit extends ControlUnit {

	void setControlUnitCallback(CUAdminCallback callback);

	void release();
}
