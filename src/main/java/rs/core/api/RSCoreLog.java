package rs.core.api;

import android.util.Log;

// Журнал ядра и расширений: одна метка для всех записей.
public class RSCoreLog
{
	private final static String TAG = "RSCore";

	public static void d(String message)
	{
		Log.d(TAG, message);
	}

	public static void i(String message)
	{
		Log.i(TAG, message);
	}

	public static void e(String message)
	{
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable error)
	{
		Log.e(TAG, message, error);
	}
}
