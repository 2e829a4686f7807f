package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.ioc.EntryAdvice;
import com.pribedex.tal.qes.ioc.ExitAdvice;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * IoC Advice used to count Statement.execute*() calls.
 * <p>Counts and, optionally, the executed sql text are kept per thread;
 * a total over all threads is kept as well.
 */
public class SqlCounter implements EntryAdvice, ExitAdvice {
    
    static class SqlInfo {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
    }
    
    /**
     * Each thread has its own SqlInfo, created on the thread's first use.
     */
    private static ThreadLocal<SqlInfo> sqlInfo = ThreadLocal.withInitial(SqlInfo::new);
    private static boolean bufferSql = false;
    private static AtomicLong totalQueries = new AtomicLong();

    /**
     * Constructor setting the buffer flag.
     * @param bufferSqls flag indicating if sql text should be saved
     */
    public SqlCounter(boolean bufferSqls) {
        // bufferSql is static, so this constructor changes buffering for every instance and
        // thread.
        bufferSql = bufferSqls;
    }

    /**
     * Constructor which leaves the buffer setting unchanged; each thread's
     * counter info is created on its first use.
     */
    public SqlCounter() {
    }
    
    /**
     * Sets flag indicating if sql qeries should be saved
     * @param flag
     */
    public static void setBufferSql(boolean flag) {
        bufferSql = flag;
    }
    
    @Override
    public boolean notify(Object target, Method method, Object[] parms) {
        // Any method whose name starts with "execute" is counted, including executeBatch.
        if (method.getName().startsWith("execute")) {
            sqlInfo.get().counter++;
            totalQueries.incrementAndGet();
            if (bufferSql) {
                sqlInfo.get().sb.append(target.getClass().getSimpleName())
                                .append(".execute(").append(parmsToString(parms))
                                .append(")\n");
            }
        }
        return true;
    }

    @Override
    public Object notify(Object target, Method method, Object[] parms,
            Object result) throws Throwable {
        return result;
    }

    public static long getTotalQueryCount() {
        return totalQueries.get();
    }

    
    public static int getCount() { 
        return sqlInfo.get().counter; 
    }
    
    /**
     * Replaces only the calling thread's count and SQL text; the total over all threads is kept.
     */
    public static void reset() { 
        sqlInfo.set(new SqlInfo()); 
    }
    
    public static String getSqls() { 
        return sqlInfo.get().sb.toString(); 
    }
    
    public static String asString() {
        return "Sqls executed = "+ getCount();
    }

    /**
     * Each parameter is preceded by a space, e.g. {"select 1"} gives " select 1"; null or empty
     * parms give "".
     */
    private String parmsToString(Object[] parms) {
        String pts = "";
        if (parms != null && parms.length > 0) {
            StringBuilder sb = new StringBuilder(91);
            for (Object p : parms) {
                sb.append(' ').append(p);
            }
            pts = sb.toString();
        }
        return pts;
    }
}
