/*
 * Logs each JDBC execute call with its SQL and elapsed time by advising the call on entry and on
 * exit. On entry, for a PreparedStatement it appends the bound parameters and the thread's user
 * variables to the SQL as a trailing comment and writes that SQL back to the statement. For a
 * plain Statement whose first argument is a String, it appends only the user variables and
 * replaces that argument in place. Entry keeps the SQL in a thread local and stores a start time
 * in thread storage. Exit adds the elapsed time to a per-thread running total, logs the SQL and
 * clears the thread local.
 */
package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.ioc.EntryAdvice;
import com.pribedex.tal.qes.ioc.ExitAdvice;
import com.pribedex.tal.qes.util.CommonUtils;
import com.pribedex.tal.qes.util.QESThreadLocalStorage;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SqlTrace implements EntryAdvice, ExitAdvice
{

	private static Logger logger= Logger.getLogger(SqlTrace.class);

	private static String[] executeMethods= {"execute","executeUpdate","executeQuery","executeBatch"};

	private static ThreadLocal<String> tSQL= new ThreadLocal<String>();

	public boolean notify(Object target, Method method, Object[] parms){
		boolean bIsInfoEnabled= logger.isInfoEnabled();
		boolean bIsTraceEnabled= logger.isTraceEnabled();
		// With info logging off, no start time is recorded and the entry method returns true
		// without touching the SQL.
		if (!bIsInfoEnabled)
			return true; // sql trace is not enabled, bail out

		for (int j=0; j<executeMethods.length;j++)
		{
			String methodname = method.getName();
			// Matching is by method name only, so a target that is neither kind of statement below
			// still gets a start time recorded.
			if (executeMethods[j].equals(methodname))
			{
				if (target instanceof PreparedStatement)
				{
					try{
						if (bIsTraceEnabled)
							logger.trace("SQL TRACE: Remaining system memory before = "  
							        + Runtime.getRuntime().freeMemory());
						String paramString= CommonUtils.constructParamString(methodname, target);
						String sql= CommonUtils.getSql(target);
						sql = removeEndingSemicolon(sql);
						// if no params and no user vars, then no need to touch the sql string
						if (paramString.trim().length() > 0 || QESThreadLocalStorage.getUserVars().trim().length() > 0)
						{
							// Drops everything from the last "--parameters=[" onward, so a comment
							// left by an earlier pass is replaced rather than stacked; "select
							// 1--parameters=[x]," becomes "select 1".
							if (sql.contains("--parameters=["))
								sql= sql.substring(0, sql.lastIndexOf("--parameters=["));
							sql= sql + "--" + paramString + "," + QESThreadLocalStorage.getUserVars() + ";";
							CommonUtils.setSql(target, sql); // add parameters to the sql using the sql comments
						}
						// The SQL is stored even when it was left unchanged, so exit can still log
						// it.
						tSQL.set(sql); // keep the full sql, including the param portion, this will be used on the log msg
					}
					catch(Exception e){
						logger.error(e.getMessage(),e);
					}
				}
				else if ((target instanceof Statement) && (parms != null) && (parms.length > 0) && (parms[0] instanceof String))
				{
					if (bIsTraceEnabled)
						logger.trace("SQL TRACE: Remaining system memory before = "  
						        + Runtime.getRuntime().freeMemory());
					String sql= (String)parms[0];
					if (QESThreadLocalStorage.getUserVars().trim().length() > 0)
					{
						sql = removeEndingSemicolon(sql);
						// if user set vars, then put these into comments after sql statements
						sql= sql + "--" + QESThreadLocalStorage.getUserVars() + ";";
						parms[0] = sql;
					}
					tSQL.set(sql);
				}

				recordSqlStartTime();
				return true;
			}
		}
		return true;
	}

	private void recordSqlStartTime()
	{
		String time = String.valueOf(System.currentTimeMillis());
		QESThreadLocalStorage.setStatVars("qstart", time);
	}
	
	private long getQueryTime()
	{
		try {
			// A missing or non-numeric start time yields 0 ms rather than an error.
			long startTime =  Long.parseLong(QESThreadLocalStorage.getStatVars("qstart"));
			return System.currentTimeMillis() - startTime;
		}
		catch(NumberFormatException nfe){
			return 0;
		}
	}
	
	private void recordSqlTotalTime()
	{
		long totalTime=0;
		try {
			// On a thread's first query "qtotal" is absent, so the total is just this query's
			// time; otherwise, for example, 40 + 15 gives 55.
			totalTime =  Long.parseLong(QESThreadLocalStorage.getStatVars("qtotal"));
			totalTime += getQueryTime();
		}
		catch(NumberFormatException nfe){
			totalTime = getQueryTime();
		}
		QESThreadLocalStorage.setStatVars("qtotal", String.valueOf(totalTime));

	}
	
	private String removeEndingSemicolon(String sql)
	{

		// The trim applies only to the test; a trailing space survives it, so "select 1; " becomes
		// "select 1" by cutting at the last semicolon.
		if (sql.trim().endsWith(";"))
		{
			sql= sql.substring(0, sql.lastIndexOf(";"));
		}
		return sql;        
	}
	private void logSql(Object target, boolean bIsInfoEnabled,boolean bIsTraceEnabled,String methodname,String sql)
	{
		if (bIsTraceEnabled)
			logger.trace("SQL TRACE: submitted from : " + target.getClass().getName() + "." + methodname);

		if (bIsInfoEnabled && (sql != null))
		{
			boolean bQuartzThread= Thread.currentThread().getName().indexOf("QuartzScheduler_QuartzScheduler") != -1;

			// && binds tighter than ||, so trace logs every statement, while info alone skips
			// Quartz scheduler threads and "select current_timestamp" queries.
			if (!bQuartzThread && !sql.startsWith("select current_timestamp") || bIsTraceEnabled)
			{
					logger.info("sql(ms)=" + getQueryTime() + " SQL TRACE: \"" + sql + "\"");
			}
		}
	}
	public Object notify(Object target, Method method, Object[] parms, Object result) throws Throwable{
		try{
			if (logger.isInfoEnabled() || logger.isTraceEnabled() || logger.isDebugEnabled())
			{        
				String methodname = method.getName();
				for (int i=0; i<executeMethods.length;i++)
				{
					if (executeMethods[i].equals(methodname))
					{
						if (logger.isTraceEnabled())
							logger.trace("SQL TRACE: Remaining system memory after = "  
							        + Runtime.getRuntime().freeMemory());
						if (logger.isInfoEnabled())
						{
							recordSqlTotalTime();
							logSql(target, logger.isInfoEnabled(),logger.isTraceEnabled(), methodname, tSQL.get());
						}
						return result;
					}
				}
			}
		}
		finally{
			// Clearing in finally runs on every exit path, including methods that are not
			// executes, so no SQL carries over to a later call on this thread.
			tSQL.remove();
		}
		return result;
	}
}
