/*
 * Cash change command carrying a sum and a startFirstShift flag that defaults to false.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CashChangeRecord extends CheckPrinterCommandRecord {
    public Double sum;
    public Boolean startFirstShift=false;//признак запуска первой смены
}
