/*
 * Stand-in for the JFace class org.eclipse.jface.util.Assert of the Eclipse 3.x releases, which
 * GEF/draw2d 3.2 call and the current JFace no longer holds. Only the checks those libraries call
 * are here; a failed check throws an unchecked exception with the given message.
 */
package org.eclipse.jface.util;

public final class Assert {

	/** Thrown when a check fails. */
	public static class AssertionFailedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public AssertionFailedException(String detail) {
			super(detail);
		}
	}

	private Assert() {
	}

	public static void isNotNull(Object object) {
		isNotNull(object, "");
	}

	public static void isNotNull(Object object, String message) {
		if (object == null)
			throw new AssertionFailedException("null argument: " + message);
	}

	public static boolean isTrue(boolean expression) {
		return isTrue(expression, "");
	}

	public static boolean isTrue(boolean expression, String message) {
		if (!expression)
			throw new AssertionFailedException("assertion failed: " + message);
		return expression;
	}
}
