package rs.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.Util;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/*
 * The start here: Robolectric, the app's host, boots the app from the manifest. Run as
 * mvn -q test -Dtest=Start -Dbundles=DIR
 * It copies DIR's *.bundle files into <external storage>/RS, as a user does on a device, reloads the
 * extensions and prints what the user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@BeforeClass
	public static void logToStandardOutput()
	{
		ShadowLog.stream = System.out;
	}

	@Test
	public void run() throws Exception
	{
		File[] bundles = new File(System.getProperty("bundles", "example")).listFiles();

		for (File bundle : bundles == null ? new File[0] : bundles)
		{
			if (!bundle.getName().endsWith(".bundle"))
				continue;

			try (InputStream in = new FileInputStream(bundle); OutputStream out = new FileOutputStream(new File(Application.RSFOLDER, bundle.getName())))
			{
				Util.copyStream(in, out);
			}
		}

		Application core = Application.getInstance();
		core.reloadScriptFiles();

		System.out.println("DEVICE_ID: " + core.DEVICE_ID);

		for (Application.ExtensionWraper ext : core.extensions())
			System.out.println("Extension: " + ext.name() + ", version " + ext.version() + ", \"" + ext.description() + "\", loaded: " + ext.isLoaded() + ", help: " + ext.container().hasHelp());

		NotificationManager nm = (NotificationManager)core.getSystemService(Context.NOTIFICATION_SERVICE);

		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
