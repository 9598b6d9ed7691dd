/*
 * Objects that hold native peers register here; runFinalization calls their registeredFinalize
 * method once, in the order they registered, and forgets them.
 */
package com.galrara.lcdjava.lang;

import java.lang.reflect.Method;
import java.util.Vector;

public final class ObjectExtensions
	{
	private static final Vector sRegistered = new Vector();

	public static void registerForFinalization(Object aObject)
		{
		sRegistered.addElement(aObject);
		}

	public static void runFinalization()
		{
		Object[] objects;
		synchronized (sRegistered)
			{
			objects = sRegistered.toArray();
			sRegistered.removeAllElements();
			}
		for (int i = 0; i < objects.length; i++)
			{
			try
				{
				// The nearest declaration up the class chain, whatever its access.
				Class c = objects[i].getClass();
				while (!hasFinalize(c))
					c = c.getSuperclass();
				Method m = c.getDeclaredMethod("registeredFinalize");
				m.setAccessible(true);
				m.invoke(objects[i]);
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			}
		}

	private static boolean hasFinalize(Class aClass)
		{
		for (Method m : aClass.getDeclaredMethods())
			if (m.getName().equals("registeredFinalize") && m.getParameterCount() == 0)
				return true;
		return aClass.getSuperclass() == null;
		}
	}
