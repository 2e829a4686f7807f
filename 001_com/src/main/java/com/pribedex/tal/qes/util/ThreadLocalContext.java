package com.pribedex.tal.qes.util;

import com.pribedex.tal.qes.config.QueryBandConfig;

/**
 * The query band SQL for the calling thread, built from its user vars in QESThreadLocalStorage.
 * Each statement ends with ';' so that SqlQueryBand can put it in front of the caller's SQL.
 */
public class ThreadLocalContext
{
	public static String getQueryBandForTransaction()
	{
		return "SET QUERY_BAND = '" + getQueryBand() + "' FOR TRANSACTION;";
	}

	public static String getQueryBandForSessionOrTransaction()
	{
		return "SET QUERY_BAND = '" + getQueryBand() + "' FOR " + getScope() + ";";
	}

	public static String getClearQueryBandForSessionOrTransaction()
	{
		return "SET QUERY_BAND = NONE FOR " + getScope() + ";";
	}

	private static String getScope()
	{
		return QueryBandConfig.getQueryBandingTransactionsEnabled() ? "TRANSACTION" : "SESSION";
	}

	/**
	 * The user vars "k1:v1,k2:v2,thread:name" become "k1=v1;k2=v2;thread=name;", with quotes doubled
	 * for the SQL string literal.
	 */
	private static String getQueryBand()
	{
		StringBuilder band = new StringBuilder();
		for (String pair : QESThreadLocalStorage.getUserVars().split(","))
		{
			band.append(pair.replaceFirst(":", "=")).append(';');
		}
		return band.toString().replace("'", "''");
	}
}
