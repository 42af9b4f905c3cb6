package ru.raldenor.client.android.v3.checkprinter.record;

import java.util.Map;

public class CheckPrinterCheckDataRecord {
    public String fiscalDocumentType;
    /**
     * Tag numbers as text keys (as the driver's JSON gives them) and untyped values; each value
     * keeps the type it was put in with.
     */
    public Map<String, Object> tagList;
}
