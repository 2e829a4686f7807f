/*
 * Records JDBC Statements on which a method named close has returned, so callers can later ask
 * whether a statement was closed. notify fills a shared static map once enable() has created it.
 * contains and remove unwrap Invoker-backed proxies before the lookup, so a caller holding the
 * proxy finds the entry keyed by its target.
 */
package com.pribedex.tal.qes.ioc.jdbc.advice;

import com.pribedex.tal.qes.ioc.ExitAdvice;
import com.pribedex.tal.qes.ioc.Invoker;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * IoC exit advice that maintains a Map of Jdbc Statements that have been
 * explicitly closed.
 * <p>Tracking is off until enabled.
 * To use call <pre>ClosedResources.enable();</pre>
 */
public class ClosedResources implements ExitAdvice {

    /**
     * Keys are the closed statements and the value is only the method name. The map is null until
     * enable(), so size, contains and remove need enable() called first.
     */
    private static ConcurrentMap<Object, String> released;
    
    public static int size() {
        return released.size();
    }
    
    public static void enable() {
        // An existing map is kept, so calling enable() again does not drop recorded entries.
        released = released == null ? new ConcurrentHashMap<Object, String>() : released;
    }

    @Override
    public Object notify(Object target, Method method, Object[] parms,
            Object result) throws Throwable {
        String releaseMethod = "close";
        if (released != null && method.getName().equals(releaseMethod) && 
                target instanceof Statement) {
            // putIfAbsent keeps the first entry when a statement is closed twice.
            released.putIfAbsent(target, releaseMethod);
        }
        return result;
    }
    
    public static boolean contains(Object resource) {
        return released.containsKey(unproxy(resource));
    }

    public static void remove(Object obj) {
        released.remove(unproxy(obj));
    }
    
    /**
     * Returns the handler's target when resource is a Proxy driven by an Invoker. Any other
     * object, including a proxy with another handler, comes back unchanged.
     */
    private static Object unproxy(Object resource) {
        if (Proxy.isProxyClass(resource.getClass())) {
            Object ih = Proxy.getInvocationHandler(resource);
            if (ih instanceof Invoker) {
                resource = ((Invoker)ih).getTarget();
            }
        }
        return resource;
    }
}
