package ru.raldenor.client.android.v3.checkprinter.record;

import java.util.Map;

public class CheckPrinterCheckDataRecord {
    public String fiscalDocumentType;
    /**
     * Integer keys and untyped values; each value keeps the type it was put in with.
     */
    public Map<Integer, Object> tagList;
}
