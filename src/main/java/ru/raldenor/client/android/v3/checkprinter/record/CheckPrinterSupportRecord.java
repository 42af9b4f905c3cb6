/*
 * Capability flags for a check printer: each Boolean starts false and stays so until set to true,
 * while lineWidth starts at 32.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

@SuppressWarnings("WeakerAccess")
public class CheckPrinterSupportRecord {

    public Boolean openSession = false;
    public Boolean cashIncome = false;
    public Boolean cashOutcome = false;
    public Boolean checkConnection = false;
    public Boolean cashBoxOpen = false;
    public Boolean reportX = false;
    public Boolean reportZ = false;
    public Boolean copyLastDoc = false;
    public Boolean copyDocByNumber = false;
    public Boolean copyDocByGuid = false;
    public Boolean copyDocByPayPrint = false;
    public Integer lineWidth = 32;
    public Boolean checkCorrection = false;
    public Boolean checkCorrection_1_1 = false;
    public Boolean canSendElectroCheck = false;
    public Boolean needUserDataFroCheck = false;
    public Boolean hasPinpadInside = false;
    public Boolean hasOfdExchangeReport = false;
    public Boolean buyCheckType = false;
    /**
     * goodsMarking1 and goodsMarking2 are separate flags, so both may be true at once.
     */
    public Boolean goodsMarking1 = false; //first check Marking implementation
    public Boolean goodsMarking2 = false; //second check Marking implementation
    public Boolean goodsExcise = false;

    public Boolean checkDataByNumber = false;
    public Boolean loadDeviceInfo = false;

}
