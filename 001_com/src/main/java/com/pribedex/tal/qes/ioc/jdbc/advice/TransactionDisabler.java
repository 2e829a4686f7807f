package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.ioc.EntryAdvice;
import com.pribedex.tal.qes.ioc.ExitAdvice;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;

public class TransactionDisabler implements  ExitAdvice, EntryAdvice
{
	public boolean notify(Object target,  Method method, Object[] parms)
	{
		//If there is a call to "setAutoCommit" or "commit", we need to omit it.
		if (method.getName().equals("setAutoCommit") || method.getName().equals("commit"))
		{
			return false;
		}
		return true;
	}
	/**
	 * Called at the exit point of the intercepted method call, with the result of the method call.
	 * Returns the result unchanged.
	 */
	public Object notify(Object target,  Method method, Object[] parms,Object result) throws Throwable
	{
		// once the driver has returned a jdbc connection, switch its autocommit to true
		if ((target instanceof Driver) && method.getName().equals("connect"))
		{
			if (result instanceof Connection)
			{
				if (!(((Connection) result).getAutoCommit()))
				{
					((Connection) result).setAutoCommit(true);
				}
			}
		}
		return result;
	}
}
