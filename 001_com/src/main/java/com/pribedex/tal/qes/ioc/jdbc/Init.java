/*
 * Constants naming the XML elements and attributes that XmlInitializer reads, and keys for driver
 * and retry-table properties.
 */
package com.pribedex.tal.qes.ioc.jdbc;

public interface Init
{
	/**
	 * Element names are matched with getElementsByTagName, attribute names with getNamedItem.
	 */
	public interface xml
	{
		// NodeName
		static String PARM        = "param";
		static String PROXY_DEF   = "proxydef";
		static String ADVICE      = "advice";

		// Property Names
		static String INTERFACE   = "interface";
		static String CLASS       = "class";
	}
	
	public interface props
	{
		static String
			CONFIG_FILE    = "config-file",
			DRIVER_CLASS   = "jdbc-driver-class",
			
			RETRY_TABLE    = "retry-table-name",
			RETRY_ID       = "retry-id-col",
			RETRY_ERRNO    = "retry-errnum-col",
			RETRY_WAIT     = "retry-wait-col",
			RETRY_COUNT    = "retry-count-col",
			RETRY_ERRTXT   = "retry-errtxt-col";
	}
}
