/*
 * Application is a ContextWrapper that is created once. It works out device identifiers, sets up
 * sound, vibration and notifications, and then loads extension bundles. A bundle is a zip archive.
 * Its __info__.json gives the name and version, its __init__.rcs is evaluated by a BeanShell
 * interpreter subclass, and an optional classes.dex is loaded so the script can resolve its
 * classes. reloadScriptFiles rebuilds the EXTENSIONS map from three sources: the bundled assets,
 * /etc/RS and the external-storage RS folder. While a bundle loads, loadExtension publishes it
 * through the _wrapper and _container fields, which setLoadedExtension and getCurrentContainer
 * read. The constructor must set _instance before initDriver runs, because the preference getters
 * go through getInstance().
 */
package rs.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import bsh.BshClassManager;
import bsh.EvalError;
import bsh.Interpreter;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.api.API;
import rs.core.api.CoreExtension;
import rs.core.api.NullExtension;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.core.utils.KeyboardHelper;

@SuppressLint("DefaultLocale")
public class Application extends ContextWrapper
{
	/**
	 * Set near the end of the constructor, so getInstance() returns null until construction
	 * reaches that point.
	 */
	private static Application _instance;

	/**
	 * Fixed ID, so each updateNotification call replaces the same ongoing notification rather than
	 * adding a new one.
	 */
	private final static int NOTIFICATION_ID = 230;
	
	private final static String BARCODE_PASS_KEY = "barcode_pass";
	
	private final static String MASTER_KEY_KEY = "master_key";
	
	// Пароль на ШК по умолчанию
	private String BARCODE_PASS = "";
	
	// Мастер-пароль, дающий доступ к управлению программы.
	private String MASTER_KEY = "admin";

	// Загруженные расширения
	private Map<String, ExtensionWraper> EXTENSIONS = new HashMap<String, Application.ExtensionWraper>();
	
	// Серийный номер
	public String SERIAL;
	
	// Производитель
	public String MANUFACTURER;
	
	// Уникальный идентификатор: Adler32 от UUID, построенного из ANDROID_ID, IMEI и серийного номера.
	public String DEVICE_ID;
	
	// Версия приложения
	private int VERSION;
	
	private Bitmap DEFAULT_ICON;
	
	private NotificationManager _nm;
	
	// Папка расширений
	public static File RSFOLDER;
	
	/**
	 * Returns the single instance set by the constructor, or null before one exists.
	 */
	public static Application getInstance()
	{
		return _instance;
	}
	
	private Vibrator _vibrator;
	private CoreDriver _driver;
	private API _api;
	private ScriptInterpreter _scriptEngine;
	/**
	 * False for the whole of reloadScriptFiles and true once every source has been scanned, so
	 * callers can tell whether a reload is in progress.
	 */
	private boolean _scriptsLoaded;
	private SoundPool _soundPool;
	/**
	 * Zero means the beep sound failed to load; beep() checks for it, since SoundPool.load returns
	 * a non-zero ID on success.
	 */
	private int _beepID;
	
	// Устройство модели z3000
	private boolean _isIdzor;
	
	public Application(Context base)
	{
		super(base);
		
		RSCoreLog.d("Obtaining serials");
		// Sets _isIdzor before anything else, from the build model string.
		checkBrand();
		
		TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		// SystemProperties is reached by reflection. Any failure, including the class or method
		// not being found, is swallowed, and the empty checks below then supply fallbacks.
		try
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method m = c.getDeclaredMethod("get", String.class);
			
			SERIAL = (String)m.invoke(null, "persist.sys.product.serialno");
			MANUFACTURER = (String)m.invoke(null, "ro.product.manufacturer");
		}
		catch (Exception ignored) {}
		
		if(SERIAL == null ||  SERIAL.isEmpty())
			SERIAL = Build.SERIAL;
		
		if(MANUFACTURER == null || MANUFACTURER.isEmpty())
			MANUFACTURER = "ExampleVendor";
		
