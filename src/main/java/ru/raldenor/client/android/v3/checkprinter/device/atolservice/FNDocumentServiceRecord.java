/*
 * Request of type "getFnDocument" for the fiscal document number given to the constructor, with
 * withRawData false unless changed.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class FNDocumentServiceRecord extends CommonServiceRecord {

    public Long fiscalDocumentNumber;
    public Boolean withRawData = false;

    public FNDocumentServiceRecord(Long fiscalDocumentNumber) {
        super("getFnDocument");
        this.fiscalDocumentNumber = fiscalDocumentNumber;
    }
}
