package com.zalnoren.mbs.services.useradmin;

/**
 * Checks a user name and password.
 */
public interface SimpleLogin {

    /**
     * @return the authorization of the user
     * @throws Exception when the user is unknown or the password does not match
     */
    Authorization login(String userName, String password) throws Exception;
}
