/*
 * Checks QESDriver with no tal-qes-config.xml, where SqlRetry is the default advice. Connecting
 * swaps in the stored password and loads retry rules from md_retry. The connection, statements and
 * result sets are wrapped in Invoker proxies that retry a failing query. It also checks that the
 * driver declines a plain jdbc: URL, and that an error advice which is not a retry advice lets the
 * error through. flaky, bound to an H2 alias, supplies the failing call.
 */
package com.pribedex.tal.qes.ioc.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pribedex.tal.qes.ioc.ErrorAdvice;
import com.pribedex.tal.qes.ioc.Invoker;
import com.pribedex.tal.qes.ioc.ProxyFactory;
import com.pribedex.tal.qes.ioc.jdbc.advice.SqlRetry;
import com.pribedex.tal.qes.ioc.jdbc.advice.SqlRetryRule;
import com.pribedex.tal.qes.security.PasswordManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** QES without tal-qes-config.xml on the class path: the default advice, SqlRetry. */
public class QesDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static, so it counts across tests in the JVM; only the first test calls FLAKY, and after the
	 * first failure every call returns 42.
	 */
	private static int flakyCalls = 0;

	/** A database function (H2 alias) that fails on its first call only. */
	public static int flaky() throws SQLException {
		if (flakyCalls++ == 0) {
			throw new SQLException("flaky failure");
		}
		return 42;
	}

	private static boolean advised(Object o) {
		// Both checks are needed: a proxy with another handler does not count as advised.
		return Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Invoker;
	}

	@Test
	public void connectsWithTheStoredPasswordAndRetriesByTheRulesOfMdRetry() throws Exception {
		System.setProperty("tal.dir", tmp.newFolder("tal").getPath());
		System.setProperty("dbstub.dir", tmp.newFolder("db").getPath());
		PasswordManager.main(new String[] { "-a-u", "pass", "dbuser", "stored" });
		Class.forName("com.pribedex.jdbc.TeraDriver");
		try (Connection c = DriverManager.getConnection("jdbc:teradata://localhost/DATABASE=demo", "dbuser", "x");
				Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE md_retry (retry_id INTEGER, error_num INTEGER, wait_seconds_num INTEGER,"
					+ " retry_num INTEGER, error_txt VARCHAR(200))");
			// error_txt matches the message that flaky throws.
			s.executeUpdate("INSERT INTO md_retry VALUES (7, 1, 10, 2, 'flaky failure')");
			// H2 syntax that binds FLAKY() in SQL to the static method flaky above.
			s.executeUpdate("CREATE ALIAS FLAKY FOR '" + QesDriverTest.class.getName() + ".flaky'");
		}

		Class.forName("com.pribedex.tal.qes.ioc.jdbc.QESDriver");
		Properties props = new Properties();
		props.put("user", "dbuser");
		props.put("password", "given");
		Connection con = DriverManager.getConnection("qes:jdbc:teradata://localhost/DATABASE=demo", props);
		// The caller's own Properties object now holds the stored password in place of "given".
		assertEquals("stored", props.getProperty("password"));
		assertEquals("7", SqlRetry.getRetryRules().iterator().next().getId());

		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT FLAKY()");
		assertTrue(advised(con) && advised(stmt) && advised(rs));
		rs.next();
		assertEquals(42, rs.getInt(1));
		// Two calls: the failure, then the retry that returned 42.
		assertEquals(2, flakyCalls);

		PreparedStatement ps = con.prepareStatement("SELECT FLAKY() + ?");
		ps.setInt(1, 1);
		rs = ps.executeQuery();
		rs.next();
		assertTrue(advised(ps));
		// The third call returns 42 without failing, plus the parameter 1, giving 43.
		assertEquals(43, rs.getInt(1));
	}

	@Test
	public void otherDriversUrlsAndQueriesBeforeAnyConnection() throws Exception {
		System.setProperty("tal.dir", tmp.newFolder("tal").getPath());
		QESDriver driver = new QESDriver();
		Properties props = new Properties();
		props.put("user", "dbuser");
		props.put("password", "given");
		// A URL without the qes: prefix gets null, as JDBC asks of a driver for a URL it does not
		// take.
		assertNull(driver.connect("jdbc:teradata://localhost/DATABASE=demo", props));
		assertEquals(0, driver.getMajorVersion());
		assertEquals(0, driver.getPropertyInfo("qes:jdbc:teradata://localhost", props).length);
	}

	/** An error advice that only looks at the error, as a logging advice does. */
	public static class Noted implements ErrorAdvice {
		public Object notify(Object target, Method method, Object[] parms, Throwable t) {
			return null;
		}

		public boolean isRetryAdvice() {
			return false;
		}
	}

	@Test
	public void errorAdvice() throws Exception {
		SqlRetry.setRetryRules(Collections.singletonList(new SqlRetryRule("1", 10, 1, 2, "flaky failure")));
		// An array, so the lambda can change the count.
		int[] calls = { 0 };
		Callable<Object> flakyVoid = () -> {
			if (calls[0]++ == 0) {
				throw new SQLException("flaky failure");
			}
			return null;
		};
		Callable<?> retried = (Callable<?>) ProxyFactory.getInstance().wrap(Callable.class, flakyVoid, new Class<?>[] { SqlRetry.class });
		// A null result after a retry counts as success, not as another failure.
		assertNull("a retry that succeeds with null", retried.call());
		assertEquals(2, calls[0]);

		// Reset so that flakyVoid fails once more on its first call.
		calls[0] = 0;
		Callable<?> noted = (Callable<?>) ProxyFactory.getInstance().wrap(Callable.class, flakyVoid, new Class<?>[] { Noted.class });
		try {
			// Noted returns null from notify and is not a retry advice, so the SQLException must
			// reach the caller.
			noted.call();
			fail("the error was dropped");
		} catch (SQLException expected) {
		}
	}
}
