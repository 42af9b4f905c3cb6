package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

/**
 * Marking data attached to a position; both strings start null.
 */
public class PositionMarkingCodeRecord {
    public String type;//Тип данных
    public String mark;//Код маркировки
}
