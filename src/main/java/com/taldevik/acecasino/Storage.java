/*
 * Persists small app settings in the default shared preferences, one key per value, and writes
 * each change with a synchronous commit through the private getEditor/getString/setString helpers.
 * The messaging-registration part records only the app version code at which an ID was saved. That
 * lets needReregGCMID ask for a new registration after an upgrade or after an empty ID was stored.
 * Notification IDs and admin toggles are flattened into delimited strings and parsed back on read.
 * The advertising ID and its opt-out flag are read and written together under the class lock, so a
 * reader sees a matched pair.
 */
package com.taldevik.acecasino;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvator.cocos.lib.DbgUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Storage {

	private static final String AID_KEY = "AID_KEY";
	private static final String ADS_OPTOUT_KEY = "ADS_OPTOUT_KEY";
	private static final String TPVIDS_AVAIL_KEY = "TPVIDS_AVAIL_KEY";
	private static final String NOTIFY_IDS_KEY = "NOTIFY_IDS_KEY";
	private static final String NOTIFY_IDS_SEPARATOR = ":";
	private static final String CHARACTERID_KEY = "CHARACTERID_KEY";
	private static final String sAppVersKey = "com.telvator.jackpotcityslotsf2pgoogle.KEY_APPVERS";
	/**
	 * Version code cached after the first successful package lookup; it stays null if the lookup
	 * fails, so the lookup is retried on the next call.
	 */
	private static Integer sAppVers = null;
	/**
	 * Keys for the side-file sums, in index order; callers' sum arrays may hold at most this many
	 * entries.
	 */
	private static String[] SIDEFILE_SUMS_KEYS = new String[] {
		"SIDEFILE_SUMS_KEYS_MAIN",
		"SIDEFILE_SUMS_KEYS_PATCH",
	};

	private static final String ADMIN_DEV_NAME = "ADMIN_DEV_NAME",
							  ADMIN_SERVER_INDEX = "ADMIN_SERVER_INDEX",
							  ADMIN_SCRATCHPAD_NAME = "ADMIN_SCRATCHPAD_NAME",
							  ADMIN_TOGGLE_VALUES = "ADMIN_TOGGLE_VALUES",
							  ADMIN_NUM_TOGGLE_VALUES = "NUM_ADMIN_VALUES",
							  CRITTER_MILLIS_KEY = "CRITTER_MILLIS_KEY";

	/*
	 * Google Cloud Messaging.
	 */
	public static void putGCMID(Context ctx, String devID) {
		// An empty ID stores version 0, which needReregGCMID treats as needing registration again;
		// otherwise the current version code is stored. The ID string itself is not written here.
		int apps_vers = ("".equals(devID)) ? 0 : curAppVersion(ctx);
		Editor editor = getEditor(ctx);
		editor.putInt(sAppVersKey, apps_vers).commit();
		return;
	}
	public static boolean needReregGCMID(Context ctx) {
		int idVers = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(sAppVersKey, 0);
		// Example: stored 12 with 13 installed gives true; stored 13 with 13 installed gives
		// false; nothing stored reads as 0 and gives true.
		if (0 == idVers || idVers < curAppVersion(ctx))
			return true;
		return false;
	}
	private static int curAppVersion(Context ctx) {
		if (null == sAppVers) {
			try {
				PackageManager pManager = ctx.getPackageManager();
				PackageInfo pInfo = pManager.getPackageInfo(ctx.getPackageName(), 0);
				sAppVers = pInfo.versionCode;
			}
			catch (Exception ex) {
				DbgUtils.loge(ex);
			}
		}
		// Yields 0 when the version could not be read.
		return (sAppVers != null) ? sAppVers : 0;
	}


	public static void saveSideFileSums(Context ctx, String[] sums) {
		Editor editor = getEditor(ctx);
		// Element ii goes to key ii; more than two sums throws ArrayIndexOutOfBoundsException
		// before anything is committed.
		for (int ii = 0; ii < sums.length; ++ii) {
			editor.putString(SIDEFILE_SUMS_KEYS[ii], sums[ii]);
		}
		editor.commit();
	}
	public static void getSideFileSums(Context ctx, String[] sums) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		for (int ii = 0; ii < sums.length; ++ii) {
			// Fills the caller's array in place; a sum never saved reads as an empty string.
			sums[ii] = sp.getString(SIDEFILE_SUMS_KEYS[ii], "");
		}
	}



	/*
	 * Push Notification IDs.
	 */
	public static void saveNotifyIDs(Context ctx, Set<String> notifyIds) {
		// Merges into the stored set rather than replacing it; duplicates collapse because the
		// result is a set.
		Set<String> curIds = getSavedNotifyIDs(ctx);
		curIds.addAll(notifyIds);
		replaceSavedNotifyIDs(ctx, curIds);
	}
	public static void removeSavedNotifyIDs(Context ctx, String[] notifyIds) {
		Set<String> curIDs = getSavedNotifyIDs(ctx);
		for (String id : notifyIds) {
			// IDs that are not stored are ignored.
			curIDs.remove(id);
		}
		replaceSavedNotifyIDs(ctx, curIDs);
	}
	public static Set<String> getSavedNotifyIDs(Context ctx) {
		Set<String> result = new HashSet<String>();
		// Each element becomes a set member, so an ID repeated in the stored string appears once.
		String[] ids = getSavedNotifyIDsArray(ctx);
		for (String str : ids) {
			result.add(str);
		}
		return result;
	}
	public static String[] getSavedNotifyIDsArray(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String asString = sp.getString(NOTIFY_IDS_KEY, "");
		// An empty stored string yields an empty array; otherwise the colon-joined string is split
		// back, so an ID that itself contains a colon comes back as several IDs.
		String[] asArray = TextUtils.split(asString, NOTIFY_IDS_SEPARATOR);
		return asArray;
	}
	private static void replaceSavedNotifyIDs(Context ctx, Set<String> ids) {
		// Copies the set into an array for join; the stored order follows the set's iteration
		// order and is not stable. An empty set stores an empty string.
		String[] asArray = new String[ids.size()];
		Iterator<String> iter = ids.iterator();
		int count = 0;
		while(iter.hasNext()) {
			asArray[count] = iter.next();
			++count;
		}
		String asString = TextUtils.join(NOTIFY_IDS_SEPARATOR, asArray);
		getEditor(ctx).putString(NOTIFY_IDS_KEY, asString).commit();
	}



	/**
	 * The saved advertising ID and its opt-out state.
	 */
	public static class AIDInfo {
		public String aid;
		public boolean optedOut;
		public boolean isValid() {
			// Valid only for a non-null, non-empty ID; a read with nothing saved returns an empty
			// string and so is invalid.
			return (null != aid && aid.length() > 0);
		}
	}
	public static AIDInfo getAIDInfo(Context ctx) {
		AIDInfo result = new AIDInfo();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Both reads take the same lock as setAID, so the ID and its opt-out flag come from one
		// write.
		synchronized (Storage.class) {
			result.aid = sp.getString(AID_KEY, "");
			result.optedOut = sp.getBoolean(ADS_OPTOUT_KEY, false);
		}
		return result;
	}
	public static void setAID(Context ctx, String aid, boolean optOut) {
		synchronized (Storage.class) {
			Editor edit = getEditor(ctx);
			// One commit writes both values together.
			edit.putString(AID_KEY, aid).putBoolean(ADS_OPTOUT_KEY, optOut).commit();
		}
	}



	public static void setTPAvailable(Context ctx, boolean present) {
		Editor edit = getEditor(ctx);
		edit.putBoolean(TPVIDS_AVAIL_KEY, present).commit();
	}
	public static boolean getTPAvailable(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to false when never set.
		boolean result = sp.getBoolean(TPVIDS_AVAIL_KEY, false);
		return result;
	}



	public static String getCharacterID(Context ctx) {
		return getString(ctx, CHARACTERID_KEY);
	}
	public static void setCharacterID(Context ctx, String characterID) {
		setString(ctx, CHARACTERID_KEY, characterID);
	}



	/*
	 * These methods should only be used for admin purposes.
	 */
	public static void setAdminDevName(Context ctx, String devName) {
		setString(ctx, ADMIN_DEV_NAME, devName);
	}
	public static String getAdminDevName(Context ctx) {
		return getString(ctx, ADMIN_DEV_NAME);
	}



	public static void setAdminServerIndex(Context ctx, int index) {
		Editor edit = getEditor(ctx);
		edit.putInt(ADMIN_SERVER_INDEX, index).commit();
	}
	public static int getAdminServerIndex(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to 1, not 0, when no index was saved.
		int index = sp.getInt(ADMIN_SERVER_INDEX, 1);
		return index;
	}



	public static void setAdminScratchPadName(Context ctx, String scratchPadName) {
		setString(ctx, ADMIN_SCRATCHPAD_NAME, scratchPadName);
	}
	public static String getAdminScratchPadName(Context ctx) {
		return getString(ctx, ADMIN_SCRATCHPAD_NAME);
	}



	public static void setAdminToggleValues(Context ctx, boolean[] values) {
		StringBuilder builder = new StringBuilder();
		for (int ii = 0; ii < values.length; ++ii) {
			// Every value is followed by a comma, so [true, false] becomes "true,false," with a
			// trailing comma.
			builder.append(values[ii] + ",");
		}
		setString(ctx, ADMIN_TOGGLE_VALUES, builder.toString());
	}
	public static boolean[] getAdminToggleValues(Context ctx) {
		boolean[] returnArray;
		String csv = getString(ctx, ADMIN_TOGGLE_VALUES);
		// Nothing saved reads as an empty string and returns null rather than an empty array.
		if (csv.length() == 0) {
			returnArray = null;
		}
		else {
			// TextUtils.split keeps the trailing empty piece, so "true,false," splits into three
			// parts; sizing the array to length minus one drops that piece, giving [true, false].
			String[] values = TextUtils.split(csv, ",");
			returnArray = new boolean[values.length - 1];
			for (int ii = 0; ii < values.length - 1; ++ii) {
				// Any piece other than "true", ignoring case, parses as false.
				returnArray[ii] = Boolean.parseBoolean(values[ii]);
			}
		}
		return returnArray;
	}



	public static boolean getUseCrittercism(Context ctx) {
		// Debug and admin builds always return true without touching storage.
		boolean rval = Main.isDebugBuild() || Main.isAdminBuild();
		if (!rval) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			long millis = sp.getLong(CRITTER_MILLIS_KEY, 0L);
			// The first call on other builds stores the current time; later calls reuse that
			// value, so the answer stays fixed for this install.
			if (0L == millis) {
				millis = System.currentTimeMillis();
				getEditor(ctx).putLong(CRITTER_MILLIS_KEY, millis).commit();
			}
			// True for about one install in fifty: a stored 1000 gives 1000 % 50 = 0 and true,
			// while 1001 gives false.
			if (0L == millis % 50) rval = true;
		}
		return rval;
	}




	/*
	 * Private routines.
	 */
	private static Editor getEditor(Context ctx) {
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Each caller gets a fresh editor; its changes persist only once commit is called on it.
		Editor editor = sPrefs.edit();
		return editor;
	}
	private static String getString(Context ctx, String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Missing keys read as an empty string, never null.
		String result = sp.getString(key, "");
		return result;
	}
	private static void setString(Context ctx, String key, String value) {
		getEditor(ctx).putString(key, value).commit();
	}
}
