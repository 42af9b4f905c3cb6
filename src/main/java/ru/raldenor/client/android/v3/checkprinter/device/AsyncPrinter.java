package ru.raldenor.client.android.v3.checkprinter.device;

/**
 * Принтер, у которого выолнение команд происходит асинхронно
 * и ожидание команды возвращается не при ее фактическом выполнении
 * а сразу после постановки в очередь
 */
public interface AsyncPrinter {

    /**
     * Guid of the most recently queued command; read it right after queuing.
     */
    public String getLastCommandGuid();

}
