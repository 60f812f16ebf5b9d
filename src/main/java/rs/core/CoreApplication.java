package rs.core;

// Приложение, которое Android создаёт по манифесту: создаёт ядро с собой в качестве основы.
public class CoreApplication extends android.app.Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		new Application(this);
	}
}
