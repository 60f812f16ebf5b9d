/*
 * Gives the core a terminal's devices: the barcode reader, NFC and keyboard are each one
 * StandInDevice fixed when the driver is built, while voice() is left to each subclass.
 */
package rs.core;

import android.content.Context;

import rs.core.hw.HWDevice;
import rs.core.hw.StandInDevice;

// Драйвер устройств терминала.
public abstract class DeviceDriver
{
	protected final Context _context;

	private final HWDevice _barcodeReader = new StandInDevice();
	private final HWDevice _nfc = new StandInDevice();
	private final HWDevice _keyboard = new StandInDevice();

	public DeviceDriver(Context context)
	{
		_context = context;
	}

	public HWDevice barcodeReader()
	{
		return _barcodeReader;
	}

	public HWDevice NFC()
	{
		return _nfc;
	}

	public HWDevice keyboard()
	{
		return _keyboard;
	}

	public abstract HWDevice voice();
}
