/*
 * Correction command whose type and correction kind are enums, which Jackson matches by constant
 * name by default, plus basis fields, money, credit and total sums and items.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckCorrectionCommandRecord extends CheckPrinterCommandRecord {
    public CorrectionCheckType type;
    public Boolean testMode;
    public String correctionDocName; //основание для коррекции
    public CorrectionCheckCorrectionType correctionType;
    public String correctionBaseDate;
    public String correctionBaseNumber;
    /**
     * Nothing here ties the three sums to one another.
     */
    public Double moneySum; // результат коррекции рассчета наличными
    public Double creditSum;
    public Double totalSum;
    public List<CheckItemRecord> itemList;
}
