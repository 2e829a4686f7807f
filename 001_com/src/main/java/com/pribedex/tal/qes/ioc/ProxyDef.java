/*
 * Holds the interface to proxy and the advice classes applied to it; add and remove build a new
 * array instead of changing the old one, so an array obtained earlier from getAdvice keeps its
 * contents.
 */
package com.pribedex.tal.qes.ioc;

public class ProxyDef
{
    private Class<?> intrfc;
	private Class<?>[] advice = new Class[0];

	public ProxyDef(Class<?> intrfc,Class<?>[] adv)
	{
		this.intrfc = intrfc;
		if (adv != null)
		{
			advice = adv;
		}
	}
	public void removeAdvice(Class<?> adviceClass)
	{
		synchronized (this)
		{
			for (int i = 0; i < advice.length; i++)
			{
				// Matches by class name and removes only the first match; an absent class leaves
				// the array unchanged. Removing B from [A,B,C] copies A, then C into slot 1,
				// giving [A,C].
				if (advice[i].getName().equals(adviceClass.getName()))
				{
					Class<?>[] tmp = new Class[advice.length - 1];
					System.arraycopy(advice, 0, tmp, 0, i);
					System.arraycopy(advice, i + 1, tmp, i, advice.length - (i + 1));
					advice = tmp;
					break;
				}
			}
		}
		
	}	
	public synchronized void addAdvice(Class<?> adviceClass)
	{
		synchronized (this)
		{
			// Appends without a duplicate check, so Invoker runs advice in the order it was added.
			Class<?>[] tmp = new Class[advice.length + 1];
			System.arraycopy(advice, 0, tmp, 0, advice.length);
			tmp[advice.length] = adviceClass;
			advice = tmp;
		}
	}	
	public Class<?>[] getAdvice()
	{
		return advice;
	}
	public void setAdvice(Class<?>[] advice)
	{
		this.advice = advice;
	}
	public Class<?> getInterface()
	{
		return intrfc;
	}
	public void setInterface(Class<?> intrfc)
	{
		this.intrfc = intrfc;
	}
	public String toString()
	{
		return " interface="+intrfc;
	}
}
