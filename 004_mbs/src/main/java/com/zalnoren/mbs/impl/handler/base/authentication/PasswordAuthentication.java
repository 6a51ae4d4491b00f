/*
 * Holds a user name and a copy of the password characters, both set once by the constructor and
 * read back through the getters.
 */
package com.zalnoren.mbs.impl.handler.base.authentication;

public final class PasswordAuthentication {
    /**
     * The username.
     *
     */
    private String userName;

    /**
     * The user's password.
     *
     */
    private char[] password;

    public PasswordAuthentication(String userName, char[] password) {
		this.userName = userName;
	    // A null password array throws NullPointerException here.
	    this.password = password.clone();
	}

    public String getUserName() {
		return userName;
    }

    public char[] getPassword() {
		return password;
    }
}
