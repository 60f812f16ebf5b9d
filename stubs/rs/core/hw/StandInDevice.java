/*
 * Stand-in for the terminal's hardware (barcode reader, NFC, keyboard), which is a device and is not
 * here: it is never available, keeps its enabled flag, and read() keeps the handler until
 * clearHandlers().
 */
package rs.core.hw;

import rs.core.api.RSEventHandler;

public class StandInDevice extends HWDevice
{
	private boolean _enabled;

	@Override
	public void setEnabled(boolean b)
	{
		_enabled = b;
	}

	@Override
	public boolean isEnabled()
	{
		return _enabled;
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	public void read(RSEventHandler handler, long timer)
	{
		_handlers.add(handler);
	}
}
