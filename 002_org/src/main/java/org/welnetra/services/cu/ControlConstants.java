package org.welnetra.services.cu;

/**
 * Constants shared by the control unit implementations.
 */
public interface ControlConstants {
}
