package com.pribedex.tal.qes.ioc;

import java.lang.reflect.Method;

/**
 * Runs after every call, even one that was skipped or failed. Each advice receives the result
 * returned by the one before it, in configured order.
 */
public interface ExitAdvice {

    /**
     * Notify advice such as log calling parameters, set return values, or set TAL Attibutes
     * @param target The target object
     * @param method The method that was invoked on target
     * @param parms Parameters passed to the called method
     * @param result Return value of the called method. if no exception was thrown, the result parameter should 
     * contain the proxy object for the called method 
     * @return the result after being processed by the advice
     * @throws Throwable
     */
    Object notify(Object target, Method method, Object[] parms, Object result) throws Throwable;
}
