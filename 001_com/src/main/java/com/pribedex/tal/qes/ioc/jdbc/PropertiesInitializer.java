/*
 * Sets up proxying for a JDBC URL: retry rules are read from a database table into SqlRetry, then
 * the XML configuration is applied, falling back to registering SqlRetry advice on Connection,
 * PreparedStatement, Statement and ResultSet when the XML load fails. init is synchronized and
 * records completion in initialized.
 */
package com.pribedex.tal.qes.ioc.jdbc;

import com.pribedex.tal.qes.ioc.ProxyFactory;
import com.pribedex.tal.qes.ioc.jdbc.advice.SqlRetry;
import com.pribedex.tal.qes.ioc.jdbc.advice.SqlRetryRule;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesInitializer
{
	private static Logger logger =  Logger.getLogger(PropertiesInitializer.class);
	/**
	 * Table and column names the retry query reads; each row becomes one SqlRetryRule.
	 */
	private static final String retryTable   = "md_retry";
	private static final String retryId      = "retry_id";
	private static final String retryErrNum  = "error_num";
	private static final String retryWait    = "wait_seconds_num";
	private static final String retryCount   = "retry_num";
	private static final String retryTxt     = "error_txt";

	private Class<?>[] advice = new Class[] { SqlRetry.class };
	private boolean initialized = false;
	
	public boolean isInitialized()
	{
		return initialized;
	}
	
	public synchronized void init ( String url, Properties props )
	{
		logger.debug("PropertiesInitializer beginning init for url " + url);
		
		try
		{
			// The driver is instantiated from its class name and called directly, not looked up
			// through DriverManager.
			Driver drv = (Driver)Class.forName("com.ncr.teradata.TeraDriver").newInstance();

			// Its result is ignored: a failed load skips setRetryRules and init goes on to the XML
			// step.
			loadRetryInfo( drv, url, props );
			
			
			logger.debug("PropertiesInitializer xml initialization... ");
			initialized = XmlInitializer.init();
			// If nothing was loaded, let's default to a config member 
			if (!initialized) 
			{    
				logger.info("QES PropertiesInitializer default initialization... ");
				ProxyFactory c = ProxyFactory.getInstance();
				c.autoWrap(Connection.class, advice);
				c.autoWrap(PreparedStatement.class, advice);
				c.autoWrap(Statement.class, advice);
				c.autoWrap(ResultSet.class, advice);
			}
			
			// Set once the steps above return without exception, whether the XML or the default
			// registration ran; an exception before here leaves the previous value.
			initialized = true;
			logger.info(" QES PropertiesInitializer completed successfully for url " +url);
			
		} 
		catch (Exception e)
		{
			logger.error("Failed to initialize QES from properties ...",e);
		}		
	}

	private boolean loadRetryInfo( Driver driver, String url, Properties props )
	{
		logger.debug("Loading retry info from url " + url);
		
		boolean rc = false;
		Connection conn = null;
		
		try
		{
			// load the retry rules from the retry table and enable the driver for retry

			Collection<SqlRetryRule>retryRules = new ArrayList<SqlRetryRule>();
				
			conn = driver.connect ( url, props );
			// Columns are later read by name, so their order in the table does not matter.
			String q = "select * from " +retryTable+";";
			ResultSet rs = conn.createStatement().executeQuery(q);
			SqlRetryRule rule;
			while ( rs.next() )
			{
				// The integer id column is turned into a String for the rule.
				rule = new SqlRetryRule ( String.valueOf(rs.getInt(retryId)),
						rs.getInt (retryWait),
						rs.getInt (retryErrNum),
						rs.getInt (retryCount),
						rs.getString (retryTxt)	);
				retryRules.add(rule);
				logger.info("Loaded rule " + rule );
			}
			
			// Rules are handed over only after every row is read, so a failure partway through
			// loads none of them.
			SqlRetry.setRetryRules( retryRules );
			rc = true;
			logger.info("Driver is retry enabled,loaded " + retryRules.size() + " rules");
			
		}
	 	catch (Throwable t)
	 	{
	 		logger.error("Failed in Initializer initialization.",t);
	 	}
		 finally
		 {
			 // Only the connection is closed here; a close failure is ignored so it cannot change
			 // rc.
			 if ( conn != null )
			 try
			 {
				 conn.close();
			 }
			 catch ( Throwable t )
			 {
			 }
			
		 }
		return rc;
	}
}
