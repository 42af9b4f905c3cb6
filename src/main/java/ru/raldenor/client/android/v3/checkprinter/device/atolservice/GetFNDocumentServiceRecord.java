/*
 * Same "getFnDocument" request type as FNDocumentServiceRecord, but its Integer document number is
 * assigned after construction.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class GetFNDocumentServiceRecord extends CommonServiceRecord {
    public Integer fiscalDocumentNumber;
    public Boolean withRawData = false;

   public GetFNDocumentServiceRecord() {
       super("getFnDocument");
   }

}
