/*
 * Declares the calls that every terminal device answers: an enable flag, availability, and read(),
 * which takes an event handler and a timer; _handlers is the list subclasses keep handlers in, and
 * clearHandlers() empties it.
 */
package rs.core.hw;

import java.util.ArrayList;
import java.util.List;

import rs.core.api.RSEventHandler;

// Устройство терминала: сканер ШК, NFC, клавиатура, голос.
public abstract class HWDevice
{
	// Обработчики, принятые read()
	protected List<RSEventHandler> _handlers = new ArrayList<RSEventHandler>();

	public abstract void setEnabled(boolean b);

	public abstract boolean isEnabled();

	public abstract boolean isAvailable();

	public abstract void read(RSEventHandler handler, long timer);

	public void clearHandlers()
	{
		_handlers.clear();
	}
}
