package org.welnetra.services.webfw.util;

/**
 * Objects implementing this interface should be released in order for pooling to work properly.
 * When an object has outlived it's purpose it is 'release'd from pool according it's pooling requirements.
 *
 * It is the responsibility of a caller of a {@link #release} to notify an object's pool (responsible for acquiring this object from a pool).
 */
public interface Releasable
{
	/**
	 * Objects implementing this interface should be released in order for pooling to work properly.
	 * When an object has outlived it's purpose it is 'release'd from pool according it's pooling requirements.
	 *
	 * It is the responsibility of a caller of a {@link #release} to notify an object's pool (responsible for acquiring this object from a pool).
	 *
	 * @see PooledObjects#release(ContextWrapper)
	 */
	abstract void release();
}
