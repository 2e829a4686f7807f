/*
 * Runs TrmSendMail against a local GreenMail SMTP server and a stub database whose CR_USER table
 * maps user names to addresses: one user has an address and one has NULL. Setup gives each test
 * fresh folders, builds the table, stores the database wallet through PasswordManager and starts
 * the server. The send helper mails once, waits for the mailer thread, and collects the recipients
 * of what arrived for the tests to check.
 */
package com.jalvelor.mailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pribedex.tal.qes.security.PasswordManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrmSendMailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;

	@Before
	public void start() throws Exception {
		System.setProperty("tal.dir", tmp.newFolder("tal").getPath());
		System.setProperty("dbstub.dir", tmp.newFolder("db").getPath());
		Class.forName("com.pribedex.jdbc.TeraDriver");
		try (Connection c = DriverManager.getConnection("jdbc:teradata://localhost/DATABASE=demo", "dbuser", "dbpw")) {
			c.createStatement().executeUpdate("CREATE TABLE CR_USER (USER_NAME VARCHAR(30), EMAIL VARCHAR(100))");
			// trm2 has a NULL email, the case that sendsToTheAlternateUserWhenTheEmailIsNull
			// relies on.
			c.createStatement().executeUpdate("INSERT INTO CR_USER VALUES ('trm1', 'trm1@example.com'), ('trm2', NULL)");
		}
		PasswordManager.main(new String[] { "-dbcw+u", "pass", "localhost", "demo", "dbuser", "dbpw" });
		// Port 0 with dynamicPort takes a free port, read back through getSmtp().getPort();
		// authentication is off, so no login is needed.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
	}

	@After
	public void stop() {
		smtp.stop();
	}

	/** Sends as TrmSendNotification does, and returns the message that arrived, with its recipients. */
	private MimeMessage send(String trmUser, Set<String> recipients) throws Exception {
		TrmSendMail mail = new TrmSendMail();
		mail.setup("127.0.0.1", smtp.getSmtp().getPort(), "sftp@example.com", "report.csv", trmUser, "alt@example.com",
				new String[] { "ops@example.com", null });
		mail.send();
		// The mailer thread delivers the one queued email and ends.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("MailerThread")) {
				// When no such thread exists, for example because it has already ended, nothing is
				// joined; the 10-second cap keeps a stuck delivery from hanging the test.
				t.join(10000);
			}
		}
		// GreenMail stores one copy for each recipient, so two recipients give two messages with
		// the same headers, and reading the first is enough.
		assertEquals("one copy per recipient", 2, smtp.getReceivedMessages().length);
		MimeMessage message = smtp.getReceivedMessages()[0];
		for (Address a : message.getAllRecipients()) {
			// A TreeSet sorts the addresses, so the equality checks do not depend on header order.
			recipients.add(a.toString());
		}
		return message;
	}

	@Test
	public void sendsTheNotificationToTheGivenAndTheLookedUpAddress() throws Exception {
		Set<String> recipients = new TreeSet<String>();
		MimeMessage message = send("trm1", recipients);
		assertEquals("REPORT.CSV", message.getSubject());
		assertTrue(GreenMailUtil.getBody(message),
				GreenMailUtil.getBody(message).matches("report.csv was posted on \\S+ SFTP on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(new TreeSet<String>(Arrays.asList("ops@example.com", "trm1@example.com")), recipients);
	}

	@Test
	public void sendsToTheAlternateUserWhenTheEmailIsNull() throws Exception {
		Set<String> recipients = new TreeSet<String>();
		send("trm2", recipients);
		assertEquals(new TreeSet<String>(Arrays.asList("ops@example.com", "alt@example.com")), recipients);
	}
}
