package com.zalnoren.mbs.services.useradmin;

/**
 * The authorization a successful {@link SimpleLogin#login} gives: the OSGi user admin
 * authorization of the logged-in user.
 */
public interface Authorization extends org.osgi.service.useradmin.Authorization {
}
