/*
 * Keeps two static object pools, one for ContextWrapper and one for Errors; callers borrow with
 * getContext or getErrors and hand back through the matching release overload. As a bundle
 * activator, start builds both pools with sizes read from system properties, and stop clears and
 * drops them. The static methods therefore work only between start and stop.
 */
package org.welnetra.services.webfw.util;

import com.zalnoren.util.pool.ObjectPool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.cynolio.tm2.errors.Errors;

public final class PooledObjects
	implements BundleActivator
{
	private static ObjectPool CONTEXT_POOL;
	private static ObjectPool ERRORS_POOL;

	public static ContextWrapper getContext()
	{
		return (ContextWrapper)CONTEXT_POOL.getObject();
	}

	public static Errors getErrors()
	{
		return (Errors)ERRORS_POOL.getObject();
	}

	public static void release(ContextWrapper context)
	{
		// The object resets itself before going back to the pool, so the next borrower does not
		// see its old state.
		context.release();
		CONTEXT_POOL.releaseObject(context);
	}

	public static void release(Errors errors)
	{
		errors.release();
		ERRORS_POOL.releaseObject(errors);
	}


	public void start(BundleContext bc) throws Exception
	{
		// Integer.getInteger falls back to the given default when the property is absent or not a
		// number.
		final int errMin = Integer.getInteger("mbs.webfw.pool.errors.min", 2).intValue();
		final int errFactor = Integer.getInteger("mbs.webfw.pool.errors.factor", 4).intValue();
		final int ctxMin = Integer.getInteger("mbs.webfw.pool.context.min", 2).intValue();
		final int ctxFactor = Integer.getInteger("mbs.webfw.pool.context.factor", 4).intValue();

		ERRORS_POOL = new ObjectPool((errorsClass == null ? (errorsClass = loadClass("org.cynolio.tm2.errors.Errors")) : errorsClass), errMin, errFactor);

		CONTEXT_POOL = new ObjectPool((contextWrapperClass == null ? (contextWrapperClass = loadClass("org.welnetra.services.webfw.util.ContextWrapper")) : contextWrapperClass), ctxMin, ctxFactor);
	}

	public void stop(BundleContext bc) throws Exception
	{
		ERRORS_POOL.clear();
		CONTEXT_POOL.clear();

		CONTEXT_POOL = null;
		ERRORS_POOL = null;
	}

	static Class contextWrapperClass, errorsClass;
	
	static Class loadClass(String className)
	{
		// A missing class surfaces as NoClassDefFoundError carrying the lookup message.
		try{return Class.forName(className); }catch(ClassNotFoundException cnfe){throw new NoClassDefFoundError(cnfe.getMessage());}
	}
}
