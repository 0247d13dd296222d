/*
 * Builds dynamic proxies that forward each interface call to a target object by finding a public
 * method with the same name and parameter types on the target's class. Proxies made through the
 * single-interface newInstance also implement ProxyObject, so getProxified can unwrap them back to
 * the target. Return values typed as an interface are wrapped again, so a chain of calls stays
 * proxied.
 */
package com.valbedex.arnage.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyUtil {

	protected static Method mProxifiedMethod = null;
	
	public static interface ProxyObject {
		public Object getProxified();
	}


	protected static Method getProxifiedMethod()throws NoSuchMethodException {
		if (mProxifiedMethod == null) {
			mProxifiedMethod = ProxyObject.class.getMethod("getProxified");
		}
		return mProxifiedMethod;
	}
	static public Object newInstance(ClassLoader loader, final Object proxified, Class<?>[] interfaces) {
		
		return (proxified == null) ? null : Proxy.newProxyInstance(loader, interfaces, 
	    		new InvocationHandler() {
	    			
	    			@Override
	    			public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
	    				
	    				Object result = null;
	    				
	    				// getProxified is answered from the captured target instead of being
	    				// forwarded.
	    				if (method.equals(getProxifiedMethod())) {
	    					result = proxified;
	    				}
	    				else {
	    					Class<? extends Object> clazz = proxified.getClass();
	    					String name = method.getName();
	    					Class<?>[] parametersTypes = method.getParameterTypes();
	    					// The target need not implement the interface; getMethod throws
	    					// NoSuchMethodException if it lacks a public method with this name and
	    					// parameter types.
	    					Method m = clazz.getMethod(name, parametersTypes);
	    					result = m.invoke(proxified, args);
	    					Class<?> returnType = method.getReturnType();
	    					// A null result stays null because newInstance returns null for a null
	    					// target, and primitive or class return types are passed through
	    					// unwrapped.
	    					if (returnType != null && returnType.isInterface()) {
	    						result = newInstance(result, returnType);
	    					}
	    				}
	    				return result;
	    			}
	    		}
		);
		
	}
	static public Object newInstance(Object proxified, Class<?>[] interfaces) {
		return newInstance(ProxyUtil.class.getClassLoader(), proxified, interfaces);
	}

	
	@SuppressWarnings("unchecked")
	static public <A> A newInstance(Object proxified, Class<A> interfaze) {
		return (A) newInstance(ProxyUtil.class.getClassLoader(), proxified, new Class<?>[]{interfaze, ProxyObject.class});
	}
	/**
	 * Throws ClassCastException if the object is not a proxy that implements ProxyObject.
	 */
	static public Object getProxified(Object object) {
		return (object == null) ? null : ((ProxyObject)object).getProxified();
	}

}
