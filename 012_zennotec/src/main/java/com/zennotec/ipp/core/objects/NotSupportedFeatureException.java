/*
 * Checked exception signalling that an object does not support a requested feature, such as
 * template loading.
 */
package com.zennotec.ipp.core.objects;

public class NotSupportedFeatureException extends Exception
{
    public NotSupportedFeatureException() {
        super();
    }

    public NotSupportedFeatureException(String msg) {
        super(msg);
    }

}
