package rs.core.api;

// Обработчик событий устройства (сканер ШК, NFC, клавиатура), который расширение передаёт в HWDevice.read().
public interface RSEventHandler
{
}
