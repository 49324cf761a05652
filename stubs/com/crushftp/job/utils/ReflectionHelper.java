// Stand-in for the host's reflection helper.
package com.crushftp.job.utils;

import java.lang.reflect.InvocationTargetException;

public class ReflectionHelper {

	public static Class getClass(String name) throws Exception {
		return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
	}

	/** Calls the static method and throws the method's own exception when it fails. */
	public static Object invoke(Class c, String name, Class[] types, Object[] args) throws Exception {
		try {
			return c.getMethod(name, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
	}
}
