package com.pribedex.tal.qes.ioc;

import java.lang.reflect.Method;

/**
 * Runs before the target call. Returning false skips the call, and exit advice then receives a
 * null result.
 */
public interface EntryAdvice
{
	/**
	 * Notifies the entry of the method
	 * @param target The target object
	 * @param method The method to be invoked
	 * @param parms  The method parameters
	 * @return false to halt the invocation of the method
	 * @throws Throwable
	 */
	boolean notify(Object target,Method method,Object[] parms) throws Throwable;

}
