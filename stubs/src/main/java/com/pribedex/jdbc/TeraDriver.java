package com.pribedex.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in (stubs/, see stubs/README.md) for the database's JDBC driver: takes jdbc:teradata://HOST/NAME=VALUE,...
 * URLs and hands the work to an embedded H2 database, one per HOST, kept as files under the folder named by the
 * system property dbstub.dir (default ~/.dbstub). Any user and password are accepted.
 */
public class TeraDriver implements Driver
{
	/** The folder of the H2 database files. */
	public static final String DIR_PROPERTY = "dbstub.dir";

	private static final String PREFIX = "jdbc:teradata://";

	static
	{
		try
		{
			DriverManager.registerDriver(new TeraDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		String rest = url.substring(PREFIX.length());
		int slash = rest.indexOf('/');
		String host = slash < 0 ? rest : rest.substring(0, slash);
		// ",LOGMECH=..." and ",LOGDATA='...'" come last; what follows LOGDATA= is the logon data, not parameters.
		String params = slash < 0 ? "" : rest.substring(slash + 1).split("(?i),\\s*LOG(MECH|DATA)\\s*=", 2)[0];
		String database = info == null ? null : info.getProperty("user");
		for (String param : params.split(","))
		{
			String[] nameValue = param.split("=", 2);
			if (nameValue.length == 2 && nameValue[0].trim().equalsIgnoreCase("DATABASE"))
			{
				database = nameValue[1].trim();
			}
		}
		File dir = new File(System.getProperty(DIR_PROPERTY, System.getProperty("user.home") + File.separator + ".dbstub"));
		String h2Url = "jdbc:h2:file:" + new File(dir, host).getAbsolutePath() + ";AUTO_SERVER=TRUE";
		Properties h2Login = new Properties();
		h2Login.put("user", "sa");
		h2Login.put("password", "");
		// H2's driver itself, not DriverManager, which would offer the URL to every registered driver.
		return TeraConnection.open(new org.h2.Driver().connect(h2Url, h2Login), database);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
