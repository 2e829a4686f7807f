package com.pribedex.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in (stubs/, see stubs/README.md): an H2 result set whose Blob and Clob values are writable copies, as
 * the callers use them (TDGeoImport fills one Blob and one Clob for every large geometry).
 */
final class TeraResultSet implements InvocationHandler
{
	private final ResultSet h2;
	private final Statement statement;
	private final boolean columns;

	private TeraResultSet(ResultSet h2, Statement statement, boolean columns)
	{
		this.h2 = h2;
		this.statement = statement;
		this.columns = columns;
	}

	/**
	 * @param columns true for the result of DatabaseMetaData.getColumns, whose geometry columns are ST_GEOMETRY
	 */
	static ResultSet wrap(ResultSet h2, Statement statement, boolean columns)
	{
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				new TeraResultSet(h2, statement, columns));
	}

	public Object invoke(Object target, Method method, Object[] args) throws Throwable
	{
		switch (method.getName())
		{
		case "getStatement":
			return statement;
		case "getBlob":
			byte[] bytes = args[0] instanceof String ? h2.getBytes((String) args[0]) : h2.getBytes((Integer) args[0]);
			return bytes == null ? null : new TeraBlob(bytes);
		case "getClob":
			String text = args[0] instanceof String ? h2.getString((String) args[0]) : h2.getString((Integer) args[0]);
			return text == null ? null : new TeraClob(text);
		}
		Object value = TeraConnection.call(h2, method, args);
		if (columns && method.getName().equals("getString") && "GEOMETRY".equals(value)
				&& (Integer.valueOf(6).equals(args[0]) || "TYPE_NAME".equalsIgnoreCase(String.valueOf(args[0]))))
		{
			return "ST_GEOMETRY";
		}
		return value;
	}
}
