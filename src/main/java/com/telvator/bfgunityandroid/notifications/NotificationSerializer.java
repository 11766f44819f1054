package com.telvator.bfgunityandroid.notifications;

import android.util.Base64;

import com.telvator.bfglib.NSNotification;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * This class provides static methods used to serialize
 * notification data into JSON objects.
 */
public class NotificationSerializer
{
	/**
	 * Serialize a NSNotification into JSON format for
	 * passing back to Unity.
	 *
	 * @param notification The notification to serialize into JSON
	 * @return A JSON string
	 */
	public static String notificationToJson(NSNotification notification)
	{
		if (notification == null) return null;

		String name = notification.getName();
		Object arg = notification.getObject();

		if (arg == null) {
			// A null argument becomes an empty string so "arg" is still valid JSON.
			arg = "";
		}

		return notificationArgsToJson(name, arg);
	}

	/**
	 * Serialize a NSNotification name and argument
	 * into JSON format for passing back to Unity.
	 *
	 * @param name The name of the notification to serialize into JSON
	 * @param arg The argument of the notification to serialize into JSON
	 * @return A JSON string
	 */
	private static String notificationArgsToJson(String name, Object arg)
	{
		// HTML escaping is off so characters like < and & stay literal.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String jsonString = gson.toJson(arg);

		/* Note: the "arg" portion is inserted as raw JSON; for purchase
		receipts it is replaced by a quoted base64 string: */
		if (name.equalsIgnoreCase("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT")) {
			jsonString = base64Encode(jsonString);
		}

		// name is inserted unescaped, so it must not contain quotes or backslashes.
		jsonString = "{\"name\":\"" + name + "\", " + "\"arg\":" + jsonString + "}";

		return jsonString;
	}

	private static String base64Encode(String inputString)
	{
		// URL-safe alphabet without line breaks, wrapped in quotes so it is a JSON string value.
		return "\"" + Base64.encodeToString(inputString.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE) + "\"";
	}
}
