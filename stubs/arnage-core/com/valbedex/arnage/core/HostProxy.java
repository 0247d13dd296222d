// Stand-in for the arnage ad core (an ad service's code, downloaded at run time): see LibManager.
package com.valbedex.arnage.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The host's listeners seen through the core's own copy of their interface: each call goes to the
 * host object's public method of that name and parameter types. The host's listeners are often
 * anonymous classes, whose public methods the device's runtime lets another class loader call;
 * setAccessible gives the same on any JVM.
 */
final class HostProxy {

	private HostProxy() {
	}

	static <A> A wrap(final Object host, Class<A> type) {
		if (host == null)
			return null;
		return type.cast(Proxy.newProxyInstance(HostProxy.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Method target = host.getClass().getMethod(method.getName(), method.getParameterTypes());
						target.setAccessible(true);
						try {
							return target.invoke(host, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
	}
}
