/*
 * Keeps each parameter value as the Java object passed to its setter and hands the values, with
 * the SQL, to the inherited run methods. Unlike the JDBC contract, no value is converted to the
 * given SQL type. The stream, Calendar, Ref, Array, URL, RowId, SQLXML and N-prefixed setters
 * throw SQLFeatureNotSupportedException.
 */
package com.pribedex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in (stubs/, see stubs/README.md): a prepared statement of the stand-in driver. Its SQL and parameter
 * values are kept in stmtParams, where the QES driver's CommonUtils reads and rewrites them by reflection
 * (stmtParams.Sql, getCurrentParamSet().getPreparedParameters()[i].getValue(),
 * prepStmt.getParameterProperties().getParameterSets()); they are bound to H2 when the statement runs.
 */
public class TeraPreparedStatement extends TeraStatement implements PreparedStatement
{
	private final StatementParameters stmtParams;

	TeraPreparedStatement(TeraConnection connection, String sql)
	{
		super(connection);
		stmtParams = new StatementParameters(this, sql);
	}

	static final class StatementParameters
	{
		String Sql;
		final TeraPreparedStatement prepStmt;
		private ParameterSet current = new ParameterSet();
		private final List<ParameterSet> parameterSets = new ArrayList<ParameterSet>();

		StatementParameters(TeraPreparedStatement prepStmt, String sql)
		{
			this.prepStmt = prepStmt;
			this.Sql = sql;
		}

		ParameterSet getCurrentParamSet()
		{
			return current;
		}

		List<ParameterSet> getParameterSets()
		{
			return parameterSets;
		}
	}

	static final class ParameterSet
	{
		private final List<Parameter> parameters = new ArrayList<Parameter>();

		Parameter[] getPreparedParameters()
		{
			return parameters.toArray(new Parameter[0]);
		}

		List<Object> values()
		{
			List<Object> values = new ArrayList<Object>();
			for (Parameter p : parameters)
			{
				values.add(p.getValue());
			}
			return values;
		}
	}

	static final class Parameter
	{
		private final Object value;

		Parameter(Object value)
		{
			this.value = value;
		}

		Object getValue()
		{
			return value;
		}
	}

	/** What CommonUtils reaches as prepStmt.getParameterProperties(): the sets added by addBatch. */
	StatementParameters getParameterProperties()
	{
		return stmtParams;
	}

	private void set(int index, Object value)
	{
		List<Parameter> parameters = stmtParams.current.parameters;
		while (parameters.size() < index)
		{
			parameters.add(new Parameter(null));
		}
		// An index below 1 throws IndexOutOfBoundsException here instead of the SQLException that
		// JDBC requires. An index past the last '?' is kept but never bound. A skipped index runs
		// as NULL rather than failing as an unset parameter.
		parameters.set(index - 1, new Parameter(value));
	}

	public boolean execute() throws SQLException
	{
		return run(stmtParams.Sql, stmtParams.current.values());
	}

	/**
	 * JDBC has executeQuery throw when the request yields no ResultSet. Here lastResultSet returns
	 * an empty one instead.
	 */
	public ResultSet executeQuery() throws SQLException
	{
		execute();
		return lastResultSet();
	}

	public int executeUpdate() throws SQLException
	{
		return runForUpdateCount(stmtParams.Sql, stmtParams.current.values());
	}

	/** The values set so far join the batch and stay set, as JDBC has it. */
	public void addBatch()
	{
		ParameterSet copy = new ParameterSet();
		copy.parameters.addAll(stmtParams.current.parameters);
		stmtParams.parameterSets.add(copy);
	}

	@Override
	public void clearBatch()
	{
		stmtParams.parameterSets.clear();
	}

	@Override
	public int[] executeBatch() throws SQLException
	{
		int[] counts = new int[stmtParams.parameterSets.size()];
		for (int i = 0; i < counts.length; i++)
		{
			counts[i] = runForUpdateCount(stmtParams.Sql, stmtParams.parameterSets.get(i).values());
		}
		stmtParams.parameterSets.clear();
		return counts;
	}

	public void clearParameters()
	{
		stmtParams.current = new ParameterSet();
	}

	public void setNull(int index, int sqlType) { set(index, null); }
	public void setNull(int index, int sqlType, String typeName) { set(index, null); }
	public void setBoolean(int index, boolean x) { set(index, x); }
	public void setByte(int index, byte x) { set(index, x); }
	public void setShort(int index, short x) { set(index, x); }
	public void setInt(int index, int x) { set(index, x); }
	public void setLong(int index, long x) { set(index, x); }
	public void setFloat(int index, float x) { set(index, x); }
	public void setDouble(int index, double x) { set(index, x); }
	public void setBigDecimal(int index, BigDecimal x) { set(index, x); }
	public void setString(int index, String x) { set(index, x); }
	public void setBytes(int index, byte[] x) { set(index, x); }
	public void setDate(int index, Date x) { set(index, x); }
	public void setTime(int index, Time x) { set(index, x); }
	public void setTimestamp(int index, Timestamp x) { set(index, x); }
	public void setObject(int index, Object x) { set(index, x); }
	/**
	 * The targetSqlType argument is ignored, so no conversion to that type takes place.
	 */
	public void setObject(int index, Object x, int targetSqlType) { set(index, x); }

	/** The Blob's bytes at this moment are the value: the caller may write the same Blob again for its next row. */
	public void setBlob(int index, Blob x) throws SQLException
	{
		set(index, x == null ? null : x.getBytes(1, (int) x.length()));
	}

	public void setClob(int index, Clob x) throws SQLException
	{
		set(index, x == null ? null : x.getSubString(1, (int) x.length()));
	}

	public void setAsciiStream(int index, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Deprecated
	public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int index, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int index, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void setRef(int index, Ref x) throws SQLException { throw unsupported(); }
	public void setArray(int index, Array x) throws SQLException { throw unsupported(); }
	public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
	public void setDate(int index, Date x, Calendar cal) throws SQLException { throw unsupported(); }
	public void setTime(int index, Time x, Calendar cal) throws SQLException { throw unsupported(); }
	public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { throw unsupported(); }
	public void setURL(int index, URL x) throws SQLException { throw unsupported(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
	public void setRowId(int index, RowId x) throws SQLException { throw unsupported(); }
	public void setNString(int index, String value) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(int index, Reader value, long length) throws SQLException { throw unsupported(); }
	public void setNClob(int index, NClob value) throws SQLException { throw unsupported(); }
	public void setClob(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setBlob(int index, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void setNClob(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setSQLXML(int index, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int index, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int index, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int index, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int index, InputStream x) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int index, InputStream x) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int index, Reader reader) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(int index, Reader value) throws SQLException { throw unsupported(); }
	public void setClob(int index, Reader reader) throws SQLException { throw unsupported(); }
	public void setBlob(int index, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void setNClob(int index, Reader reader) throws SQLException { throw unsupported(); }
}
