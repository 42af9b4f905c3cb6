package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Same three correction fields as CheckCorrectionCommandRecord, grouped here for
 * CheckCommandRecord.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CorrectionReasonRecord {
    public CorrectionCheckCorrectionType correctionType; //самостоятельно либо предписание
    public String correctionBaseDate; //дата документа основания для коррекции
    public String correctionBaseNumber;//Номер документа основания для коррекции
}
