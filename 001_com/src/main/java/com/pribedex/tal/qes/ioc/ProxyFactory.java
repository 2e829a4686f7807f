/*
 * Keeps a registry from interface to ProxyDef and builds JDK dynamic proxies whose Invoker applies
 * the registered advice. wrap registers and proxies an object at once, while autoWrap only
 * registers, so prepareResult later proxies any object whose class or superclasses implement a
 * registered interface. A second cache maps each result class seen to its chosen interface, or to
 * the Null marker when none matches, so the interface search runs once per class.
 */
package com.pribedex.tal.qes.ioc;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProxyFactory
{
	/**
	 * Marker stored for classes with no registered interface, since a Hashtable cannot hold null
	 * values.
	 */
	private class Null
	{
	}

	private static Logger logger = Logger.getLogger(ProxyFactory.class);

	private static ProxyFactory instance;

	private Map<Class<?>,ProxyDef> proxyMap = new Hashtable<Class<?>,ProxyDef>();
	private Map<Class<?>, Class<?>> targetToInterfaceMap = new Hashtable<Class<?>, Class<?>>();

	/**
	 * Invoker always passes results through this shared instance, so registrations must be made
	 * here to affect returned objects.
	 */
	public static synchronized ProxyFactory getInstance()
	{
		if (instance == null)
		{
			instance = new ProxyFactory();
		}
		return instance;
	}
	public ProxyFactory()
	{
	}
	public Object wrap(Class<?> intrfc,Object target,Class<?>[] advice)
	{
		createProxyDef(intrfc,advice);
		return proxy(intrfc,target,advice);
	}
	public void autoWrap(Class<?> intrfc,Class<?>[] advice)
	{
		createProxyDef(intrfc,advice);
	}
	public Object prepareResult(Object result)
	{
		if (result != null)
		{
			Class<?> intrfc = targetToInterfaceMap.get(result.getClass());
			if (intrfc == null)
			{
				intrfc = Null.class;
				// Interfaces a class names itself come first, then those of each superclass; the
				// first registered one wins. Interfaces inherited only through other interfaces
				// are not collected.
				Class<?>[] ifcs = findInterfaces(result.getClass(),null);
				for (Class<?> ifc: ifcs)
				{
                    if (proxyMap.containsKey(ifc))
                    {
                        intrfc = ifc;
                        break;
                    }
				}
				// The cache is never cleared, so a class cached before a matching autoWrap keeps
				// its earlier choice.
				targetToInterfaceMap.put(result.getClass(), intrfc);
			}
			if (intrfc != Null.class)
			{
				ProxyDef pd = proxyMap.get(intrfc);
				result = proxy(pd.getInterface(),result,pd.getAdvice());															
			}
		}
		return result;
	}
	private void createProxyDef(Class<?> intrfc, Class<?>[] adv)
	{
		try
		{
			// The first registration for an interface is kept; wrap still proxies its own object
			// with the advice passed to it.
			if (!proxyMap.containsKey(intrfc))
			{
				proxyMap.put(intrfc, new ProxyDef(intrfc, adv));
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
		}
	}
	private Object proxy(Class<?> intrfc,Object target,Class<?>[] advice)
	{
		Invoker ih = new Invoker(target,advice);	
		// The proxy implements only this one interface, so it cannot be cast to the target's class
		// or its other interfaces.
		return Proxy.newProxyInstance(intrfc.getClassLoader(), new Class[]{intrfc},ih);
	}
	private Class<?>[] findInterfaces(Class<?> cls,List<Class<?>> interfaces)
	{
		interfaces = interfaces == null ? new ArrayList<Class<?>>() : interfaces;
		Class<?>[] ifcs = cls.getInterfaces();
		for (Class<?> ifc: ifcs)
		{
			interfaces.add(ifc);
		}
		if (cls != Object.class)
		{
			findInterfaces(cls.getSuperclass(), interfaces); 
		}
		return interfaces.toArray(new Class[interfaces.size()]);
	}

}
