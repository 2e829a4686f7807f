package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.ioc.EntryAdvice;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Entry Advice that replaces SELECT queries with a query against a nonexistent
 * table, which results in an API level (JDBC) error. Allows for easy testing
 * of error handling.
 */
public class RandomSqlError implements EntryAdvice {

    private static Logger logger = Logger.getLogger(SqlTrace.class);
    private static String bogusSql = 
            "Select * from NONEXISTENT_TABLE;";
    private boolean active = false;
    
    public void setActive(boolean flag) {
        this.active = flag;
    }
    
    @Override
    public boolean notify(Object target, Method method, Object[] parms) {
        // parms[0] is replaced in place, so the advised call runs with the altered SQL. Nothing
        // changes unless setActive(true) was called.
        if (active && parms != null && parms.length > 0) {
            if (parms[0] instanceof String) {
                String tmp = ((String)parms[0]).toUpperCase();
                // The match ignores case but not leading whitespace, so " select ..." is left
                // unchanged.
                if (tmp.startsWith("SELECT")) {
                    parms[0] = bogusSql;
                    logger.debug("Injected bad sql to produce error!");
                }
            }
        }
        return true; //No aborting on the part of this advice.
    }
}
