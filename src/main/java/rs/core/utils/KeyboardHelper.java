/*
 * Reads an Android system property through reflection on the hidden SystemProperties.get(name,
 * default), returning "" when the property is unset or the lookup fails.
 */
package rs.core.utils;

import java.lang.reflect.Method;

public class KeyboardHelper
{
	// Значение системного свойства, "" если оно не задано.
	public static String getBuildProperty(String name)
	{
		try
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method m = c.getDeclaredMethod("get", String.class, String.class);

			return (String)m.invoke(null, name, "");
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
