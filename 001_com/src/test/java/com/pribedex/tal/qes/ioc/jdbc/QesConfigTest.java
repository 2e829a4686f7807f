/*
 * Shares one connection, opened through QESDriver with query banding on, among all its tests, and
 * checks what the advice from the example configuration does to it. The checks cover the
 * parameters, the dropped setAutoCommit(false), SQL tracing with the thread's user vars, statement
 * counting and closed-resource tracking. They also cover the query band sent with the caller's SQL
 * and batches kept apart per statement. Each test makes its own tables, since the database lives
 * as long as the class.
 */
package com.pribedex.tal.qes.ioc.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribedex.tal.qes.ioc.jdbc.advice.ClosedResources;
import com.pribedex.tal.qes.ioc.jdbc.advice.SqlCounter;
import com.pribedex.tal.qes.ioc.jdbc.advice.SqlTrace;
import com.pribedex.tal.qes.util.QESThreadLocalStorage;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * QES with the README example's tal-qes-config.xml on the class path (the surefire execution qes-config adds
 * examples/), connected with query banding on.
 */
public class QesConfigTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Connection con;

	@BeforeClass
	public static void connect() throws Exception {
		// The class rule keeps these folders, and so the stub database, for all tests of the
		// class.
		System.setProperty("tal.dir", tmp.newFolder("tal").getPath());
		System.setProperty("dbstub.dir", tmp.newFolder("db").getPath());
		Class.forName("com.pribedex.tal.qes.ioc.jdbc.QESDriver");
		Properties props = new Properties();
		props.put("user", "dbuser");
		props.put("password", "dbpw");
		// QB_TRANSACTIONS_ENABLED is not in the URL, so unless it was set elsewhere in the
		// process, the set and clear statements from ThreadLocalContext use SESSION scope.
		con = DriverManager.getConnection("qes:jdbc:teradata://localhost/DATABASE=demo,QB_ENABLED=true", props);
		// With user vars such as "app:qbtest,thread:<name>", getQueryBand yields
		// "app=qbtest;thread=<name>;", the prefix checked in the band test.
		QESThreadLocalStorage.setUserVars("app", "qbtest");
	}

	@Test
	public void paramsAndTransactionDisabler() throws Exception {
		assertEquals("QesExample", XmlInitializer.getParms().getProperty("application"));
		assertTrue(con.getAutoCommit());
		con.setAutoCommit(false);
		// Still true: the call to turn auto-commit off is dropped.
		assertTrue("setAutoCommit(false) was not dropped", con.getAutoCommit());
	}

	@Test
	public void traceCounterAndClosedResources() throws Exception {
		StringWriter log = new StringWriter();
		Logger trace = Logger.getLogger(SqlTrace.class);
		trace.setLevel(Level.INFO);
		trace.addAppender(new WriterAppender(new SimpleLayout(), log));
		// SqlCounter is static and outlives each test, so it is reset here; after this only this
		// test's two queries are counted.
		SqlCounter.reset();
		ClosedResources.enable();

		Statement stmt = con.createStatement();
		stmt.executeQuery("SELECT 1 AS ONE");
		PreparedStatement ps = con.prepareStatement("SELECT ? AS TWO");
		ps.setInt(1, 5);
		ps.executeQuery();

		// Checked before the query on the other thread runs, so that query is not counted here.
		assertEquals(2, SqlCounter.getCount());
		// A statement runs on another thread than the one that created it.
		assertTrue(Executors.newSingleThreadExecutor().submit(() -> stmt.executeQuery("SELECT 1").next()).get());
		assertTrue(log.toString(), log.toString().contains("SELECT 1 AS ONE--app:qbtest"));
		// A prepared statement's trace puts its parameter values before the user vars:
		// "parameters=[5]," then "app:qbtest".
		assertTrue(log.toString(), log.toString().contains("SELECT ? AS TWO--parameters=[5],app:qbtest"));
		assertFalse(ClosedResources.contains(stmt));
		stmt.close();
		// The statement is recorded only once it is closed.
		assertTrue(ClosedResources.contains(stmt));
	}

	@Test
	public void queryBandGoesWithTheCallersSqlAndTheCallerGetsItsResults() throws Exception {
		Statement stmt = con.createStatement();
		// Session mode: the band is set before the CREATE TABLE and cleared after it.
		assertFalse(stmt.execute("CREATE TABLE QB (ID INTEGER, BAND VARCHAR(200)) AS SELECT 1, @QUERY_BAND"));
		assertEquals(1, stmt.executeUpdate("INSERT INTO QB VALUES (2, 'b')"));
		// A DDL statement gives an update count of 0.
		assertEquals(0, stmt.executeUpdate("CREATE TABLE QB_DDL (ID INTEGER)"));

		// Transaction mode: the band goes in front of the caller's SQL.
		ResultSet rs = stmt.executeQuery("SELECT BAND, @QUERY_BAND FROM QB WHERE ID = 1");
		assertTrue(rs.next());
		assertTrue(rs.getString(1), rs.getString(1).startsWith("app=qbtest;thread="));
		// The band stored at CREATE time equals the band active now, since both come from the same
		// thread's user vars.
		assertEquals(rs.getString(1), rs.getString(2));

		PreparedStatement ps = con.prepareStatement("SELECT ID FROM QB WHERE BAND = ? ORDER BY ID");
		ps.setString(1, "b");
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		// Only row 2 has BAND 'b'; row 1 holds the band text.
		assertFalse(rs.next());
	}

	@Test
	public void eachBatchRunsItsOwnStatements() throws Exception {
		Statement stmt = con.createStatement();
		stmt.execute("CREATE TABLE QBB (ID INTEGER, WHO VARCHAR(10))");
		PreparedStatement first = con.prepareStatement("INSERT INTO QBB VALUES (?, 'first')");
		// Created and left alone: its INSERT must not run as part of first's batch.
		con.prepareStatement("INSERT INTO QBB VALUES (?, 'second')");
		first.setInt(1, 1);
		first.addBatch();
		assertArrayEquals(new int[] { 1 }, first.executeBatch());

		stmt.addBatch("INSERT INTO QBB VALUES (2, 'cleared')");
		// Row 2 is cleared before it runs, so it never reaches the table.
		stmt.clearBatch();
		stmt.addBatch("INSERT INTO QBB VALUES (3, 'plain')");
		stmt.addBatch("INSERT INTO QBB VALUES (4, 'plain')");
		assertArrayEquals(new int[] { 1, 1 }, stmt.executeBatch());

		ResultSet rs = stmt.executeQuery("SELECT ID || WHO FROM QBB ORDER BY ID");
		// Rows 1, 3 and 4 only: there is no 'second' row from the other prepared statement and no
		// cleared row 2.
		for (String row : new String[] { "1first", "3plain", "4plain" }) {
			assertTrue(rs.next());
			assertEquals(row, rs.getString(1));
		}
		assertFalse(rs.next());
	}
}
