package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.config.QueryBandConfig;
import com.pribedex.tal.qes.ioc.EntryAdvice;
import com.pribedex.tal.qes.ioc.ExitAdvice;
import com.pribedex.tal.qes.util.CommonUtils;
import com.pribedex.tal.qes.util.ThreadLocalContext;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Adds Teradata Query Band information to the SQL executed through Statements
 * and PreparedStatements. The QB information is retrieved from
 * ThreadLocalContext.
 * <p>
 * Nothing is changed unless query banding is enabled in QueryBandConfig.
 * The execute methods are intercepted and run by this advice, which puts the
 * QB text either in front of the SQL (transaction mode), or sets and clears it
 * around the SQL in session mode. Session mode is used for statements such as
 * CREATE/DROP TABLE, COLLECT STATS, EXPLAIN, CALL and EXEC, while
 * BEGIN TRANSACTION, END TRANSACTION, ROLLBACK and SQL containing QUERY_BAND
 * get no QB information.
 */
public class SqlQueryBand implements EntryAdvice, ExitAdvice {

    private static Logger logger = Logger.getLogger(SqlQueryBand.class);
    /**
     * Calls on Statements with these names are run by this advice itself and skipped on the
     * proxied object.
     */
    private static final Set<String> executeMethods;
    private static final Set<String> queriesRequiringNoQB;
    private static final Set<String> queriesRequiringSessionQB;
    private static Set<Object> batchStarted;
    private static ThreadLocal<String> originalSql;
    private static final Map<Object, String> preparedSql =
            Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private static ThreadLocal<Boolean> sessionQB;
    private static ThreadLocal<Object> resultObject;
    private static final String NoQueryBandCount =
            "'SET QUERY BAND..' did not produce row count.";
    private static final String NoResultSet =
            "A ResultSet was expected, but not returned.";
    private static final String UnexpectedResultSet =
            "A ResultSet was returned instead of a count.";

