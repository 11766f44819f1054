/*
 * Logging helpers writing to the Android log under one tag. The logd variants do nothing; logf
 * prefixes each message with the current time and thread id, and the stack, exception and memory
 * helpers all go through it.
 */
package com.telvator.cocos.lib;

import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import java.util.Formatter;

import junit.framework.Assert;

public class DbgUtils {
	private static final String TAG = "Cocos Java";

	private static Time sTime = new Time();

	public static void logd(String s) {
	}

	public static void logd(String format, Object... args) {
	}

	public static void logf(String s) {
		sTime.setToNow();
		// %s is seconds since the epoch, so output reads like "<Ns in>-12-text".
		String msg = sTime.format("<%ss in>");

		long id = Thread.currentThread().getId();
		msg += "-" + id + "-" + s;

		Log.d(TAG, msg);
	}

	public static void logf(String format, Object... args) {
		Formatter formatter = new Formatter();

		logf(formatter.format(format, args).toString());

		formatter.close();
	}

	public static void loge(Exception ex) {
		// Logs the message, then every stack frame of the exception.
		logf("Exception: %s", ex.toString());
		printStack(ex);
	}

	public static void printStack(StackTraceElement[] stack) {
		if (stack == null) {
			DbgUtils.logf("printStack(): null trace");
		} else {
			for (int ii = 0; ii < stack.length; ii++) {
				DbgUtils.logf("ste %d: %s", ii, stack[ii].toString());
			}
		}
	}

	public static void printStack() {
		printStack(Thread.currentThread().getStackTrace());
	}

	public static void printStack(Exception ex) {
		printStack(ex.getStackTrace());
	}

	public static void assertUIThread() {
		// Throws AssertionFailedError when called off the main thread.
		Assert.assertTrue(Looper.getMainLooper().getThread() == Thread.currentThread());
	}
	
	public static void logMemory(boolean gc) {
		if (gc) {
			System.gc();
		}
		
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		
		// For example, total 8388608 and free 2097152 bytes log "6144K / 8192K".
		logf("Memory usage: %dK / %dK", (total - free) / 1024, total / 1024);
	}
}
