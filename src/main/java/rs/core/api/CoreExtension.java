package rs.core.api;

// Базовый класс расширения. NAME, VERSION и DESCRIPTION заполняет Application.setLoadedExtension().
public abstract class CoreExtension
{
	public String NAME;
	public int VERSION;
	public String DESCRIPTION;

	private boolean _initialized;
	private ExtensionSettings _params;

	// Расширение переопределяет и вызывает super.initialize()
	public void initialize()
	{
		_initialized = true;
	}

	public void deinitialize()
	{
		_initialized = false;
	}

	public boolean isInitialized()
	{
		return _initialized;
	}

	// Настройки расширения
	public ExtensionSettings PARAMS()
	{
		if (_params == null)
			_params = new ExtensionSettings(NAME);

		return _params;
	}
}
