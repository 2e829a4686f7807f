/*
 * Builds a PasswordAuthentication from the user name and password passed in by the caller.
 */
package com.jalvelor.mailer.comms;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthenticator extends Authenticator {
	public PasswordAuthentication getPasswordAuthentication(String user, String pass) {
		return new PasswordAuthentication(user,pass);
	}
}
