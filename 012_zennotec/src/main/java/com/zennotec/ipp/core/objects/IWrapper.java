package com.zennotec.ipp.core.objects;

/**
 * T must extend ICrossReference, so only cross-referenceable objects can be wrapped.
 */
public interface IWrapper<T extends ICrossReference> {

    /**
     * <p>
     * Returns the real object that the UI
     * representation is representing
     * </p>
     * @return the original model input.
     */
    public T getRealObject();
}
