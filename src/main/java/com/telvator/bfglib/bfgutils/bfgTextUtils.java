/*
 * Null-safe emptiness check for strings; whitespace-only text still counts as non-empty.
 */
package com.telvator.bfglib.bfgutils;

public class bfgTextUtils
{
	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}
}
