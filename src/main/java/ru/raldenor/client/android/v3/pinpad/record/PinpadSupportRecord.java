/*
 * Set of boxed capability flags, one for each pinpad operation. Every flag starts false, so an
 * operation counts as unsupported until something sets its flag to true.
 */
package ru.raldenor.client.android.v3.pinpad.record;

public class PinpadSupportRecord {

    public Boolean pay = false;
    public Boolean payCancelLastDoc = false;
    public Boolean payCancel = false;
    public Boolean payReturn = false;
    public Boolean checkConnection = false;
    public Boolean copyLastDoc = false;
    public Boolean copyDocByDocNum = false;
    public Boolean copyDocNeedNumFromCashier = false;
    public Boolean copyDocByReferenceNumber = false;
    public Boolean reportShort = false;
    public Boolean reportLong = false;
    public Boolean reportZ = false;
    public Boolean processingCancel = false;

}