		RSCoreLog.d("===========");
		RSCoreLog.d("Serial " + SERIAL);
		String imei = "";
		try
		{
			// Concatenating with "" turns a null device ID into the text "null". A
			// SecurityException leaves imei as the empty string.
			imei = ""+tm.getDeviceId();
		}
		catch (SecurityException e) { }
		
		String serial = "" + SERIAL;
		String androidId = "" + Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		// The high half of the UUID is the ANDROID_ID hash, sign-extended to a long. The low half
		// ORs the IMEI hash shifted left by 32 with the serial hash. The serial hash is widened to
		// long first, so a negative serial hash sets all 32 upper bits. Example: imei "" gives
		// hash 0, and serial hash 5 gives a low half of 5.
		UUID u = new UUID(androidId.hashCode(), ((long)imei.hashCode() << 32) | serial.hashCode());
		
		Adler32 adler = new Adler32();
		adler.update(u.toString().getBytes());
		
		// Adler32 yields an unsigned 32-bit checksum, so DEVICE_ID is a decimal string between 0
		// and 4294967295.
		DEVICE_ID = String.valueOf(adler.getValue());
		RSCoreLog.d("DeviceId " + DEVICE_ID);
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				RSCoreLog.e("Unhandled exception ", ex);
			}
		});

		try
		{
			VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {}
		
		RSCoreLog.d("Manufacturer " + MANUFACTURER);
		RSCoreLog.d("Version " + VERSION);
		
		RSCoreLog.d("====================");

		DEFAULT_ICON = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher_default_module_icon)).getBitmap();

		// The mkdir result is ignored; reloadScriptFiles checks again that the folder exists
		// before scanning it.
		RSFOLDER = new File(Environment.getExternalStorageDirectory(), "RS");
		RSFOLDER.mkdir();
		
		try
		{
			String verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			RSCoreLog.i("Starting, version " + verName);
		}
		catch (PackageManager.NameNotFoundException e) {}
		
		_nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		_vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		_api = new API();
		
		// Allows up to ten simultaneous streams on the alarm stream.
		_soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 100);
		
		try
		{
			_beepID = _soundPool.load(getAssets().openFd("beep.wav"), 1);
		}
		catch (IOException e1)
		{
			_beepID = 0;
		}
		
		_instance = this;
		
		// This captures the handler installed a few lines above, so after construction an uncaught
		// exception is logged by this handler and then again by the first. Neither forwards to
		// whatever handler existed before the constructor ran.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				RSCoreLog.e("Error " + ex.getMessage(), ex);
				
				if (previousHandler != null)
					previousHandler.uncaughtException(thread, ex);
			}
		});
		
		// Builds a fresh API and driver and performs the first full extension load, which also
		// posts the notification.
		initDriver();
	}

	private void updateNotification()
	{
		Notification.Builder builder = new Notification.Builder(this);
		
		builder.setSmallIcon(R.drawable.ic_menu_tray_icon);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		
		int count = 0;
		
		// Counts only extensions whose isLoaded() is true, so bundles that failed to compile are
		// not counted.
		for(ExtensionWraper ext : EXTENSIONS.values())
		{
			if(ext.isLoaded())
				count++;
		}
		
		builder.setContentText(getString(R.string.active_exts, count));
		builder.setWhen(0);
		builder.setOngoing(true);
		// Tapping the notification starts the activity for the rs.core.account.EXTENSIONS action.
		// NEW_TASK is required because the intent is launched from a non-activity context.
		builder.setContentIntent(PendingIntent.getActivity(this, 4000, new Intent("rs.core.account.EXTENSIONS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));

		_nm.notify(NOTIFICATION_ID, builder.getNotification());
	}
	

	public String getSerial()
	{
		return SERIAL;
	}
	
	public String getIMEI()
	{
		return ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
	
	/**
	 * Replaces the API and driver, then reloads every extension. The reload clears handlers on the
	 * new driver's devices, and getBarcodePass refreshes the cached barcode password.
	 */
	public void initDriver()
	{
		_api = new API();
		_driver = new CoreDriver(this);
		
		reloadScriptFiles();
		getBarcodePass();
	}
	
	/**
	 * Device driver for the core; its voice device reports itself unavailable and disabled and
	 * ignores read requests.
	 */
	public class CoreDriver extends DeviceDriver
	{
		public CoreDriver(Context context)
		{
			super(context);
		}
		
		public HWDevice voice()
		{
			return new HWDevice()
			{
				@Override
				public void setEnabled(boolean b) {}
				
				@Override
				public boolean isEnabled()
				{
					return false;
				}
				
				@Override
				public boolean isAvailable()
				{
					return false;
				}
				
				@Override
				public void read(RSEventHandler handler, long timer) {}
			};
		};
	}
	
	/**
	 * Abstraction over where a bundle's files live. open returns null when a file is missing, and
	 * delete defaults to doing nothing.
	 */
	public abstract class ScriptContainer
	{
		public boolean hasHelp() {  return false; }
		
		public abstract InputStream open(String filePath);

		public abstract Bitmap readBitmap(String path);

		public abstract String getIcon();

		public abstract void close();
		
		protected void delete() {};
	}
	
	/**
	 * Container for the built-in RSCore entry. It reads files from the APK assets and uses the
	 * main launcher image as its icon.
	 */
	private class ResourceContainer extends ScriptContainer
	{
		private Bitmap _icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher_main)).getBitmap();
		
		@Override
		public String getIcon()
		{
			// The icon is re-encoded as PNG on every call and returned as Base64. With the DEFAULT
			// flag the text contains line breaks.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
			return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		}
		
		@Override
		public InputStream open(String filePath)
		{
			try
			{
				return getResources().getAssets().open(filePath);
			}
			catch (IOException e)
			{
				return null;
			}
		}
		
		@Override
		public Bitmap readBitmap(String path)
		{
			InputStream stream = open(path);
			
			try
			{
				return BitmapFactory.decodeStream(stream);
			}
			finally
			{
				try
				{
					if (stream != null)
						stream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		@Override
		public void close() {}
	}
	
	/**
	 * Holds a whole bundle archive in memory as _body. Each open call re-parses that byte array
	 * from the start, so the source stream is needed only once.
	 */
	public class ZipFileContainer extends ScriptContainer
	{
		private ZipInputStream _zfile;
		private boolean _hasHelp;
		private Bitmap _icon;
		
		private byte[] _body;

		public ZipFileContainer(File file) throws IOException
		{
			this(new FileInputStream(file));
		}

		public ZipFileContainer(InputStream source) throws IOException
		{
			// available() is only a size hint for the buffer. copyStream reads the source to its
			// end regardless.
			ByteArrayOutputStream body = new ByteArrayOutputStream(source.available());
			Util.copyStream(source, body);
			_body = body.toByteArray();
			
			source.close();
			
			_zfile = new ZipInputStream(new ByteArrayInputStream(_body));

			ZipEntry entry;

			// A single pass records whether help.html exists and decodes icon.png while the zip
			// stream is positioned on that entry. A corrupt icon is ignored and the default icon
			// is used instead.
			while ((entry = _zfile.getNextEntry()) != null)
			{
				if ("help.html".equals(entry.getName()))
					_hasHelp = true;
				else if ("icon.png".equals(entry.getName()))
				{
					try
					{
						_icon = BitmapFactory.decodeStream(_zfile);
					}
					catch (Exception e)
					{
					}
				}
			}

			_zfile.close();

			// DEFAULT_ICON is assigned in the Application constructor, so containers built after
			// construction always have an icon.
			if (_icon == null)
				_icon = DEFAULT_ICON;
		}

		@Override
		public String getIcon()
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
			return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		}

		@Override
		public boolean hasHelp()
		{
			return _hasHelp;
		}

		@Override
		public Bitmap readBitmap(String filePath)
		{
			InputStream stream = open(filePath);

			if (stream != null)
			{
				try
				{
					return BitmapFactory.decodeStream(stream);
				}
				finally
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			return null;
		}

		/**
		 * Returns the shared _zfile positioned at the matching entry, so reading it yields only
		 * that entry's bytes. Each call replaces _zfile, so only the most recently opened stream
		 * is tracked by close(). Example: "/icon.png" is looked up as "icon.png", while "/"
		 * becomes empty and returns null.
		 */
		@Override
		public InputStream open(String filePath)
		{
			ZipEntry entry;

			if (filePath == null)
				return null;

			if (filePath.startsWith("/"))
				filePath = filePath.substring(1);

			if (filePath.isEmpty())
				return null;

			try
			{
				_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
				
				while ((entry = _zfile.getNextEntry()) != null)
				{
					// Names must match exactly, including case and directory prefix.
					if (entry.getName().equals(filePath))
						return _zfile;
				}
			}
			catch (IOException e)
			{
				RSCoreLog.e("Stream fail", e);
			}

			return null;
		}

		@Override
		public void close()
		{
			if (_zfile != null)
			{
				try
				{
					_zfile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			_zfile = null;
		}
		
		@Override
		protected void delete()
		{
			close();
		}
	}

	public ExtensionWraper getWrapper(String name)
	{
		return EXTENSIONS.get(name);
	}
	
	/**
	 * Re-reads the stored value on every call and falls back to "admin" when nothing has been
	 * saved.
	 */
	public String getMasterKey()
	{
		MASTER_KEY = PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).getString(MASTER_KEY_KEY, "admin");
		return MASTER_KEY;
	}
	
	// Попытаться изменить мастер-пароль
	public void setMasterKey(String currentPassword, String newPassword)
	{
		if(currentPassword.equals(getMasterKey()))
		{
			RSCoreLog.i("Change master password");
			
			MASTER_KEY = newPassword;
			PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).edit().putString(MASTER_KEY_KEY, newPassword).commit();
		}
	}
	
	public String getBarcodePass()
	{
		// Re-reads from preferences; the default is the empty string.
		BARCODE_PASS = PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).getString(BARCODE_PASS_KEY, "");
		return BARCODE_PASS;
	}

	/**
	 * Requires the current master key, not the old barcode password. On a mismatch nothing
	 * changes.
	 */
	public void setBarcodePass(String masterKey, String newPassword)
	{
		if(masterKey.equals(getMasterKey()))
		{
			RSCoreLog.i("Change barcode password");
			
			BARCODE_PASS = newPassword;
			PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).edit().putString(BARCODE_PASS_KEY, newPassword).commit();
		}
	}
	
	public API getAPI()
	{
		return _api;
	}
	
	/**
	 * Pairs a bundle's parsed info JSON with its container and, once the init script has run, its
	 * CoreExtension. The accessors return 0 or "" when a key is missing or has the wrong type.
	 */
	public class ExtensionWraper
	{
		private ScriptContainer _container;
		private CoreExtension _extension;
		private JSONObject _info;

		public ExtensionWraper(JSONObject info, ScriptContainer container)
		{
			_info = info;
			_container = container;

			_extension = null;
		}

		public int version()
		{
			try
			{
				return _info.getInt("Version");
			}
			catch (JSONException e)
			{
				return 0;
			}
		}

		public String name()
		{
			try
			{
				return _info.getString("Name");
			}
			catch (JSONException e)
			{
				return "";
			}
		}

		public String description()
		{
			try
			{
				return _info.getString("Description");
			}
			catch (JSONException e)
			{
				return "";
			}
		}

		/**
		 * True only when an extension object was attached and reports itself initialized.
		 */
		public boolean isLoaded()
		{
			return _extension != null && _extension.isInitialized();
		}

		@Override
		public int hashCode()
		{
			return name().hashCode();
		}
		
		public CoreExtension extension()
		{
			return _extension;
		}
		
		public ScriptContainer container()
		{
			return _container;
		}
	}

	/**
	 * Registers the built-in "RSCore" entry, with NullExtension as the extension and the APK
	 * version as its version. Any failure leaves the map without it.
	 */
	private void loadNull()
	{
		JSONObject obj = new JSONObject();
		
		try
		{
			obj.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			obj.put("Name", "RSCore");
			obj.put("Description", getString(R.string.nullExtensionName));
			
			// This assignment stays in _wrapper after loadNull returns, because only loadExtension
			// clears the field.
			_wrapper = new ExtensionWraper(obj, new ResourceContainer());
			_wrapper._extension = new NullExtension();
			EXTENSIONS.put(_wrapper.name(), _wrapper);
		}
		catch (Exception ignored) { }
	}
	
	public Interpreter getScriptEngine()
	{
		return _scriptEngine;
	}
	
	@SuppressWarnings("deprecation")
	public void reloadScriptFiles()
	{
		_scriptsLoaded = false;
		
		_scriptEngine = new ScriptInterpreter();
		
		_driver.barcodeReader().clearHandlers();
		
		try
		{
			// Kept separate in its own try so that a failure on the NFC device does not stop the
			// reload.
			_driver.NFC().clearHandlers();
		}
		catch (Exception e) {}
		
		_driver.keyboard().clearHandlers();

		for (ExtensionWraper w : EXTENSIONS.values())
		{
			if(w.isLoaded())
				w.extension().deinitialize();
		}

		EXTENSIONS.clear();

		System.gc();
		
		loadNull();
		
		try
		{
			// Each asset bundle loads in its own try, so one broken bundle does not skip the rest.
			// Returned false values are ignored.
			String[] assets = getAssets().list("bundles");

			for (String f : assets)
			{
				try
				{
					loadExtension(getAssets().open("bundles/" + f));
				}
				catch (Exception ignored) { }
			}
		}
		catch (Exception ignored) { }
		
		File sysFolder = new File("/etc/RS");

		if (sysFolder.exists() && sysFolder.isDirectory())
			loadScripts(sysFolder);

		sysFolder = new File(Environment.getExternalStorageDirectory(), "RS");

		if (sysFolder.exists() && sysFolder.isDirectory())
			loadScripts(sysFolder);

		_scriptsLoaded = true;
		
		System.gc();
		
		updateNotification();
	}

	/**
	 * Walks the tree depth-first and recurses into directories, hidden ones included. It loads
	 * only files ending in ".bundle" whose name does not start with a dot. Example: "scan.bundle"
	 * loads, while ".scan.bundle" and "scan.zip" are skipped.
	 */
	private void loadScripts(File path)
	{
		if (path == null)
			return;

		if (path.isDirectory())
		{
			File[] files = path.listFiles();

			if (files != null)
			{
				for (File f : files)
					loadScripts(f);
			}
		}
		else
		{
			if (path.getName().endsWith(".bundle") && !path.getName().startsWith("."))
			{
				try
				{
					loadExtension(new FileInputStream(path));
				}
				catch (Exception e)
				{
					RSCoreLog.e("Error while loading " + path.getAbsolutePath() + ":", e);
				}
			}
		}

		// Runs after every recursive call, so _container is null once any scan step has finished.
		_container = null;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate while extensions are loaded or unloaded.
	 */
	public List<ExtensionWraper> extensions()
	{
		List<ExtensionWraper> list = new ArrayList<ExtensionWraper>();
		list.addAll(EXTENSIONS.values());

		return list;
	}

	public boolean isExtensionAvailable(String name)
	{
		ExtensionWraper extension = EXTENSIONS.get(name);
		return extension != null && extension.isLoaded();
	}
	
	// Указать, какое последнее расширение загружено
	public void setLoadedExtension(CoreExtension extension)
	{
		_wrapper._extension = extension;
		extension.NAME = _wrapper.name();
		extension.VERSION = _wrapper.version();
		extension.DESCRIPTION = _wrapper.description();
	}
	
	public void beep()
	{
		if(_beepID != 0)
			_soundPool.play(_beepID,  1, 1, 1, 0, 1);
	}
	
	public void vibrate(long interval)
	{
		if(_vibrator.hasVibrator())
			_vibrator.vibrate(interval);
	}
	
	/**
	 * Also removes the preference entry keyed by the extension name, then deinitializes the
	 * extension, closes its container and deletes it. Exceptions from delete are only printed.
	 */
	public void unloadExtension(String name)
	{
		RSCoreLog.d("Force unload extension " + name);
		ExtensionWraper ext; 
		
		if ((ext = EXTENSIONS.remove(name)) != null)
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(name).commit();
			
			if(ext.extension() != null)
				ext.extension().deinitialize();
			
			ext.container().close();
			
			try
			{
				ext.container().delete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private ExtensionWraper _wrapper;
	private ZipFileContainer _container;
	
	/**
	 * Returns false without registering anything in four cases: the bundle has no __info__.json,
	 * it needs a newer core, it has no __init__.rcs, or a higher version with the same name is
	 * already registered. Malformed JSON, or a non-integer CoreVersion, throws to the caller.
	 */
	private boolean loadExtension(InputStream source) throws Exception
	{
		_container = new ZipFileContainer(source);
		
		InputStream info = _container.open("__info__.json");
		
		if(info == null)
			return false;
		
		byte[] buf = new byte[1024];
		
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		int len;
		
		while((len = info.read(buf)) > 0)
			json.write(buf, 0, len);
		
		info.close();
		
		JSONObject obj = new JSONObject(json.toString());
		
		if(obj.has("CoreVersion"))
		{
			// Example: if VERSION is 319 and the bundle asks for CoreVersion 320, it is logged and
			// rejected. A bundle asking for 319 passes.
			if(VERSION < obj.getInt("CoreVersion"))
			{
				RSCoreLog.e("Расширение " + obj.getString("Name") + " требует версию RS:Core " + obj.getInt("CoreVersion"));
				return false;
			}
		}
		
		_wrapper = new ExtensionWraper(obj, _container);
		
		try
		{
			if(_wrapper.name() == null)
				return false;
		
			InputStream init = _container.open("__init__.rcs");
		
			if(init == null)
				return false;
			
			ExtensionWraper existing; 
		
			if((existing = EXTENSIONS.get(_wrapper.name())) != null)
		    {
		    	// Example: if version 3 is registered, an incoming version 2 is rejected, while a
		    	// 3 or a 4 deinitializes the old one and takes its place.
		    	if(existing.version() > _wrapper.version())
		    		return false;
		    	
		    	if (existing.isLoaded())
		    		existing.extension().deinitialize();
		    	
		    	EXTENSIONS.remove(_wrapper.name());
		    }
		    
			// Registered before evaluation. A bundle whose script fails to compile therefore stays
			// in the map with a null extension, so it is listed but isLoaded() is false.
			EXTENSIONS.put(_wrapper.name(), _wrapper);
			
			InputStream dex = _container.open("classes.dex");
			
			if(dex != null)
			{
				// The dex is added before the script runs, so classes referenced by __init__.rcs
				// can be resolved through loadClassFromExternal.
				_scriptEngine.addDex(_wrapper.name(), dex);
				dex.close();
			}

			try
			{
				_scriptEngine.eval(init);
			}
			catch (EvalError e)
			{
				RSCoreLog.e("Error compiling extension " + _wrapper.name(), e);
				_wrapper._extension = null;
				
				return false;
			}
			
			if(_wrapper.extension() != null)
			{
				// A settings file at RS/import/<name>.settings.json is applied before initialize()
				// and is deleted only if fromFile reports success.
				File f = new File(Environment.getExternalStorageDirectory(), "RS/import/" + _wrapper.name() + ".settings.json");
				
				if(f.exists() && f.isFile())
				{
					if(_wrapper.extension().PARAMS().fromFile(f))
					{
						RSCoreLog.i("Settings of " + _wrapper.name() + " restored from " + f.getAbsolutePath());
						f.delete();
					}
				}
				
				_wrapper.extension().initialize();
			}
		
			return true;
		}
		finally
		{
			// Clearing _wrapper here limits setLoadedExtension to the time the script is being
			// evaluated inside this method.
			_wrapper = null;
		}
	}
	
    /**
     * BeanShell interpreter that can resolve classes from dex files added by bundles. A new one is
     * created on every reload.
     */
    private class ScriptInterpreter extends Interpreter
    {
		private static final long serialVersionUID = 1L;
		
		private List<DxClassLoader> LOADERS = new ArrayList<DxClassLoader>();
		
		public ScriptInterpreter()
		{ 
		    // DEX_FILE_DIR is static in BshClassManager. Creating a new interpreter therefore
		    // wipes the dex files written for the previous one.
		    BshClassManager.DEX_FILE_DIR = new File(Application.this.getFilesDir(), "dex");
		    deleteRecursive(BshClassManager.DEX_FILE_DIR);
		    
		    BshClassManager.DEX_FILE_DIR.mkdir();
	    }
		
		private void deleteRecursive(File fileOrDirectory)
		{
			if(fileOrDirectory.exists())
			{
			
			    if(fileOrDirectory.isDirectory())
			        for(File child : fileOrDirectory.listFiles())
			            deleteRecursive(child);
	
			    fileOrDirectory.delete();
			}
		}
		
		/**
		 * Reads the stream as text in the platform default charset and closes it afterwards, even
		 * when evaluation throws.
		 */
		public void eval(InputStream in) throws IOException, EvalError
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			
			try
			{
				super.eval(reader);
			}
			finally
			{
				reader.close();
			}
		}
		
		/**
		 * Writes the bytes to <name>.dex and loads them with <name>.odex as the optimized output.
		 * Any failure is printed and no loader is added.
		 */
		public void addDex(String name, InputStream stream)
		{
			File dex = new File(BshClassManager.DEX_FILE_DIR, name + ".dex");
			File opt = new File(BshClassManager.DEX_FILE_DIR, name + ".odex");
			
			try
			{
		        FileOutputStream fos = new FileOutputStream(dex);
		        Util.copyStream(stream, fos);
		        fos.close();
				
				LOADERS.add(new DxClassLoader(DexFile.loadDex(dex.getAbsolutePath(), opt.getAbsolutePath(), 0)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Asks each loader in the order it was added and returns the first class found, or null
		 * when no bundle dex defines the name.
		 */
		@Override
		public Class<?> loadClassFromExternal(String name)
		{
			for(DxClassLoader loader : LOADERS)
			{
				try
				{
					Class<?> clazz = loader.loadClass(name);
					
					if(clazz != null)
						return clazz;
				}
				catch (ClassNotFoundException e) { }
			}
			
			return null;
		}
		
		private class DxClassLoader extends ClassLoader
		{
			private DexFile _dex;
			private ClassLoader _parent;
			
			public DxClassLoader(DexFile dex)
			{
				_dex = dex;
				_parent = getSystemClassLoader();
			}
			
			/**
			 * DexFile.loadClass returns null for a class not in that dex file, and the lookup then
			 * falls back to the system class loader.
			 */
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException
			{
				Class<?> c;
		
				if((c = _dex.loadClass(name, this)) != null)
					return c;
				else
					return _parent.loadClass(name);		
			}
		}
	}
	
	/**
	 * Non-null only while a bundle is being read by loadExtension, and until the next loadScripts
	 * step finishes.
	 */
	public ZipFileContainer getCurrentContainer()
	{
		return _container;
	}
	
	public boolean isScriptsLoaded()
	{
		return _scriptsLoaded;
	}
	
	/**
	 * Sets _isIdzor when the lower-cased ro.product.model property contains "z3000".
	 */
	private void checkBrand()
	{
		if(KeyboardHelper.getBuildProperty("ro.product.model").toLowerCase().contains("z3000"))
			_isIdzor = true;
		else
			_isIdzor = false;
	}
	
	public boolean isStoreLoaded()
	{
		return _storeLoaded;
	}
	
	private boolean _storeLoaded;
	
	// Очистить память.
	public void release()
	{
		EXTENSIONS.clear();
		
		System.gc();
	}
	
	/**
	 * The versionCode read from the package at construction, or 0 if the lookup failed; bundle
	 * CoreVersion checks compare against it.
	 */
	public int getAppVersion()
	{
		return VERSION;
	}
	
	public boolean isIdzor()
	{
		return _isIdzor;
	}

	public void say(String text)
	{
	}
}
