package org.welnetra.services.webfw.introspector;

import java.util.Vector;

/**
 * Describes multiple mapping errors. This class enables mapping exceptions to group into a bound exception.
 * Individual exceptions are returned by the {@link #getMappingExceptions() getMappingExceptions} method.
 * See also {@link MappingException MappingException}.
 */
public class MappingsException extends Exception {

	private MappingException[] mappingExceptions;

	/**
	 * Constructs a MappingsException object.
	 * @param errors the mapping exceptions.
	 */
	MappingsException(Vector errors) {
		// Copies the Vector into an array. Every element must be a MappingException, or the cast
		// fails.
		mappingExceptions = new MappingException[errors.size()];
		int size = errors.size();
		for (int i = 0; i < size; i++) {
			mappingExceptions[i] = (MappingException) errors.elementAt(i);
		}
	}

	/**
	 * Returns the mapping exceptions.
	 */
	public MappingException[] getMappingExceptions() {
		return mappingExceptions;
	}

}
