/*
 * Unchecked exception with a fixed message, thrown by TimedFptr when a driver call times out or
 * fails.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

public class TimeoutPrinterException extends RuntimeException {

    public TimeoutPrinterException() {
        super("Касса не отвечает на запрос. Повторите еще раз.");
    }
}
