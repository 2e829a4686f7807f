/*
 * Retries a failed intercepted call when its SQLException matches a configured SqlRetryRule.
 * notify logs the error and looks up the first matching rule in the shared static rule list. With
 * a match, retry re-invokes the method through reflection after a random pause; otherwise the
 * error is rethrown. A retry that fails with an error matching a different rule switches to that
 * rule and restarts its count. When no attempt succeeds, the first SQLException is thrown, not the
 * later ones.
 */
package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.ioc.ErrorAdvice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Error advice that retries calls failing with an SQLException matched by
 * one of the configured SqlRetryRules.
 */
public class SqlRetry implements ErrorAdvice {

    private static Logger logger = Logger.getLogger(SqlRetry.class);
    /**
     * Shared by every instance. setRetryRules replaces the collection itself, and getRetryRules
     * returns the field as it is.
     */
    private static Collection<SqlRetryRule> retryRules = new ArrayList<SqlRetryRule>();

    public static Collection<SqlRetryRule> getRetryRules() {
        return retryRules;
    }

    @Override
    public boolean  isRetryAdvice() {
        return true;
    }

    public static void setRetryRules(Collection<SqlRetryRule> rules) {
        retryRules = rules;
    }

    @Override
    public Object notify(Object target, Method method, Object[] parms, Throwable t) throws Throwable {
        if (t instanceof SQLException) {
            SQLException se = (SQLException) t;
            logger.warn("[ERRNO " + se.getErrorCode() + "]" + se.getMessage());
            SqlRetryRule retryRule = getRule(se);
            if (retryRule != null) {
                // The retry's result is returned in place of the error.
                return retry(target, method, parms, retryRule, se);
            }
        }
        // either an SQLException and no retry or a RunTime or Exception
        // just re throw
        throw t;
    }

    private Object retry(Object target, Method method, Object[] parms, SqlRetryRule rule, SQLException originalError) throws Throwable {
	Object result = null;
        // The pause is drawn once, uniformly in [0, averageWait) milliseconds, and reused for
        // every attempt, even after a rule switch. For example, averageWait 2000 could give a
        // fixed wait of 1370 ms for all attempts.
        long sleepTime = (long) (Math.random() * rule.getAverageWait());
        int retryCount = 0;
        boolean rc = false;
        // With numRetries of zero or less, no attempt is made and originalError is thrown.
        for (retryCount = 0; retryCount < rule.getNumRetries(); retryCount++) {
            try {
                Thread.sleep(sleepTime);
                result = method.invoke(target, parms);
                rc = true;
                break;
            } catch (InterruptedException e) {
                logger.error("Thread interupted during sql retry");
                Thread.currentThread().interrupt();
                // The interrupt status is restored and retrying stops, which ends in rethrowing
                // originalError.
                break;
            } catch (Throwable e) {
                Throwable t = e;

                // break out of the retry loop unless the new error matches a different rule
                if (t instanceof InvocationTargetException) {
                   // Method.invoke wraps the called method's own exception, so it is unwrapped
                   // before matching a rule.
                   t = ((InvocationTargetException) t).getTargetException();
                }
                logger.error("Retry failed for " + rule.getErrorNum(), t);
                if (t instanceof SQLException) {
                    SqlRetryRule newRule = getRule((SQLException) t);
                    // Retrying stops when the new error matches no rule or the same rule, leaving
                    // any remaining attempts unused.
                    if (newRule == null || newRule.equals(rule)) {
                        break;
                    }
                    // The loop increment turns this 0 into 1, so the new rule gets numRetries - 1
                    // further attempts. For example, a new rule with 3 retries allows 2 more
                    // calls.
                    retryCount = 0;
                    rule = newRule;
                }
                // Errors that are not SQLExceptions use up one attempt, and the loop goes on with
                // the same rule.
                continue;
            }
        }
        // if fail then rethrow the original error
        // else continue on
        if (!rc) {
            throw originalError;
        } else {
            // retryCount is zero-based, hence the + 1.
            logger.debug("Retry: succeeded=" + rc + " after " + (retryCount + 1) + " retries");
        }

    return result;
    }

    private SqlRetryRule getRule(SQLException sqlException) {
        SqlRetryRule sqlRetryRule = null;
        int errno = sqlException.getErrorCode();
        String errtext = sqlException.getMessage();
        // find the first rule matching the error code or whose text
        // occurs in the error message
        for (final SqlRetryRule rule : retryRules) {
            // A rule matches by equal error code, or when its non-null text is a substring of the
            // message. The first match in iteration order wins.
            if (rule.getErrorNum() == errno || (errtext != null && rule.getErrorText() != null
                    && errtext.indexOf(rule.getErrorText()) > -1)) {
                sqlRetryRule = rule;
                break;
            }
        }
        return sqlRetryRule;
    }
}
