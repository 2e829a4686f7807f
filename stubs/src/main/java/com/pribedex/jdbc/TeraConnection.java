package com.pribedex.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

/**
 * Stand-in (stubs/, see stubs/README.md): a connection of the stand-in driver over one H2 session. Statements
 * are the stand-in's, which translate the database's SQL for H2; everything else goes to H2 as it is.
 */
final class TeraConnection implements InvocationHandler
{
	final Connection h2;
	final Connection proxy;

	private TeraConnection(Connection h2)
	{
		this.h2 = h2;
		this.proxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, this);
	}

	/**
	 * Opens a session on the given default database (null keeps H2's own), after creating what the callers
	 * expect of the server: the table dbc.dbcinfo and the geometry functions (GeoFunctions).
	 */
	static Connection open(Connection h2, String database) throws SQLException
	{
		try (Statement s = h2.createStatement())
		{
			s.execute("CREATE SCHEMA IF NOT EXISTS DBC");
			s.execute("CREATE TABLE IF NOT EXISTS DBC.DBCINFO(InfoKey VARCHAR(30) PRIMARY KEY, InfoData VARCHAR(30))");
			s.execute("MERGE INTO DBC.DBCINFO KEY(InfoKey) VALUES('LANGUAGE SUPPORT MODE', 'Standard')");
			for (String alias : GeoFunctions.ALIASES)
			{
				s.execute("CREATE ALIAS IF NOT EXISTS PUBLIC." + alias);
			}
			// The functions are found from every default database.
			s.execute("SET SCHEMA_SEARCH_PATH PUBLIC");
		}
		TeraConnection connection = new TeraConnection(h2);
		if (database != null)
		{
			connection.useDatabase(database);
		}
		return connection.proxy;
	}

	/**
	 * Makes the database (an H2 schema, created when missing) the session's default. Names are case-insensitive.
	 */
	void useDatabase(String name) throws SQLException
	{
		String schema = '"' + name.toUpperCase().replace("\"", "\"\"") + '"';
		try (Statement s = h2.createStatement())
		{
			s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
			s.execute("SET SCHEMA " + schema);
		}
	}

	public Object invoke(Object target, Method method, Object[] args) throws Throwable
	{
		switch (method.getName())
		{
		case "createStatement":
			return new TeraStatement(this);
		case "prepareStatement":
			return new TeraPreparedStatement(this, (String) args[0]);
		case "getMetaData":
			return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
					new Class<?>[] { DatabaseMetaData.class }, this::invokeMetaData);
		default:
			return call(h2, method, args);
		}
	}

	/**
	 * Table and database names match case-insensitively, ST_GEOMETRY columns report that type name, and the
	 * row size has no limit here.
	 */
	private Object invokeMetaData(Object target, Method method, Object[] args) throws Throwable
	{
		switch (method.getName())
		{
		case "getConnection":
			return proxy;
		case "getMaxRowSize":
			throw new SQLFeatureNotSupportedException("The stand-in database has no row size limit");
		case "getColumns":
			for (int i = 1; i <= 2; i++)
			{
				args[i] = args[i] == null ? null : ((String) args[i]).toUpperCase();
			}
			return TeraResultSet.wrap(h2.getMetaData().getColumns((String) args[0], (String) args[1],
					(String) args[2], (String) args[3]), null, true);
		default:
			return call(h2.getMetaData(), method, args);
		}
	}

	static Object call(Object target, Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}
}
