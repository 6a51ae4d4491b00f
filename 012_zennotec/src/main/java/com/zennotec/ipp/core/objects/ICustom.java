/*
 * Marker interface for custom objects; it adds no members to IObject.
 */
package com.zennotec.ipp.core.objects;

public interface ICustom extends IObject {}
