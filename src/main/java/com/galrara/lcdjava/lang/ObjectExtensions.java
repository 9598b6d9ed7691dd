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
				Method m = finalizer(objects[i].getClass());
				m.setAccessible(true);
				m.invoke(objects[i]);
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			}
		}

	/** The nearest registeredFinalize up the class chain, whatever its access. */
	private static Method finalizer(Class aClass) throws NoSuchMethodException
		{
		try
			{
			return aClass.getDeclaredMethod("registeredFinalize");
			}
		catch (NoSuchMethodException ex)
			{
			if (aClass.getSuperclass() == null)
				throw ex;
			return finalizer(aClass.getSuperclass());
			}
		}
	}
