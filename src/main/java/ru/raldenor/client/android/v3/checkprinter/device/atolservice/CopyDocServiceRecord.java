/*
 * Request with a caller-chosen type and a fiscal document number, null until set.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings({"unused", "CanBeFinal"})
public class CopyDocServiceRecord extends CommonServiceRecord {
    public Integer fiscalDocumentNumber;
    public CopyDocServiceRecord(String type) {
        super(type);
    }
}
