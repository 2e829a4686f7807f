/*
 * Drives PasswordManager's command line through main and reads what it prints, with fresh tal.dir
 * and dbstub.dir folders for each test. The tests cover the file store (add, verify, list, delete,
 * batch load and passphrase change), the database store reached through a wallet, and
 * accessControl on connection properties. They also check the usage message on bad arguments. The
 * MD_PASSWORD table is created through the plain driver only where a test needs the database
 * store.
 */
package com.pribedex.tal.qes.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void folders() throws Exception {
		System.setProperty("tal.dir", tmp.newFolder("tal").getPath());
		System.setProperty("dbstub.dir", tmp.newFolder("db").getPath());
	}

	/** Runs PasswordManager.main and returns what it printed. */
	private static String pm(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			PasswordManager.main(args);
		} finally {
			// Restored in finally, so output after a failing call is not lost and the exception
			// still reaches the test, as the passphrase check relies on.
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static void createPasswordTable() throws Exception {
		Class.forName("com.pribedex.jdbc.TeraDriver");
		try (Connection c = DriverManager.getConnection("jdbc:teradata://localhost/DATABASE=demo", "dbuser", "dbpw")) {
			c.createStatement().executeUpdate(
					"CREATE TABLE MD_PASSWORD (User_Name VARCHAR(128), User_Password VARBINARY(1024))");
		}
	}

	@Test
	public void fileStoreKeepsVerifiesListsAndDeletesUsers() throws Exception {
		pm("-a+u", "pass", "alice", "secret");
		pm("-a-u", "pass", "TMIAdmin", "admin");
		// main prints True or False; trim drops the line end.
		assertEquals("True", pm("-v", "pass", "alice", "secret").trim());
		assertEquals("False", pm("-v", "pass", "alice", "wrong").trim());
		String list = pm("-l", "pass");
		// A user added with -a+u is listed with its password; one added with -a-u is listed as
		// [Protected].
		assertTrue(list, list.contains("alice=secret") && list.contains("TMIAdmin=[Protected]"));

		pm("-d", "pass", "alice");
		assertEquals("False", pm("-v", "pass", "alice", "secret").trim());

		// The batch file holds name=password lines under .tal/security of tal.dir, and -b+u is
		// given only its name.
		Files.write(new File(System.getProperty("tal.dir"), ".tal/security/batch.txt").toPath(), "carol=c1\ndave=d1\n".getBytes());
		pm("-b+u", "pass", "batch.txt");
		assertEquals("True", pm("-v", "pass", "dave", "d1").trim());

		// Re-keys the users file: newpass opens it afterwards, and pass throws.
		pm("-c", "pass", "newpass");
		assertEquals("True", pm("-v", "newpass", "carol", "c1").trim());
		try {
			pm("-v", "pass", "carol", "c1");
			fail("the old passphrase still opens the users file");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void databaseStoreThroughTheWallet() throws Exception {
		createPasswordTable();
		pm("-dbcw+u", "pass", "localhost", "demo", "dbuser", "dbpw");
		assertTrue(pm("-dblw", "pass").contains("dbName=demo"));

		pm("-dba", "pass", "alice", "dbsecret");
		// A second -dba for the same user replaces the password, so the list shows changed and
		// dbsecret no longer verifies.
		pm("-dba", "pass", "alice", "changed");
		pm("-dba", "pass", "TMIAdmin", "admin");
		String list = pm("-dbl", "pass");
		assertTrue(list, list.contains("alice=changed") && list.contains("TMIAdmin=[Protected]"));
		assertEquals("True", pm("-dbv", "pass", "alice", "changed").trim());
		assertEquals("False", pm("-dbv", "pass", "alice", "dbsecret").trim());

		pm("-c", "pass", "newpass");
		// -c and -dbc both run before -dbv works with newpass.
		pm("-dbc", "pass", "newpass");
		assertEquals("True", pm("-dbv", "newpass", "alice", "changed").trim());
	}

	@Test
	public void accessControlSwapsInTheStoredPassword() throws Exception {
		new PasswordHandlerFile().addUserAndPassword("pass".getBytes(), "alice", "fromFile", false);
		Properties props = new Properties();
		props.put("user", "alice");
		props.put("password", "given");
		new PasswordHandlerFile().accessControl(props);
		assertEquals("fromFile", props.getProperty("password"));

		// A wallet turns the database store on; getInstance picks it (once per process), and fails
		// while that store cannot be read.
		pm("-dbcw-u", "pass", "localhost", "demo", "dbuser", "dbpw");
		try {
			PasswordManager.getInstance();
			fail("the file store was taken for the database store");
		} catch (RuntimeException expected) {
		}
		// With MD_PASSWORD in place, the same process now gets the database store.
		createPasswordTable();
		pm("-dba", "pass", "alice", "fromDb");
		props.put("password", "given");
		PasswordManager.getInstance().accessControl(props);
		assertEquals("fromDb", props.getProperty("password"));

		props.put("user", "nobody");
		props.put("password", "given");
		PasswordManager.getInstance().accessControl(props);
		// A user with no stored password keeps the given one.
		assertEquals("given", props.getProperty("password"));
	}

	@Test
	public void usageOnWrongArguments() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			PasswordManager.main(new String[] { "-l" });
			// One call lacks the passphrase, and the other names an unknown option.
			PasswordManager.main(new String[] { "-x", "pass" });
		} finally {
			System.setErr(err);
		}
		// Split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// each "Usage:", one per call.
		assertEquals(2, buffer.toString().split("Usage:", -1).length - 1);
		// Bad arguments must not create the .tal folder.
		assertFalse(new File(System.getProperty("tal.dir"), ".tal").exists());
	}
}
