/*
 * Stand-in for the Android build of BeanShell that RS:Core was written against (not served). It keeps
 * that build's loadClassFromExternal(), asked for each class that a script names and nothing else
 * finds, and hands every script on to the served BeanShell (org.apache-extras.beanshell:bsh). The
 * served jar uses the same class names, so it is loaded in a class loader of its own that takes bsh.*
 * from the jar first and everything else from the app.
 */
package bsh;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

public class Interpreter
{
	private static ClassLoader _served;

	private final Object _interpreter;

	public Interpreter()
	{
		try
		{
			Class<?> type = servedLoader().loadClass("bsh.Interpreter");
			_interpreter = type.getConstructor().newInstance();

			type.getMethod("setClassLoader", ClassLoader.class).invoke(_interpreter, new ClassLoader(Interpreter.class.getClassLoader())
			{
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException
				{
					Class<?> c = loadClassFromExternal(name);

					if (c == null)
						throw new ClassNotFoundException(name);

					return c;
				}
			});
		}
		catch (ReflectiveOperationException | IOException e)
		{
			throw new IllegalStateException("BeanShell can't be loaded", e);
		}
	}

	public Object eval(Reader in) throws EvalError
	{
		try
		{
			return _interpreter.getClass().getMethod("eval", Reader.class).invoke(_interpreter, in);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();

			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;

			if (cause instanceof Error)
				throw (Error)cause;

			throw new EvalError(cause.getMessage(), cause);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// Класс из внешнего источника (classes.dex расширения); null, если его нет.
	public Class<?> loadClassFromExternal(String name)
	{
		return null;
	}

	private static synchronized ClassLoader servedLoader() throws IOException
	{
		if (_served != null)
			return _served;

		ClassLoader app = Interpreter.class.getClassLoader();
		URL jar = null;

		for (URL url : Collections.list(app.getResources("bsh/Interpreter.class")))
		{
			if ("jar".equals(url.getProtocol()))
				jar = ((JarURLConnection)url.openConnection()).getJarFileURL();
		}

		if (jar == null)
			throw new FileNotFoundException("org.apache-extras.beanshell:bsh is not on the class path");

		_served = new URLClassLoader(new URL[] { jar }, app)
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (!name.startsWith("bsh."))
					return super.loadClass(name, resolve);

				synchronized (getClassLoadingLock(name))
				{
					Class<?> c = findLoadedClass(name);

					if (c == null)
						c = findClass(name);

					if (resolve)
						resolveClass(c);

					return c;
				}
			}
		};

		return _served;
	}
}
