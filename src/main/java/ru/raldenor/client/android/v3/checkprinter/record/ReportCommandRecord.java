/*
 * Check-printer command that adds a document number; Jackson ignores unknown fields when reading
 * it.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportCommandRecord extends CheckPrinterCommandRecord {
    public Integer docNumber;
}
