/*
 * Holds a notification name and an argument object, both set once in the constructor and never
 * changed.
 */
package com.telvator.bfglib;

/**
 * A named notification with an optional argument object.
 */
public class NSNotification
{
	private final String name;
	private final Object object;

	public NSNotification(String name, Object object)
	{
		this.name = name;
		this.object = object;
	}

	public String getName()
	{
		return name;
	}

	public Object getObject()
	{
		return object;
	}
}
