/*
 * Holds two independent per-thread string maps, one for user context and one for statistics, so
 * code on one thread shares values without passing them along. Setters create the thread's map on
 * first use, and getters return an empty string for an absent key. The remove methods clear a
 * thread's map, so pooled threads do not carry values over to the next task.
 */
package com.pribedex.tal.qes.util;

import java.util.HashMap;
import java.util.Map;

public class QESThreadLocalStorage
{
    private static ThreadLocal<Map<String, String>> tUserLocal = new ThreadLocal<Map<String, String>>();

    private static ThreadLocal<Map<String, String>> tStatLocal = new ThreadLocal<Map<String, String>>();

    /**
     * A null key stores nothing but still attaches a map to the thread; a null value is stored as
     * Unknown.
     */
    private static void setVars( String key, String value, ThreadLocal<Map<String, String>> tLocal )
    {
        Map<String, String> map = tLocal.get();

        if ( map == null )
        {
            map = new HashMap<String, String>();
        }

        if ( key != null )
        {
            if ( value == null )
            {
                value = "Unknown";
            }

            map.put( key, value );
        }

        tLocal.set( map );
    }

    public static void setUserVars( String key, String value )
    {
        setVars( key, value, tUserLocal );
    }

    public static void setStatVars( String key, String value )
    {
        setVars( key, value, tStatLocal );
    }

    /**
     * Stores the caller's map itself, so later key-value setters on this thread put into that same
     * map.
     */
    public static void setUserVars( Map<String, String> map )
    {
        tUserLocal.set( map );
    }

    public static String getUserVars()
    {
    	String threadString = "thread:" + getShortThreadName();

        Map<String, String> map = tUserLocal.get();

        if ( map == null )
        {
            return threadString;
        }

        StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so pair order can vary; one pair k and v on thread main
        // gives k:v,thread:main.
        for ( String key : map.keySet() )
        {
        	String value = map.get( key );
            
        	if ( value == null )
            {
                value = "Unknown";
            }

            sb.append( key + ":" + value + "," );
        }

        return sb.append( threadString ).toString();
    }

    private static String getVars( String key, ThreadLocal<Map<String, String>> tLocal )
    {
        Map<String, String> map = tLocal.get();

        String value = null;
        if ( map != null )
        {
            value = map.get( key );
        }

        if ( value == null )
        {
            value = "";
        }

        return value;
    }

    public static String getStatVars( String key )
    {
        return getVars( key, tStatLocal );
    }

    public static String getUserVars( String key )
    {
        return getVars( key, tUserLocal );
    }

    public static void removeUserVars()
    {
        tUserLocal.remove();
    }

    public static void removeStatVars()
    {
        tStatLocal.remove();
    }
    
    private static String getShortThreadName() {
    	String name = Thread.currentThread().getName();
    	int len = name.length();
    	// Names over ten characters keep their first and last five; for example, pool-1-thread-12
    	// becomes pool-ad-12.
    	if(len > 10) {
    		return name.substring(0, 5) + name.substring(len - 5, len);
    	} else {
    		return name;
    	}
    }
}
