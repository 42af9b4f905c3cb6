/*
 * Outcome of a printed check: document number, receipt type and sum, check type, fiscal sign,
 * date-time text, copy flag, QR value and an optional Z-report.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public class ResponsePrintCheck {
    public Long documentNumber;
    public Long receiptType;
    public Double receiptSum;

    public String checkType;
    public String fiscalSign;
    public String dateTime;

    public Boolean isCopy = false;
    public String qrValue;

    public ZReportRecord zReport;

    /**
     * The text leaves out qrValue and zReport, so a logged instance never shows them.
     */
    @Override
    public String toString() {
        return "ResponsePrintCheck{" +
                "documentNumber=" + documentNumber +
                ", receiptType=" + receiptType +
                ", receiptSum=" + receiptSum +
                ", checkType=" + checkType +
                ", fiscalSign='" + fiscalSign + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", isCopy=" + isCopy +
                '}';
    }
}
