package com.pribedex.tal.qes.security;

import java.util.Properties;

/**
 * A store of user passwords: the file store, the database store, and the mailer's wallet handler.
 * PasswordManager.getInstance() returns the one this process uses.
 */
public interface PasswordHandler
{
	/**
	 * Returns the stored password of the user, or the given password when none is stored.
	 */
	byte[] getStoredPassword(String user, byte[] password);

	/**
	 * Replaces the password in the given connection properties with the stored password for the user.
	 */
	void accessControl(Properties props);
}