    static {
        executeMethods = new HashSet<String>();
        executeMethods.add("execute");
        executeMethods.add("executeUpdate");
        executeMethods.add("executeQuery");
        executeMethods.add("executeBatch");

        // The entries here and below are matched as substrings of the SQL with all whitespace
        // removed and lowercased. For example, "BEGIN TRANSACTION" matches "begintransaction". A
        // match may occur anywhere in the text, not only at the start.
        queriesRequiringNoQB = new HashSet<String>();
        queriesRequiringNoQB.add("begintransaction");
        queriesRequiringNoQB.add("endtransaction");
        queriesRequiringNoQB.add("rollback");
        queriesRequiringNoQB.add("query_band");
        queriesRequiringSessionQB = new HashSet<String>();
        queriesRequiringSessionQB.add("droptable");
        queriesRequiringSessionQB.add("createtable");
        queriesRequiringSessionQB.add("createmultisettable");
        queriesRequiringSessionQB.add("createvolatiletable");
        queriesRequiringSessionQB.add("collectstats");
        queriesRequiringSessionQB.add("explain");
        queriesRequiringSessionQB.add("collectstatistics");
        queriesRequiringSessionQB.add("createmultisetvolatiletable");
        queriesRequiringSessionQB.add("createsettable");
        queriesRequiringSessionQB.add("call");
        queriesRequiringSessionQB.add("execute");
        queriesRequiringSessionQB.add("exec");


        // The statements from the first addBatch of their batch until executeBatch or clearBatch,
        // so only the first addBatch of a batch does the setup.
        batchStarted = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));
        // The SQL given to the most recent prepareStatement on this thread, without the QB text.
        // The exit advice keeps it in preparedSql for the statement that was prepared.
        originalSql = new ThreadLocal<String>() {

            @Override
            protected String initialValue() {
                return "";
            }
        };
        // Null outside a session boundary. It is true just after setSessionBoundaryStart and false
        // after the first session-mode execute inside the boundary.
        sessionQB = new ThreadLocal<Boolean>();
        // Carries the result computed by the entry advice to the exit advice on the same thread.
        resultObject = new ThreadLocal<Object>();

    }

    @Override
    public boolean notify(Object target, Method method, Object[] parms) throws Throwable {
        boolean shouldExecute = true;
        if (QueryBandConfig.getQueryBandingEnabled()) {
            if (target instanceof Statement) {
                   // For the execute methods the advice runs the statement here and returns false,
                   // so the proxied call is skipped. The exit advice then returns the stored
                   // result.
                   shouldExecute = !executeMethods.contains(method.getName());
                if (method.getName().equals("clearBatch")) {
                    batchStarted.remove(target);
                }
                if (!batchStarted.contains(target)) {
                    if (target instanceof PreparedStatement) {
                        // A batched PreparedStatement gets its QB in session mode in executeBatch,
                        // so the QB prefix added at prepareStatement must not stay in its SQL.
                        if (method.getName().equals("addBatch")) {
                            batchStarted.add(target);
                            //Must reset the Sql to the one without QB text.
                            CommonUtils.setSql(target, preparedSql.get(target));
                        }
                    } else {
                        if (method.getName().equals("addBatch")) {
                            if (parms != null && parms.length > 0) {
                                batchStarted.add(target);
                                // The transaction QB becomes the first batch entry, ahead of the
                                // caller's SQL, because addBatch itself still proceeds.
                                // executeBatch(Statement) drops that entry's update count.
                                CommonUtils.invoke(target, "addBatch", ThreadLocalContext.getQueryBandForTransaction());
                            }
                        }
                    }
                }
                if (!shouldExecute) {
                    boolean ps = (target instanceof PreparedStatement);
                    Object result = null;
                    if (method.getName().equals("executeQuery")) {
                        result = ps ? executeQuery((PreparedStatement) target) : executeQuery((Statement) target, parms);
                    } else if (method.getName().equals("executeUpdate")) {
                        result = ps ? executeUpdate((PreparedStatement) target) : executeUpdate((Statement) target, parms);
                    } else if (method.getName().equals("executeBatch")) {
                        result = ps ? executeBatch((PreparedStatement) target) : executeBatch((Statement) target, parms);
                    } else if (method.getName().equals("execute")) {
                        result = ps ? execute((PreparedStatement) target) : execute((Statement) target, parms);
                    }
                    resultObject.set(result);
                }
            } else if (target instanceof Connection && method.getName().equals("prepareStatement")) {
                // The connection prepares the QB text followed by the SQL. The unprefixed SQL is
                // kept so addBatch can restore it.
                if (parms != null && parms[0] instanceof String) {
                    originalSql.set((String) parms[0]);
                    //Set the PS Sql to be the QB text plus original sql, in case of executeQuery & executeUpdate
                    parms[0] = ThreadLocalContext.getQueryBandForTransaction() + parms[0];
                }
            }
        }
        return shouldExecute; //flag indicating if the advised method should be called.
    }



    @Override
    public Object notify(Object target, Method method, Object[] parms,
            Object result) throws Throwable {
        // Takes the result computed by the entry advice. remove() keeps it from carrying over to
        // the next call on this thread.
        if (QueryBandConfig.getQueryBandingEnabled() && (target instanceof Statement)) {
            if (executeMethods.contains(method.getName())) {
                result = resultObject.get();
                resultObject.remove();
            }
        } else if (QueryBandConfig.getQueryBandingEnabled() && target instanceof Connection
                && method.getName().equals("prepareStatement") && result != null) {
            preparedSql.put(result, originalSql.get());
        }
        return result;
    }

    /**
     * The session QB is set and cleared on a second statement of the same connection, so the
     * target's results are not disturbed.
     */
    private Object executeBatch(PreparedStatement targetStatement) throws SQLException {
        Object result = null;
        Statement s = targetStatement.getConnection().createStatement();
        try {
            //1st execute the QB in session mode
            s.executeQuery(ThreadLocalContext.getQueryBandForSessionOrTransaction());
            result = targetStatement.executeBatch();
        } finally {
            // Clearing ignores errors, so the statement is still closed and the batch flag is
            // still reset after a failure.
            clearSessionQueryBand(s);
            if (s != null) {
                s.close();
            }
            batchStarted.remove(targetStatement);
        }

        return result;
    }

    private Object executeBatch(Statement targetStatement, Object[] parms) throws SQLException {
        int result[] = null;
        try {
            // When the first addBatch added the QB entry, its count comes first and is dropped. For
            // example, counts {1, 3, 5} are returned as {3, 5}.
            int qbEntries = batchStarted.contains(targetStatement) ? 1 : 0;
            int updateCounts[] = targetStatement.executeBatch();
            //copy all array entries except the QB entry
            result = new int[ updateCounts.length - qbEntries];
            System.arraycopy(updateCounts, qbEntries, result, 0, result.length);

        } finally {
            batchStarted.remove(targetStatement);
        }

        return result;
    }

    /**
     * The prepared SQL starts with the QB statement, so the first result must be a count. The
     * value returned to the caller is whether the caller's statement produced a ResultSet.
     */
    private Object execute(PreparedStatement targetStatement) throws SQLException {
        Object result = null;
        boolean rowCountReturned = !targetStatement.execute();
        if (rowCountReturned) {
            result = Boolean.valueOf(targetStatement.getMoreResults());
        } else {
            throw new RuntimeException(NoQueryBandCount);
        }
        return result;

    }

    private Object execute(Statement targetStatement, Object[] parms) throws SQLException {
        Object result = null;
        String lcs = removeWhitespaceReturnLowercase((String) parms[0]);
        boolean useSessionQb = false;
        boolean useNoQb = false;

        Iterator<String> iter = queriesRequiringSessionQB.iterator();
        while (iter.hasNext()) {
            String query = iter.next();
            if (lcs.contains(query)) {
                useSessionQb = true;
                break;
            }
        }
        // Inside a session boundary the flag overrides the keyword check. True forces session
        // mode; false, set after the first session-mode execute, forces the branch below.
        useSessionQb = sessionQB.get() != null ? sessionQB.get() : useSessionQb;
        if (!useSessionQb) {
            iter = queriesRequiringNoQB.iterator();
            while (iter.hasNext()) {
                String query = iter.next();
                if (lcs.contains(query)) {
                    useNoQb = true;
                    break;
                }
            }
            //inside a session boundary no transaction QB is added
            useNoQb = sessionQB.get() != null ? true : useNoQb;

            String sql;
            if (useNoQb) {
                //DON'T put query band info on transaction control statements
                sql = (String) parms[0];
                logger.info("\nNon-Tx sql =\n" + sql + "\n");
            } else {
                //prefix the sql with the transaction query band
                sql = ThreadLocalContext.getQueryBandForTransaction() + parms[0];
                logger.info("\nTx sql =\n" + sql + "\n");
            }
            // When the first result is a count, the value returned is whether a ResultSet follows.
            // When the first result is a ResultSet, true is returned.
            boolean rowCountReturned = !targetStatement.execute(sql);
            if (rowCountReturned) {
                result = Boolean.valueOf(targetStatement.getMoreResults());
            } else {
                result = Boolean.TRUE;
            }

        } else {
            Statement s = targetStatement.getConnection().createStatement();
            try {
                // 1st execute the QB in session mode
                logger.info("\nQueryBand SESSION sql =\n" +
                        ThreadLocalContext.getQueryBandForSessionOrTransaction()+"\n");
                s.executeQuery(ThreadLocalContext.getQueryBandForSessionOrTransaction());
                // Now, the actual command unchanged
                logger.info("\nsql =\n" + parms[0] + "\n");
                result = targetStatement.execute((String) parms[0]);
            } finally {
                //the session QB is kept while inside a session boundary
                if (sessionQB.get() == null) {
                    logger.info("\nQueryBand SESSION Clear sql =\n" +
                        ThreadLocalContext.getClearQueryBandForSessionOrTransaction()+"\n");
                    clearSessionQueryBand(s);
                }
                // After the first session-mode execute in a boundary, later statements in that
                // boundary skip the QB set and clear and get no transaction QB.
                if (sessionQB.get() != null && sessionQB.get()) {
                    sessionQB.set(false);
                }
                if (s != null) {
                    s.close();
                }
            }
        }

        return result;
    }

    private Object executeUpdate(PreparedStatement targetStatement) throws SQLException {
        // Two results are expected: the QB count, then the caller's count with no ResultSet. The
        // second count is returned.
        boolean rowCountReturned = !(targetStatement.execute());
        if (rowCountReturned && !targetStatement.getMoreResults()) {
            return targetStatement.getUpdateCount();
        } else {
            String msg = rowCountReturned ? UnexpectedResultSet : NoQueryBandCount;
            throw new RuntimeException(msg);
        }
    }

    private Object executeUpdate(Statement targetStatement, Object[] parms) throws SQLException {
        String lcs = removeWhitespaceReturnLowercase((String) parms[0]);
        Iterator<String> iter = queriesRequiringSessionQB.iterator();
        while (iter.hasNext()) {
            if (lcs.contains(iter.next())) {
                //run it as execute does, with the QB set in session mode
                execute(targetStatement, parms);
                return targetStatement.getUpdateCount();
            }
        }
        //otherwise force banding into transactional mode
        String sql = ThreadLocalContext.getQueryBandForTransaction() + parms[0];
        boolean rowCountReturned = !targetStatement.execute(sql);  //the QB statement comes first and returns a row count
        if (rowCountReturned && !targetStatement.getMoreResults()) {
            return targetStatement.getUpdateCount();
        } else {
            String msg = rowCountReturned ? UnexpectedResultSet : NoQueryBandCount;
            throw new RuntimeException(msg);
        }
    }

    /**
     * Only the keyword check decides session mode here; the session boundary flag is not
     * consulted.
     */
    private Object executeQuery(Statement targetStatement, Object[] parms) throws SQLException {
        String lcs = removeWhitespaceReturnLowercase((String) parms[0]);
        boolean useSessionQb = false;
        Iterator<String> iter = queriesRequiringSessionQB.iterator();
        while (iter.hasNext()) {
            String query = iter.next();
            if (lcs.contains(query)) {
                useSessionQb = true;
                break;
            }
        }
        Object result = null;

        if (useSessionQb) {
            //run the query with the QB set in session mode
            result = setSessionQueryBand(targetStatement, (String) parms[0]);
        } else {
            //for executeQuery(String) force banding into transactional mode
            String sql = ThreadLocalContext.getQueryBandForTransaction() + parms[0];
            boolean rowCountReturned = !targetStatement.execute(sql);
            // The QB count must come first and then a ResultSet, which is returned to the caller.
            if (rowCountReturned && targetStatement.getMoreResults()) {
                result = targetStatement.getResultSet();
            } else {
                String msg = rowCountReturned ? NoResultSet : NoQueryBandCount;
                throw new RuntimeException(msg);
            }
        }
        return result;
    }

    private Object executeQuery(PreparedStatement targetStatement) throws SQLException {
        //the PS sql already has the QB text in front, so its row count comes first
        boolean rowCountReturned = !targetStatement.execute();
        if (rowCountReturned && targetStatement.getMoreResults()) {
            return targetStatement.getResultSet();
        } else {
            String msg = rowCountReturned ? NoResultSet : NoQueryBandCount;
            throw new RuntimeException(msg);
        }
    }

    /**
     * Executes the supplied SQL in set session query band mode.  If SQL is null,
     * executes the active batch with the set session query band mode.
     *
     * @param targetStatement Target statement being used.
     * @param sql SQL to execute.
     * @return SQL results.
     */
    private Object setSessionQueryBand(Statement targetStatement, String sql) throws SQLException {
        Object result = null;
        Statement qbStmt = targetStatement.getConnection().createStatement();
        try {
            //1st execute the QB in session mode
            qbStmt.executeQuery(ThreadLocalContext.getQueryBandForSessionOrTransaction());

            result = sql == null ? targetStatement.executeBatch() : targetStatement.executeQuery(sql);
        } finally {
            clearSessionQueryBand(qbStmt);
            if (qbStmt != null) {
                qbStmt.close();
            }
        }

        return result;
    }

    /**
     * Clears the session query band, ignoring any error.
     *
     * @param qbStmt Statement to issue command on.
     */
    private void clearSessionQueryBand(Statement qbStmt) {
        try {
            //clear the session QB info
            qbStmt.executeQuery(ThreadLocalContext.getClearQueryBandForSessionOrTransaction());
        } catch (Throwable t) {
        }
    }

    /**
     * Removes all whitespace characters from a string and lowercases the rest.
     *
     * @param text String to remove whitespace from.
     * @return A lowercase string containing no spaces, tabs, etc.
     */
    private static String removeWhitespaceReturnLowercase(String text) {
        // For example, "Begin Transaction;" becomes "begintransaction;".
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch)) {
                buffer.append(Character.toLowerCase(ch));
            }
        }

        return buffer.toString();
    }

    /**
     * This tells the Advice a code block has been entered which needs QB
     * information in 'set session query band' mode.
     */
    public static void setSessionBoundaryStart() {
        sessionQB.set(true);
    }

    /**
     * This tells the Advice a code block has exited which needs QB
     * information in 'set session query band' mode.
     */
    public static void setSessionBoundaryEnd() {
        // After remove(), get() returns null again because there is no initialValue, which marks
        // being outside a boundary.
        sessionQB.remove();
    }
}
