package rs.core.api;

// Программный интерфейс ядра для расширений (Application.getAPI()).
public class API
{
}
