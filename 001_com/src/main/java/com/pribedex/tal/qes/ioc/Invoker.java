/*
 * Routes every call on a dynamic proxy through advice objects: entry advice may veto the call, the
 * target method then runs by reflection, error advice handles any throwable, and exit advice may
 * replace the result. Advice classes are instantiated once per handler, and a class that fails to
 * construct leaves a null slot that every instanceof check skips. The final result goes through
 * ProxyFactory.prepareResult, so returned objects whose class implements a registered interface
 * come back as advised proxies too.
 */
package com.pribedex.tal.qes.ioc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

public final class Invoker implements InvocationHandler
{
	private Object target;
	/**
	 * Empty by default so the advice loops run zero times when no advice classes are given.
	 */
	private Object[] advice = new Object[0];

	private static Logger logger = Logger.getLogger(Invoker.class);
	public Invoker(Object target,Class<?>[] adv)
	{
		this.target = target;
		if (adv != null)
		{
			advice = new Object[adv.length];
			for (int i = 0; i < adv.length; i++)
			{
				try
				{
					// Each handler gets its own instance from the no-argument constructor, so
					// advice state is not shared between proxies.
					advice[i] = adv[i].newInstance();
				}
				catch (Exception e)
				{
					logger.error("failed advice create "+adv[i].getName(),e);
				}
			}
		}
	}
	public Object getTarget()
	{
		return target;
	}
	public void setTarget(Object target)
	{
		this.target = target;
	}
	/**
	 * When entry advice vetoes, the method is not called and exit advice sees a null result. Exit
	 * advice runs in finally, after any error advice, and a throwable from exit advice goes to
	 * error advice as well; a throwable rethrown by error advice still propagates once exit advice
	 * has run.
	 */
	public Object invoke(Object proxy, Method method, Object[] parms) throws Throwable
	{
		Object result = null;
		try
		{
			boolean returnValue = entryProcess(target, method, parms);
			if (returnValue)
			{
				result = method.invoke(target, parms);
			}
		}
		catch(Throwable t)
		{
				result=errorProcess(target,method,parms,t);       
		}
		finally
		{
			try
			{
				result = exitProcess(target,method,parms,result);
			}
			catch(Throwable t)
			{
					result=errorProcess(target,method,parms,t);       
			}

		}
		return ProxyFactory.getInstance().prepareResult(result); 																		  
	}	

	private Object exitProcess(Object target,Method method,Object[] parms,Object result) throws Throwable
	{
		// Unwraps nested proxies whose handler is an Invoker so advice sees the innermost real
		// object; a proxy with another kind of handler stops the unwrapping.
		while (target instanceof Proxy)
		{
			InvocationHandler ih = Proxy.getInvocationHandler(target);
			if (ih instanceof Invoker)
			{
				target = ((Invoker) ih).getTarget();
			}
			else
			{
				break;
			}
		}
		for (int i = 0; i < advice.length; i++)
		{
			if (advice[i] instanceof ExitAdvice)
			{
				result = ((ExitAdvice) advice[i]).notify(target, method, parms, result);
			}
		}
		return result;
	}

	private Object errorProcess(Object target,Method method,Object[] parms,Throwable t) throws Throwable
	{
		// retrieves the target of the throwable
		Object result=null;
		// Reflection wraps the target's own exception in InvocationTargetException, so unwrapping
		// lets advice and the caller see the real exception.
		if (t instanceof InvocationTargetException)
		{
			t = ((InvocationTargetException)t).getTargetException();
		}
		boolean advised = false;
		for (int i = 0; i < advice.length; i++)
		{
			if (advice[i] instanceof ErrorAdvice)
			{
				ErrorAdvice adv = (ErrorAdvice)advice[i];
				// The first retry advice in array order supplies the result and ends the loop;
				// non-retry advice before it is only notified, and advice after it is not called.
				if (adv.isRetryAdvice())
				{
					advised = true;
					result = adv.notify(target, method, parms, t);
					break;
				} 
				else
				{
					adv.notify(target, method, parms, t);
				}
			}
		}
		// if no retry advice took the exception, rethrow it
		if (!advised)
		{
			// Without retry advice, the caller gets the target's own exception.
			throw t;
		}
		return result;
	}	

	private boolean entryProcess(Object target,Method method,Object[] parms) throws Throwable
	{
		while (target instanceof Proxy)
		{
			// retrieves the invocation handler associated with 
			// the instance
			InvocationHandler ih = Proxy.getInvocationHandler(target);
			if (ih instanceof Invoker)
			{
				target = ((Invoker) ih).getTarget();
			}
			else
			{
				break;
			}
		}
		for (int i = 0; i < advice.length; i++)
		{
			if (advice[i] instanceof EntryAdvice)
			{
				if (!((EntryAdvice) advice[i]).notify(target, method, parms))
				{
					// if any advice returns false, halt the invocation
					return false;
				}
			}
		}
		return true;
	}

}
