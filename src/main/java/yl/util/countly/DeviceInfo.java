package yl.util.countly;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers that describe the device, memory, log and threads as text for Countly rows.
 */
public class DeviceInfo
{
	// The device's facts as one field of a row.
	public static String getDeviceInfo(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Fields are joined by "|", e.g. maker|model|release|sdk|1080x1920|480|package. Any row or
		// column delimiter inside a value becomes a space.
		return delimiterReplace(Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE
				+ "|" + Build.VERSION.SDK_INT + "|" + metrics.widthPixels + "x" + metrics.heightPixels
				+ "|" + metrics.densityDpi + "|" + context.getPackageName());
	}

	// Made once and kept, so every run of the app reports the same id.
	public static synchronized String getDeviceId(Context context)
	{
		// The id is kept in its own preference file, so it lasts until the app's data is cleared.
		SharedPreferences preferences = context.getSharedPreferences("COUNTLY_DEVICE", Context.MODE_PRIVATE);
		String id = preferences.getString("DEVICE_ID", "");
		// synchronized, so two first calls at once cannot each create and store a different id.
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the id is on disk before any caller uses it.
			preferences.edit().putString("DEVICE_ID", id).commit();
		}
		return id;
	}

	// Rows are split on newlines and fields on tabs, so a text that goes into one field has
	// neither.
	public static String delimiterReplace(String text)
	{
		// A null text becomes an empty field.
		if (null == text) return "";
		return text.replace(Countly.ROW_DELIMITER, ' ').replace(Countly.COL_DELIMITER, ' ');
	}

	public static String getMemInfo()
	{
		Runtime runtime = Runtime.getRuntime();
		// All values are in bytes.
		return "max:" + runtime.maxMemory() + ",total:" + runtime.totalMemory() + ",free:" + runtime.freeMemory();
	}

	// logcat's output for args; dump adds -d so that logcat exits. Empty where there is no logcat.
	public static String getLogCatInfo(boolean dump, String[] args)
	{
		List<String> command = new ArrayList<String>();
		command.add("logcat");
		// Without -d, logcat keeps streaming, readLine never returns null, and this call blocks.
		if (dump) command.add("-d");
		Collections.addAll(command, args);
		StringBuilder out = new StringBuilder();
		try {
			// Errors are merged into the same stream, so logcat's own complaints end up in the
			// output.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null; ) {
				out.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			// Any failure drops what was read so far.
			return "";
		}
		return out.toString();
	}

	public static String getThreadInfo(Thread thread)
	{
		// A thread that has ended has no group, so the group field is left empty.
		return "name:" + thread.getName() + ",id:" + thread.getId() + ",priority:" + thread.getPriority()
				+ ",group:" + (null == thread.getThreadGroup() ? "" : thread.getThreadGroup().getName());
	}
}
