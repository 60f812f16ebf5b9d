/*
 * Holds one extension's settings as a JSONObject that is kept in the default SharedPreferences as
 * a single string under the extension's name. The constructor merges the stored string into
 * itself, and fromFile() merges a JSON file over it and then writes the whole object back. Both
 * need the core instance, since preferences() reaches the context through
 * Application.getInstance().
 */
package rs.core.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.Application;

// Настройки расширения: JSON-объект, хранимый в SharedPreferences по умолчанию под именем расширения.
public class ExtensionSettings extends JSONObject
{
	private final String _name;

	public ExtensionSettings(String name)
	{
		_name = name;

		try
		{
			// With nothing stored, the default "{}" gives empty settings; a stored string that
			// does not parse is only logged and also leaves them empty.
			putAll(new JSONObject(preferences().getString(name, "{}")));
		}
		catch (JSONException e)
		{
			RSCoreLog.e("Settings of " + name + " are damaged", e);
		}
	}

	// Взять ключи из JSON-файла и сохранить. false, если файл не читается или это не JSON.
	public boolean fromFile(File file)
	{
		try
		{
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream text = new ByteArrayOutputStream();

			try
			{
				Util.copyStream(in, text);
			}
			finally
			{
				in.close();
			}

			putAll(new JSONObject(text.toString("UTF-8")));
		}
		catch (IOException | JSONException e)
		{
			RSCoreLog.e("Can't read settings " + file.getAbsolutePath(), e);
			return false;
		}

		preferences().edit().putString(_name, toString()).commit();
		return true;
	}

	private void putAll(JSONObject source) throws JSONException
	{
		Iterator<String> keys = source.keys();

		while (keys.hasNext())
		{
			String key = keys.next();
			put(key, source.get(key));
		}
	}

	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getApplicationContext());
	}
}
