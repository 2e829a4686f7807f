package com.pribedex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/, see stubs/README.md): a statement of the stand-in driver. A request may hold several
 * statements; each runs on H2 in turn and their results come back in order through execute, getResultSet,
 * getUpdateCount and getMoreResults.
 */
public class TeraStatement implements Statement
{
	/** The error code of an invalid table or column name. */
	private static final int INVALID_NAME = 3707;
	private static final Pattern NAME_OVER_128 = Pattern.compile("[^\\s(),;]{129,}");
	private static final Pattern DATA_DEFINITION = Pattern.compile("(?is)\\s*(CREATE|DROP|ALTER|RENAME)\\b");

	final TeraConnection connection;
	private final List<Statement> running = new ArrayList<Statement>();
	/** A ResultSet or an update count (Integer) per statement of the last request. */
	private final List<Object> results = new ArrayList<Object>();
	private int current;
	private final List<String> batch = new ArrayList<String>();
	private boolean closed;
	/** The last request and its statements: a prepared statement runs the same request for every row. */
	private String parsedRequest;
	private List<SqlRequest.Part> parsedParts;

	TeraStatement(TeraConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Runs the statements of a request, binding the values to their '?' in order.
	 *
	 * @return whether the first result is a ResultSet
	 */
	boolean run(String request, List<Object> values) throws SQLException
	{
		clearResults();
		if (!request.equals(parsedRequest))
		{
			parsedParts = SqlRequest.parse(request);
			// As on the database, a data definition statement must be alone in its request.
			if (parsedParts.size() > 1)
			{
				for (SqlRequest.Part part : parsedParts)
				{
					if (DATA_DEFINITION.matcher(part.sql).lookingAt())
					{
						throw new SQLException("A data definition statement must be the only statement of its request: " + request);
					}
				}
			}
			parsedRequest = request;
		}
		int next = 0;
		for (SqlRequest.Part part : parsedParts)
		{
			switch (part.kind)
			{
			case UPSERT:
				Object updated = runOne(part.sql, values, next, part.params);
				next += part.params;
				results.add(Integer.valueOf(0).equals(updated) ? runOne(part.elseSql, values, next, part.elseParams) : updated);
				next += part.elseParams;
				break;
			case EXPLAIN_CREATE:
				explainCreate(part.sql);
				results.add(0);
				break;
			case DATABASE:
				connection.useDatabase(part.sql);
				results.add(0);
				break;
			default:
				results.add(runOne(part.sql, values, next, part.params));
				next += part.params;
			}
		}
		current = 0;
		return getResultSet() != null;
	}

	private Object runOne(String sql, List<Object> values, int from, int count) throws SQLException
	{
		PreparedStatement h2 = connection.h2.prepareStatement(sql);
		running.add(h2);
		for (int i = 0; i < count; i++)
		{
			h2.setObject(i + 1, from + i < values.size() ? values.get(from + i) : null);
		}
		return h2.execute() ? TeraResultSet.wrap(h2.getResultSet(), this, false) : (Object) h2.getUpdateCount();
	}

	/**
	 * H2 parses the CREATE TABLE without running it; a name it does not take, or one over 128 characters, is
	 * an invalid name.
	 */
	private void explainCreate(String create) throws SQLException
	{
		try
		{
			if (NAME_OVER_128.matcher(create).find())
			{
				throw new SQLException("A name is longer than 128 characters");
			}
			connection.h2.prepareStatement(create).close();
		}
		catch (SQLException e)
		{
			throw new SQLException("Invalid name in " + create + ": " + e.getMessage(), "42000", INVALID_NAME, e);
		}
	}

	/**
	 * The result set of the last request's statement that yields one; a request that yields no rows (such as
	 * SET QUERY_BAND) gives an empty result set.
	 */
	ResultSet lastResultSet() throws SQLException
	{
		for (current = results.size() - 1; current >= 0; current--)
		{
			if (results.get(current) instanceof ResultSet)
			{
				return (ResultSet) results.get(current);
			}
		}
		current = results.size();
		return (ResultSet) runOne("SELECT 0 WHERE FALSE", Collections.emptyList(), 0, 0);
	}

	/** Runs a request and returns the update count of its last statement that yields one. */
	int runForUpdateCount(String request, List<Object> values) throws SQLException
	{
		run(request, values);
		for (current = results.size() - 1; current >= 0; current--)
		{
			if (results.get(current) instanceof Integer)
			{
				return (Integer) results.get(current);
			}
		}
		throw new SQLException("The request returned a result set, not an update count");
	}

	private void clearResults() throws SQLException
	{
		for (Statement s : running)
		{
			s.close();
		}
		running.clear();
		results.clear();
		current = 0;
	}

	static SQLException unsupported()
	{
		return new SQLFeatureNotSupportedException("Not supported by the stand-in driver");
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		run(sql, Collections.emptyList());
		return lastResultSet();
	}

	public int executeUpdate(String sql) throws SQLException
	{
		return runForUpdateCount(sql, Collections.emptyList());
	}

	public boolean execute(String sql) throws SQLException
	{
		return run(sql, Collections.emptyList());
	}

	public ResultSet getResultSet()
	{
		return current < results.size() && results.get(current) instanceof ResultSet ? (ResultSet) results.get(current) : null;
	}

	public int getUpdateCount()
	{
		return current < results.size() && results.get(current) instanceof Integer ? (Integer) results.get(current) : -1;
	}

	public boolean getMoreResults()
	{
		current++;
		return getResultSet() != null;
	}

	public void addBatch(String sql)
	{
		batch.add(sql);
	}

	public void clearBatch()
	{
		batch.clear();
	}

	public int[] executeBatch() throws SQLException
	{
		int[] counts = new int[batch.size()];
		for (int i = 0; i < counts.length; i++)
		{
			counts[i] = runForUpdateCount(batch.get(i), Collections.emptyList());
		}
		batch.clear();
		return counts;
	}

	public Connection getConnection()
	{
		return connection.proxy;
	}

	public void close() throws SQLException
	{
		clearResults();
		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public SQLWarning getWarnings()
	{
		return null;
	}

	public void clearWarnings()
	{
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
		{
			return iface.cast(this);
		}
		throw unsupported();
	}

	public boolean isWrapperFor(Class<?> iface)
	{
		return iface.isInstance(this);
	}

	public int getMaxFieldSize() throws SQLException { throw unsupported(); }
	public void setMaxFieldSize(int max) throws SQLException { throw unsupported(); }
	public int getMaxRows() throws SQLException { throw unsupported(); }
	public void setMaxRows(int max) throws SQLException { throw unsupported(); }
	public void setEscapeProcessing(boolean enable) throws SQLException { throw unsupported(); }
	public int getQueryTimeout() throws SQLException { throw unsupported(); }
	public void setQueryTimeout(int seconds) throws SQLException { throw unsupported(); }
	public void cancel() throws SQLException { throw unsupported(); }
	public void setCursorName(String name) throws SQLException { throw unsupported(); }
	public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
	public int getFetchDirection() throws SQLException { throw unsupported(); }
	public void setFetchSize(int rows) throws SQLException { throw unsupported(); }
	public int getFetchSize() throws SQLException { throw unsupported(); }
	public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
	public int getResultSetType() throws SQLException { throw unsupported(); }
	public boolean getMoreResults(int current) throws SQLException { throw unsupported(); }
	public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
	public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
	public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
	public int getResultSetHoldability() throws SQLException { throw unsupported(); }
	public void setPoolable(boolean poolable) throws SQLException { throw unsupported(); }
	public boolean isPoolable() throws SQLException { throw unsupported(); }
	public void closeOnCompletion() throws SQLException { throw unsupported(); }
	public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
}
