/*
 * A named group of runtime threads; ThreadExtensions maps each thread to its group.
 */
package com.galrara.lcdjava.lang;

public class ThreadGroup
	{
	private final String iName;

	public ThreadGroup(String aName)
		{
		iName = aName;
		}
	}
