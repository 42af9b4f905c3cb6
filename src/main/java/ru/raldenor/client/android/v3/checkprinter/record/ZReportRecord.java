/*
 * Z-report totals: a report number, then for sales, sale returns and sale corrections each a
 * receipt count and amounts split into cash, credit, prepaid and electronic payment.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public class ZReportRecord {
    public Long number;

    public Long sellReceiptCount;
    public Double sellCashValue;
    public Double sellCreditValue;
    public Double sellPrepaidValue;
    public Double sellElectronicallyValue;

    public Long sellReturnReceiptCount;
    public Double sellReturnCashValue;
    public Double sellReturnCreditValue;
    public Double sellReturnPrepaidValue;
    public Double sellReturnElectronicallyValue;

    public Long sellCorrectionReceiptCount;
    public Double sellCorrectionCashValue;
    public Double sellCorrectionCreditValue;
    public Double sellCorrectionPrepaidValue;
    public Double sellCorrectionElectronicallyValue;
}
