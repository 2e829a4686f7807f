package com.pribedex.tal.qes.ioc.jdbc;

import com.pribedex.tal.qes.config.QueryBandConfig;
import com.pribedex.tal.qes.ioc.ProxyFactory;
import com.pribedex.tal.qes.security.PasswordManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * JDBC driver for URLs starting with "qes:". It strips that prefix and delegates to the native
 * driver wrapped in advice proxies.
 */
public class QESDriver implements java.sql.Driver
{

    private static Logger logger = Logger.getLogger(QESDriver.class);

    private static Driver bootStrapDriver;

    // set up the initialization of the driver 
    static
    {
	try
	{
	    try
	    {

		// Loading the class lets the native driver register itself with DriverManager, where
		// initDriver and acceptsURL look it up.
		Class.forName("com.pribedex.jdbc.TeraDriver");  // We must make sure that the TD drivers are pre-loaded.

	    }

	    catch (Throwable t)
	    {

		// Fallback class name, tried when the first one cannot be loaded.
		Class.forName("com.ncr.teradata.TeraDriver");  // We must make sure that the TD drivers are pre-loaded.

	    }

	    // here we would like to initialize the driver in the bootstrap mode
	    bootStrapDriver = new QESDriver();
	    // Registers a bootstrap instance so DriverManager routes "qes:" URLs here before any
	    // connection exists.
	    DriverManager.registerDriver(bootStrapDriver);
	}
	catch (Exception ex)
	{
	    logger.error("Failed in QES Bootstrap", ex);
	}
    }

    private static final String qesUrl = "qes:";

    private static Class<?>[] adviceParms;

    private Driver proxiedDriver;

    public Connection connect(String url, Properties connectionProperties) throws SQLException
    {
	// A URL for another driver is not this driver's to open.
	if (!url.startsWith(qesUrl))
	{
	    return null;
	}
	PasswordManager.getInstance().accessControl(connectionProperties);
	// For example, "qes:jdbc:x" becomes "jdbc:x".
	url = url.substring(qesUrl.length());
	if (proxiedDriver == null)
	{
	    initDriver(url, connectionProperties);
	}

	// initDriver logs its errors instead of throwing, so a failed initialization leaves
	// proxiedDriver null.
	if (proxiedDriver == null)
	{
	    throw new SQLException("Failed to initialize the QES Driver, see the log for the cause");
	}
	return proxiedDriver.connect(url, connectionProperties);

    }

    public boolean acceptsURL(String url) throws SQLException
    {
	boolean rc = false;
	if (url.startsWith(qesUrl))
	{
	    String nativeUrl = url.substring(qesUrl.length());
	    if (proxiedDriver == null)
	    {
		// Before initialization, the native driver is found through DriverManager, which throws
		// SQLException if none accepts the URL.
		Driver drvr = DriverManager.getDriver(nativeUrl);
		rc = drvr != null && drvr.acceptsURL(nativeUrl);
	    }
	    else
	    {
		rc = proxiedDriver.acceptsURL(nativeUrl);
	    }
	}
	return rc;
    }

    public int getMajorVersion()
    {
	return proxiedDriver == null ? 0 : proxiedDriver.getMajorVersion();
    }

    public int getMinorVersion()
    {
	return proxiedDriver == null ? 0 : proxiedDriver.getMinorVersion();
    }

    public DriverPropertyInfo[] getPropertyInfo(String arg0, Properties arg1) throws SQLException
    {
	return proxiedDriver == null ? new DriverPropertyInfo[0] : proxiedDriver.getPropertyInfo(arg0, arg1);
    }

    public boolean jdbcCompliant()
    {
	return proxiedDriver != null && proxiedDriver.jdbcCompliant();
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
	throw new SQLFeatureNotSupportedException("QESDriver logs through log4j");
    }

    public static void setAdviceParms(Class<?>[] parms)
    {
	adviceParms = parms;
    }

    private void initDriver(String url, Properties connectionProperties)
    {
	try
	{
	    PropertiesInitializer pi = new PropertiesInitializer();
	    // A new initializer is never initialized, so this branch always runs.
	    if (!pi.isInitialized())
	    {
		pi.init(url, connectionProperties);
		initQueryBanding(url);
	    }
	    if (!pi.isInitialized())
	    {
		proxiedDriver = null;
		throw new Exception("Failed to initialize the QES Driver !!");
	    }
	    else
	    {
		synchronized (this) // so that we don't deregister the bootstrap early on if the client does not get a connection.. 
		{
		    // Swaps the bootstrap instance for this one, so DriverManager keeps a single
		    // QESDriver.
		    DriverManager.deregisterDriver(bootStrapDriver);  //deregister the bootstrap...            

		    DriverManager.registerDriver(this);
		    // adviceParms is set only by XmlInitializer. When it is null, the driver proxy gets no
		    // advice.
		    proxiedDriver = (Driver) ProxyFactory.getInstance().wrap(Driver.class, DriverManager.getDriver(url), adviceParms);
		    bootStrapDriver = null; // clear the boot strap for GC.
		}
	    }
	}
	catch (Throwable t)
	{
	    logger.error(t.getMessage(), t);
	}
    }

    private void initQueryBanding(String url)
    {
	// Reads comma-separated name=value pairs after the last '/'. For example,
	// "host/QB_ENABLED=true,X" turns query banding on and skips "X".
	String urlPropsString = url.substring(url.lastIndexOf('/') + 1);
	String []urlProps = urlPropsString.split(",");
	for (String urlProp : urlProps)
	{
	    int idxEquals = urlProp.indexOf('=');
	    // skip entries that are not name=value pairs
	    if (idxEquals < 0)
	    {
		continue;
	    }
	    String name = urlProp.substring(0, idxEquals);
	    String value = urlProp.substring(idxEquals + 1);
	    if (name.equalsIgnoreCase("QB_ENABLED"))
	    {
		QueryBandConfig.setQueryBandingEnabled(Boolean.parseBoolean(value));
	    }
	    if (name.equalsIgnoreCase("QB_TRANSACTIONS_ENABLED"))
	    {
		QueryBandConfig.setQueryBandingTransactionsEnabled(Boolean.parseBoolean(value));
	    }
	}
    }
}
