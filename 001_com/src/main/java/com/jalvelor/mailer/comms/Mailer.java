/*
 * Builds a MIME message from a sender, a recipient list, a subject and a body, and sends it over
 * SMTP in one of two ways. The first goes through Transport.send to the host named in the
 * session's properties. The second opens a transport here on a given port with a user and
 * password. Both build the session with createSession and the message with createMessage, so
 * recipients and content type are handled the same way.
 */
package com.jalvelor.mailer.comms;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one email over SMTP with JavaMail.
 */
public class Mailer {

	public static void sendMail(String mailHost, String from, String[] to, String subject, String body,
			String contentType) throws AddressException, MessagingException {
		// Transport.send opens and closes its own connection, and no user or password is passed on
		// this path.
		Transport.send(createMessage(createSession(mailHost), from, to, subject, body, contentType));
	}

	/**
	 * Connects to the given port and signs in with the given user and password.
	 */
	public static void sendMail(String mailHost, int mailPort, String mailUser, String mailPassword, String from,
			String[] to, String subject, String body, String contentType) throws AddressException, MessagingException {
		Session session = createSession(mailHost);
		MimeMessage message = createMessage(session, from, to, subject, body, contentType);
		PasswordAuthentication auth = new SMTPAuthenticator().getPasswordAuthentication(mailUser, mailPassword);
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(mailHost, mailPort, auth.getUserName(), auth.getPassword());
			// Unlike Transport.send, sendMessage needs the recipients spelled out; they are the TO
			// addresses set by createMessage.
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closed in finally so the connection is released when connect or sendMessage throws.
			transport.close();
		}
	}

	private static Session createSession(String mailHost) {
		Properties props = new Properties();
		// System properties go in first, so the host argument put next overrides any
		// mail.smtp.host given there.
		props.putAll(System.getProperties());
		props.put("mail.smtp.host", mailHost);
		return Session.getInstance(props);
	}

	/**
	 * Null entries of the recipient list (a lookup that found no address) are left out. A null
	 * content type sends plain text.
	 */
	private static MimeMessage createMessage(Session session, String from, String[] to, String subject, String body,
			String contentType) throws AddressException, MessagingException {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		List<InternetAddress> recipients = new ArrayList<InternetAddress>();
		for (String address : to) {
			if (address != null) {
				// A malformed address throws AddressException here, and then no mail is sent to
				// anyone.
				recipients.add(new InternetAddress(address));
			}
		}
		message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
		message.setSubject(subject);
		if (contentType == null) {
			message.setText(body);
		} else {
			message.setContent(body, contentType);
		}
		return message;
	}
}
