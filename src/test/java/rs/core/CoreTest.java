/*
 * Robolectric tests that drive the core created from the manifest, only through its public calls.
 * Each test takes the Application instance in boot(), writes zip bundles into Application.RSFOLDER
 * with bundle() and info(), and then calls reloadScriptFiles() so the core picks them up. Results
 * are read back through the wrappers, SharedPreferences and the text of notification 230, which
 * reports how many extensions are active. Passwords, device services and the BeanShell engine are
 * checked directly.
 */
package rs.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import bsh.EvalError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import rs.core.api.CoreExtension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
	// A script as a bundle holds it: declares its extension and hands it to the core.
	private static final String SCRIPT = "import rs.core.Application;\nimport rs.core.api.CoreExtension;\n"
			+ "class Ext extends CoreExtension {}\nApplication.getInstance().setLoadedExtension(new Ext());\n";

	private Application core;

	@Before
	public void boot()
	{
		core = Application.getInstance();
	}

	/**
	 * Builds a bundle's __info__.json text; more goes in raw before the closing brace, so it must
	 * start with a comma, e.g. info("One", 3, "") gives {"Name": "One", "Version": 3,
	 * "Description": "About One"}.
	 */
	private static String info(String name, int version, String more)
	{
		return "{\"Name\": \"" + name + "\", \"Version\": " + version + ", \"Description\": \"About " + name + "\"" + more + "}";
	}

	// Writes a bundle into the RS folder: info, script (none when null), then name/content pairs.
	private static void bundle(String file, String info, String script, String... entries) throws IOException
	{
		File f = new File(Application.RSFOLDER, file);
		// The name may hold a subfolder, as sub/two.bundle does, so the parent folders are made
		// first.
		f.getParentFile().mkdirs();

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
		{
			// The list flattens name/content pairs, with __info__.json always first and
			// __init__.rcs next only when a script is given; entries must come in pairs, or get(i
			// + 1) runs past the end.
			List<String> all = new ArrayList<String>();
			all.add("__info__.json");
			all.add(info);

			if (script != null)
			{
				all.add("__init__.rcs");
				all.add(script);
			}

			for (String entry : entries)
				all.add(entry);

			for (int i = 0; i < all.size(); i += 2)
			{
				zip.putNextEntry(new ZipEntry(all.get(i)));
				zip.write(all.get(i + 1).getBytes("UTF-8"));
			}
		}
	}

	/**
	 * Text of notification 230; this throws if the core has posted no such notification.
	 */
	private String notificationText()
	{
		NotificationManager nm = (NotificationManager)core.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(230);

		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static String read(InputStream in)
	{
		// The \A delimiter makes the whole stream a single token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void bootCreatesTheCoreFromTheManifest()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof CoreApplication);
		assertSame(RuntimeEnvironment.getApplication(), core.getBaseContext());
		assertTrue(core.DEVICE_ID.matches("\\d+"));
		assertNotNull(core.SERIAL);
		assertFalse(core.MANUFACTURER.isEmpty());
		// 319 is the app version the tests expect, and refusesBundlesThatCannotRun uses it as the
		// CoreVersion limit.
		assertEquals(319, core.getAppVersion());
		assertTrue(Application.RSFOLDER.isDirectory());
		assertEquals("Active extensions: 0", notificationText());
		// The core lists itself as the extension RSCore, carrying the app version.
		assertEquals(319, core.getWrapper("RSCore").version());
	}

	@Test
	public void loadsAndInitializesAnExtensionFromABundle() throws Exception
	{
		bundle("one.bundle", info("One", 3, ""), SCRIPT);
		core.reloadScriptFiles();

		CoreExtension ext = core.getWrapper("One").extension();
		// Loading fills NAME, VERSION and DESCRIPTION from __info__.json and initializes the
		// extension.
		assertTrue(ext.isInitialized());
		assertEquals("One", ext.NAME);
		assertEquals(3, ext.VERSION);
		assertEquals("About One", ext.DESCRIPTION);
		assertTrue(core.isScriptsLoaded());
		assertEquals("Active extensions: 1", notificationText());
	}

	@Test
	public void listsAndQueriesExtensionsAndTheirContainers() throws Exception
	{
		// The script reads its own bundle through getCurrentContainer() while it loads.
		bundle("sub/two.bundle", info("Two", 1, ""), "if (rs.core.Application.getInstance().getCurrentContainer().open(\"data.txt\") != null) {\n" + SCRIPT + "}",
				"data.txt", "payload", "help.html", "<p>help</p>");
		bundle("three.bundle", info("Three", 1, ""), SCRIPT);
		core.reloadScriptFiles();

		List<String> names = new ArrayList<String>();

		for (Application.ExtensionWraper w : core.extensions())
			names.add(w.name());

		// There are three names: the core's own entry plus both bundles, so a bundle in a
		// subfolder of RSFOLDER is found too.
		assertTrue(names.containsAll(java.util.Arrays.asList("RSCore", "Two", "Three")));
		assertEquals(3, names.size());
		assertTrue(core.isExtensionAvailable("Two"));
		assertFalse(core.isExtensionAvailable("Four"));
		// A script reads getCurrentContainer() while it loads, but it is null once loading is
		// done.
		assertNull(core.getCurrentContainer());

		Application.ExtensionWraper two = core.getWrapper("Two");
		assertEquals("Two", two.name());
		assertEquals("About Two", two.description());
		// hasHelp() follows the help.html entry, which only Two has.
		assertTrue(two.container().hasHelp());
		assertFalse(core.getWrapper("Three").container().hasHelp());
		// open() takes names with or without a leading slash and returns null for a missing entry.
		assertEquals("payload", read(two.container().open("/data.txt")));
		assertNull(two.container().open("missing.txt"));

		byte[] icon = Base64.decode(two.container().getIcon(), Base64.DEFAULT);
		// Bytes 1 to 3 of a PNG signature spell PNG, so the icon is a Base64 PNG image.
		assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));
		assertNotNull(core.getWrapper("RSCore").container().getIcon());
	}

	@Test
	public void unloadsOneExtensionAndReloadsAll() throws Exception
	{
		bundle("one.bundle", info("One", 1, ""), SCRIPT);
		core.reloadScriptFiles();
		CoreExtension first = core.getWrapper("One").extension();
		// A settings entry is stored under the name so the test can see that unloadExtension()
		// removes it.
		PreferenceManager.getDefaultSharedPreferences(core).edit().putString("One", "{}").commit();

		core.unloadExtension("One");

		assertNull(core.getWrapper("One"));
		assertFalse(first.isInitialized());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(core).contains("One"));

		// Reloading brings the unloaded bundle back as a new, initialized instance.
		core.reloadScriptFiles();
		CoreExtension second = core.getWrapper("One").extension();
		assertTrue(second.isInitialized());
		assertEquals("Active extensions: 1", notificationText());

		core.reloadScriptFiles();
		// Each reload deinitializes the instances it replaces, yet the extension stays available.
		assertFalse(second.isInitialized());
		assertTrue(core.isExtensionAvailable("One"));
	}

	@Test
	public void masterPasswordSurvivesARestart()
	{
		// This is the default master password; setMasterKey(old, new) changes it only when old
		// matches, and a wrong old one is silently ignored.
		assertEquals("admin", core.getMasterKey());
		core.setMasterKey("wrong", "other");
		assertEquals("admin", core.getMasterKey());

		core.setMasterKey("admin", "secret");
		// A second core over the same context reads the saved value, so the change is persisted.
		Application restarted = new Application(RuntimeEnvironment.getApplication());

		assertEquals("secret", restarted.getMasterKey());
		restarted.setMasterKey("admin", "other");
		assertEquals("secret", restarted.getMasterKey());
	}

	@Test
	public void barcodePasswordNeedsTheMasterPassword()
	{
		// The barcode password starts empty and, like the master password, changes only when the
		// right master password is given.
		assertEquals("", core.getBarcodePass());
		core.setBarcodePass("wrong", "1111");
		assertEquals("", core.getBarcodePass());

		core.setBarcodePass("admin", "2222");
		assertEquals("2222", core.getBarcodePass());
	}

	@Test
	public void deviceCalls() throws Exception
	{
		shadowOf((TelephonyManager)core.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// getIMEI() reads the telephony service's device id.
		assertEquals("356938035643809", core.getIMEI());
		assertEquals(core.SERIAL, core.getSerial());

		core.vibrate(150);
		assertEquals(150, shadowOf((Vibrator)core.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The beep's sound is an uncompressed asset that SoundPool can open.
		assertTrue(core.getAssets().openFd("beep.wav").getLength() > 0);
		// This only needs to run without throwing.
		core.beep();

		assertFalse(core.isIdzor());
		ShadowSystemProperties.override("ro.product.model", "IDZOR Z3000");
		// The model override is checked on a newly built core.
		assertTrue(new Application(RuntimeEnvironment.getApplication()).isIdzor());
	}

	@Test
	public void scriptEngineEvaluatesBeanShell() throws Exception
	{
		// eval() returns the script's last value, here the boxed integer 3.
		assertEquals(3, core.getScriptEngine().eval(new StringReader("1 + 2;")));

		try
		{
			core.getScriptEngine().eval(new StringReader("x = ;"));
			// A syntax error must come out as EvalError rather than as a runtime exception.
			fail("a broken script must throw EvalError");
		}
		catch (EvalError expected) { }

		// A bundle's classes.dex is written for the dex loader; the extension loads all the same.
		bundle("dex.bundle", info("Dex", 1, ""), SCRIPT, "classes.dex", "dex\n035");
		core.reloadScriptFiles();
		// The dex is written to files/dex under the extension's name.
		assertTrue(new File(core.getFilesDir(), "dex/Dex.dex").isFile());
		assertTrue(core.isExtensionAvailable("Dex"));
	}

	@Test
	public void refusesBundlesThatCannotRun() throws Exception
	{
		bundle("new.bundle", info("TooNew", 1, ", \"CoreVersion\": 320"), SCRIPT);
		bundle("ok.bundle", info("Fits", 1, ", \"CoreVersion\": 319"), SCRIPT);
		bundle("broken.bundle", info("Broken", 1, ""), "class {");
		bundle("empty.bundle", info("NoInit", 1, ""), null);
		bundle(".hidden.bundle", info("Hidden", 1, ""), SCRIPT);
		core.reloadScriptFiles();

		// CoreVersion 320 is above the app's 319 and is refused, while 319 is accepted.
		assertNull(core.getWrapper("TooNew"));
		assertTrue(core.isExtensionAvailable("Fits"));
		// A script that fails leaves the extension listed but not loaded, whereas a bundle without
		// __init__.rcs, or with a name starting with a dot, is not listed at all.
		assertFalse(core.getWrapper("Broken").isLoaded());
		assertNull(core.getWrapper("NoInit"));
		assertNull(core.getWrapper("Hidden"));
		// Only Fits counts as active.
		assertEquals("Active extensions: 1", notificationText());
	}

	@Test
	public void newerVersionOfOneNameWins() throws Exception
	{
		bundle("a.bundle", info("Same", 1, ""), SCRIPT);
		bundle("b.bundle", info("Same", 2, ""), SCRIPT);
		bundle("c.bundle", info("Same", 1, ""), SCRIPT);
		core.reloadScriptFiles();

		// The highest version wins whichever file holds it, and the duplicates count once.
		assertEquals(2, core.getWrapper("Same").version());
		assertTrue(core.isExtensionAvailable("Same"));
		assertEquals("Active extensions: 1", notificationText());
	}

	@Test
	public void importsSettingsFileAndDeletesIt() throws Exception
	{
		// Files in RSFOLDER/import named <Name>.settings.json are offered to the extension of that
		// name during the reload.
		File imports = new File(Application.RSFOLDER, "import");
		imports.mkdirs();
		File good = new File(imports, "One.settings.json");
		File bad = new File(imports, "Two.settings.json");

		try (FileOutputStream out = new FileOutputStream(good))
		{
			out.write("{\"server\": \"local\", \"port\": 8080}".getBytes("UTF-8"));
		}

		try (FileOutputStream out = new FileOutputStream(bad))
		{
			out.write("not json".getBytes("UTF-8"));
		}

		bundle("one.bundle", info("One", 1, ""), SCRIPT);
		bundle("two.bundle", info("Two", 1, ""), SCRIPT);
		core.reloadScriptFiles();

		// An imported file is deleted, and its keys are both in PARAMS() and saved in preferences.
		assertFalse(good.exists());
		assertEquals("local", core.getWrapper("One").extension().PARAMS().getString("server"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(core).getString("One", "").contains("8080"));

		// A file that is not JSON stays in place, and Two gets no settings, either stored or in
		// memory.
		assertTrue(bad.exists());
		assertEquals(0, core.getWrapper("Two").extension().PARAMS().length());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(core).contains("Two"));

		// The settings stay with the extension over a reload.
		core.reloadScriptFiles();
		// port comes back as the integer 8080.
		assertEquals(8080, core.getWrapper("One").extension().PARAMS().getInt("port"));
	}
}
