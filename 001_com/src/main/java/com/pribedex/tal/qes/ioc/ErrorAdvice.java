package com.pribedex.tal.qes.ioc;

import java.lang.reflect.Method;

/**
 * Receives the unwrapped exception. The first advice whose isRetryAdvice is true supplies the
 * call's result, and later error advice is not notified.
 */
public interface ErrorAdvice
{
	/**
	 * Notify advice such as start and stop timers and log calling parameters and relevant attributes
	 * @param target The target object
	 * @param method The method that was invoked on target
	 * @param parms Parameters passed to the called method
	 * @param t Throwable encountered by the target
	 * @throws Throwable
	 */
	Object notify(Object target,Method method,Object[] parms,Throwable t) throws Throwable;
	
	/**
	 * Whether this adivse's return value has to be returned to
	 * caller
	 * @return
	 */
	boolean isRetryAdvice();

}
