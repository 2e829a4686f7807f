package com.pribedex.tal.qes.config;

/**
 * Process-wide query banding flags, set by QESDriver from the URL properties QB_ENABLED and
 * QB_TRANSACTIONS_ENABLED.
 */
public class QueryBandConfig
{
	private static volatile boolean queryBandingEnabled = false;
	private static volatile boolean queryBandingTransactionsEnabled = false;

	public static boolean getQueryBandingEnabled()
	{
		return queryBandingEnabled;
	}

	public static void setQueryBandingEnabled(boolean enabled)
	{
		queryBandingEnabled = enabled;
	}

	public static boolean getQueryBandingTransactionsEnabled()
	{
		return queryBandingTransactionsEnabled;
	}

	public static void setQueryBandingTransactionsEnabled(boolean enabled)
	{
		queryBandingTransactionsEnabled = enabled;
	}
}
