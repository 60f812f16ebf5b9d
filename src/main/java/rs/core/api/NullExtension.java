package rs.core.api;

// Запись самого ядра ("RSCore") в списке расширений: ничего не делает.
public class NullExtension extends CoreExtension
{
}
